package com.rennenix.app.view;

import android.view.View;

/**
 * Interface for record playback actions
 */
public interface PlaybackView<T> {

    /**
     * Activity enter animation has finished
     */
    void onEnterAnimation();

    /**
     * Activity exit animation is about to begin
     */
    void onExitAnimation();

    /**
     * Handle when fragment starts the recording playback
     */
    void onStartPlaybackClicked(View view);

    /**
     * Handle when fragment stops the recording playback
     */
    void onStopPlaybackClicked(View view);

    /**
     * Handle when new game button is clicked
     * @param view Touched button view
     */
    void onNewGameClicked(View view);

    /**
     * Get the active game mode
     * @return Game mode
     */
    T getGameMode();

    /**
     * Get the path of recording file
     * @return Recording file path
     */
    String getFilePath();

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
     * Set state for new game button
     * @param enableNewGame New game button state
     */
    void setNewGameEnabled(boolean enableNewGame);

    /**
     * Set the flag for keeping the screen on
     * @param keepScreenEnabled Screen enabled flag
     */
    void setKeepScreenEnabled(boolean keepScreenEnabled);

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
