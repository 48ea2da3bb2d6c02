/*
 * WrapperLAME.c - JNI library "WrapperLAME" for com.rennenix.app.util.LameWrapper.
 *
 * Encodes a 16-bit PCM RIFF/WAVE file to MP3 with LAME (libmp3lame).
 * The caller passes initEncoder(channels, sampleRate, bitrateKbps, mode, quality);
 * mode is LAME's MPEG_mode (3 = MONO).
 * encodeWave returns 0 on success, -2 for an unreadable/unsupported input,
 * an input that does not match the encoder (channels, sample rate), an output
 * that cannot be written, or an encoder failure, and -1 for a WAV without samples.
 * Without an encoder from initEncoder, encodeWave returns -2. The encoder is a single static, so
 * calls must not overlap across threads.
 */
#include <jni.h>
#include <lame/lame.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RESULT_SUCCESS 0
#define RESULT_ERROR_LENGTH (-1)
#define RESULT_ERROR_INFO (-2)
#define BLOCK_FRAMES 8192

static lame_global_flags *gfp = NULL;

static void close_encoder(void)
{
    if (gfp != NULL)
        lame_close(gfp);
    gfp = NULL;
}

static unsigned long le32(const unsigned char *p)
{
    return (unsigned long)p[0] | (unsigned long)p[1] << 8 |
           (unsigned long)p[2] << 16 | (unsigned long)p[3] << 24;
}

static unsigned le16(const unsigned char *p)
{
    return (unsigned)p[0] | (unsigned)p[1] << 8;
}

/* Walks the chunks up to "data"; leaves f at the first sample.
 * Returns 0 and sets *channels, *rate, *data_bytes, or RESULT_ERROR_INFO. */
static int read_wav_header(FILE *f, int *channels, long *rate, unsigned long *data_bytes)
{
    unsigned char h[16];
    int have_fmt = 0;

    if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) != 0 || memcmp(h + 8, "WAVE", 4) != 0)
        return RESULT_ERROR_INFO;
    for (;;) {
        unsigned long size;
        if (fread(h, 1, 8, f) != 8)
            return RESULT_ERROR_INFO; /* no (more) chunks: fmt or data missing */
        size = le32(h + 4);
        if (memcmp(h, "fmt ", 4) == 0) {
            if (size < 16 || fread(h, 1, 16, f) != 16)
                return RESULT_ERROR_INFO;
            if (le16(h) != 1 || le16(h + 14) != 16)
                return RESULT_ERROR_INFO; /* not PCM, or not 16 bits per sample */
            *channels = (int)le16(h + 2);
            *rate = (long)le32(h + 4);
            if (*channels < 1 || *channels > 2)
                return RESULT_ERROR_INFO;
            have_fmt = 1;
            size -= 16;
        } else if (memcmp(h, "data", 4) == 0) {
            long pos, end;
            if (!have_fmt)
                return RESULT_ERROR_INFO;
            /* trust the header size only as far as the file really goes */
            if ((pos = ftell(f)) < 0 || fseek(f, 0, SEEK_END) != 0 || (end = ftell(f)) < 0 ||
                fseek(f, pos, SEEK_SET) != 0)
                return RESULT_ERROR_INFO;
            if ((unsigned long)(end - pos) < size)
                size = (unsigned long)(end - pos);
            *data_bytes = size;
            return 0;
        }
        if (fseek(f, (long)(size + (size & 1)), SEEK_CUR) != 0) /* chunks are word aligned */
            return RESULT_ERROR_INFO;
    }
}

JNIEXPORT void JNICALL Java_com_rennenix_app_util_LameWrapper_initEncoder(
    JNIEnv *env, jclass cls, jint channels, jint rate, jint bitrate, jint mode, jint quality)
{
    (void)env; (void)cls;
    close_encoder();
    gfp = lame_init();
    if (gfp == NULL)
        return;
    lame_set_num_channels(gfp, channels);
    lame_set_in_samplerate(gfp, rate);
    lame_set_out_samplerate(gfp, rate);
    lame_set_brate(gfp, bitrate);
    lame_set_mode(gfp, (MPEG_mode)mode);
    lame_set_quality(gfp, quality);
    if (lame_init_params(gfp) < 0)
        close_encoder(); /* invalid parameters: encodeWave returns -2 */
}

JNIEXPORT void JNICALL Java_com_rennenix_app_util_LameWrapper_destroyEncoder(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    close_encoder();
}

JNIEXPORT jint JNICALL Java_com_rennenix_app_util_LameWrapper_encodeWave(
    JNIEnv *env, jclass cls, jstring jin, jstring jout)
{
    const char *in_path = NULL, *out_path = NULL;
    FILE *in = NULL, *out = NULL;
    unsigned char *raw = NULL, *mp3 = NULL;
    short *pcm = NULL;
    int channels = 0, result = RESULT_ERROR_INFO, n;
    long rate = 0;
    unsigned long data_bytes = 0, frames_left;
    const int mp3_size = BLOCK_FRAMES * 5 / 4 + 7200;
    (void)cls;

    if (jin == NULL || jout == NULL || gfp == NULL)
        return RESULT_ERROR_INFO;

    in_path = (*env)->GetStringUTFChars(env, jin, NULL);
    out_path = (*env)->GetStringUTFChars(env, jout, NULL);
    if (in_path == NULL || out_path == NULL)
        goto done;
    if ((in = fopen(in_path, "rb")) == NULL ||
        read_wav_header(in, &channels, &rate, &data_bytes) != 0)
        goto done;
    if (channels != lame_get_num_channels(gfp) || rate != lame_get_in_samplerate(gfp))
        goto done;
    frames_left = data_bytes / (2UL * (unsigned long)channels);
    if (frames_left == 0) {
        result = RESULT_ERROR_LENGTH;
        goto done;
    }

    raw = malloc((size_t)BLOCK_FRAMES * 2 * (size_t)channels);
    pcm = malloc((size_t)BLOCK_FRAMES * sizeof(short) * (size_t)channels);
    mp3 = malloc((size_t)mp3_size);
    if (raw == NULL || pcm == NULL || mp3 == NULL)
        goto done;
    if ((out = fopen(out_path, "w+b")) == NULL) /* "+": lame_mp3_tags_fid reads back */
        goto done;

    while (frames_left > 0) {
        size_t want = frames_left < BLOCK_FRAMES ? (size_t)frames_left : BLOCK_FRAMES;
        size_t got = fread(raw, 2 * (size_t)channels, want, in), i;
        if (got == 0)
            break;
        for (i = 0; i < got * (size_t)channels; i++) {
            long v = (long)le16(raw + 2 * i);
            pcm[i] = (short)(v >= 32768 ? v - 65536 : v);
        }
        if (channels == 2)
            n = lame_encode_buffer_interleaved(gfp, pcm, (int)got, mp3, mp3_size);
        else
            n = lame_encode_buffer(gfp, pcm, pcm, (int)got, mp3, mp3_size);
        if (n < 0 || fwrite(mp3, 1, (size_t)n, out) != (size_t)n)
            goto done;
        frames_left -= got;
    }
    n = lame_encode_flush(gfp, mp3, mp3_size);
    if (n < 0 || fwrite(mp3, 1, (size_t)n, out) != (size_t)n)
        goto done;
    lame_mp3_tags_fid(gfp, out); /* fills in the Info (Xing) frame */
    result = RESULT_SUCCESS;

done:
    if (out != NULL && fclose(out) != 0)
        result = RESULT_ERROR_INFO;
    if (out != NULL && result != RESULT_SUCCESS)
        remove(out_path); /* no partial MP3 on failure */
    if (in != NULL)
        fclose(in);
    free(raw);
    free(pcm);
    free(mp3);
    if (in_path != NULL)
        (*env)->ReleaseStringUTFChars(env, jin, in_path);
    if (out_path != NULL)
        (*env)->ReleaseStringUTFChars(env, jout, out_path);
    return result;
}
