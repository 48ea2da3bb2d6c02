/*
 * Lets the user choose one of three screens, lyrics, music or records, and opens it with the game
 * mode read from the view; it keeps no state of its own, so save and restore do nothing.
 */
package com.rennenix.app.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.rennenix.app.R;
import com.rennenix.app.activity.LyricsActivity;
import com.rennenix.app.activity.MusicActivity;
import com.rennenix.app.activity.RecordsActivity;
import com.rennenix.app.model.GameMode;
import com.rennenix.app.view.HintView;

public class HintPresenter extends ActivityPresenter<HintView<GameMode>> {

    // Constants
    private static final String TAG = "HintPresenter";

    // Constructor
    public HintPresenter(@NonNull Context context, @NonNull HintView<GameMode> view) {
        super(context, view);
    }

    // Static constructor
    public static HintPresenter newInstance(@NonNull Context context, @NonNull HintView<GameMode> view) {
        return new HintPresenter(context, view);
    }

    // Method to set content
    @Override
    public void onSetContent() {

        // Update views
        if (getView() != null) {
            getView().setTitleText(mContext.getString(R.string.title_hint));
            getView().setDescriptionText(mContext.getString(R.string.description_hint));
        }

    }

    // Methods to handle state
    @Override
    public void onRestoreInstanceState(Bundle state) {
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
    }

    // Methods to start lyrics, music and records activity
    public void pickLyrics() {

        // Start lyrics activity
        if (getView() != null) {
            // The view is checked first because the game mode is read from it; if the view is
            // gone, no activity starts.
            mContext.startActivity(new Intent(mContext, LyricsActivity.class)
                    .putExtra("game_mode", getView().getGameMode()));
        }

        if (getView() != null) {
            // Plays the view's enter animation after the new screen is requested.
            getView().onEnterAnimation();
        }

    }

    public void pickMusic() {

        if (getView() != null) {
            // Same steps as pickLyrics, with the music screen as target.
            mContext.startActivity(new Intent(mContext, MusicActivity.class)
                    .putExtra("game_mode", getView().getGameMode()));
        }

        if (getView() != null) {
            getView().onEnterAnimation();
        }

    }

    public void pickRecords() {

        if (getView() != null) {
            // Same steps as pickLyrics, with the records screen as target.
            mContext.startActivity(new Intent(mContext, RecordsActivity.class)
                    .putExtra("game_mode", getView().getGameMode()));
        }

        if (getView() != null) {
            getView().onEnterAnimation();
        }

    }

}
