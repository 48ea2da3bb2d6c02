/*
 * Start screen of the app. On first launch it asks FileService to import the built-in song and
 * lyrics assets, and it opens help automatically once. It sets the analytics screen name and
 * starts a Branch session both on creation and whenever a new intent arrives. When the session
 * finishes without error, the referring link is passed to the presenter to open in a web view.
 * Menu clicks go to the presenter, each followed by a sound.
 */
package com.rennenix.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import com.rennenix.app.R;
import com.rennenix.app.presenter.MainPresenter;
import com.rennenix.app.service.FileService;
import com.rennenix.app.util.AnalyticsUtils;
import com.rennenix.app.util.Utils;
import com.rennenix.app.view.MainView;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends PresenterActivity<MainPresenter> implements MainView {

    private MainPresenter mPresenter;
    /**
     * One listener serves both session starts. On error the message is logged. On success, a
     * missing ~referring_link key makes getString throw, so the stack trace is printed and no web
     * view opens.
     */
    private Branch.BranchReferralInitListener branchReferralInitListener = new Branch.BranchReferralInitListener() {
        @Override
        public void onInitFinished(JSONObject referringParams, BranchError error) {
            if (error == null) {
                try {
                    getPresenter().openWebView(referringParams.getString("~referring_link"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.i("Apoj", error.getMessage());
            }
        }
    };

    private void initBranchSession() {
        Branch branch = Branch.getInstance(getApplicationContext());
        // Passes the data URI of the current intent, which onNewIntent updates first.
        branch.initSession(branchReferralInitListener, this.getIntent().getData(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Later getIntent calls see this intent instead of the one that started the activity,
        // and the session reads the new link from it.
        this.setIntent(intent);
        initBranchSession();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The built-in songs and lyrics are imported once, on the first launch.
        if (Utils.isFirstLaunch(this)) {
            // The ADD_FILES action carries a file_path array of two paths, each built as the
            // assets path plus an asset name.
            startService(new Intent(this, FileService.class)
                    .setAction("com.rennenix.app.intent.action.ADD_FILES")
                    .putExtra("file_path", new String[]{Utils.ASSETS_PATH + Utils.ASSET_SONGS,
                            Utils.ASSETS_PATH + Utils.ASSET_LYRICS}));
        }
        // The flag is written before help is requested, so once it reads true the automatic
        // request is skipped on later launches.
        if (!Utils.isHelpWasShowed(MainActivity.this)) {
            Utils.setHelpWasShowed(MainActivity.this, true);
            getPresenter().requestHelp();
        }

        AnalyticsUtils.setAnalyticsScreenName(this, AnalyticsUtils.ScreenName.START_SCREEN);

        initBranchSession();
    }

    @Override
    public void onPlayTogetherClicked(View view) {
        getPresenter().playTogether();
        // The three play buttons use the chponk sound, while the settings and help buttons use
        // click.
        onPlaySound(R.raw.chponk);
    }

    @Override
    public void onPlayWithFriendsClicked(View view) {
        getPresenter().playWithFriends();
        onPlaySound(R.raw.chponk);
    }

    @Override
    public void onPlayAloneClicked(View view) {
        getPresenter().playAlone();
        onPlaySound(R.raw.chponk);
    }

    @Override
    public void onManageSettingsClicked(View view) {
        getPresenter().manageSettings();
        onPlaySound(R.raw.click);
    }

    @Override
    public void onRequestHelpClicked(View view) {
        getPresenter().requestHelp();
        onPlaySound(R.raw.click);
    }

    @NonNull
    @Override
    public MainPresenter getPresenter() {
        // Created on first use and then reused, with this activity passed for both arguments.
        if (mPresenter == null) {
            mPresenter = MainPresenter.newInstance(this, this);
        }
        return mPresenter;
    }

}
