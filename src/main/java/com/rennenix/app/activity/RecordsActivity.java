/*
 * Lists saved recordings from the records content provider, highest _id first, and routes play,
 * stop, click and swipe actions on each row to RecordsPresenter. onCreate sets up the RecyclerView
 * with a TrackCursorAdapter that starts without a cursor and attaches swipe handling. It then
 * starts the cursor loader and asks the presenter to fill the header. Each finished load hands the
 * cursor to the adapter and switches between the list and an empty label. Row events arrive from
 * the adapter's listener at the onItem and playback methods, which call the presenter and play a
 * sound, while the presenter drives the header, the keep-screen flag and the playing file through
 * the setters.
 */
package com.rennenix.app.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.rennenix.app.R;
import com.rennenix.app.adapter.TrackCursorAdapter;
import com.rennenix.app.model.AudioTrack;
import com.rennenix.app.model.GameMode;
import com.rennenix.app.presenter.RecordsPresenter;
import com.rennenix.app.provider.DataProvider;
import com.rennenix.app.util.ItemTouchCallback;
import com.rennenix.app.view.RecordsView;

public class RecordsActivity extends PresenterActivity<RecordsPresenter> implements RecordsView<AudioTrack, GameMode>,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Identifies this screen's only loader to LoaderManager; onCreateLoader does not look at the
     * id.
     */
    private static final int LOADER_ID = 1;

    private TextView mEmptyText;
    private TextView mTitleText;
    private TextView mDescriptionText;

    private RecyclerView mTrackList;

    private TrackCursorAdapter mAdapter;
    private LoaderManager mLoaderManager;
    private RecordsPresenter mPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_records);

        mTitleText = (TextView) findViewById(R.id.nav_title);
        mDescriptionText = (TextView) findViewById(R.id.nav_description);
        mEmptyText = (TextView) findViewById(R.id.empty_label);
        mTrackList = (RecyclerView) findViewById(R.id.track_list);

        // Use a linear layout manager
        mTrackList.setLayoutManager(new LinearLayoutManager(this));

        // Add a line divider
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.list_divider));
        mTrackList.addItemDecoration(divider);

        // Created with a null cursor, so the list shows nothing until onLoadFinished supplies one.
        mAdapter = new TrackCursorAdapter(this, R.layout.list_item_track, null);
        mAdapter.setTrackType(TrackCursorAdapter.Type.RECORD);
        // Column names the adapter reads from each row for the track title and its file.
        mAdapter.setCursorColumns("title", "file");
        mAdapter.setOnItemTouchListener(new TrackCursorAdapter.OnItemTouchListener() {
            @Override
            public void onItemClick(AudioTrack track) {
                onItemClicked(track);
            }

            @Override
            public void onItemDismiss(AudioTrack track) {
                onItemDismissed(track);
            }

            @Override
            public void onItemPlayback(AudioTrack track) {
                // A null track means stop rather than start, so one callback covers both playback
                // actions.
                if (track != null) {
                    onStartPlayback(track.getFile());
                } else {
                    onStopPlayback();
                }
            }

            @Override
            public void onItemDownload(AudioTrack track) {
            }
        });

        // Set up an adapter for these items
        mTrackList.setAdapter(mAdapter);

        // Add swipe listener for items
        ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchCallback(mAdapter));
        // Swipe handling comes from ItemTouchCallback, built around the adapter.
        touchHelper.attachToRecyclerView(mTrackList);

        mLoaderManager = getSupportLoaderManager();
        // initLoader reuses an existing loader with this id, for example after a configuration
        // change, and redelivers its last cursor instead of querying again.
        mLoaderManager.initLoader(LOADER_ID, null, this);

        // Set the UI content
        getPresenter().onSetContent();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Null projection, selection and arguments fetch every column of every record; with "_id
        // DESC", ids 1, 2, 3 arrive as 3, 2, 1.
        return new CursorLoader(this, DataProvider.CONTENT_URI_RECORDS, null, null, null,
                "_id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Sets the cursor for the records
        cursor.moveToPosition(-1);
        // The moveToPosition(-1) above puts the cursor before its first row, since a redelivered
        // cursor may still be positioned from earlier reads.
        mAdapter.setCursor(cursor);

        // The item count may change with each load, so the empty label is rechecked every time.
        onInvalidateList();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader is about to close its cursor, so the adapter must drop its reference and stop
        // reading it.
        mAdapter.setCursor(null);
    }

    @Override
    public void onDataChanged() {
        // Rebinds every row from the current cursor without running a new query.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onInvalidateList() {
        // Example: a load with zero records hides the list and shows the empty label; one or more
        // records does the reverse.
        if (mAdapter.getItemCount() > 0) {
            mTrackList.setVisibility(View.VISIBLE);
            mEmptyText.setVisibility(View.GONE);
        } else {
            mTrackList.setVisibility(View.GONE);
            mEmptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClicked(AudioTrack item) {
        getPresenter().itemClicked(item);

        onPlaySound(R.raw.click);
    }

    @Override
    public void onItemDismissed(AudioTrack item) {
        getPresenter().itemDismissed(item);

        // A swipe removal plays the tpru sound instead of the click.
        onPlaySound(R.raw.tpru);
    }

    @Override
    public void onStartPlayback(String recordFile) {
        getPresenter().startPlayback(recordFile);

        onPlaySound(R.raw.click);
    }

    @Override
    public void onStopPlayback() {
        getPresenter().stopPlayback();

        onPlaySound(R.raw.click);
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
    public void setKeepScreenEnabled(boolean isEnabled) {
        if (isEnabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void setPlaybackFile(String file) {
        mAdapter.setPlaybackFile(file);

    }

    @Override
    public GameMode getGameMode() {
        Intent intent = getIntent();
        return (GameMode) intent.getSerializableExtra("game_mode");
    }

    @NonNull
    @Override
    public RecordsPresenter getPresenter() {
        if (mPresenter == null) {
            // Lazily created and then reused, so the adapter callbacks and onCreate share one
            // presenter.
            mPresenter = RecordsPresenter.newInstance(this, this);
        }
        return mPresenter;
    }
}
