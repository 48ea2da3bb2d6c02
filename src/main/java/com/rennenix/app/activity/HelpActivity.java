/*
 * Shows one tutorial tip. The tip number from the intent picks the analytics screen name
 * (tutorials 1 to 4). The presenter then fills in the counter, the tip text, the button label and
 * an inflated tip layout through this view's setters. Next and close clicks go to the presenter,
 * each followed by a click sound.
 */
package com.rennenix.app.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rennenix.app.R;
import com.rennenix.app.presenter.HelpPresenter;
import com.rennenix.app.util.AnalyticsUtils;
import com.rennenix.app.view.HelpView;

public class HelpActivity extends PresenterActivity<HelpPresenter> implements HelpView {

    private FrameLayout mTipLayout;
    private TextView mCountText;
    private TextView mTipText;
    private Button mNextButton;

    private HelpPresenter mPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // Only tip numbers 1 to 4 report a screen name; any other value skips analytics. A missing
        // extra counts as tip 1.
        switch (getTipNumber()) {
            case 1:
                AnalyticsUtils.setAnalyticsScreenName(this, AnalyticsUtils.ScreenName.TUTORIAL_1);
                break;
            case 2:
                AnalyticsUtils.setAnalyticsScreenName(this, AnalyticsUtils.ScreenName.TUTORIAL_2);
                break;
            case 3:
                AnalyticsUtils.setAnalyticsScreenName(this, AnalyticsUtils.ScreenName.TUTORIAL_3);
                break;
            case 4:
                AnalyticsUtils.setAnalyticsScreenName(this, AnalyticsUtils.ScreenName.TUTORIAL_4);
                break;
        }

        mTipLayout = (FrameLayout) findViewById(R.id.tip_container);
        mCountText = (TextView) findViewById(R.id.tip_count);
        mTipText = (TextView) findViewById(R.id.tip_text);
        mNextButton = (Button) findViewById(R.id.next_tip);

        getPresenter().onSetContent();
    }

    @Override
    public void onNextTipClicked(View view) {
        getPresenter().nextTip();
        onPlaySound(R.raw.click);
    }

    @Override
    public void onCloseHelpClicked(View view) {
        getPresenter().closeHelp();
        onPlaySound(R.raw.click);
    }

    @Override
    public void setTipCountText(String text) {
        mCountText.setText(text);
    }

    @Override
    public void setNextTipText(String text) {
        mNextButton.setText(text);
    }

    @Override
    public void setTipText(String text) {
        // Tip text is parsed as HTML. The link movement method makes links in it respond to taps;
        // without it, anchors would be styled but do nothing when tapped.
        mTipText.setMovementMethod(LinkMovementMethod.getInstance());
        mTipText.setText(Html.fromHtml(text));
    }

    @Override
    public void setTipResource(int resId) {
        // attachToRoot is true, so the inflated layout is added inside the container. A second
        // call would add another layout beside the first instead of replacing it.
        getLayoutInflater().inflate(resId, mTipLayout, true);
    }

    @Override
    public int getTipNumber() {
        // Defaults to 1 when the intent has no tip_number extra.
        return getIntent().getIntExtra("tip_number", 1);
    }

    @NonNull
    @Override
    public HelpPresenter getPresenter() {
        if (mPresenter == null) {
            mPresenter = HelpPresenter.newInstance(this, this);
        }
        return mPresenter;
    }

}
