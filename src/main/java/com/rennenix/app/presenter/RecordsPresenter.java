package com.rennenix.app.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.rennenix.app.R;
import com.rennenix.app.activity.RecordingActivity;
import com.rennenix.app.model.AudioTrack;
import com.rennenix.app.model.GameMode;
import com.rennenix.app.provider.DataProvider;
import com.rennenix.app.service.FileService;
import com.rennenix.app.util.MediaHelper;
import com.rennenix.app.view.RecordsView;

/**
 * Этот класс является презентером для экрана с возможностью
 * просмотра игровых пользовательских записей. Обеспечивает
 * прослушивание выбранной записи, либо переход к записи новых куплетов.
 * Содержит ссылку на MediaHelper.
 * Имеет прослушиватель завершения проигрывания.
 */
public class RecordsPresenter extends ActivityPresenter<RecordsView<AudioTrack, GameMode>> {

    /**
     * Tag for logging.
     */
    private static final String TAG = "RecordsPresenter";
    private static final String KEY_STATE = "state";

    /**
     * Playback state for the records list. PLAYING means a file is highlighted in the view and
     * being played.
     */
    public enum State {
        READY, PLAYING, STOPPED, ERROR
    }

    private State mState;
    private MediaHelper mHelper;

    /**
     * Конструктор презентера. Запуск прослушивателей завершения и ошибок проигрывания.
     * Создание экземпляра медиа-помошника и установка начального состояния.
     * @param context контекст, полученный у активити
     * @param view экземпляр интерфейса
     */
    public RecordsPresenter(@NonNull Context context,
                            @NonNull RecordsView<AudioTrack, GameMode> view) {
        super(context, view);
        // Starts at READY. onStart() changes the list only after the state has left READY.
        mState = State.READY;
        mHelper = new MediaHelper(context);
        mHelper.setOnPlaybackListener(new MediaHelper.OnPlaybackListener() {
            @Override
            public void onPlaybackCompletion() {
                // The PLAYING guard keeps stopPlayback() from running twice when playback was
                // already stopped by the user or by onStop().
                if (mState == State.PLAYING) stopPlayback();
            }

            @Override
            public void onPlaybackError(int what, int extra) {
                // stopPlayback() sets STOPPED, so ERROR is assigned after it and takes effect.
                if (mState == State.PLAYING) stopPlayback();
                mState = State.ERROR;
            }
        });
    }

    /**
     * Метод-генератор экземпляра класса.
     * @param context контекст, полученный у активити
     * @param view экземпляр интерфейса
     * @return возвращает созданный экземпляр презентера
     */
    public static RecordsPresenter newInstance(
            @NonNull Context context, @NonNull RecordsView<AudioTrack, GameMode> view) {
        return new RecordsPresenter(context, view);
    }

    /**
     * Установка заголовков для списка игровых записей.
     */
    @Override
    public void onSetContent() {
        if (getView() == null) return;
        getView().setTitleText(mContext.getString(R.string.title_records));
        getView().setDescriptionText(mContext.getString(R.string.description_records));
    }

    /**
     * Получение значения сохраненного состояния.
     * @param savedInstanceState параметры из сохраненного состояния
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null)
            mState = (State) savedInstanceState.getSerializable(KEY_STATE);
    }

    /**
     * Сохранение текущего состояния; состояние проигрывания
     * сохраняется как остановленное.
     * @param outState параметры для сохраняемого состояния
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null)
            outState.putSerializable(KEY_STATE, mState == State.PLAYING ? State.STOPPED : mState);
    }

    /**
     * Если состояние отличается от начального, сбросить проигрываемый файл
     * в интерфейсе и обновить отображение списка.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Once anything has played, the highlighted file is cleared on return, because no playback
        // is running at that point.
        if (mState != State.READY && getView() != null) {
            getView().setPlaybackFile(null);
            getView().onDataChanged();
        }
    }

    /**
     * Проверка состояния и остановка при проигрывании записи.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mState == State.PLAYING) stopPlayback();
    }

    /**
     * При наличии интерфейса произвести анимированный выход с экрана.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (getView() != null) getView().onExitAnimation();
    }

    /**
     * Обработка начала воспроизведения.
     * Остановка проигрывания предыдущего файла если это необходимо.
     * В интерфейсе установка проигрываемого файла,
     * блокировка отключения экрана и обновление списка.
     * Отправка на воспроизведение запрашиваемого файла
     * и запись нового состояния.
     * @param path путь файла, полученный от списка интерфейса
     */
    public void startPlayback(String path) {
        // The previous track is stopped and its highlight cleared before the new path is
        // highlighted and played.
        if (mState == State.PLAYING) stopPlayback();

        if (getView() != null) {
            getView().setPlaybackFile(path);
            getView().setKeepScreenEnabled(true);
            getView().onDataChanged();
        }

        mHelper.startPlayback(path);
        mState = State.PLAYING;
    }

    /**
     * Обработка завершения проигрывания записи.
     * Сброс проигрываемого файла и блокировки отключения экрана,
     * обновление списка и установка нового состояния.
     */
    public void stopPlayback() {
        if (getView() != null) {
            getView().setPlaybackFile(null);
            getView().setKeepScreenEnabled(false);
            getView().onDataChanged();
        }

        mHelper.stopPlayback();
        mState = State.STOPPED;
    }

    /**
     * Обработка выбора элемента списка.
     * Остановка проигрывания при необходимости.
     * При наличии интерфейса запуск активити
     * записи с выбранной записью в качестве подсказки
     * и необходимыми данными для нее,
     * затем анимационный эффект.
     * @param item элемент списка с данными
     */
    public void itemClicked(AudioTrack item) {
        // Playback is stopped before leaving for the recording screen.
        if (mState == State.PLAYING) stopPlayback();
        if (getView() != null) {
            mContext.startActivity(
                    new Intent(mContext, RecordingActivity.class)
                            .putExtra("game_mode", getView().getGameMode())
                            .putExtra("file_name", mContext.getString(R.string.label_record, item.getTitle()))
                            .putExtra("file_path", item.getFile())
                            .putExtra("hint_records", true));
            getView().onEnterAnimation();
        }
    }

    /**
     * Обработка удаления элемента списка.
     * Проверка состояния записи, остановка проигрывания,
     * если это требуется.
     * Затем отправка службе запроса на удаление соответствующей
     * записи как файла, так и из БД.
     * @param item элемент списка с данными
     */
    public void itemDismissed(AudioTrack item) {
        // Playback is stopped as in stopPlayback(), except that the list is not refreshed here.
        if (mState == State.PLAYING) {
            if (getView() != null) {
                getView().setPlaybackFile(null);
                getView().setKeepScreenEnabled(false);
            }
            mHelper.stopPlayback();
            mState = State.STOPPED;
        }
        if (mContext != null)
            mContext.startService(new Intent(mContext, FileService.class)
                    .setAction("com.rennenix.app.intent.action.DELETE_FILE")
                    .putExtra("file_path", new String[]{item.getFile()})
                    .putExtra("content_uri", DataProvider.CONTENT_URI_RECORDS.toString()));
    }
}
