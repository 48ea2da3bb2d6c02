package com.rennenix.app.view;

import android.view.View;

/**
 * Interface for app settings management
 */
public interface SettingsView {

    /**
     * Handle when sound effects switch is checked
     */
    void onSoundEffectsChecked(View view);

    /**
     * Handle when easy difficulty switch is checked
     */
    void onEasyDifficultyChecked(View view);

    /**
     * Handle when normal difficulty switch is checked
     */
    void onNormalDifficultyChecked(View view);

    /**
     * Handle when hard difficulty switch is checked
     */
    void onHardDifficultyChecked(View view);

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
     * Set flag for sound effects setting
     * @param soundEffectsChecked Sound effects setting flag
     */
    void setSoundChecked(boolean soundEffectsChecked);

    /**
     * Set difficulty level for game editor
     * @param difficulty Difficulty level
     */
    void setDifficultyChecked(int difficulty);
}
