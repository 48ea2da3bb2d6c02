/*
 * Settings screen where the user picks one of three difficulty levels and turns sound effects on
 * or off. Each choice goes to a presenter that is created on first use, and the presenter's state
 * comes back through the setter methods. Views are bound in onCreate before the presenter is asked
 * to fill in content. Switch toggles reach the same handler that a click on the switch would use.
 */
package com.rennenix.app.activity;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rennenix.app.R;
import com.rennenix.app.listener.OnUserCheckListener;
import com.rennenix.app.presenter.SettingsPresenter;
import com.rennenix.app.util.AnalyticsUtils;
import com.rennenix.app.util.Utils;
import com.rennenix.app.view.SettingsView;

public class SettingsActivity extends PresenterActivity<SettingsPresenter> implements SettingsView {

    private TextView mTitleText;
    private TextView mDescriptionText;
    private RadioButton mEasyButton;
    private RadioButton mNormalButton;
    private RadioButton mHardButton;
    private ImageView mIndicatorImage;
    private SwitchCompat mSoundSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        AnalyticsUtils.setAnalyticsScreenName(this, AnalyticsUtils.ScreenName.SETTINGS);

        mTitleText = (TextView) findViewById(R.id.nav_title);
        mDescriptionText = (TextView) findViewById(R.id.nav_description);
        mEasyButton = (RadioButton) findViewById(R.id.easy_difficulty);
        mNormalButton = (RadioButton) findViewById(R.id.normal_difficulty);
        mHardButton = (RadioButton) findViewById(R.id.hard_difficulty);
        mIndicatorImage = (ImageView) findViewById(R.id.sound_indicator);
        mSoundSwitch = (SwitchCompat) findViewById(R.id.sound_enabled);

        // Sends switch toggles to onSoundEffectsChecked with a null view; that handler reads the
        // switch itself, so it never needs the view argument.
        OnUserCheckListener listener = new OnUserCheckListener() {
            @Override
            public void onChecked(boolean checked) {
                onSoundEffectsChecked(null);
            }
        };

        listener.attachTo(mSoundSwitch);

        // Runs only after every view field is assigned, because the setter methods below
        // dereference those fields.
        getPresenter().onSetContent();
    }

    /**
     * The three difficulty handlers differ only in the constant they store through the presenter;
     * each then plays the same sound.
     */
    @Override
    public void onEasyDifficultyChecked(View view) {
        getPresenter().setDifficulty(Utils.DIFFICULTY_EASY);
        onPlaySound(R.raw.suction);
    }

    @Override
    public void onNormalDifficultyChecked(View view) {
        getPresenter().setDifficulty(Utils.DIFFICULTY_NORMAL);
        onPlaySound(R.raw.suction);
    }

    @Override
    public void onHardDifficultyChecked(View view) {
        getPresenter().setDifficulty(Utils.DIFFICULTY_HARD);
        onPlaySound(R.raw.suction);
    }

    @Override
    public void onSoundEffectsChecked(View view) {
        // Reads the live switch state rather than a parameter, which is what lets the listener
        // pass null as the view.
        boolean checked = mSoundSwitch.isChecked();
        getPresenter().setSoundEnabled(checked);
        // When enabling, sound is turned on before playing; when disabling, the sound plays before
        // it is turned off. In both branches the play call happens while sound is enabled.
        if (checked) {
            setSoundEnabled(true);
            onPlaySound(R.raw.echk);
        } else {
            onPlaySound(R.raw.echk);
            setSoundEnabled(false);
        }
    }

    @Override
    public void setTitleText(String text) {
        mTitleText.setText(text);
    }

    @Override
    public void setDescriptionText(String text) {
        mDescriptionText.setText(text);
    }

    @Override
    public void setDifficultyChecked(int difficulty) {
        mEasyButton.setChecked(difficulty == Utils.DIFFICULTY_EASY);
        mNormalButton.setChecked(difficulty == Utils.DIFFICULTY_NORMAL);
        mHardButton.setChecked(difficulty == Utils.DIFFICULTY_HARD);

        // Below Lollipop, a tinted check icon is also drawn at the right edge of the selected
        // button. For example, NORMAL puts the icon only on the normal button and clears it from
        // easy and hard.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable icon = Utils.getTintedDrawable(this, R.drawable.ic_done, R.color.icon_tint);
            mEasyButton.setCompoundDrawablesWithIntrinsicBounds(null,
                    null, difficulty == Utils.DIFFICULTY_EASY ? icon : null, null);
            mNormalButton.setCompoundDrawablesWithIntrinsicBounds(null,
                    null, difficulty == Utils.DIFFICULTY_NORMAL ? icon : null, null);
            mHardButton.setCompoundDrawablesWithIntrinsicBounds(null,
                    null, difficulty == Utils.DIFFICULTY_HARD ? icon : null, null);
        }
    }

    @Override
    public void setSoundChecked(boolean checked) {
        // Writes the switch only when its state differs; the indicator image's activated state is
        // set on every call.
        if (mSoundSwitch.isChecked() != checked) {
            mSoundSwitch.setChecked(checked);
        }
        mIndicatorImage.setActivated(checked);
    }

    @NonNull
    @Override
    public SettingsPresenter getPresenter() {
        // Built on first call, so onCreate and every later handler share one presenter for the
        // activity's lifetime.
        if (mPresenter == null) {
            mPresenter = SettingsPresenter.newInstance(this, this);
        }
        return mPresenter;
    }

    private SettingsPresenter mPresenter;
}
