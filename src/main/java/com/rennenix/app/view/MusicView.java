package com.rennenix.app.view;

/**
 * Interface for music tracks management actions
 */
public interface MusicView<T, V> {

    /**
     * Activity enter animation has finished
     */
    void onEnterAnimation();

    /**
     * Activity exit animation is about to begin
     */
    void onExitAnimation();

    /**
     * Handle when a list item has been clicked
     */
    void onItemClicked(T item);

    /**
     * Handle when data adapter for list view has changed
     */
    void onInvalidateList();

    /**
     * Handle when the user starts the playback of selected track
     */
    void onStartPlayback(String trackFilePath);

    /**
     * Handle when the user stops the playback of selected track
     */
    void onStopPlayback();

    /**
     * Handle when data set for list view has changed
     */
    void onDataChanged();

    /**
     * Get the active game mode
     * @return Game mode
     */
    V getGameMode();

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
     * Set the flag for keeping the screen on
     * @param keepScreenEnabled Screen enabled flag
     */
    void setKeepScreenEnabled(boolean keepScreenEnabled);

    /**
     * Set the playback file of the selected music track file
     * @param playbackFile Music track file
     */
    void setPlaybackFile(String playbackFile);
}
