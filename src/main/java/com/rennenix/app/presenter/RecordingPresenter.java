package com.rennenix.app.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import com.rennenix.app.R;
import com.rennenix.app.activity.HintActivity;
import com.rennenix.app.activity.PlaybackActivity;
import com.rennenix.app.model.GameMode;
import com.rennenix.app.service.FileService;
import com.rennenix.app.util.AnalyticsUtils;
import com.rennenix.app.util.MediaHelper;
import com.rennenix.app.util.Utils;
import com.rennenix.app.view.RecordingView;

/**
 * Этот класс является презентером для экрана с элементами записи звука.
 * Обеспечивает обработку событий записи и воспроизведения,
 * ответ службы на трансформацию звука, проверку разрешений и связь с активити.
 * Тесно взаимодействует с интерфейсом, содержит ссылки на MediaHelper и GameMode.
 */
public class RecordingPresenter extends ActivityPresenter<RecordingView<GameMode>> {

    /**
     * Tag used when logging the denied recording permission.
     */
    public static final String TAG = "RecordingPresenter";
    private static final String KEY_RECORDING_STATE = "recording_state";
    private static final String KEY_PLAYBACK_STATE = "playback_state";
    private static final String KEY_REVERSED_PATH = "reversed_path";

    /**
     * Recording and playback each keep their own State. ERROR_LEVEL and ERROR_LENGTH come only
     * from error codes 1 and 2 of the trim result.
     */
    public enum State {
        READY, RECORDING, RECORDED, PLAYING, STOPPED,
        REVERSING, REVERSED, ERROR_RECORD, ERROR_PLAYBACK, ERROR_LEVEL, ERROR_LENGTH
    }

    private MediaHelper mHelper;
    private GameMode mGameMode;
    private State mRecordingState;
    private State mPlaybackState;

    private final boolean mIsAudioHintEnabled;
    private String mFileDirectory;
    private String mInputPath;
    private String mOutputPath;
    private String mReversedPath;

    /**
     * Конструктор презентера.
     * Создание экземпляра медиа-помошника.
     * Задание начального состояния записи и воспроизведения.
     * Обработка указаний о включении аудио-подсказки.
     * Получение необходимых данных от интерфейса:
     * режим игры и путь к файлу аудио-подсказки.
     * Назначение пути для вывода записываемого файла.
     * @param context контекст, полученный у активити
     * @param view экземпляр интерфейса
     */
    public RecordingPresenter(@NonNull Context context, @NonNull RecordingView<GameMode> view) {
        super(context, view);
        // Both states start at READY. onRestoreInstanceState may replace them when the screen is
        // recreated.
        mRecordingState = State.READY;
        mPlaybackState = State.READY;

        mIsAudioHintEnabled = view.isAudioHintEnabled();

        mHelper = new MediaHelper(context);
        mHelper.setOnPlaybackListener(new MediaHelper.OnPlaybackListener() {
            @Override
            public void onPlaybackCompletion() {
                // The PLAYING guard keeps stopPlayback() from running again after the user or
                // onStop() has already stopped playback.
                if (mPlaybackState == State.PLAYING) stopPlayback();
            }

            @Override
            public void onPlaybackError(int what, int extra) {
                // stopPlayback() sets STOPPED, so ERROR_PLAYBACK must be assigned after it to take
                // effect.
                if (mPlaybackState == State.PLAYING) stopPlayback();
                mPlaybackState = State.ERROR_PLAYBACK;
            }
        });
        mHelper.setOnRecordListener(new MediaHelper.OnRecordListener() {            
            @Override
            public void onRecordCompletion() {
                if (mRecordingState == State.RECORDING) stopRecording();
            }

            @Override
            public void onRecordError(int what) {
                // stopRecording() writes the success text and the RECORDED state. The error text
                // and ERROR_RECORD are therefore set after it, so they overwrite those values.
                if (mRecordingState == State.RECORDING) stopRecording();
                if (getView() != null) getView().setRecordingStatusText(mContext.getString(R.string.label_recording_error));
                mRecordingState = State.ERROR_RECORD;
            }

            @Override
            public void onRecordLevelChange(int level) {
                // The recording animation starts only at a level of 2300 or more. The same number
                // is sent to the service as trim_level in reverseRecord().
                if (level >= Utils.MIN_SOUND_LEVEL && getView() != null)
                    getView().startRecordingAnimation();
            }

            @Override
            public void onRecordLevelWarning(boolean isLow) {
                if (getView() != null) {
                    if (isLow)
                        getView().setRecordingStatusText(mContext.getString(R.string.label_recording_warning));
                    else
                        getView().setRecordingStatusText(mContext.getString(R.string.label_recording));
                }
            }
        });

        mGameMode = view.getGameMode();

        // This directory name is used in the output path and is also passed to FileService as
        // file_directory. Both uses must stay the same.
        mFileDirectory = "start";
        mOutputPath = Utils.getInternalFilePath(context, "recorded.wav", mFileDirectory);

        // When the audio hint is disabled, mInputPath stays null. startPlayback() and the
        // copy_file_name extra then receive null.
        if (mIsAudioHintEnabled)
            mInputPath = view.getHintFilePath();
    }

    /**
     * Метод-генератор экземпляра класса.
     * @param context контекст, полученный у активити
     * @param view экземпляр интерфейса
     * @return возвращает экземпляр презентера
     */
    public static RecordingPresenter newInstance(
            @NonNull Context context, @NonNull RecordingView<GameMode> view) {
        return new RecordingPresenter(context, view);
    }

    /**
     * Установка экранных заголовков в зависимости от указанных пользователем игровых параметров.
     * В случае требования для этой сессии подсказки одного из видов таковая показывается.
     */
    @Override
    public void onSetContent() {
        if (getView() == null) return;
        String title = null;
        String description = null;

        // Only these two modes set headers. For any other mode, such as PLAY_ALONE, null title and
        // description are passed to the view.
        switch (mGameMode) {
            case PLAY_TOGETHER:
                title = mContext.getString(R.string.title_new_game_together);
                description = mContext.getString(R.string.description_new_game_together);
                break;
            case PLAY_WITH_FRIENDS:
                title = mContext.getString(R.string.title_new_game_friends);
                description = mContext.getString(R.string.description_new_game_friends);
                break;
        }

        // Установка заголовков
        getView().setTitleText(title);
        getView().setDescriptionText(description);

        // Установка подсказки для активного режима
        if (getView().isTextHintEnabled())
            getView().setSongLyricsText(getView().getHintText());
        else if (mIsAudioHintEnabled)
            getView().setMusicTrackText(getView().getHintFileName());
    }

    /**
     * Получение сохраненного состояния записи и воспроизведения.
     * @param savedInstanceState параметры из сохраненного состояния
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        // Both keys are always written by onSaveInstanceState, so a bundle from it restores both
        // states.
        mRecordingState = (State) savedInstanceState.getSerializable(KEY_RECORDING_STATE);
        mPlaybackState = (State) savedInstanceState.getSerializable(KEY_PLAYBACK_STATE);
        if (savedInstanceState.containsKey(KEY_REVERSED_PATH))
            mReversedPath = savedInstanceState.getString(KEY_REVERSED_PATH);
    }

    /**
     * Занесение состояния записи и воспроизведения в сохраняемые параметры.
     * @param outState параметры для сохраняемого состояния
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) return;
        // A recording or playback in progress does not survive recreation. RECORDING is saved as
        // RECORDED and PLAYING as STOPPED, so onStart() shows the start buttons rather than the
        // stop buttons.
        outState.putSerializable(KEY_RECORDING_STATE,
                mRecordingState == State.RECORDING ? State.RECORDED : mRecordingState);
        outState.putSerializable(KEY_PLAYBACK_STATE,
                mPlaybackState == State.PLAYING ? State.STOPPED : mPlaybackState);
        // The reversed path is kept so that, in REVERSED state, the playback screen can still be
        // opened after recreation.
        if (mReversedPath != null) outState.putString(KEY_REVERSED_PATH, mReversedPath);
    }

    /**
     * Начальная установка видимости кнопок записи и воспроизведения
     * в зависимости от текущего состояния. Определение возможности
     * развернуть запись в соответствии с наличием самой записи, а также
     * установка текстов статуса и кнопки реверса в зависимости
     * от текущего состояния записи.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getView() == null) return;

        // Each button pair is shown as mutually exclusive: exactly one of start or stop is
        // visible.
        getView().setStartRecordingVisibility(mRecordingState == State.RECORDING ? View.INVISIBLE : View.VISIBLE);
        getView().setStopRecordingVisibility(mRecordingState == State.RECORDING ? View.VISIBLE : View.INVISIBLE);
        getView().setStartPlaybackVisibility(mPlaybackState == State.PLAYING ? View.INVISIBLE : View.VISIBLE);
        getView().setStopPlaybackVisibility(mPlaybackState == State.PLAYING ? View.VISIBLE : View.INVISIBLE);
        // Reversing is allowed after a recording was made in this session, after it was reversed,
        // or when the view reports records (isRecords()).
        getView().setReverseRecordEnabled(
                mRecordingState == State.RECORDED
                        || mRecordingState == State.REVERSED || getView().isRecords());
        switch (mRecordingState) {
            case RECORDED:
                getView().setRecordingStatusText(mContext.getString(R.string.label_recording_success));
                break;
            case REVERSING:
                getView().setReverseRecordText(mContext.getString(R.string.button_reverse_progress));
                break;
            case REVERSED:
                getView().setReverseRecordText(mContext.getString(R.string.button_reverse_finished));
                break;
            case ERROR_RECORD:
                getView().setRecordingStatusText(mContext.getString(R.string.label_recording_error));
                break;
            case ERROR_LEVEL:
                getView().setRecordingStatusText(mContext.getString(R.string.label_recording_error_level));
                break;
            case ERROR_LENGTH:
                getView().setRecordingStatusText(
                        mContext.getString(R.string.label_recording_error_length,
                                mContext.getString(R.string.label_recording_length_normal)));
                break;
        }
    }

    /**
     * Остановка записи или воспроизведения в зависимости от текущего состояния.
     */
    @Override
    public void onStop() {
        super.onStop();
        // At most one of the two can be active, because startRecording() and startPlayback() each
        // stop the other first.
        if (mRecordingState == State.RECORDING) stopRecording();
        else if (mPlaybackState == State.PLAYING) stopPlayback();
    }

    /**
     * Проверка наличия в презентере установленного экземпляра интерфейса.
     * Проверка текущего игрового режима. В случае режима игры для одного
     * или заданного требования показа подсказок, произвести анимированный
     * выход с текущего экрана.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (getView() == null) return;
        if (getView().getGameMode() == GameMode.PLAY_ALONE
                || getView().isTextHintEnabled()
                || mIsAudioHintEnabled)
            getView().onExitAnimation();
    }

    /**
     * Обработка события запуска записи. Проверка разрешения на запись аудио.
     * В случае удовлетворительного результата,
     * установка видимости разных кнопок управления в соответствующих положениях,
     * а также включение блокировки затухания экрана.
     * Установление начального текста кнопки реверса. В случае отсутствия
     * разрешения на запись аудио, запрос этого разрешения.
     * Дальнейший запуск записи при помощи медиа-помощника.
     */
    public void startRecording() {
        // Playback is stopped first so that recording and playback never run together.
        if (mPlaybackState == State.PLAYING) stopPlayback();

        if (getView() != null) {
            if (getView().isRecordingPermissionGranted()) {
                getView().setRecordingStatusText(mContext.getString(R.string.label_recording));
                getView().setStartRecordingVisibility(View.INVISIBLE);
                getView().setStopRecordingVisibility(View.VISIBLE);
                getView().setReverseRecordEnabled(false);
                getView().setKeepScreenEnabled(true);
                // After any earlier attempt, the reverse button may still show progress or
                // finished text. It is reset to the start label.
                if (mRecordingState != State.READY)
                    getView().setReverseRecordText(mContext.getString(R.string.button_reverse_start));
            } else {
                // Without permission, recording does not start here. onRequestPermissionResult()
                // with code 300 starts it once permission is granted.
                getView().onRequestRecordingPermission();
                return;
            }
        }
        mHelper.startRecording(mOutputPath);
        mRecordingState = State.RECORDING;
    }

    /**
     * Остановка записи аудио вызовом соответствующего метода медиа-помощника,
     * а также установка текста статуса записи и возвращение
     * видимости кнопки, запускающей запись аудио. Отключение блокировки
     * затухания экрана устройства.
     */
    public void stopRecording() {
        if (getView() != null) {
            getView().setRecordingStatusText(mContext.getString(R.string.label_recording_success));
            getView().setStopRecordingVisibility(View.INVISIBLE);
            getView().setStartRecordingVisibility(View.VISIBLE);
            getView().setReverseRecordEnabled(true);
            getView().setKeepScreenEnabled(false);
            getView().stopRecordingAnimation();
        }
        mHelper.stopRecording();
        // RECORDED is set even when this is called from an error callback. The callback then
        // overwrites it.
        mRecordingState = State.RECORDED;
    }

    /**
     * Запуск воспроизведения аудио-подсказки
     * при помощи медиа-помощника.
     */
    public void startPlayback() {
        // Recording is stopped first so that playback and recording never run together.
        if (mRecordingState == State.RECORDING) stopRecording();
        if (getView() != null) {
            getView().setStartPlaybackVisibility(View.INVISIBLE);
            getView().setStopPlaybackVisibility(View.VISIBLE);
            getView().setKeepScreenEnabled(true);
        }
        mHelper.startPlayback(mInputPath);
        mPlaybackState = State.PLAYING;
    }

    /**
     * Остановка воспроизведения и переключение отображения кнопок.
     * Также отключение блокировки затухания экрана.
     */
    public void stopPlayback() {
        if (getView() != null) {
            getView().setStopPlaybackVisibility(View.INVISIBLE);
            getView().setStartPlaybackVisibility(View.VISIBLE);
            getView().setKeepScreenEnabled(false);
        }
        mHelper.stopPlayback();
        mPlaybackState = State.STOPPED;
    }

    /**
     * Отправка в обрабатывающую службу приложения запроса на обрезку
     * аудио-записи. Проверка на требование реверса для оригинальной
     * или сделанной аудио-записи и переключение экранных кнопок.
     * Если запись уже развернута, запустить экран воспроизведения результата.
     */
    public void reverseRecord() {
        if (mPlaybackState == State.PLAYING) stopPlayback();
        // A records file can be reversed only when nothing was recorded on this screen yet
        // (READY). In that case the hint file is copied instead of using the new recording.
        boolean hasOriginalFile = getView().isRecords() && mRecordingState == State.READY;
        // A second press after a successful reversal only opens the playback screen again; nothing
        // is reprocessed.
        if (mRecordingState == State.REVERSED) {
            startPlaybackActivity();
        } else if (mRecordingState == State.RECORDED || hasOriginalFile) {
            if (mContext != null) {
                Intent intent = new Intent(mContext, FileService.class);
                intent.setAction("com.rennenix.app.intent.action.TRIM_FILE")
                        .putExtra("file_path", mOutputPath)
                        .putExtra("file_directory", mFileDirectory)
                        .putExtra("trim_level", Utils.MIN_SOUND_LEVEL);
                if (hasOriginalFile)
                    intent.putExtra("copy_file_name", mInputPath);
                mContext.startService(intent);
            }
            if (getView() != null) {
                getView().setReverseRecordText(mContext.getString(R.string.button_reverse_progress));
                getView().setReverseRecordEnabled(false);
            }
            // REVERSING makes onReceiveResult() accept service results. Results in any other state
            // are ignored.
            mRecordingState = State.REVERSING;
        }
    }

    /**
     * Обработка результата запроса разрешения на запись.
     * В случае отсутствия разрешения отобразить предупреждающее
     * сообщение пользователю, иначе, если экран активен,
     * начать запись.
     * @param requestCode код свершенного запроса
     * @param grantResults массив с результатом данного запроса
     */
    public void onRequestPermissionResult(int requestCode, int[] grantResults) {
        switch (requestCode) {
            case Utils.REQUEST_RECORD_AUDIO:
                // An empty grantResults array, which happens when the request is cancelled, is
                // treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Recording starts only while the screen is started. Otherwise the grant is
                    // recorded but the user must press record again.
                    if (mIsStarted) startRecording();
                } else {
                    if (getView() != null) getView().setWarningText(mContext.getString(R.string.warning_recording));
                    Log.w(TAG, "Recording permission denied");
                }
                break;
        }
    }

    /**
     * Обработка результата, принятого от службы обработки аудио.
     * @param intent принимаемый интент с результатом выполнения процесса
     */
    public void onReceiveResult(Intent intent) {
        // Results that arrive after the state has left REVERSING are dropped, for example after a
        // new recording was started.
        if (mRecordingState != State.REVERSING) return;
        switch (intent.getAction()) {
            case "com.rennenix.app.intent.action.TRIM_FILE":
                // Если обрезание аудио закончилось успешно, запустить службу реверса
                if (intent.getBooleanExtra("task_completed", false)) {
                    if (mContext != null)
                        mContext.startService(new Intent(mContext, FileService.class)
                                .setAction("com.rennenix.app.intent.action.REVERSE_FILE")
                                .putExtra("file_path", intent.getStringExtra("file_path"))
                                .putExtra("file_directory", mFileDirectory));
                } else {
                    // Иначе отобразить ошибку указанного кода в интерфейсе
                    switch (intent.getIntExtra("error_code", 0)) {
                        case Utils.ERROR_SOUND_LEVEL:
                            if (getView() != null)
                                getView().setRecordingStatusText(mContext.getString(R.string.label_recording_error_level));
                            mRecordingState = State.ERROR_LEVEL;
                            break;
                        case Utils.ERROR_RECORD_LENGTH:
                            if (getView() != null) {
                                // The alert screen name is sent only when the context is an
                                // Activity.
                                if (getContext() != null && getContext() instanceof Activity)
                                    AnalyticsUtils.setAnalyticsScreenName((Activity) getContext(),
                                            AnalyticsUtils.ScreenName.ALERT_SCREEN);
                                getView().setRecordingStatusText(
                                        mContext.getString(R.string.label_recording_error_length,
                                                mContext.getString(R.string.label_recording_length_normal)));
                            }
                            mRecordingState = State.ERROR_LENGTH;
                            break;
                        default:
                            if (getView() != null)
                                getView().setRecordingStatusText(mContext.getString(R.string.label_recording_error));
                            mRecordingState = State.ERROR_RECORD;
                            break;
                    }
                    // On any trim error the reverse button gets its start label back. The state is
                    // no longer REVERSING, so later results are ignored.
                    if (getView() != null)
                        getView().setReverseRecordText(mContext.getString(R.string.button_reverse_start));
                }
                break;
            case "com.rennenix.app.intent.action.REVERSE_FILE":
                if (intent.getBooleanExtra("task_completed", false)) {
                    // The path is stored before the state changes so that saving or a later press
                    // in REVERSED state can reuse it.
                    mReversedPath = intent.getStringExtra("file_path");
                    // If the screen is stopped, the playback screen is not opened here. The next
                    // reverseRecord() call in REVERSED state opens it.
                    if (mIsStarted) startPlaybackActivity();
                    // Если реверс успешно завершен, установить состояние записи
                    mRecordingState = State.REVERSED;
                } else {
                    // Иначе показать сообщение с указанием об ошибке
                    if (getView() != null) {
                        getView().setReverseRecordText(mContext.getString(R.string.button_reverse_start));
                        getView().setRecordingStatusText(mContext.getString(R.string.label_recording_error));
                    }
                    mRecordingState = State.ERROR_RECORD;
                }
                break;
        }
    }

    /**
     * Остановка записи при необходимости и запуск активити подсказки
     * с передачей текущего игрового режима.
     */
    public void requestHint() {
        // The recording is stopped before the hint screen opens.
        if (mRecordingState == State.RECORDING) stopRecording();
        if (mContext != null)
            mContext.startActivity(new Intent(mContext, HintActivity.class).putExtra("game_mode", mGameMode));
    }

    /**
     * Создается интент для запуска экрана воспроизведения
     * развернутой записи с последующим анимационным эффектом.
     */
    private void startPlaybackActivity() {
        if (mContext != null)
            mContext.startActivity(new Intent(mContext, PlaybackActivity.class)
                    .putExtra("game_mode", mGameMode).putExtra("file_path", mReversedPath));
        // The enter animation runs even when no context was available to start the activity.
        if(getView() != null) getView().onEnterAnimation();
    }
}
