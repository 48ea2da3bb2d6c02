/*
 * Lists built-in songs from the content provider, loaded through a CursorLoader and ordered by
 * title, in a RecyclerView. A message is shown instead when there are no rows. Taps, playback and
 * download actions from the adapter go to the presenter, and each plays a click sound. The
 * presenter pushes header, playback and download state back through setters that forward to the
 * adapter. Local broadcasts for the copy and reverse file actions are passed to the presenter from
 * the moment the receiver is registered in onCreate until it is unregistered in onDestroy.
 */
package com.rennenix.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.rennenix.app.R;
import com.rennenix.app.adapter.TrackCursorAdapter;
import com.rennenix.app.model.AudioTrack;
import com.rennenix.app.presenter.SongsPresenter;
import com.rennenix.app.provider.DataProvider;
import com.rennenix.app.util.AnalyticsUtils;
import com.rennenix.app.util.Utils;
import com.rennenix.app.view.SongsView;

public class SongsActivity extends PresenterActivity<SongsPresenter> implements SongsView<AudioTrack>,
        LoaderManager.LoaderCallbacks<Cursor> {

    private LocalBroadcastManager mBroadcastManager;
    private BroadcastReceiver mReceiver;
    private LoaderManager mLoaderManager;
    private TrackCursorAdapter mAdapter;
    private TextView mTitleText;
    private TextView mDescriptionText;
    private TextView mEmptyText;
    private RecyclerView mTrackList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_songs);

        AnalyticsUtils.setAnalyticsScreenName(this, AnalyticsUtils.ScreenName.BUILTIN_APOJES_LIST);

        mTitleText = (TextView) findViewById(R.id.nav_title);
        mDescriptionText = (TextView) findViewById(R.id.nav_description);
        mEmptyText = (TextView) findViewById(R.id.empty_label);
        mTrackList = (RecyclerView) findViewById(R.id.track_list);
        mTrackList.setLayoutManager(new LinearLayoutManager(this));

        DividerItemDecoration divider = new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.list_divider));
        mTrackList.addItemDecoration(divider);

        // The adapter starts with no cursor; onLoadFinished supplies one later. The names passed
        // to setCursorColumns must match columns in the songs query.
        mAdapter = new TrackCursorAdapter(this, R.layout.list_item_track, R.layout.list_item_text, null);
        mAdapter.setDownloadEnabled(true);
        mAdapter.setShowTitle(false);
        mAdapter.setTrackType(TrackCursorAdapter.Type.SONG);
        mAdapter.setCursorColumns("title", "artist", "file", "url", "purchase");
        mAdapter.setOnHeaderClickListener(new TrackCursorAdapter.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(int adapterPosition) {
                onHeaderClicked(adapterPosition);
            }
        });
        mAdapter.setOnItemTouchListener(new TrackCursorAdapter.OnItemTouchListener() {
            @Override
            public void onItemClick(AudioTrack item) {
                onItemClicked(item);
            }

            @Override
            public void onItemDismiss(AudioTrack item) {

            }

            @Override
            public void onItemPlayback(AudioTrack item) {
                // A null item signals a stop rather than a start, so it maps to onStopPlayback
                // instead of starting playback.
                if (item != null) {
                    onStartPlayback(item);
                } else {
                    onStopPlayback();
                }
            }

            @Override
            public void onItemDownload(AudioTrack item) {
                // Likewise, a null item cancels the current download instead of starting one with
                // the item's url and purchase values.
                if (item != null) {
                    onStartDownload(item.getUrl(), item.getPurchase());
                } else {
                    onCancelDownload();
                }
            }
        });

        mTrackList.setAdapter(mAdapter);

        mLoaderManager = getSupportLoaderManager();
        // Registers this activity as the callbacks for LOADER_ID. If a loader with that id already
        // exists, the loader manager reuses it rather than creating a new one, and delivers its
        // results to onLoadFinished.
        mLoaderManager.initLoader(LOADER_ID, null, this);

        getPresenter().onSetContent();

        // Passes every broadcast that matches the filter below to the presenter unchanged.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getPresenter().onReceiveResult(intent);
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rennenix.app.intent.action.COPY_FILE");
        filter.addAction("com.rennenix.app.intent.action.REVERSE_FILE");

        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        // This receiver only gets broadcasts sent in-process through LocalBroadcastManager;
        // onDestroy unregisters the same receiver instance.
        mBroadcastManager.registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the purchase request code reaches the presenter, and the request code itself is not
        // passed on; every other code goes to the superclass.
        switch (requestCode) {
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
            case Utils.REQUEST_PURCHASE_CONTENT:
                getPresenter().onActivityResult(resultCode, data);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mBroadcastManager.unregisterReceiver(mReceiver);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every songs row with all columns and no selection, sorted by title ascending.
        return new CursorLoader(this, DataProvider.CONTENT_URI_SONGS, null, null, null,
                "title ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Rewinds the cursor to before its first row, so a later moveToNext starts at row 0 even
        // if the cursor was moved earlier.
        data.moveToPosition(-1);
        mAdapter.setCursor(data);
        onInvalidateList();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference when the loader resets, since that cursor is about to be
        // closed.
        mAdapter.setCursor(null);
    }

    @Override
    public void onDataChanged() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onInvalidateList() {
        // A count of 0 hides the list and shows the empty label; any positive count does the
        // reverse.
        if (mAdapter.getItemCount() > 0) {
            mTrackList.setVisibility(View.VISIBLE);
            mEmptyText.setVisibility(View.GONE);
        } else {
            mTrackList.setVisibility(View.GONE);
            mEmptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every action handler from here on calls the matching presenter method first, then plays the
     * click sound.
     */
    @Override
    public void onItemClicked(AudioTrack data) {
        getPresenter().itemClicked(data);
        onPlaySound(R.raw.click);
    }

    @Override
    public void onHeaderClicked(int adapterPosition) {
        getPresenter().headerClicked(adapterPosition);
        onPlaySound(R.raw.click);
    }

    @Override
    public void onStartPlayback(@NonNull AudioTrack item) {
        getPresenter().playClicked(item);
        onPlaySound(R.raw.click);
    }

    @Override
    public void onStopPlayback() {
        getPresenter().stopPlayback();
        onPlaySound(R.raw.click);
    }

    @Override
    public void onStartDownload(String url, String purchase) {
        getPresenter().startDownload(url, purchase);
        onPlaySound(R.raw.click);
    }

    @Override
    public void onCancelDownload() {
        getPresenter().cancelDownload();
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
    public void setKeepScreenEnabled(boolean enabled) {
        // Holds the screen awake while enabled; the flag is cleared once the presenter disables
        // it.
        if (enabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void setHeaderEnabled(boolean enabled) {
        // This setter and the next four pass presenter state straight to the adapter without
        // checking it.
        mAdapter.setHeaderEnabled(enabled);
    }

    @Override
    public void setHeaderText(String text) {
        mAdapter.setHeaderText(text);
    }

    @Override
    public void setPlaybackFile(String playbackFile) {
        mAdapter.setPlaybackFile(playbackFile);
    }

    @Override
    public void setDownloadUrl(String downloadUrl) {
        mAdapter.setDownloadUrl(downloadUrl);
    }

    @Override
    public void setDownloadProgress(int progress) {
        mAdapter.setDownloadProgress(progress);
    }

    @NonNull
    @Override
    public SongsPresenter getPresenter() {
        // Created lazily, so the first call from onCreate and all later calls share one presenter.
        if (mPresenter == null) {
            mPresenter = SongsPresenter.newInstance(this, this);
        }
        return mPresenter;
    }

    private SongsPresenter mPresenter;

    /**
     * Identifies this activity's single loader to the loader manager in initLoader.
     */
    private static final int LOADER_ID = 1;
}
