/*
 * Runs audio-file, JSON-import and content-provider jobs in the background, choosing one job per
 * incoming intent by its action string. Each job reads its inputs from intent extras and writes
 * its output under a name fixed per job (for example "trimmed.wav") via Utils path helpers. Many
 * jobs end by deleting their sources when the "delete_source" extra is true. The audio jobs pass
 * RandomAccessFile handles to FrameBuffer, which reads the input and writes the output. Every job
 * reports back through sendResult: success carries "task_completed" and any output, and a failure
 * carries "error_code", which is 0 in each catch block.
 */
package com.rennenix.app.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.rennenix.app.model.AudioTrack;
import com.rennenix.app.model.LyricsText;
import com.rennenix.app.provider.DataProvider;
import com.rennenix.app.util.FrameBuffer;
import com.rennenix.app.util.LameWrapper;
import com.rennenix.app.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As an IntentService, it handles queued intents one after another on a single worker thread, so
 * two jobs never run at once and the fixed output names are not written concurrently.
 */
public class FileService extends IntentService {

    /**
     * Application context set in onCreate; the Utils path and scan helpers take it in place of the
     * service itself.
     */
    private Context mContext;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Bound to the main looper so that sendResult can hand broadcasts from the worker thread to
     * the main thread.
     */
    private Handler mHandler;

    public final static String TAG = "FileService";

    /**
     * The string passed to super names the worker thread. Intent redelivery asks the system to
     * restart the service and deliver the intent again if the process dies before onHandleIntent
     * returns.
     */
    public FileService() {
        super("FileService");
        setIntentRedelivery(true);
    }

    /**
     * Runs once before any intent is handled, so every job can rely on these three fields being
     * set.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        mHandler = new Handler(getMainLooper());
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * An intent with a null or unknown action is dropped and no result is broadcast for it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // Each action string dispatched here is the same string used as the action of that
            // job's result broadcast, so callers listen for the action they sent.
            switch (action) {
                case "com.rennenix.app.intent.action.TRIM_FILE": trimFile(intent); break;
                case "com.rennenix.app.intent.action.SPLIT_FILE": splitFile(intent); break;
                case "com.rennenix.app.intent.action.COMBINE_FILES": combineFiles(intent); break;
                case "com.rennenix.app.intent.action.REVERSE_FILE": reverseFile(intent); break;
                case "com.rennenix.app.intent.action.COMPARE_FILES": compareFiles(intent); break;
                case "com.rennenix.app.intent.action.COPY_FILE": copyFile(intent); break;
                case "com.rennenix.app.intent.action.SAVE_FILE": saveFile(intent); break;
                case "com.rennenix.app.intent.action.DELETE_FILE": deleteFile(intent); break;
                case "com.rennenix.app.intent.action.ADD_FILES": addFiles(intent); break;
                case "com.rennenix.app.intent.action.PARSE_FILE": parseFile(intent); break;
                case "com.rennenix.app.intent.action.ENCODE_FILE": encodeFile(intent); break;
                default: break;
            }
        }
    }

    /**
     * Cuts the leading and trailing quiet part of a WAV file and writes the rest to trimmed.wav.
     * It reports an error code when no usable range is found or the remaining audio is shorter
     * than Utils.MIN_RECORD_LENGTH milliseconds.
     */
    private void trimFile(Intent intent) {
        try {
            String inputPath = intent.getStringExtra("file_path");

            // When "copy_file_name" is given, that file is copied over file_path first, so the
            // trim works on the copy and the source file is left as it was.
            if (intent.hasExtra("copy_file_name")) {
                String filePath = intent.getStringExtra("copy_file_name");
                File origin = new File(filePath);
                File destination = new File(inputPath);
                copyFileFromOrigin(origin, destination);
            }

            // Opened read-only; FrameBuffer takes its frames from this handle, so it must stay
            // open until copyFrames finishes.
            RandomAccessFile audioFile = new RandomAccessFile(inputPath, "r");
            FrameBuffer frameBuffer = new FrameBuffer(audioFile);
            // The trim level is passed straight to FrameBuffer, with 0 when the extra is absent. A
            // null result takes the ERROR_SOUND_LEVEL branch below.
            int[] frameOffsets = frameBuffer.getFrameOffsets(intent.getIntExtra("trim_level", 0));
            String outputPath = Utils.getInternalFilePath(mContext, "trimmed.wav",
                    intent.getStringExtra("file_directory"));

            // Offsets are an inclusive start and end within the audio data, which is why the
            // length adds 1.
            if (frameOffsets != null) {
                int startFrame = frameOffsets[0];
                int endFrame = frameOffsets[1];
                // Dividing the inclusive span by the byte rate gives seconds: for example start 0,
                // end 87999 and a byte rate of 88000 give 88000 / 88000 = 1.000 s, which is 1000
                // ms for the check below.
                float recordLength = (float) (endFrame - startFrame + 1) / frameBuffer.getByteRate();
                Log.d(TAG, "Length after trimming: " + String.format("%.3f", recordLength) + " s");
                float recordTime = recordLength * 1000;
                // Compared in milliseconds against Utils.MIN_RECORD_LENGTH; a shorter result
                // produces ERROR_RECORD_LENGTH and no output file.
                if (recordTime >= Utils.MIN_RECORD_LENGTH) {
                    RandomAccessFile outputFile = new RandomAccessFile(outputPath, "rw");
                    // Truncating to zero stops bytes left from an earlier, longer trimmed.wav from
                    // staying past the new end.
                    outputFile.setLength(0);

                    frameBuffer.setOutputFile(outputFile);
                    // The final argument is the write position in the output, 0 here because the
                    // trimmed range is the whole output.
                    frameBuffer.copyFrames(startFrame, endFrame, 0);

                    outputFile.close();
                    Log.d(TAG, "Saved to file " + outputPath);
                    sendResult(new Intent("com.rennenix.app.intent.action.TRIM_FILE")
                            .putExtra("task_completed", true)
                            .putExtra("file_path", outputPath));
                } else {
                    Log.d(TAG, "Unable to trim frames (record length too short)");
                    sendResult(new Intent("com.rennenix.app.intent.action.TRIM_FILE")
                            .putExtra("error_code", Utils.ERROR_RECORD_LENGTH));
                }
            } else {
                Log.d(TAG, "Unable to trim frames (low sound level)");
                sendResult(new Intent("com.rennenix.app.intent.action.TRIM_FILE")
                        .putExtra("error_code", Utils.ERROR_SOUND_LEVEL));
            }

            // Closed after the result is sent on each branch; a thrown exception skips this and
            // goes straight to the catch.
            audioFile.close();

            // The source is deleted even when trimming failed with an error code, because this
            // check runs after every branch.
            if (intent.getBooleanExtra("delete_source", false)) {
                Utils.deleteFile(inputPath);
            }

        } catch (Exception e) {
            // Any exception, including a missing extra or an I/O failure, is reported with error
            // code 0.
            Log.e(TAG, "An error occurred while trimming", e);
            sendResult(new Intent("com.rennenix.app.intent.action.TRIM_FILE")
                    .putExtra("error_code", 0));
        }
    }

    /**
     * Copies originFile over destinationFile with a single channel transfer from position 0 to the
     * input's size. FileOutputStream truncates or creates the destination, and exceptions
     * propagate to the caller after both channels are closed.
     */
    private void copyFileFromOrigin(@NonNull File originFile, @NonNull File destinationFile)
            throws IOException {
        FileChannel inChannel = new FileInputStream(originFile).getChannel();
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(destinationFile).getChannel();
            // transferTo returns the number of bytes moved, and that count is not checked here.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            // The finally block closes the channels even when the transfer throws; the output
            // channel stays null if opening the destination failed.
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Cuts the audio data of one WAV file into "fragment_count" equal pieces named 0.wav, 1.wav
     * and so on in file_directory, then broadcasts the array of output paths.
     */
    private void splitFile(Intent intent) {
        try {
            String inputPath = intent.getStringExtra("file_path");
            RandomAccessFile inputFile = new RandomAccessFile(inputPath, "r");
            FrameBuffer frameBuffer = new FrameBuffer(inputFile);
            // With the default of 0 the division below throws ArithmeticException, which the catch
            // reports as error code 0.
            int fileCount = intent.getIntExtra("fragment_count", 0);
            // Integer division rounds each piece down to a whole number of frames: 1000 data
            // bytes, 3 pieces and a frame size of 4 give 1000 / 3 = 333, 333 / 4 = 83, and 83 * 4
            // = 332 bytes per piece, so the last 4 bytes are not copied.
            int frameCount = (frameBuffer.getInputFileLength() - frameBuffer.getHeaderLength()) /
                    fileCount / frameBuffer.getFrameSize() * frameBuffer.getFrameSize();
            String[] outputFiles = new String[fileCount];
            int startFrame = 0;
            // The range is inclusive, so a piece of frameCount bytes ends at frameCount - 1.
            int endFrame = frameCount - 1;

            // Every piece is written to its own file, truncated first so that an older, longer
            // file of the same name leaves no tail.
            for (int i = 0; i < fileCount; i++) {
                outputFiles[i] = Utils.getInternalFilePath(mContext, i + ".wav",
                        intent.getStringExtra("file_directory"));
                RandomAccessFile outputFile = new RandomAccessFile(outputFiles[i], "rw");
                outputFile.setLength(0);

                frameBuffer.setOutputFile(outputFile);
                // Each piece starts at output position 0 because it goes into a fresh file.
                frameBuffer.copyFrames(startFrame, endFrame, 0);

                outputFile.close();
                Log.d(TAG, "Saved to file " + outputFiles[i]);
                // Both ends move forward by one piece, so the ranges are back to back: with 332
                // bytes per piece they are 0..331, 332..663 and 664..995.
                startFrame += frameCount;
                endFrame += frameCount;
            }

            inputFile.close();
            // The result carries a String array under "file_path", unlike trim and combine, which
            // send a single path.
            sendResult(new Intent("com.rennenix.app.intent.action.SPLIT_FILE")
                    .putExtra("task_completed", true)
                    .putExtra("file_path", outputFiles));

            // Runs only after the result broadcast has been queued.
            if (intent.getBooleanExtra("delete_source", false)) {
                Utils.deleteFile(inputPath);
            }

        } catch (Exception e) {
            Log.e(TAG, "An error occurred while splitting", e);
            sendResult(new Intent("com.rennenix.app.intent.action.SPLIT_FILE")
                    .putExtra("error_code", 0));
        }
    }

    /**
     * Appends the audio data of several WAV files, in array order, into combined.wav. When
     * "trim_level" is present, each input is first cut to its non-quiet range.
     */
    private void combineFiles(Intent intent) {
        try {
            // Input order decides the order in the output; a missing extra makes the loop throw
            // NullPointerException, which the catch reports.
            String[] inputFiles = intent.getStringArrayExtra("file_path");
            String outputPath = Utils
                    .getInternalFilePath(mContext, "combined.wav",
                            intent.getStringExtra("file_directory"));
            RandomAccessFile outputFile = new RandomAccessFile(outputPath, "rw");
            outputFile.setLength(0);

            // outputOffset is the running write position in the output, measured in the same units
            // as the frame offsets.
            int startFrame, endFrame, outputOffset = 0;
            FrameBuffer frameBuffer;

            for (int i = 0; i < inputFiles.length; i++) {
                RandomAccessFile inputFile = new RandomAccessFile(inputFiles[i], "r");
                frameBuffer = new FrameBuffer(inputFile);

                int[] frameOffsets = null;
                // Only checked when the extra exists, so without it each file is copied whole.
                if (intent.hasExtra("trim_level")) {
                    frameOffsets = frameBuffer.getFrameOffsets(intent.getIntExtra("trim_level", 0));
                }

                startFrame = 0;
                // Default inclusive range over the whole data part, from 0 to data length minus 1.
                endFrame = frameBuffer.getInputFileLength() - frameBuffer.getHeaderLength() - 1;

                // If trimming finds no range (null), the whole file is used instead of the input
                // being skipped.
                if (frameOffsets != null) {
                    startFrame = frameOffsets[0];
                    endFrame = frameOffsets[1];
                }

                frameBuffer.setOutputFile(outputFile);
                // Each input gets a new FrameBuffer but shares the same output handle, and writes
                // start at the current offset.
                frameBuffer.copyFrames(startFrame, endFrame, outputOffset);

                inputFile.close();
                // The offset grows by the inclusive length: a first input covering 0..999 moves
                // the next write to 1000.
                outputOffset += endFrame - startFrame + 1;
            }

            outputFile.close();
            Log.d(TAG, "Saved to file " + outputPath);
            sendResult(new Intent("com.rennenix.app.intent.action.COMBINE_FILES")
                    .putExtra("task_completed", true)
                    .putExtra("file_path", outputPath));

            if (intent.getBooleanExtra("delete_source", false)) {
                Utils.deleteFile(inputFiles);
            }

        } catch (Exception e) {
            Log.e(TAG, "An error occurred while combining", e);
            sendResult(new Intent("com.rennenix.app.intent.action.COMBINE_FILES")
                    .putExtra("error_code", 0));
        }
    }

    /**
     * Writes the frames of a WAV file in reverse order to reversed.wav; FrameBuffer does the
     * reversal between the two handles passed to it.
     */
    private void reverseFile(Intent intent) {
        try {
            String inputPath = intent.getStringExtra("file_path");
            RandomAccessFile inputFile = new RandomAccessFile(inputPath, "r");

            String outputPath = Utils.getInternalFilePath(mContext, "reversed.wav",
                    intent.getStringExtra("file_directory"));
            RandomAccessFile outputFile = new RandomAccessFile(outputPath, "rw");
            outputFile.setLength(0);

            // This constructor takes both handles at once, unlike the other jobs, which set the
            // output later through setOutputFile.
            FrameBuffer frameBuffer = new FrameBuffer(inputFile, outputFile);
            frameBuffer.reverseFrames();

            inputFile.close();
            outputFile.close();
            Log.d(TAG, "Saved to file " + outputPath);
            sendResult(new Intent("com.rennenix.app.intent.action.REVERSE_FILE")
                    .putExtra("task_completed", true)
                    .putExtra("file_path", outputPath));

            // Reached only after the reversal and the result have both succeeded.
            if (intent.getBooleanExtra("delete_source", false)) {
                Utils.deleteFile(inputPath);
            }

        } catch (Exception e) {
            Log.e(TAG, "An error occurred while reversing", e);
            sendResult(new Intent("com.rennenix.app.intent.action.REVERSE_FILE")
                    .putExtra("error_code", 0));
        }
    }

    /**
     * Scores how closely a user recording follows an original by comparing per-segment mean levels
     * from both files and broadcasting an integer percentage as "game_result". inputFiles[0] is
     * the original and inputFiles[1] is the user's file.
     */
    private void compareFiles(Intent intent) {
        try {
            String[] inputFiles = intent.getStringArrayExtra("file_path");
            long startTime = System.currentTimeMillis();

            RandomAccessFile originalFile = new RandomAccessFile(inputFiles[0], "r");
            RandomAccessFile userFile = new RandomAccessFile(inputFiles[1], "r");
            FrameBuffer originalData = new FrameBuffer(originalFile);
            FrameBuffer userData = new FrameBuffer(userFile);
            // Both files use the same two arguments, so their level arrays are built the same way
            // and can be compared index by index.
            short[] originalLevels = originalData.getMeanLevels(Utils.MIN_SOUND_LEVEL, 20000);
            short[] userLevels = userData.getMeanLevels(Utils.MIN_SOUND_LEVEL, 20000);
            int originalLength = originalLevels.length;
            int userLength = userLevels.length;
            double ratio;

            // Handle records with different length
            if (originalLength > userLength) {
                // The shorter array is padded with zeros to the longer length, so the correlation
                // runs over equal-length arrays.
                short[] temp = new short[originalLength];
                for (int i = 0; i < originalLength; i++) {
                    temp[i] = i < userLength ? userLevels[i] : 0;
                }
                userLevels = temp;
                // The ratio is the shorter length over the longer: 80 and 100 levels give 0.8,
                // which scales the final score down for the length difference.
                ratio = (double) userLength / originalLength;
            } else if (originalLength < userLength) {
                short[] temp = new short[userLength];
                for (int i = 0; i < userLength; i++) {
                    temp[i] = i < originalLength ? originalLevels[i] : 0;
                }
                originalLevels = temp;
                ratio = (double) originalLength / userLength;
            } else {
                // Equal lengths need no padding and leave the score unscaled.
                ratio = 1;
            }
            Log.d(TAG, "Level ratio: " + ratio);

            // Both arrays now have this maximum length, so it is the count passed to the
            // correlation.
            double correlation = Utils.getPearsonCorrelation(originalLevels, userLevels, Math.max(originalLength, userLength));
            Log.d(TAG, "Level correlation: " + correlation);
            // A Pearson coefficient in -1..1 maps to 0..100, then the length ratio scales it and
            // the int cast truncates: correlation 0.5 and ratio 0.8 give (1.5 / 2) * 100 * 0.8 =
            // 60.
            int gameResult = (int) (((1 + correlation) / 2) * 100 * ratio);
            Log.d(TAG, "Final result: " + gameResult + "%");

            originalFile.close();
            userFile.close();
            Log.d(TAG, "Comparing completed in " + (System.currentTimeMillis() - startTime) + " ms");
            sendResult(new Intent("com.rennenix.app.intent.action.COMPARE_FILES")
                    .putExtra("task_completed", true)
                    .putExtra("game_result", gameResult));

            if (intent.getBooleanExtra("delete_source", false)) {
                Utils.deleteFile(inputFiles);
            }

        } catch (Exception e) {
            Log.e(TAG, "An error occurred while comparing", e);
            sendResult(new Intent("com.rennenix.app.intent.action.COMPARE_FILES")
                    .putExtra("error_code", 0));
        }
    }

    /**
     * Copies inputOutputFile[0] to inputOutputFile[1] in blocks of Utils.DEFAULT_BUFFER_SIZE
     * bytes. The input is read from the app's assets when it has the android_asset prefix, and
     * from the file system otherwise. With "content_uri", a row with title and file is then
     * inserted through the content resolver.
     */
    private void copyFile(Intent intent) {
        // Only logged; the copy goes ahead, and a write failure then lands in the catch.
        if (!Utils.isExternalStorageWritable()) {
            Log.w(TAG, "External storage isn't writable");
        }

        try {
            String[] inputOutputFile = intent.getStringArrayExtra("file_path");
            String inputFileName = inputOutputFile[0];
            String outputFileName = inputOutputFile[1];

            long startTime = System.currentTimeMillis();
            RandomAccessFile outputFile = new RandomAccessFile(outputFileName, "rw");
            // Truncated first so a shorter copy leaves none of an older file's bytes at the end.
            outputFile.setLength(0);
            byte[] buffer = new byte[Utils.DEFAULT_BUFFER_SIZE];
            int length;

            // Asset paths drop the prefix, because AssetManager.open expects a path relative to
            // the assets root.
            if (inputFileName.startsWith("file:///android_asset/")) {
                InputStream inputStream = getAssets()
                        .open(inputFileName.substring("file:///android_asset/".length()));

                // read returns -1 at end of stream, which ends the loop; each block is written
                // only up to the count actually read.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputFile.write(buffer, 0, length);
                }

                inputStream.close();
            } else {
                RandomAccessFile inputFile = new RandomAccessFile(inputFileName, "r");

                while ((length = inputFile.read(buffer)) > 0) {
                    outputFile.write(buffer, 0, length);
                }

                inputFile.close();

                // Deleting the source only applies to file-system inputs, since asset files cannot
                // be deleted.
                if (intent.getBooleanExtra("delete_source", false)) {
                    Utils.deleteFile(inputFileName);
                }
            }

            outputFile.close();
            Log.d(TAG, "Copying completed in " + (System.currentTimeMillis() - startTime) + " ms");
            Log.d(TAG, "Copied to file " + outputFileName);

            // Runs after the output is closed, so the inserted row names a complete file.
            if (intent.hasExtra("content_uri")) {
                Uri contentUri = Uri.parse(intent
                        .getStringExtra("content_uri"));
                Log.d(TAG, "Content URI: " + contentUri);

                ContentValues values = new ContentValues();
                // The title comes from Utils.getFileName applied to the output path.
                values.put("title", Utils.getFileName(outputFileName, false));
                values.put("file", outputFileName);

                ContentResolver resolver = getContentResolver();
                Uri resultUri = resolver.insert(contentUri, values);
                resolver.notifyChange(contentUri, null);

                Log.d(TAG, "Inserted new record at " + resultUri);
            }

            sendResult(new Intent("com.rennenix.app.intent.action.COPY_FILE")
                    .putExtra("task_completed", true));

        } catch (Exception e) {
            Log.e(TAG, "An error occurred while copying", e);
            sendResult(new Intent("com.rennenix.app.intent.action.COPY_FILE")
                    .putExtra("error_code", 0));
        }
    }

    /**
     * Sets the "file" column of provider rows to a local path, matching each row by its "url"
     * column. file_url[i] is paired with file_path[i], and the pairing stops at the shorter of the
     * two arrays.
     */
    private void saveFile(Intent intent) {
        try {
            String[] inputFiles = intent.getStringArrayExtra("file_url");
            String[] outputFiles = intent.getStringArrayExtra("file_path");

            Uri contentUri = Uri.parse(intent
                    .getStringExtra("content_uri"));
            Log.d(TAG, "Content URI: " + contentUri);
            int affectedRows = 0;

            ContentResolver resolver = getContentResolver();

            // Extra entries in the longer array are ignored.
            for (int i = 0; i < inputFiles.length && i < outputFiles.length; i++) {
                ContentValues values = new ContentValues();
                values.put("file", outputFiles[i]);
                // The URL goes in as a selection argument, not into the selection text; update
                // returns the number of matched rows, which is added to the total.
                affectedRows += resolver.update(contentUri, values,
                        "url = ?", new String[]{inputFiles[i]});
            }

            // One change notification covers the whole batch.
            resolver.notifyChange(contentUri, null);
            Log.d(TAG, "Updated " + affectedRows + " record(s)");
            // Success means at least one row changed; no match at all reports task_completed false
            // rather than an error code.
            sendResult(new Intent("com.rennenix.app.intent.action.SAVE_FILE")
                    .putExtra("task_completed", (affectedRows > 0)));

        } catch (Exception e) {
            Log.e(TAG, "An error occurred while saving", e);
            sendResult(new Intent("com.rennenix.app.intent.action.SAVE_FILE")
                    .putExtra("error_code", 0));
        }
    }

    /**
     * Deletes files, or whole directories, and optionally their provider rows. "file_path" takes
     * precedence over "file_directory" when both are present.
     */
    private void deleteFile(Intent intent) {
        if (!Utils.isExternalStorageWritable()) {
            Log.w(TAG, "External storage isn't writable");
        }

        try {
            boolean result = false;

            // A single path must still be sent as a String array, since it is read with
            // getStringArrayExtra.
            if (intent.hasExtra("file_path")) {
                String[] paths = intent.getStringArrayExtra("file_path");
                result = Utils.deleteFile(paths);

                if (intent.hasExtra("content_uri")) {
                    Uri contentUri = Uri.parse(intent
                            .getStringExtra("content_uri"));
                    Log.d(TAG, "Content URI: " + contentUri);

                    ContentResolver resolver = getContentResolver();
                    int deletedRows;
                    // "delete_records" is used as the selection text itself with no arguments;
                    // without it, rows are removed one at a time where "file" equals each deleted
                    // path.
                    if (intent.hasExtra("delete_records")) {
                        deletedRows = resolver.delete(contentUri,
                                intent.getStringExtra("delete_records"), null);
                    } else {
                        deletedRows = 0;
                        for (String path : paths) {
                            deletedRows += resolver.delete(contentUri,
                                    "file = ?",
                                    new String[]{path});
                        }
                    }
                    resolver.notifyChange(contentUri, null);

                    Log.d(TAG, "Deleted " + deletedRows + " record(s)");
                }
            } else if (intent.hasExtra("file_directory")) {
                // When neither extra is present, result stays false and the broadcast reports
                // task_completed false.
                String[] directories = intent.getStringArrayExtra("file_directory");
                // Here "delete_source" is passed to Utils.deleteDirectory rather than deciding
                // whether sources are deleted.
                result = Utils.deleteDirectory(intent.getBooleanExtra("delete_source", false),
                        directories);

                if (intent.hasExtra("content_uri")) {
                    Uri contentUri = Uri.parse(intent
                            .getStringExtra("content_uri"));
                    Log.d(TAG, "Content URI: " + contentUri);

                    ContentResolver resolver = getContentResolver();

                    for (String directory : directories) {
                        // The LIKE pattern directory + "/%" matches every row whose file path lies
                        // under that directory, at any depth.
                        int deletedRows = resolver.delete(contentUri,
                                "file LIKE ?", new String[]{directory + "/%"});

                        Log.d(TAG, "Deleted " + deletedRows + " record(s)");
                    }

                    resolver.notifyChange(contentUri, null);
                }
            }

            // task_completed carries the result from the Utils delete call, not whether any
            // provider rows were removed.
            sendResult(new Intent("com.rennenix.app.intent.action.DELETE_FILE")
                    .putExtra("task_completed", result));

        } catch (Exception e) {
            Log.e(TAG, "An error occurred while deleting", e);
            sendResult(new Intent("com.rennenix.app.intent.action.DELETE_FILE")
                    .putExtra("error_code", 0));
        }
    }

    /**
     * Imports one or more JSON files into the provider. Each file holding a "songs" array adds one
     * row per song at CONTENT_URI_SONGS, and one holding a "lyrics" array adds rows at
     * CONTENT_URI_LYRICS. A file with neither key is skipped without error.
     */
    private void addFiles(Intent intent) {
        if (!Utils.isExternalStorageReadable()) {
            Log.w(TAG, "External storage isn't readable");
        }

        try {
            long startTime = System.currentTimeMillis();
            String[] jsonFiles = intent.getStringArrayExtra("file_path");
            ContentResolver resolver = getContentResolver();

            // Files are processed in order; an exception in any file stops the loop, rows already
            // inserted stay, and an error is broadcast.
            for (String jsonFile : jsonFiles) {
                InputStream inputStream;

                // The same asset-prefix rule as in copyFile applies to each path.
                if (jsonFile.startsWith("file:///android_asset/")) {
                    inputStream = getAssets().open(jsonFile.substring("file:///android_asset/".length()));
                } else {
                    inputStream = new FileInputStream(jsonFile);
                }

                // Utils.getJsonString turns the whole stream into one string before parsing.
                JSONObject jsonObject = new JSONObject(Utils.getJsonString(inputStream));

                // "songs" is checked first, so a file holding both keys imports only its songs.
                if (jsonObject.has("songs")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("songs");
                    int arraySize = jsonArray.length();

                    for (int i = 0; i < arraySize; i++) {
                        JSONObject jsonSong = jsonArray.getJSONObject(i);
                        ContentValues values = new ContentValues();

                        // A field missing from the JSON, or holding the text "null", is left out
                        // of the ContentValues, so the provider sees no value for that column.
                        if (jsonSong.has("title") &&
                                !jsonSong.getString("title").equals("null")) {
                            values.put("title",
                                    jsonSong.getString("title"));
                        }
                        if (jsonSong.has("artist") &&
                                !jsonSong.getString("artist").equals("null")) {
                            values.put("artist",
                                    jsonSong.getString("artist"));
                        }
                        if (jsonSong.has("file") &&
                                !jsonSong.getString("file").equals("null")) {
                            values.put("file",
                                    jsonSong.getString("file"));
                        }
                        if (jsonSong.has("url") &&
                                !jsonSong.getString("url").equals("null")) {
                            values.put("url",
                                    jsonSong.getString("url"));
                        }
                        // The same purchase id from the intent is stamped on every song row in the
                        // batch.
                        if (intent.hasExtra("purchase_id")) {
                            values.put("purchase",
                                    intent.getStringExtra("purchase_id"));
                        }

                        Uri resultUri = resolver.insert(DataProvider.CONTENT_URI_SONGS, values);
                        Log.d(TAG, "Inserted new record at " + resultUri);
                    }

                    // One notification per file, sent after all of its rows are inserted.
                    resolver.notifyChange(DataProvider.CONTENT_URI_SONGS, null);
                } else if (jsonObject.has("lyrics")) {
                    // Lyrics rows use the same skip rule for missing or "null" fields as song
                    // rows.
                    JSONArray jsonArray = jsonObject.getJSONArray("lyrics");
                    int arraySize = jsonArray.length();

                    for (int i = 0; i < arraySize; i++) {
                        JSONObject jsonLyrics = jsonArray.getJSONObject(i);
                        ContentValues values = new ContentValues();

                        if (jsonLyrics.has("title") &&
                                !jsonLyrics.getString("title").equals("null")) {
                            values.put("title",
                                    jsonLyrics.getString("title"));
                        }
                        if (jsonLyrics.has("text") &&
                                !jsonLyrics.getString("text").equals("null")) {
                            values.put("text",
                                    jsonLyrics.getString("text"));
                        }
                        if (jsonLyrics.has("locale") &&
                                !jsonLyrics.getString("locale").equals("null")) {
                            values.put("locale",
                                    jsonLyrics.getString("locale"));
                        }
                        if (jsonLyrics.has("category") &&
                                !jsonLyrics.getString("category").equals("null")) {
                            values.put("category",
                                    jsonLyrics.getString("category"));
                        }

                        Uri resultUri = resolver.insert(DataProvider.CONTENT_URI_LYRICS, values);
                        Log.d(TAG, "Inserted new record at " + resultUri);
                    }

                    resolver.notifyChange(DataProvider.CONTENT_URI_LYRICS, null);
                }
            }

            Log.d(TAG, "Adding files completed in " + (System.currentTimeMillis() - startTime) + " ms");
            sendResult(new Intent("com.rennenix.app.intent.action.ADD_FILES")
                    .putExtra("task_completed", true));

            // Source files are deleted only after every file imported without an exception.
            if (intent.getBooleanExtra("delete_source", false)) {
                Utils.deleteFile(jsonFiles);
            }

        } catch (Exception e) {
            Log.e(TAG, "An error occurred while adding", e);
            sendResult(new Intent("com.rennenix.app.intent.action.ADD_FILES")
                    .putExtra("error_code", 0));
        }
    }

    /**
     * Parses a single JSON file into AudioTrack or LyricsText objects and broadcasts them as a
     * parcelable list under "result_list", without touching the provider.
     */
    private void parseFile(Intent intent) {
        if (!Utils.isExternalStorageReadable()) {
            Log.w(TAG, "External storage isn't readable");
        }

        try {
            long startTime = System.currentTimeMillis();

            String jsonFile = intent.getStringExtra("file_path");
            InputStream inputStream;

            // Same asset-prefix handling as addFiles, but for one path read with getStringExtra.
            if (jsonFile.startsWith("file:///android_asset/")) {
                inputStream = getAssets().open(jsonFile.substring("file:///android_asset/".length()));
            } else {
                inputStream = new FileInputStream(jsonFile);
            }

            JSONObject jsonObject = new JSONObject(Utils.getJsonString(inputStream));

            // As in addFiles, "songs" wins over "lyrics"; a file with neither key sends no
            // broadcast.
            if (jsonObject.has("songs")) {
                JSONArray jsonArray = jsonObject.getJSONArray(
                        "songs");
                ArrayList<AudioTrack> audioTracks = new ArrayList<>();
                int audioTrackCount = jsonArray.length();

                for (int i = 0; i < audioTrackCount; i++) {
                    JSONObject jsonSong = jsonArray.getJSONObject(i);
                    String title = null;
                    String artist = null;
                    String file = null;
                    String url = null;

                    if (jsonSong.has("title") &&
                            !jsonSong.getString("title").equals("null")) {
                        title = jsonSong.getString("title");
                    }
                    if (jsonSong.has("artist") &&
                            !jsonSong.getString("artist").equals("null")) {
                        artist = jsonSong.getString("artist");
                    }
                    if (jsonSong.has("file") &&
                            !jsonSong.getString("file").equals("null")) {
                        file = jsonSong.getString("file");
                    }
                    if (jsonSong.has("url") &&
                            !jsonSong.getString("url").equals("null")) {
                        url = jsonSong.getString("url");
                    }

                    // Fields left null stand for JSON values that were missing or held the text
                    // "null".
                    audioTracks.add(new AudioTrack(title, artist, file, url));
                }

                Log.d(TAG, "Parsed " + audioTrackCount + " songs");
                sendResult(new Intent("com.rennenix.app.intent.action.PARSE_FILE")
                        .putExtra("task_completed", true)
                        .putParcelableArrayListExtra("result_list", audioTracks));

            } else if (jsonObject.has("lyrics")) {
                JSONArray jsonArray = jsonObject.getJSONArray("lyrics");
                ArrayList<LyricsText> lyricsTexts = new ArrayList<>();
                int lyricsCount = jsonArray.length();

                for (int i = 0; i < lyricsCount; i++) {
                    JSONObject jsonLyrics = jsonArray.getJSONObject(i);
                    String title = null;
                    String text = null;
                    String locale = null;
                    String category = null;

                    if (jsonLyrics.has("title") &&
                            !jsonLyrics.getString("title").equals("null")) {
                        title = jsonLyrics.getString("title");
                    }
                    if (jsonLyrics.has("text") &&
                            !jsonLyrics.getString("text").equals("null")) {
                        text = jsonLyrics.getString("text");
                    }
                    if (jsonLyrics.has("locale") &&
                            !jsonLyrics.getString("locale").equals("null")) {
                        locale = jsonLyrics.getString("locale");
                    }
                    if (jsonLyrics.has("category") &&
                            !jsonLyrics.getString("category").equals("null")) {
                        category = jsonLyrics.getString("category");
                    }

                    // Constructor order is title, text, locale, category, matching how the locals
                    // are filled.
                    lyricsTexts.add(new LyricsText(title, text, locale, category));
                }

                Log.d(TAG, "Parsed " + lyricsCount + " lyrics");
                // Both branches use the same action and extra key, so a receiver tells songs from
                // lyrics by the element type of the list.
                sendResult(new Intent("com.rennenix.app.intent.action.PARSE_FILE")
                        .putExtra("task_completed", true)
                        .putParcelableArrayListExtra("result_list", lyricsTexts));
            }

            Log.d(TAG, "Parsing file completed in " + (System.currentTimeMillis() - startTime) + " ms");
            // Runs after the success broadcast and only when no exception was thrown.
            if (intent.getBooleanExtra("delete_source", false)) {
                Utils.deleteFile(jsonFile);
            }

        } catch (Exception e) {
            Log.e(TAG, "An error occurred while parsing", e);
            sendResult(new Intent("com.rennenix.app.intent.action.PARSE_FILE")
                    .putExtra("error_code", 0));
        }
    }

    /**
     * Encodes a WAV file to an MP3 in external storage with the LAME wrapper, asks the media
     * scanner to index the new file, and broadcasts its path.
     */
    private void encodeFile(Intent intent) {
        // Unlike the other jobs, a storage problem here is an error: it sends error code 0 and
        // returns before any encoding.
        if (!Utils.isExternalStorageWritable()) {
            Log.e(TAG, "External storage isn't writable");
            sendResult(new Intent("com.rennenix.app.intent.action.ENCODE_FILE")
                    .putExtra("error_code", 0));
            return;
        }

        try {
            String wavFile = intent.getStringExtra("file_path");
            String mp3File;

            // The output base name is "file_name" when given, otherwise the name Utils.getFileName
            // takes from the WAV path; ".mp3" is then added.
            if (intent.hasExtra("file_name")) {
                mp3File = intent.getStringExtra("file_name");
            } else {
                mp3File = Utils.getFileName(wavFile, false);
            }

            // The full path is built by Utils.getExternalFilePath from that name.
            mp3File = Utils.getExternalFilePath(mp3File + ".mp3");
            long startTime = System.currentTimeMillis();

            // Encoder settings all come from Utils constants, so every MP3 made here uses the same
            // channels, sample rate, bitrate, mode and quality.
            LameWrapper.initEncoder(Utils.ENCODER_NUM_CHANNELS, Utils.ENCODER_SAMPLE_RATE, Utils.ENCODER_BITRATE,
                    Utils.ENCODER_MODE, Utils.ENCODER_QUALITY);
            // The wrapper needs init, encode and destroy in this order; destroy runs before the
            // result is checked, so the encoder is released on both outcomes.
            int result = LameWrapper.encodeWave(wavFile, mp3File);
            LameWrapper.destroyEncoder();

            // Any code other than RESULT_SUCCESS is logged and reported as error code 0, and the
            // WAV source is kept.
            if (result == LameWrapper.RESULT_SUCCESS) {
                Log.d(TAG, "Encoding completed in " + (System.currentTimeMillis() - startTime) + " ms");
                Log.d(TAG, "Saved to file " + mp3File);
                Utils.scanFile(mContext, mp3File);
                sendResult(new Intent("com.rennenix.app.intent.action.ENCODE_FILE")
                        .putExtra("task_completed", true)
                        .putExtra("file_path", mp3File));

                // The WAV source is removed only after a successful encode and scan request.
                if (intent.getBooleanExtra("delete_source", false)) {
                    Utils.deleteFile(wavFile);
                }
            } else {
                Log.e(TAG, "Encoder error (" + result + ")");
                sendResult(new Intent("com.rennenix.app.intent.action.ENCODE_FILE")
                        .putExtra("error_code", 0));
            }

        } catch (Exception e) {
            Log.e(TAG, "An error occurred while encoding", e);
            sendResult(new Intent("com.rennenix.app.intent.action.ENCODE_FILE")
                    .putExtra("error_code", 0));
        }
    }

    /**
     * Broadcasts a job's result through the local broadcast manager, so only receivers registered
     * with it in this app get it.
     */
    private void sendResult(final Intent intent) {
        // Posting to the main looper sends the broadcast on the main thread, not on the service's
        // worker thread; the intent is final so the Runnable can capture it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mBroadcastManager.sendBroadcast(intent);
            }
        });
    }
}
