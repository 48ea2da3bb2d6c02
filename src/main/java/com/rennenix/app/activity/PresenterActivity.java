/*
 * Base activity that forwards each lifecycle callback, state saving and the back press to a
 * presenter supplied by the subclass. It records in three flags which lifecycle stage has been
 * reached. It also owns a SoundPlayer for interface clicks, created in onCreate and released in
 * onDestroy, which plays only while the sound setting read from Utils is on. Activity transition
 * animations are provided as enter and exit pairs.
 */
package com.rennenix.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.rennenix.app.R;
import com.rennenix.app.presenter.ActivityPresenter;
import com.rennenix.app.util.SoundPlayer;
import com.rennenix.app.util.Utils;

public abstract class PresenterActivity<T extends ActivityPresenter> extends AppCompatActivity
        implements AnimatedActivity, SoundActivity {

    private static final String TAG = "PresenterActivity";
    /**
     * Cached copy of the sound setting, re-read in onCreate and again after the settings screen
     * returns.
     */
    protected boolean mSoundEnabled;
    protected boolean mIsCreated;
    protected boolean mIsStarted;
    protected boolean mIsResumed;
    protected SoundPlayer mSoundPlayer;


    @CallSuper
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The presenter writes its state into the bundle before the framework saves the view
        // hierarchy.
        getPresenter().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @CallSuper
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The setting and the player are ready before the presenter's onCreate, so onPlaySound
        // already works during that call.
        setSoundEnabled(isSoundEnabled());
        onPreparePlayer(this);
        getPresenter().onCreate(savedInstanceState);
        mIsCreated = true;
    }

    @CallSuper
    @Override
    public void onStart() {
        super.onStart();
        getPresenter().onStart();
        mIsStarted = true;
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();
        getPresenter().onResume();
        mIsResumed = true;
    }

    @CallSuper
    @Override
    public void onPause() {
        super.onPause();
        getPresenter().onPause();
        mIsResumed = false;
    }

    @CallSuper
    @Override
    public void onStop() {
        super.onStop();
        getPresenter().onStop();
        mIsStarted = false;
    }

    @CallSuper
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released before the presenter's onDestroy runs.
        onReleasePlayer();
        getPresenter().onDestroy();
        mIsCreated = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Utils.REQUEST_MANAGE_SETTINGS:
                // Returning from settings re-reads the sound flag whatever the result code, so a
                // change made there takes effect at once.
                setSoundEnabled(isSoundEnabled());
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The presenter hears about the back press only after the framework has handled it, which
        // may already have started finishing the activity.
        getPresenter().onBackPressed();
    }

    /**
     * Up navigation behaves exactly like Back, with a click sound first.
     */
    public void onNavigateUp(View view) {
        onPlaySound(R.raw.click);
        onBackPressed();
    }

    @Override
    public void onEnterAnimation() {
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
    }

    @Override
    public void onExitAnimation() {
        overridePendingTransition(R.anim.activity_enter_reversed, R.anim.activity_exit_reversed);
    }

    @Override
    public void onPreparePlayer(Context context) {
        mSoundPlayer = new SoundPlayer(context);
    }

    @Override
    public void onPlaySound(int resId) {
        // Silently skipped when no player exists or sound is turned off.
        if (mSoundPlayer != null && mSoundEnabled) {
            mSoundPlayer.playSound(resId);
        }
    }

    @Override
    public void onReleasePlayer() {
        if (mSoundPlayer != null) {
            mSoundPlayer.releasePlayer();
        }
    }

    @Override
    public void setSoundEnabled(boolean enabled) {
        mSoundEnabled = enabled;
    }

    @Override
    public boolean isSoundEnabled() {
        return Utils.isSoundEnabled(this);
    }

    /**
     * Called from onCreate and from every other lifecycle method here, so implementations must
     * return a usable presenter before their own fields are set.
     */
    @NonNull
    public abstract T getPresenter();

}
