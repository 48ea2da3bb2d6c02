/*
 * Presents the lyrics list for a game: onSetContent puts the title on the view and re-selects the
 * remembered tab, and a clicked lyric opens RecordingActivity carrying the view's game mode and
 * that lyric's text as a hint. The selected tab index is the only state. setTabSelected updates it
 * and the Bundle callbacks carry it across recreation. A restored index reaches the view only if
 * onRestoreInstanceState runs before onSetContent.
 */
package com.rennenix.app.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.rennenix.app.R;
import com.rennenix.app.activity.RecordingActivity;
import com.rennenix.app.model.GameMode;
import com.rennenix.app.model.LyricsText;
import com.rennenix.app.view.LyricsView;

/**
 * The {@link Presenter} for the {@link LyricsView}
 */
public class LyricsPresenter extends ActivityPresenter<LyricsView<LyricsText, GameMode>> {

    private static final String TAG = "LyricsPresenter";

    /**
     * Bundle key for mSelectedTab, shared by the save and restore methods.
     */
    private static final String KEY_SELECTED_TAB = "selected_tab";

    /**
     * Index of the selected tab; it is kept across recreation under KEY_SELECTED_TAB and
     * starts at 0.
     */
    private int mSelectedTab;

    public LyricsPresenter(@NonNull Context context, @NonNull LyricsView<LyricsText, GameMode> view) {
        super(context, view);
    }

    public static LyricsPresenter newInstance(@NonNull Context context,
            @NonNull LyricsView<LyricsText, GameMode> view) {
        return new LyricsPresenter(context, view);
    }

    @Override
    public void onSetContent() {
        if (getView() != null) {
            getView().setTitleText(mContext.getString(R.string.title_lyrics));
            getView().setTabSelected(mSelectedTab);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // getInt yields 0 when the key is absent, which selects the first tab.
            mSelectedTab = savedInstanceState.getInt(KEY_SELECTED_TAB);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putInt(KEY_SELECTED_TAB, mSelectedTab);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (getView() != null) {
            // Runs after the superclass handling, so the exit animation follows whatever that
            // does.
            getView().onExitAnimation();
        }
    }

    public void setTabSelected(int position) {
        mSelectedTab = position;
    }

    public void itemClicked(LyricsText item) {
        if (getView() != null) {
            // The extra keys are plain strings, so they must stay in step with whatever reads
            // them; a null item throws here.
            mContext.startActivity(new Intent(mContext, RecordingActivity.class)
                    .putExtra("game_mode", getView().getGameMode())
                    .putExtra("hint_text", item.getText()));
            getView().onEnterAnimation();
        }
    }
}
