/*
 * Result screen shown after a game and acting as the passive view for ResultPresenter. From it the
 * player can play back the reversed and the recorded track, see the game result and a rating
 * control, share the result and go back to the main menu. onCreate binds views, asks the presenter
 * to fill the content and registers a local receiver for encode broadcasts that stays registered
 * until onDestroy. Getters expose the game mode and result from the launching intent. Permission
 * checks and requests for write storage and accounts are offered to the presenter, which toggles
 * buttons, texts, toasts and an upload dialog through the setters. Click handlers, including
 * cancelling that dialog, forward to the presenter together with a sound.
 */
package com.rennenix.app.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.rennenix.app.R;
import com.rennenix.app.model.GameMode;
import com.rennenix.app.presenter.ResultPresenter;
import com.rennenix.app.util.AnalyticsUtils;
import com.rennenix.app.util.Utils;
import com.rennenix.app.view.RateView;
import com.rennenix.app.view.ResultView;

public class ResultActivity extends PresenterActivity<ResultPresenter> implements ResultView<GameMode> {

    private static final String TAG = "ResultActivity";

    /**
     * Each permission array is requested whole under its own request code, so the result callback
     * can tell the two requests apart.
     */
    private static final String[] REQUEST_WRITE_PERMISSION = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] REQUEST_GET_ACCOUNTS_PERMISSIONS = {
            Manifest.permission.GET_ACCOUNTS
    };

    private TextView mResultText;
    private TextView mTitleText;
    private TextView mRateText;
    private TextView mDescriptionText;
    private RateView mRateView;

    private ViewGroup mBackView;
    /**
     * The dialog and its content view are built together on the first show and reused after that;
     * both stay null until then.
     */
    private AlertDialog mDialog;
    private ViewGroup mDialogView;
    private ImageButton mStartReversedButton;
    private ImageButton mStartRecordedButton;
    private ImageButton mStopReversedButton;
    private ImageButton mStopRecordedButton;

    private BroadcastReceiver mReceiver;
    private LocalBroadcastManager mManager;
    private ResultPresenter mPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_result);

        // Set screen name for analytics
        AnalyticsUtils.setAnalyticsScreenName(this, AnalyticsUtils.ScreenName.RESULT);

        mResultText = (TextView) findViewById(R.id.subtitle_result);
        mTitleText = (TextView) findViewById(R.id.nav_title);
        mDescriptionText = (TextView) findViewById(R.id.nav_description);
        mRateText = (TextView) findViewById(R.id.rate_text);
        mRateView = (RateView) findViewById(R.id.rate_view);
        mBackView = (ViewGroup) findViewById(R.id.nav_back);
        mStartReversedButton = (ImageButton) findViewById(R.id.start_playback_reversed);
        mStartRecordedButton = (ImageButton) findViewById(R.id.start_playback_recorded);
        mStopReversedButton = (ImageButton) findViewById(R.id.stop_playback_reversed);
        mStopRecordedButton = (ImageButton) findViewById(R.id.stop_playback_recorded);

        // Set the UI content
        getPresenter().onSetContent();

        // Setup broadcast receiver
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getPresenter().onReceiveResult(intent);
            }
        };

        // Register broadcast receiver
        mManager = LocalBroadcastManager.getInstance(this);
        // Only the encode action is delivered to this receiver, and each one goes straight to the
        // presenter.
        mManager.registerReceiver(mReceiver, new IntentFilter("com.rennenix.app.intent.action.ENCODE_FILE"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate; without it the manager would keep the receiver,
        // and through it this activity, after destruction.
        mManager.unregisterReceiver(mReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request code is Utils.REQUEST_WRITE_STORAGE or Utils.REQUEST_GET_ACCOUNTS, depending
        // on which request produced this answer; the permission names are not passed on.
        getPresenter().onRequestPermissionResult(requestCode, grantResults);
    }

    @Override
    public void onRequestWritePermission() {
        ActivityCompat.requestPermissions(this, REQUEST_WRITE_PERMISSION, Utils.REQUEST_WRITE_STORAGE);
    }

    @Override
    public boolean isWritePermissionGranted() {
        int permissionWrite = ActivityCompat.checkSelfPermission(this, REQUEST_WRITE_PERMISSION[0]);
        return permissionWrite == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestGetAccountsPermission() {
        ActivityCompat.requestPermissions(this, REQUEST_GET_ACCOUNTS_PERMISSIONS, Utils.REQUEST_GET_ACCOUNTS);
    }

    @Override
    public boolean isGetAccountsPermissionGranted() {
        // ActivityCompat inherits checkSelfPermission from ContextCompat, so this check behaves
        // the same as the one in isWritePermissionGranted.
        int permissionGetAccounts = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        return permissionGetAccounts == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onStartPlaybackReversedClicked(View view) {
        onPlaySound(R.raw.click);

        getPresenter().startPlaybackReversed();
    }

    @Override
    public void onStartPlaybackRecordedClicked(View view) {
        onPlaySound(R.raw.click);

        getPresenter().startPlaybackRecorded();
    }

    @Override
    public void onStopPlaybackClicked(View view) {
        getPresenter().stopPlayback();

        onPlaySound(R.raw.click);
    }

    @Override
    public void onShareResultClicked(View view) {
        getPresenter().shareResult();

        // Sharing plays the yeah sound instead of the click.
        onPlaySound(R.raw.yeah);
    }

    @Override
    public void onCancelDialogClicked(View view) {
        // Reached both from the dialog's cancel button and from its cancel listener, so both ways
        // out of the dialog cancel the upload the same way.
        getPresenter().cancelUpload();

        onPlaySound(R.raw.click);
    }

    @Override
    public void onMainMenuClicked(View view) {
        getPresenter().mainMenu();
        onPlaySound(R.raw.click);
    }

    @Override
    public void setKeepScreenEnabled(boolean isEnabled) {
        if (isEnabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void setTitleText(String titleText) {
        mTitleText.setText(titleText);
    }

    @Override
    public void setDescriptionText(String descriptionText) {
        mDescriptionText.setText(descriptionText);
    }

    @Override
    public void setDescriptionVisibility(int visibility) {
        mDescriptionText.setVisibility(visibility);
    }

    @Override
    public void setWarningText(String warningText) {
        // Uses the same toast path as setToastMessageText; each call shows a new toast.
        Utils.getToast(this, warningText).show();
    }

    @Override
    public void setRateText(String rateText) {
        mRateText.setText(rateText);
    }

    @Override
    public void setRateTextVisibility(int visibility) {
        mRateText.setVisibility(visibility);
    }

    @Override
    public void setRateViewVisibility(int visibility) {
        mRateView.setVisibility(visibility);
    }

    @Override
    public void setRateListener(RatingBar.OnRatingBarChangeListener listener) {
        // Replaces any earlier listener, so only the latest one given by the presenter receives
        // rating changes.
        mRateView.setOnRatingBarChangeListener(listener);
    }

    @Override
    public void setBackVisibility(int visibility) {
        mBackView.setVisibility(visibility);
    }

    @Override
    public void setGameResultText(String resultText) {
        mResultText.setText(resultText);
    }

    @Override
    public void setGameResultVisibility(int visibility) {
        mResultText.setVisibility(visibility);
    }

    @Override
    public void setToastMessageText(String text) {
        Utils.getToast(this, text).show();
    }

    @Override
    public void setDialogMessageText(String text) {
        // Before the first setUploadDialogVisible(true) neither the dialog nor its view exists, so
        // a message set then is dropped and not shown later.
        if (mDialog != null && mDialogView != null) {
            TextView message = (TextView) mDialogView.findViewById(R.id.dialog_message);
            message.setText(text);
        }
    }

    @Override
    public void setUploadDialogVisible(boolean isVisible) {
        if (isVisible) {
            if (mDialog == null) {
                // Inflated without a parent because the dialog provides its own window; the view
                // is kept so setDialogMessageText can find dialog_message later.
                mDialogView = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_simple, null, false);
                mDialogView.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onCancelDialogClicked(view);
                    }
                });

                mDialog = Utils.getCustomDialog(this, mDialogView, R.style.AppTheme_Dialog);
                // Taps outside the dialog do not cancel it, so the user can close it only with the
                // cancel button or by cancelling it with the back key.
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A back-key cancel takes the same path as the cancel button, so the
                        // presenter cancels the upload either way.
                        onCancelDialogClicked(mDialogView);
                    }
                });
            }

            // Set screen name for analytics
            AnalyticsUtils.setAnalyticsScreenName(this, AnalyticsUtils.ScreenName.APOJ_UPLOAD);
            // The analytics screen name is set on every show, not only when the dialog is first
            // built.
            mDialog.show();

        } else if (mDialog != null) {
            // dismiss does not fire the cancel listener, so hiding the dialog from the presenter
            // does not call cancelUpload.
            mDialog.dismiss();
        }
    }

    @Override
    public void setStartPlaybackReversedVisibility(int visibility) {
        mStartReversedButton.setVisibility(visibility);
    }

    @Override
    public void setStopPlaybackReversedVisibility(int visibility) {
        mStopReversedButton.setVisibility(visibility);
    }

    @Override
    public void setStartPlaybackRecordedVisibility(int visibility) {
        mStartRecordedButton.setVisibility(visibility);
    }

    @Override
    public void setStopPlaybackRecordedVisibility(int visibility) {
        mStopRecordedButton.setVisibility(visibility);
    }

    @Override
    public GameMode getGameMode() {
        Intent intent = getIntent();
        return (GameMode) intent.getSerializableExtra("game_mode");
    }

    @Override
    public int getGameResult() {
        Intent intent = getIntent();
        // Falls back to 0 when game_result is absent, which cannot be told apart from a real
        // result of 0.
        return intent.getIntExtra("game_result", 0);
    }

    @NonNull
    @Override
    public ResultPresenter getPresenter() {
        if (mPresenter == null) {
            // Lazily created and then reused, so onCreate, the receiver and the dialog callbacks
            // all share one presenter.
            mPresenter = ResultPresenter.newInstance(this, this);
        }
        return mPresenter;
    }
}
