/*
 * Shows the tracks of a content purchase passed in the intent and lets the user buy them, handing
 * each step to the presenter. Parse results arrive as local broadcasts, which a receiver forwards
 * to the presenter until onDestroy unregisters it. The purchase flow's result comes back through
 * onActivityResult. When the presenter reports completion, the activity returns RESULT_OK to its
 * caller and closes, and a status label replaces the list whenever there are no tracks.
 */
package com.rennenix.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.rennenix.app.R;
import com.rennenix.app.adapter.TrackListAdapter;
import com.rennenix.app.model.AudioTrack;
import com.rennenix.app.model.ContentPurchase;
import com.rennenix.app.presenter.PurchasePresenter;
import com.rennenix.app.util.Utils;
import com.rennenix.app.view.PurchaseView;

import java.util.List;

public class PurchaseActivity extends PresenterActivity<PurchasePresenter>
        implements PurchaseView<AudioTrack, ContentPurchase> {

    private LocalBroadcastManager mBroadcastManager;
    private BroadcastReceiver mReceiver;
    private TextView mTitleText;
    private TextView mDescriptionText;
    private TextView mStatusText;
    private RecyclerView mTrackList;
    private TrackListAdapter mAdapter;
    private PurchasePresenter mPresenter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        mTitleText = (TextView) findViewById(R.id.nav_title);
        mDescriptionText = (TextView) findViewById(R.id.nav_description);
        mStatusText = (TextView) findViewById(R.id.status_label);
        mTrackList = (RecyclerView) findViewById(R.id.track_list);
        mTrackList.setLayoutManager(new LinearLayoutManager(this));

        DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(R.drawable.list_divider));
        mTrackList.addItemDecoration(decoration);

        // Created without items. setTrackList fills it once the presenter has them.
        mAdapter = new TrackListAdapter(this, R.layout.list_item_track, null);
        mTrackList.setAdapter(mAdapter);

        getPresenter().onSetContent();

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getPresenter().onReceiveResult(intent);
            }
        };

        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Receives only PARSE_FILE broadcasts, each handed to the presenter as the raw intent.
        mBroadcastManager.registerReceiver(mReceiver, new IntentFilter("com.rennenix.app.intent.action.PARSE_FILE"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Purchase results go to the presenter with their result code and data. Other codes,
            // including the settings request, fall through to PresenterActivity, so the sound
            // setting is still refreshed.
            case Utils.REQUEST_PURCHASE_CONTENT:
                getPresenter().onActivityResult(resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removed here to balance the registration in onCreate, after the base teardown has run.
        mBroadcastManager.unregisterReceiver(mReceiver);
    }

    @Override
    public void onPurchaseSongsClicked(View view) {
        getPresenter().purchaseSongs();
        onPlaySound(R.raw.click);
    }

    @Override
    public void onFinishPurchase() {
        // RESULT_OK lets the launching activity see, through its own onActivityResult, that the
        // purchase completed.
        setResult(RESULT_OK);
        finish();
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
    public void setStatusText(String text) {
        mStatusText.setText(text);
    }

    @Override
    public void setTrackList(List<AudioTrack> items) {
        // A null or zero-length list hides the list and shows the status label. Either way the
        // adapter is given the items, null included.
        if (items != null && items.size() > 0) {
            mTrackList.setVisibility(View.VISIBLE);
            mStatusText.setVisibility(View.GONE);
        } else {
            mTrackList.setVisibility(View.GONE);
            mStatusText.setVisibility(View.VISIBLE);
        }
        mAdapter.setItems(items);
    }

    @Override
    public ContentPurchase getPurchase() {
        // Returns null if the intent lacks a content_purchase extra.
        return getIntent().getParcelableExtra("content_purchase");
    }

    @NonNull
    @Override
    public PurchasePresenter getPresenter() {
        // Lazy creation lets the base onCreate obtain the presenter before this class's fields
        // exist.
        if (mPresenter == null) {
            mPresenter = PurchasePresenter.newInstance(this, this);
        }
        return mPresenter;
    }

}
