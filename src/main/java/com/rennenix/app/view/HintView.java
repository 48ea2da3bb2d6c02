package com.rennenix.app.view;

import android.view.View;

/**
 * Interface for request sing hint action
 */
public interface HintView<T> {

    /**
     * Activity enter animation has finished
     */
    void onEnterAnimation();

    /**
     * Handle when user clicks on pick music track button
     */
    void onPickMusicClicked(View view);

    /**
     * Handle when user clicks on pick song lyrics button
     */
    void onPickLyricsClicked(View view);

    /**
     * Handle when user clicks on pick audio recording button
     */
    void onPickRecordsClicked(View view);

    /**
     * Get the active game mode
     * @return Game mode
     */
    T getGameMode();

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
}
