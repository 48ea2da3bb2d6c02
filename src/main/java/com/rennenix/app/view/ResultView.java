package com.rennenix.app.view;

import android.view.View;
import android.widget.RatingBar;

/**
 * Interface for display game result actions
 */
public interface ResultView<T> {

    /**
     * Activity exit animation is about to begin
     */
    void onExitAnimation();

    /**
     * Handle to check if manifest app permissions for file write are enabled
     */
    void onRequestWritePermission();

    /**
     * Handle to check if app can retrieve user accounts and profile information
     */
    void onRequestGetAccountsPermission();

    /**
     * Handle when fragment shares the game result
     */
    void onShareResultClicked(View view);

    /**
     * Handle when cancel button on upload dialog is clicked
     */
    void onCancelDialogClicked(View view);

    /**
     * Handle when return to app main menu button is clicked
     * @param view Touched view
     */
    void onMainMenuClicked(View view);

    /**
     * Handle when fragment starts playback of original recording clicked
     */
    void onStartPlaybackRecordedClicked(View view);

    /**
     * Handle when fragment stops playback clicked
     */
    void onStopPlaybackClicked(View view);

    /**
     * Handle when fragment starts playback of reversed recording clicked
     */
    void onStartPlaybackReversedClicked(View view);

    /**
     * Get the active game mode
     * @return Game mode
     */
    T getGameMode();

    /**
     * Get the result of the game
     * @return Game result value
     */
    int getGameResult();

    /**
     * Get flag to check if manifest app permission for file write is enabled
     * @return File write permission enabled flag
     */
    boolean isWritePermissionGranted();

    /**
     * Get flag to check if manifest app permission to get user accounts is enabled
     * @return Get user accounts enabled flag
     */
    boolean isGetAccountsPermissionGranted();

    /**
     * Set the text for description
     * @param description Description text
     */
    void setDescriptionText(String description);

    /**
     * Set the text for warning
     * @param warning Warning text
     */
    void setWarningText(String warning);

    /**
     * Set the text for dialog message
     * @param dialogMessage Dialog message text
     */
    void setDialogMessageText(String dialogMessage);

    /**
     * Set the flag for keeping the screen on
     * @param keepScreenEnabled Screen enabled flag
     */
    void setKeepScreenEnabled(boolean keepScreenEnabled);

    /**
     * Set the text for toast message
     * @param toastMessage Toast message text
     */
    void setToastMessageText(String toastMessage);

    /**
     * Set the text for rate text
     * @param rateText Rating text
     */
    void setRateText(String rateText);

    /**
     * Set the text for game result text
     * @param gameResultText Game result text
     */
    void setGameResultText(String gameResultText);

    /**
     * Set the title for title text
     * @param titleText Title text
     */
    void setTitleText(String titleText);

    /**
     * Set the visibility for button to start original recording playback
     * @param startPlaybackVisibility View visibility status
     */
    void setStartPlaybackRecordedVisibility(int startPlaybackVisibility);

    /**
     * Set the visibility for button to start reversed recording playback
     * @param startPlaybackVisibility View visibility status
     */
    void setStartPlaybackReversedVisibility(int startPlaybackVisibility);

    /**
     * Set the visibility for button to stop original recording playback
     * @param stopPlaybackVisibility View visibility status
     */
    void setStopPlaybackRecordedVisibility(int stopPlaybackVisibility);

    /**
     * Set the visibility for button to stop reversed recording playback
     * @param stopPlaybackVisibility View visibility status
     */
    void setStopPlaybackReversedVisibility(int stopPlaybackVisibility);

    /**
     * Set visibility state for game result description text
     * @param descriptionVisibility View visibility status
     */
    void setDescriptionVisibility(int descriptionVisibility);

    /**
     * Set visibility state for back button
     * @param backVisibility View visibility status
     */
    void setBackVisibility(int backVisibility);

    /**
     * Set visibility state for game result text
     * @param gameResultVisibility View visibility status
     */
    void setGameResultVisibility(int gameResultVisibility);

    /**
     * Set visibility state for game result rate text
     * @param gameRateVisibility View visibility status
     */
    void setRateTextVisibility(int gameRateVisibility);

    /**
     * Set visibility state for game result rate view
     * @param gameRateVisibility View visibility status
     */
    void setRateViewVisibility(int gameRateVisibility);

    /**
     * Set game result rate change listener
     * @param rateListener Rate change listener
     */
    void setRateListener(RatingBar.OnRatingBarChangeListener rateListener);

    /**
     * Set visibility state for upload game score dialog
     * @param uploadDialogVisibility Dialog visible flag
     */
    void setUploadDialogVisible(boolean uploadDialogVisibility);
}
