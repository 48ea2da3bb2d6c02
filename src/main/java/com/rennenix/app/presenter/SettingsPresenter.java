/*
 * Loads the difficulty and sound settings from the default shared preferences when constructed,
 * shows them in onSetContent, and writes each change back. The two fields mirror the stored
 * values, so a setter skips both the write and the view update when the value is unchanged. No
 * instance state is kept, because the preferences are the only store.
 */
package com.rennenix.app.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.rennenix.app.R;
import com.rennenix.app.util.Utils;
import com.rennenix.app.view.SettingsView;

public class SettingsPresenter extends ActivityPresenter<SettingsView> {
    private SharedPreferences mPreferences;
    private int mDifficultyLevel;
    private boolean mSoundEnabled;

    public SettingsPresenter(@NonNull Context context,
                             @NonNull SettingsView view) {
        super(context, view);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults apply when nothing is stored yet: normal difficulty, sound on.
        mDifficultyLevel = mPreferences.getInt("difficulty_level", Utils.DIFFICULTY_NORMAL);
        mSoundEnabled = mPreferences.getBoolean("sound_enabled", true);
    }

    public static SettingsPresenter newInstance(@NonNull Context context,
                                                @NonNull SettingsView view) {
        return new SettingsPresenter(context, view);
    }

    @Override
    public void onSetContent() {
        if (getView() != null) {
            getView().setTitleText(mContext.getString(R.string.title_settings));
            getView().setDescriptionText(mContext.getString(R.string.description_settings));
            getView().setDifficultyChecked(mDifficultyLevel);
            getView().setSoundChecked(mSoundEnabled);
        }
    }

    /**
     * Nothing needs saving or restoring, since the constructor reads both values from preferences
     * again.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedState) {}

    @Override
    public void onSaveInstanceState(Bundle outState) {}

    /**
     * A call with the current level does nothing. Otherwise the level is written with apply(),
     * which saves to disk in the background while the field and the view update at once. Example:
     * stored level normal, then a different level is chosen, giving one write, one view update and
     * a new cached level.
     */
    public void setDifficulty(int difficultyLevel) {
        if (difficultyLevel != mDifficultyLevel) {
            mPreferences.edit().putInt("difficulty_level", difficultyLevel).apply();
            if (getView() != null) {
                getView().setDifficultyChecked(difficultyLevel);
            }
            mDifficultyLevel = difficultyLevel;
        }
    }

    /**
     * Works like setDifficulty: only a real change to the sound flag is written, shown and cached.
     */
    public void setSoundEnabled(boolean soundEnabled) {
        if (mSoundEnabled != soundEnabled) {
            mPreferences.edit().putBoolean("sound_enabled", soundEnabled).apply();
            if (getView() != null) {
                getView().setSoundChecked(soundEnabled);
            }
            mSoundEnabled = soundEnabled;
        }
    }
}
