package com.rennenix.app.view;

import android.view.View;

/**
 * Interface for generic fragment
 */
public interface FragmentView<T> {

    /**
     * Activity enter animation has finished
     */
    void onEnterAnimation();

    /**
     * Activity exit animation is about to begin
     */
    void onExitAnimation();

    /**
     * Handle when next fragment button is clicked
     */
    void onNextFragmentClicked(View view);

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
     * Get the active game mode
     * @return Game mode
     */
    T getGameMode();

    /**
     * Get file paths where the recordings are stored
     * @return Recording file paths
     */
    String[] getFilePaths();

    /**
     * Get the recording fragment number
     * @return Fragment number
     */
    int getFragmentNumber();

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
     * Set the state for button to continue to the next fragment
     * @param nextFragmentEnabled Fragment enabled flag
     */
    void setNextFragmentEnabled(boolean nextFragmentEnabled);

    /**
     * Set the text for button to continue to the next fragment
     * @param nextFragmentText Next fragment text
     */
    void setNextFragmentText(String nextFragmentText);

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

    /**
     * Set the visibility for progress indicator
     * @param progressIndicatorVisibility View visibility status
     */
    void setProgressIndicatorVisibility(int progressIndicatorVisibility);

    /**
     * Set the maximum value for recording progress
     * @param maxProgress Maximum value
     */
    void setMaxProgress(int maxProgress);

    /**
     * Set the current value for recording progress
     * @param currentProgress Current value
     */
    void setCurrentProgress(int currentProgress);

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
     * Handle to check if manifest app permissions for audio recording are enabled
     */
    void onRequestRecordingPermission();
}
