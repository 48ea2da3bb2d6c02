/*
 * Static helpers shared across the app: paths under external storage and under the app's internal
 * files directory, deletion of files and directories, timestamp formatting, values kept in default
 * shared preferences, SHA-256 hashing, AES decryption, little-endian decoding of 16- and 32-bit
 * values, and a Pearson correlation over short arrays. The directory getters create a missing
 * directory before returning its path, so callers can build file paths from them directly. Several
 * preference getters and setters share a key string, so renaming a key in one place breaks its
 * partner.
 */
package com.rennenix.app.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.rennenix.app.R;
import com.rennenix.app.model.ContentKeys;
import com.rennenix.app.service.FileService;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

    private static final String TAG = "Utils";
    private static final String TEXT_ENCODING = "UTF-8";
    /**
     * Length of the IV array handed to the cipher in getDecryptedValue; 16 bytes matches the AES
     * block size.
     */
    private static final int IV_LENGTH = 16;

    public static final String YANDEX_METRICA_API_KEY = "YOUR_YANDEX_METRICA_API_KEY";

    public static final int ENCODER_QUALITY = 5;
    public static final int ENCODER_SAMPLE_RATE = 44100;
    public static final int ENCODER_BITRATE = 128;
    public static final int ENCODER_MODE = 3;
    public static final int ENCODER_NUM_CHANNELS = 1;

    /**
     * Request codes; each value differs so a result handler can tell which request it is
     * answering.
     */
    public static final int REQUEST_WRITE_STORAGE = 200;
    public static final int REQUEST_RECORD_AUDIO = 300;
    public static final int REQUEST_PURCHASE_CONTENT = 400;
    public static final int REQUEST_GET_ACCOUNTS = 500;
    public static final String APP_DIRECTORY = "APOJ";
    public static final String START_DIRECTORY = "start";
    public static final String GAME_DIRECTORY = "game";
    public static final String BUILT_IN_DIRECTORY = "built_in";
    public static final String RESULT_DIRECTORY = "result";
    public static final String AUDIO_DIRECTORY = "audio";
    public static final String DOWNLOADS_DIRECTORY = "downloads";
    public static final String PURCHASES_DIRECTORY = "purchases";
    public static final String JSON_DIRECTORY = "json";
    public static final String ASSETS_PATH = "file:///android_asset/";
    public static final String LYRICS_CATEGORY_FOLK = "folk";
    public static final String LYRICS_CATEGORY_MODERN = "modern";
    public static final String ASSET_SONGS = "songs.json";
    public static final String ASSET_LYRICS = "lyrics.json";
    public static final String JSON_ARRAY_SONGS = "songs";
    public static final String JSON_ARRAY_LYRICS = "lyrics";
    public static final String MP3_EXTENSION = ".mp3";
    public static final String WAV_EXTENSION = ".wav";
    /**
     * Used both to write getTimestamp and to parse in getTimestampLocalized, so changing it makes
     * timestamps written earlier unparseable there.
     */
    public static final String TIMESTAMP_FORMAT = "dd-MM-yyyy_HH-mm-ss";
    public static final String DISPLAYED_FORMAT = "d MMMM, HH:mm";
    public static final String SYSTEM_FORMAT = "yyyy-MM-ddTHH:mm:ssZ";
    public static final int REQUEST_MANAGE_SETTINGS = 100;
    public static final int DEFAULT_BUFFER_SIZE = 8192;
    public static final int DIFFICULTY_HARD = 2;
    public static final int DIFFICULTY_NORMAL = 4;
    public static final int DIFFICULTY_EASY = 6;
    public static final int ERROR_SOUND_LEVEL = 1;
    public static final int ERROR_RECORD_LENGTH = 2;
    public static final int MIN_SOUND_LEVEL = 2300;
    public static final int MIN_RECORD_LENGTH = 1000;
    public static final int MAX_RECORDING_TIME = 60000;
    public static final int LOW_LEVEL_TIMEOUT = 5000;
    public static final String TEMP_RECORDED_FILE = "recorded.wav";
    public static final String TEMP_TRIMMED_FILE = "trimmed.wav";
    public static final String TEMP_REVERSED_FILE = "reversed.wav";
    public static final String TEMP_COMBINED_FILE = "combined.wav";
    public static final int HELP_TIP_COUNT = 4;

    public static boolean isFileAvailable(String path) {
        File file = new File(path);
        return file.exists();
    }

    public static boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts as writable; a read-only mount fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Unlike the writable check, a read-only mount is accepted here.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static String getExternalFilePath(String fileRelativePath) {
        // When external storage is not writable the directory part is null, and the concatenation
        // yields a path beginning with "null/".
        return getExternalDirectoryPath(APP_DIRECTORY) + "/" + fileRelativePath;
    }

    @Nullable
    public static String getExternalDirectoryPath(String directoryName) {
        String absolutePath = null;
        // Returns null without touching the file system when storage is not mounted writable.
        if (Utils.isExternalStorageWritable()) {
            File dataDir = new File(Environment.getExternalStorageDirectory(), directoryName);
            if (!dataDir.exists()) {
                // A failed mkdirs is only logged; the path is still returned, so a caller may
                // receive a directory that does not exist.
                if (dataDir.mkdirs()) {
                    Log.i(TAG, "Created new directory " + dataDir.getAbsolutePath());
                } else {
                    Log.e(TAG, "Unable to create directory " + dataDir.getAbsolutePath());
                }
            }
            absolutePath = dataDir.getAbsolutePath();
        }
        return absolutePath;
    }

    public static String getInternalFilePath(Context context, String fileRelativePath) {
        return context.getFilesDir() + "/" + fileRelativePath;
    }

    public static String getInternalFilePath(Context context, String fileRelativePath, String folderName) {
        // A null folderName falls back to the root of the files directory; otherwise the folder is
        // created first if missing.
        return folderName != null
                ? getInternalDirectoryPath(context, folderName) + "/" + fileRelativePath
                : getInternalFilePath(context, fileRelativePath);
    }

    @NonNull
    public static String getInternalDirectoryPath(Context context, String directoryName) {
        File dataDir = new File(context.getFilesDir(), directoryName);
        if (!dataDir.exists()) {
            if (dataDir.mkdirs()) {
                Log.i(TAG, "Created new directory " + dataDir.getAbsolutePath());
            } else {
                Log.e(TAG, "Unable to create directory " + dataDir.getAbsolutePath());
            }
        }
        return dataDir.getAbsolutePath();
    }

    public static boolean deleteFile(String... filePaths) {
        // Starts true only for a non-empty argument list, so a call with no paths returns false.
        // Any missing file or failed delete turns the result false, but the loop still tries every
        // remaining path.
        boolean isDeleted = filePaths.length > 0;
        for (int i = 0; i < filePaths.length; i++) {
            File file = new File(filePaths[i]);
            if (file.exists()) {
                if (file.delete()) {
                    Log.i(TAG, "Deleted file " + filePaths[i]);
                } else {
                    isDeleted = false;
                    Log.e(TAG, "Unable to delete file " + filePaths[i]);
                }
            } else {
                isDeleted = false;
                Log.e(TAG, "Invalid file " + filePaths[i]);
            }
        }
        return isDeleted;
    }

    // Empties each directory; the directory itself is removed only when delete is true
    public static boolean deleteDirectory(boolean delete, String... directoryPaths) {
        boolean isDeleted = directoryPaths.length > 0;
        for (int i = 0; i < directoryPaths.length; i++) {
            File directory = new File(directoryPaths[i]);
            if (directory.exists() && directory.isDirectory()) {
                // Only direct children are removed through deleteFile and their results are not
                // checked. A non-empty subdirectory cannot be deleted by File.delete, so it stays,
                // and removing this directory then fails as well.
                for (String fileRelativePath : directory.list()) {
                    deleteFile(directoryPaths[i] + "/" + fileRelativePath);
                }
                if (delete) {
                    if (directory.delete()) {
                        Log.i(TAG, "Deleted directory " + directoryPaths[i]);
                    } else {
                        isDeleted = false;
                        Log.e(TAG, "Unable to delete directory " + directoryPaths[i]);
                    }
                }
            } else {
                // A missing path or a plain file marks the whole call as failed, while the other
                // paths are still processed.
                isDeleted = false;
                Log.e(TAG, "Invalid directory " + directoryPaths[i]);
            }
        }
        return isDeleted;
    }

    public static void deleteTempFiles(Context context) {
        // Both temporary directories are created here if missing before their paths are handed
        // over.
        String[] directoryPaths = {
                getInternalDirectoryPath(context, START_DIRECTORY),
                getInternalDirectoryPath(context, GAME_DIRECTORY)
        };
        // Deletion is passed to FileService through the DELETE_FILE action and the file_directory
        // extra; startService returns without waiting for the files to be removed.
        context.startService(new Intent(context, FileService.class)
                .setAction("com.rennenix.app.intent.action.DELETE_FILE")
                .putExtra("file_directory", directoryPaths));
    }

    public static void scanFile(Context context, String... filePaths) {
        // No MIME types and no completion callback are passed, so the call returns before scanning
        // finishes.
        MediaScannerConnection.scanFile(context, filePaths, null, null);
    }

    public static String[] getAbsoluteFilePathsAt(String directoryPath) {
        // Stays null, not an empty array, when the path is missing or is not a directory.
        String[] filePaths = null;
        File directory = new File(directoryPath);
        if (directory.exists() && directory.isDirectory()) {
            String[] fileNames = directory.list();
            filePaths = new String[fileNames.length];
            for (int i = 0, length = fileNames.length; i < length; i++) {
                filePaths[i] = directoryPath + "/" + fileNames[i];
            }
        } else {
            Log.e(TAG, "Invalid directory " + directoryPath);
        }
        return filePaths;
    }

    public static File getTempFile(String prefix, String suffix) {
        File file = null;
        try {
            // A prefix shorter than three characters makes createTempFile throw; that, like an I/O
            // failure, is caught and yields null.
            file = File.createTempFile(prefix, suffix);
        } catch (Exception e) {
            Log.d(TAG, "Unable to create temp file", e);
        }
        return file;
    }

    public static String getFileName(String filePath, boolean fullName) {
        // Takes the text after the last slash, e.g. "a/b/song.mp3" gives "song.mp3" with fullName
        // true and "song" with false. A path with no slash starts at index 0; a name with no dot
        // gives end index -1, and substring then throws when fullName is false.
        return filePath.substring(filePath.lastIndexOf("/") + 1,
                fullName ? filePath.length() : filePath.lastIndexOf("."));
    }

    @Nullable
    public static String getPath(String... folderNames) {
        String path = null;
        if (folderNames != null) {
            StringBuilder pathBuilder = new StringBuilder();
            for (String folderName : folderNames) {
                // Joins with "/" and adds no leading or trailing slash, e.g. ("a", "b") gives
                // "a/b". A null element is appended as the text "null", and an empty array gives
                // an empty string.
                pathBuilder.append(pathBuilder.length() > 0 ? "/" + folderName : folderName);
            }
            path = pathBuilder.toString();
        }
        return path;
    }

    public static String getTimestamp() {
        // Formatted in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT);
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    @Nullable
    public static String getTimestampLocalized(String timestamp) {
        String displayedTimestamp = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT);
            // Parsed back with the same pattern, then reformatted with month names from the
            // default locale. Any parse error, including a null timestamp, is logged and yields
            // null.
            long milliseconds = sdf.parse(timestamp).getTime();
            sdf = new SimpleDateFormat(DISPLAYED_FORMAT, Locale.getDefault());
            displayedTimestamp = sdf.format(new Date(milliseconds));
        } catch (Exception e) {
            Log.e(TAG, "Time format parsing error", e);
        }
        return displayedTimestamp;
    }

    public static String getSystemTime() {
        return DateFormat.format(SYSTEM_FORMAT, System.currentTimeMillis()).toString();
    }

    public static int getDifficultyLevel(Context context) {
        // DIFFICULTY_NORMAL is returned when no level has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("difficulty_level", DIFFICULTY_NORMAL);
    }

    public static boolean isSoundEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sound_enabled", true);
    }

    public static boolean isFirstLaunch(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, and the call that sees true stores false, so this returns true only on
        // the first call until preferences are cleared.
        boolean isFirstLaunch = preferences.getBoolean("first_launch", true);

        if (isFirstLaunch) {
            preferences.edit().putBoolean("first_launch", false).apply();
        }
        return isFirstLaunch;
    }

    public static boolean isHelpWasShowed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_help_was_showed", false);
    }

    public static void setHelpWasShowed(Context context, boolean isHelpWasShowed) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("is_help_was_showed", isHelpWasShowed).apply();
    }

    public static void setAvailablePurchase(Context context, String orderId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("available_purchase", orderId).apply();
    }

    @Nullable
    public static String getAvailablePurchase(Context context) {
        // Null when no order id has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("available_purchase", null);
    }

    public static void setContentKeys(@NonNull Context context, @Nullable ContentKeys contentKeys) {
        // A null argument leaves the stored keys untouched rather than clearing them.
        if (contentKeys != null) {
            String json = new Gson().toJson(contentKeys);
            if (!TextUtils.isEmpty(json)) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("authorization_keys", json)
                        .apply();
            }
        }
    }

    @Nullable
    public static ContentKeys getContentKeys(@NonNull Context context) {
        // Same key that setContentKeys writes.
        String contentKeys = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "authorization_keys", null);

        // A missing, empty or malformed JSON value all yield null.
        if (!TextUtils.isEmpty(contentKeys)) {
            try {
                return new Gson().fromJson(contentKeys, ContentKeys.class);
            } catch (JsonSyntaxException e) {
                Log.d(TAG, "Unable to restore content keys", e);
            }
        }
        return null;
    }

    @NonNull
    public static String getHash(@NonNull String rawData) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // BigInteger with signum 1 keeps the digest non-negative, and %064x left-pads with
            // zeros so leading zero bytes survive as a full 64-character hex string. On failure
            // the input is returned unchanged, so the result is not always a hash.
            rawData = String.format("%064x", new BigInteger(1, digest.digest(rawData.getBytes(TEXT_ENCODING))));
        } catch (Exception e) {
            Log.d(TAG, "Unable to calculate hash", e);
        }
        return rawData;
    }

    @Nullable
    public static String getDecryptedValue(@Nullable String encrypted, @NonNull String secretKey) {
        if (encrypted != null) {
            try {
                // Any failure, such as invalid Base64, a key that is not 16, 24 or 32 bytes, or a
                // padding mismatch, is caught below and yields null.
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
                // Key bytes come from the platform default charset.
                SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(), "AES");
                IvParameterSpec ivSpec = new IvParameterSpec(new byte[IV_LENGTH]);
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

                byte[] data = Base64.decode(encrypted, Base64.DEFAULT);
                // The plaintext is trimmed, so leading and trailing whitespace is lost.
                return new String(cipher.doFinal(data), TEXT_ENCODING).trim();
            } catch (Exception e) {
                Log.d(TAG, "Unable to decrypt data", e);
            }
        }
        return null;
    }

    // Little-endian: argB1 is the low byte
    public static short getShort(byte argB1, byte argB2) {
        // argB1 is masked so its sign bit cannot fill the high byte; argB2 needs no mask because
        // the cast drops its upper bits. Example: bytes 0x34 and 0x12 give 0x1200 | 0x34 = 0x1234.
        return (short) (argB2 << 8 | argB1 & 0xFF);
    }

    public static int getInteger(byte argB1, byte argB2, byte argB3, byte argB4) {
        // Each byte is masked to 0..255 before shifting, e.g. 0x78, 0x56, 0x34, 0x12 give
        // 0x12345678; a last byte of 0x80 or more yields a negative int.
        return (argB1 & 0xFF) | (argB2 & 0xFF) << 8 | (argB3 & 0xFF) << 16 | (argB4 & 0xFF) << 24;
    }

    /**
     * Computes the Pearson coefficient over the first length samples of each array: the sum of
     * products of deviations divided by the square root of the product of the squared-deviation
     * sums, giving a value from -1 to 1. Both arrays must hold at least length elements, or the
     * loop throws. A constant prefix in either array, or length 0, makes the division 0/0 and the
     * result NaN.
     */
    public static double getPearsonCorrelation(short[] scores1, short[] scores2, int length) {
        double sum1Sq = 0;
        double sum2Sq = 0;
        double pSum = 0;
        // copyOf limits each mean to the same prefix the loop covers.
        double mean1 = getMeanValue(Arrays.copyOf(scores1, length));
        double mean2 = getMeanValue(Arrays.copyOf(scores2, length));
        for (int i = 0; i < length; i++) {
            double dx = scores1[i] - mean1;
            double dy = scores2[i] - mean2;
            sum1Sq += dx * dx;
            sum2Sq += dy * dy;
            pSum += dx * dy;
        }
        double num = pSum;
        double den = Math.sqrt(sum1Sq * sum2Sq);
        return num / den;
    }

    public static double getMeanValue(short[] scores) {
        double sum = 0;
        for (short score : scores) {
            sum += score;
        }
        // An empty array gives 0/0, i.e. NaN.
        return sum / scores.length;
    }

    public static String getResultDescription(Context context, int result) {
        // Thresholds are checked from the top down, so e.g. 80 gets the excellent text, while 9 or
        // any negative value gets the lowest one.
        return result >= 90
                ? context.getString(R.string.description_result_flawless)
                : result >= 75
                ? context.getString(R.string.description_result_excellent)
                : result >= 50
                ? context.getString(R.string.description_result_well_done)
                : result >= 10
                ? context.getString(R.string.description_result_not_bad)
                : context.getString(R.string.description_result_try);
    }

    public static Drawable getTintedDrawable(Context context, int drawableId, int colorId) {
        Drawable drawable = context.getResources().getDrawable(drawableId);
        // MULTIPLY scales each pixel by the color, so white areas take the color and transparent
        // areas stay transparent.
        drawable.setColorFilter(context.getResources().getColor(colorId), PorterDuff.Mode.MULTIPLY);
        return drawable;
    }

    public static AlertDialog getCustomDialog(Context context, View contentView, int styleId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, styleId);
        builder.setView(contentView);

        // The dialog is returned without being shown.
        return builder.create();
    }

    public static Toast getToast(Context context, String message) {
        // Returned without being shown; the caller decides when to call show().
        return Toast.makeText(context, message, Toast.LENGTH_LONG);
    }

    /**
     * Each character is drawn uniformly from the 36 digits and lowercase letters. Length 0 gives
     * an empty string, and a negative length makes the StringBuilder constructor throw.
     */
    public static String getRandomString(int length) {
        Random random = new Random();
        String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyz";
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return builder.toString();
    }

    /**
     * Reads the stream to its end and closes it, also when reading fails.
     */
    public static String getJsonString(InputStream inputStream) throws IOException {
        // Each line gets a trailing newline, including the last, so line endings are normalised to
        // "\n" and an input ending without a newline gains one.
        BufferedReader buffReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
        StringBuilder strBuilder = new StringBuilder();
        String strLine;

        try {
            while ((strLine = buffReader.readLine()) != null) {
                strBuilder.append(strLine).append("\n");
            }
        } finally {
            inputStream.close();
        }
        return strBuilder.toString();
    }

    public static boolean isNetworkConnected(Context context) {
        boolean isNetworkConnected = false;
        try {
            // Any exception from the system service is logged and treated as not connected.
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connManager.getActiveNetworkInfo();
            isNetworkConnected = network != null && network.isConnected();
        } catch (Exception e) {
            Log.e(TAG, "Unable to get network info", e);
        }
        return isNetworkConnected;
    }

    public static boolean isUserWasChanged(Context context) {
        String currentUserGmail = Utils.getCurrentUserGmail(context);
        String lastUsedGmail = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("last_user_gmail", null);

        // Returns false when no Google account is present; otherwise true when the first account
        // differs from the one saved by setRateWasShown, including when none was saved yet.
        return currentUserGmail != null && !currentUserGmail.equals(lastUsedGmail);
    }

    public static boolean isVersionWasChanged(Context context) {
        // Compared with the release string written by setRateWasShown; both methods hard-code the
        // same value, so changing one without the other makes this return true on every call.
        String currentRelease = "1.0.1.33";
        String lastUsedRelease = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("last_used_release", null);

        return !currentRelease.equals(lastUsedRelease);
    }

    public static boolean isUserParametersChanged(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("is_user_param_changed", false);
    }

    public static void setUserParametersChanged(Context context, boolean isChanged) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("is_user_param_changed", isChanged).apply();
    }

    public static void setRateWasShown(Context context) {
        String currentUserGmail = Utils.getCurrentUserGmail(context);
        String currentRelease = "1.0.1.33";

        // Saves the current account and release together, after which isUserWasChanged and
        // isVersionWasChanged return false until either changes. A null account is passed to
        // putString, which the preferences treat as removing the key.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("last_user_gmail", currentUserGmail)
                .putString("last_used_release", currentRelease).apply();
    }

    private static String getCurrentUserGmail(Context context) {
        // Takes the first account of type com.google, or null when there is none.
        final Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : null;
    }

    public static boolean isGetAccountsTaboo(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("get_accounts_permission_disallow", false);
    }

    public static void setGetAccountsTaboo(Context context, boolean isTaboo) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("get_accounts_permission_disallow", isTaboo).apply();
    }

    public static int getGamesCount(Context context) {
        // Starts at 1 when nothing is stored, the same value resetGamesCounter writes.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("games_counter", 1);
    }

    public static void incrementGamesCounter(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads through getGamesCount, so the first increment on a fresh install stores 2.
        int gamesCount = getGamesCount(context);
        preferences.edit().putInt("games_counter", ++gamesCount).apply();
    }

    public static void resetGamesCounter(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putInt("games_counter", 1).apply();
    }
}
