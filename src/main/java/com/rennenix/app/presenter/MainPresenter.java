/*
 * Routes main-menu actions to other screens and keeps no state, so the content and Bundle
 * callbacks do nothing. Each of the three play actions calls Utils.deleteTempFiles before
 * launching anything. The two group modes open RecordingActivity tagged with their GameMode, while
 * playing alone opens SongsActivity with no mode. Settings is opened for a result, and help and
 * the web view are plain launches.
 */
package com.rennenix.app.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.rennenix.app.activity.HelpActivity;
import com.rennenix.app.activity.MainActivity;
import com.rennenix.app.activity.RecordingActivity;
import com.rennenix.app.activity.SettingsActivity;
import com.rennenix.app.activity.SongsActivity;
import com.rennenix.app.activity.WebViewActivity;
import com.rennenix.app.model.GameMode;
import com.rennenix.app.util.Utils;
import com.rennenix.app.view.MainView;

/**
 * The {@link Presenter} to the {@link MainView}
 */
public class MainPresenter extends ActivityPresenter<MainView> {

    public MainPresenter(@NonNull Context context,
            @NonNull MainView view) {
        super(context, view);
    }

    public static MainPresenter newInstance(@NonNull Context context,
            @NonNull MainView view) {
        return new MainPresenter(context, view);
    }

    @Override
    public void onSetContent() {
        // do nothing
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // do nothing
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // do nothing
    }

    public void playTogether() {
        Utils.deleteTempFiles(mContext);
        if (mContext != null) {
            // The game mode travels as an extra under "game_mode"; only the mode differs from
            // playWithFriends.
            mContext.startActivity(new Intent(mContext, RecordingActivity.class)
                    .putExtra("game_mode", GameMode.PLAY_TOGETHER));
        }
    }

    public void playWithFriends() {
        Utils.deleteTempFiles(mContext);
        if (mContext != null) {
            mContext.startActivity(new Intent(mContext, RecordingActivity.class)
                    .putExtra("game_mode", GameMode.PLAY_WITH_FRIENDS));
        }
    }

    public void playAlone() {
        Utils.deleteTempFiles(mContext);
        if (mContext != null) {
            // No game mode is passed here; the songs screen starts without one.
            mContext.startActivity(new Intent(mContext, SongsActivity.class));
        }
    }

    public void manageSettings() {
        // The cast requires the context to be a MainActivity, otherwise a ClassCastException is
        // thrown; the result comes back under Utils.REQUEST_MANAGE_SETTINGS.
        if (mContext != null) {
            ((MainActivity) mContext)
                    .startActivityForResult(new Intent(mContext, SettingsActivity.class),
                            Utils.REQUEST_MANAGE_SETTINGS);
        }
    }

    public void requestHelp() {
        if (mContext != null) {
            mContext.startActivity(new Intent(mContext, HelpActivity.class));
        }
    }

    public void openWebView(String deepLinkUrl) {
        if (mContext != null) {
            // The URL is forwarded unchanged under "deep_link_url".
            mContext.startActivity(new Intent(mContext, WebViewActivity.class)
                    .putExtra("deep_link_url", deepLinkUrl));
        }
    }
}
