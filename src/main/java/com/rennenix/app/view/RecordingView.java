package com.rennenix.app.view;

import android.view.View;

/**
 * Interface for record vocals actions
 */
public interface RecordingView<T> {

    /**
     * Activity enter animation has finished
     */
    void onEnterAnimation();

    /**
     * Activity exit animation is about to begin
     */
    void onExitAnimation();

    /**
     * Handle to check if manifest app permissions for audio recording are enabled
     */
    void onRequestRecordingPermission();

    /**
     * Handle when fragment reverses the singer voice of the recording
     */
    void onReverseRecordClicked(View view);

    /**
     * Handle when fragment displays recording hint
     */
    void onRequestHintClicked(View view);

    /**
     * Handle when fragment starts recording vocals
     */
    void onStartRecordingClicked(View view);

    /**
     * Handle when fragment stops recording vocals
     */
    void onStopRecordingClicked(View view);

    /**
     * Handle when fragment starts vocals playback
     */
    void onStartPlaybackClicked(View view);

    /**
     * Handle when fragment stops vocals playback
     */
    void onStopPlaybackClicked(View view);

    /**
     * Get flag to check if manifest app permission for audio recording is enabled
     * @return Recording permission enabled flag
     */
    boolean isRecordingPermissionGranted();

    /**
     * Start fragment recording animation
     */
    void startRecordingAnimation();

    /**
     * Stop fragment recording animation
     */
    void stopRecordingAnimation();

    /**
     * Get flag to check if the hint is one of the player's records
     * @return True for a records hint
     */
    boolean isRecords();

    /**
     * Get the text for song hint
     * @return Song hint text
     */
    String getHintText();

    /**
     * Get the file name for song hint audio
     * @return Audio file name
     */
    String getHintFileName();

    /**
     * Get the file path for song hint audio
     * @return Audio file path
     */
    String getHintFilePath();

    /**
     * Get active game mode for recording editor
     * @return Game mode
     */
    T getGameMode();

    /**
     * Get flag to enable or disable song text hint
     * @return Song hint enabled flag
     */
    boolean isTextHintEnabled();

    /**
     * Get flag to enable or disable song audio hint
     * @return Song hint enabled flag
     */
    boolean isAudioHintEnabled();

    /**
     * Set the text for title
     * @param title Title text
     */
    void setTitleText(String title);

    /**
     * Set the text for description
     * @param description Description text
     */
    void setDescriptionText(String description);

    /**
     * Set the text for song lyrics
     * @param songLyrics Song lyrics text
     */
    void setSongLyricsText(String songLyrics);

    /**
     * Set the text for music track file name
     * @param musicTrack Music track file name
     */
    void setMusicTrackText(String musicTrack);

    /**
     * Set the text for reverse record button
     * @param reverseRecord Reverse record text
     */
    void setReverseRecordText(String reverseRecord);

    /**
     * Set state for reverse record button
     * @param reverseRecord Reverse record button state
     */
    void setReverseRecordEnabled(boolean reverseRecord);

    /**
     * Set the text for recording status
     * @param recordingStatus Recording status text
     */
    void setRecordingStatusText(String recordingStatus);

    /**
     * Set the text for warning
     * @param warning Warning text
     */
    void setWarningText(String warning);

    /**
     * Set the flag for keeping the screen on
     * @param keepScreenEnabled Screen enabled flag
     */
    void setKeepScreenEnabled(boolean keepScreenEnabled);

    /**
     * Set the visibility for start recording button
     * @param startRecordingVisibility View visibility status
     */
    void setStartRecordingVisibility(int startRecordingVisibility);

    /**
     * Set the visibility for stop recording button
     * @param stopRecordingVisibility View visibility status
     */
    void setStopRecordingVisibility(int stopRecordingVisibility);

    /**
     * Set the visibility for start playback button
     * @param startPlaybackVisibility View visibility status
     */
    void setStartPlaybackVisibility(int startPlaybackVisibility);

    /**
     * Set the visibility for stop playback button
     * @param stopPlaybackVisibility View visibility status
     */
    void setStopPlaybackVisibility(int stopPlaybackVisibility);
}
