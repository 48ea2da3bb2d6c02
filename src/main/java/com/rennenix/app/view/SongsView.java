package com.rennenix.app.view;

/**
 * Interface for manage songs actions
 */
public interface SongsView<T> {

    /**
     * Activity enter animation has finished
     */
    void onEnterAnimation();

    /**
     * Handle when a list item has been clicked
     */
    void onItemClicked(T item);

    /**
     * Handle when data adapter for list view has changed
     */
    void onInvalidateList();

    /**
     * Handle when a header button has been clicked
     * @param adapterPosition Adapter position of the header
     */
    void onHeaderClicked(int adapterPosition);

    /**
     * Handle when the user starts downloading remote songs
     * @param downloadUrl Download URL
     * @param username Backend server username
     */
    void onStartDownload(String downloadUrl, String username);

    /**
     * Handle when the user cancels downloading remote songs
     */
    void onCancelDownload();

    /**
     * Handle when data set for list view has changed
     */
    void onDataChanged();

    /**
     * Handle when the user starts the playback of selected song
     */
    void onStartPlayback(T item);

    /**
     * Handle when the user stops the playback of selected song
     */
    void onStopPlayback();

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
     * Set the header for songs list view
     * @param header Header text
     */
    void setHeaderText(String header);

    /**
     * Set the playback file of the selected song file
     * @param playbackFile Songs file
     */
    void setPlaybackFile(String playbackFile);

    /**
     * Set url for songs downloading
     * @param downloadUrl Download URL
     */
    void setDownloadUrl(String downloadUrl);

    /**
     * Set progress for songs downloading
     * @param downloadProgress Download progress
     */
    void setDownloadProgress(int downloadProgress);

    /**
     * Set state for item header click
     * @param headerEnabled Header state
     */
    void setHeaderEnabled(boolean headerEnabled);

    /**
     * Set the flag for keeping the screen on
     * @param keepScreenEnabled Screen enabled flag
     */
    void setKeepScreenEnabled(boolean keepScreenEnabled);
}
