/*
 * Lets the player choose a source for a game (lyrics, music or records) and passes each choice to
 * the presenter, followed by a click sound. The presenter fills in the title and description
 * through setters after the views are bound. The game mode is read from the starting intent.
 */
package com.rennenix.app.activity;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rennenix.app.R;
import com.rennenix.app.model.GameMode;
import com.rennenix.app.presenter.HintPresenter;
import com.rennenix.app.util.Utils;
import com.rennenix.app.view.HintView;

public class HintActivity extends PresenterActivity<HintPresenter> implements HintView<GameMode> {

    private TextView mTitleText;
    private TextView mDescriptionText;

    private HintPresenter mPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hint);

        mTitleText = (TextView) findViewById(R.id.nav_title);
        mDescriptionText = (TextView) findViewById(R.id.nav_description);

        // Below API 21 the next icon is tinted in code and placed at the right end of each of the
        // three pick buttons. On newer versions the buttons keep whatever the layout gives them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // One tinted drawable instance is shared by all three buttons.
            Drawable drawable = Utils.getTintedDrawable(this, R.drawable.ic_next, R.color.icon_tint);
            ((Button) findViewById(R.id.pick_lyrics)).setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            ((Button) findViewById(R.id.pick_music)).setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            ((Button) findViewById(R.id.pick_records)).setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }

        // Called after the title and description views are bound, so the setters the presenter may
        // call do not hit null fields.
        getPresenter().onSetContent();
    }

    @Override
    public void onPickLyricsClicked(View view) {
        getPresenter().pickLyrics();
        onPlaySound(R.raw.click);
    }

    @Override
    public void onPickMusicClicked(View view) {
        getPresenter().pickMusic();
        onPlaySound(R.raw.click);
    }

    @Override
    public void onPickRecordsClicked(View view) {
        getPresenter().pickRecords();
        onPlaySound(R.raw.click);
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
    public GameMode getGameMode() {
        // Returns null when the starting intent has no game_mode extra.
        return (GameMode) getIntent().getSerializableExtra("game_mode");
    }

    @NonNull
    @Override
    public HintPresenter getPresenter() {
        if (mPresenter == null) {
            mPresenter = HintPresenter.newInstance(this, this);
        }
        return mPresenter;
    }

}
