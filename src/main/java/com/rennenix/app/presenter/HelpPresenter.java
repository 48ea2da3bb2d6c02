/*
 * Shows one numbered help tip per activity and steps through them: each next press opens a new
 * HelpActivity with the number plus one, and after the last tip it returns to the main activity.
 * The tip number, read from the view at construction, is the only state, so save and restore do
 * nothing.
 */
package com.rennenix.app.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.rennenix.app.R;
import com.rennenix.app.activity.HelpActivity;
import com.rennenix.app.activity.MainActivity;
import com.rennenix.app.util.Utils;
import com.rennenix.app.view.HelpView;

public class HelpPresenter extends ActivityPresenter<HelpView> {

    // Variables
    private int mTipNumber;

    // Constructor
    public HelpPresenter(@NonNull Context context, @NonNull HelpView view) {
        super(context, view);

        // Initialize variables
        mTipNumber = view.getTipNumber();

    }

    // Static constructor
    public static HelpPresenter newInstance(@NonNull Context context, @NonNull HelpView view) {
        return new HelpPresenter(context, view);
    }

    // Method to set content
    @Override
    public void onSetContent() {

        // Update views
        if (getView() != null) {
            // A number outside 1 to 4 leaves the text null and the layout id 0.
            String tipText = null;
            int resource = 0;
            switch (mTipNumber) {
                case 1:
                    // Tips 1 and 4 insert a video link string into their description text.
                    tipText = mContext.getString(R.string.description_help_tip_1, mContext.getString(R.string.link_how_to_video));
                    resource = R.layout.tip_main;
                    break;
                case 2:
                    tipText = mContext.getString(R.string.description_help_tip_2);
                    resource = R.layout.tip_record;
                    break;
                case 3:
                    tipText = mContext.getString(R.string.description_help_tip_3);
                    resource = R.layout.tip_fragment;
                    break;
                case 4:
                    tipText = mContext.getString(R.string.description_help_tip_4, mContext.getString(R.string.link_with_stars_video));
                    resource = R.layout.tip_result;
                    break;
            }
            getView().setTipText(tipText);
            getView().setTipResource(resource);
            // Renders the count against the number of tips, e.g. tip 2 of 4.
            getView().setTipCountText(mContext.getString(R.string.label_count, mTipNumber, Utils.HELP_TIP_COUNT));
            // On the last tip, where the number equals Utils.HELP_TIP_COUNT, the button reads
            // start playing, and nextTip then calls closeHelp.
            getView().setNextTipText(mContext.getString(mTipNumber == Utils.HELP_TIP_COUNT ? R.string.button_start_playing : R.string.button_next_tip));
        }

    }

    // Methods to handle state
    @Override
    public void onRestoreInstanceState(Bundle state) {
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Update views
        if (mTipNumber > 1 && getView() != null) {
            getView().onExitAnimation();
        }

    }

    // Methods to start help and main activity
    public void nextTip() {
        // Before the last tip, a new activity shows the following tip, e.g. tip 2 opens tip 3.
        if (mTipNumber < Utils.HELP_TIP_COUNT) {

            // Start next help tip
            if (mContext != null) {
                mContext.startActivity(new Intent(mContext, HelpActivity.class)
                        .putExtra("tip_number", mTipNumber + 1));
            }

            if (getView() != null) {
                getView().onEnterAnimation();
            }

        } else {
            closeHelp();
        }
    }

    public void closeHelp() {

        // Start main activity
        if (mContext != null) {
            // CLEAR_TOP brings back a main activity already in the task and removes the help
            // activities above it.
            mContext.startActivity(new Intent(mContext, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }

    }

}
