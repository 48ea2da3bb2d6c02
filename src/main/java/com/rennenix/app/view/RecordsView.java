package com.rennenix.app.view;

/**
 * Interface for game records mode
 */
public interface RecordsView<T, V> {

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
     * Handle when a list item has been removed from the list view
     */
    void onItemDismissed(T item);

    /**
     * Handle when data adapter for list view has changed
     */
    void onInvalidateList();

    /**
     * Handle when data set for list view has changed
     */
    void onDataChanged();

    /**
     * Handle when user start file playback
     */
    void onStartPlayback(String filePath);

    /**
     * Handle when user stop file playback
     */
    void onStopPlayback();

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
     * Set the playback file of the selected record
     * @param playbackFile Record file
     */
    void setPlaybackFile(String playbackFile);
}
