/*
 * Shows the device's music tracks from the media store in a scrolling list and lets the user pick
 * one or preview it, passing each choice to the presenter. Reading depends on the storage
 * permission: onCreate asks for it, only a grant starts the cursor loader, and a refusal shows a
 * warning and closes the screen. Each loaded cursor goes into the adapter, and then either the
 * list or the empty label is shown. The presenter calls back through the view setters to change
 * the texts, the playing file and the screen-on flag.
 */
package com.rennenix.app.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.rennenix.app.R;
import com.rennenix.app.adapter.TrackCursorAdapter;
import com.rennenix.app.model.AudioTrack;
import com.rennenix.app.model.GameMode;
import com.rennenix.app.presenter.MusicPresenter;
import com.rennenix.app.util.ReadStoragePermissionHelper;
import com.rennenix.app.view.MusicView;

public class MusicActivity extends PresenterActivity<MusicPresenter>
        implements MusicView<AudioTrack, GameMode>, LoaderManager.LoaderCallbacks<Cursor>,
        ReadStoragePermissionHelper.OnPermissionsRequestResultListener {

    /**
     * Identifies the single loader. initLoader with the same id reuses an existing loader and its
     * data after the activity is recreated, instead of querying again.
     */
    private static final int LOADER_ID = 1;

    private ReadStoragePermissionHelper mReadStoragePermissionHelper;
    private TextView mTitleText;
    private TextView mDescriptionText;
    private TextView mEmptyText;
    private RecyclerView mTrackList;
    private TrackCursorAdapter mAdapter;
    private LoaderManager mLoaderManager;
    private MusicPresenter mPresenter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);

        mTitleText = (TextView) findViewById(R.id.nav_title);
        mDescriptionText = (TextView) findViewById(R.id.nav_description);
        mEmptyText = (TextView) findViewById(R.id.empty_label);
        mTrackList = (RecyclerView) findViewById(R.id.track_list);
        mTrackList.setLayoutManager(new LinearLayoutManager(this));

        DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(R.drawable.list_divider));
        mTrackList.addItemDecoration(decoration);

        // Starts with no cursor. Rows arrive in onLoadFinished once the permission is granted.
        mAdapter = new TrackCursorAdapter(this, R.layout.list_item_track, null);
        mAdapter.setTrackType(TrackCursorAdapter.Type.SONG);
        // Column names are given in the same order as the projection in onCreateLoader, so the
        // adapter reads title, artist and file path from the loaded cursor.
        mAdapter.setCursorColumns(
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA);
        mAdapter.setOnItemTouchListener(new TrackCursorAdapter.OnItemTouchListener() {
            @Override
            public void onItemClick(AudioTrack item) {
                MusicActivity.this.onItemClicked(item);
            }

            // Swipe-to-dismiss and download are not used on this screen, so these callbacks do
            // nothing.
            @Override
            public void onItemDismiss(AudioTrack item) { }

            @Override
            public void onItemPlayback(AudioTrack item) {
                // A null item means playback should stop and maps to onStopPlayback. Otherwise the
                // track's file path starts playback.
                if (item != null) {
                    MusicActivity.this.onStartPlayback(item.getFile());
                } else {
                    MusicActivity.this.onStopPlayback();
                }
            }

            @Override
            public void onItemDownload(AudioTrack item) { }
        });

        mTrackList.setAdapter(mAdapter);

        mReadStoragePermissionHelper = new ReadStoragePermissionHelper(this);
        // The list stays empty until the result arrives in onPermissionsRequestResult.
        mReadStoragePermissionHelper.requestPermissions(this);

        getPresenter().onSetContent();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries external audio for title, artist and file path. It keeps only rows flagged as
        // music (is_music non-zero) and sorts them by title, ascending.
        return new CursorLoader(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA },
                MediaStore.Audio.Media.IS_MUSIC + " != 0",
                null,
                MediaStore.Audio.Media.TITLE + " ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Rewinds to before the first row, so reading starts from the first row wherever an
        // earlier pass left the cursor.
        cursor.moveToPosition(-1);
        mAdapter.setCursor(cursor);
        // Re-checks emptiness now that the row count may have changed.
        onInvalidateList();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference because the loader is about to close the old cursor.
        mAdapter.setCursor(null);
    }

    @Override
    public void onDataChanged() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onInvalidateList() {
        // With zero rows, for example when no audio is flagged as music, the list is hidden and
        // the empty label is shown instead.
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
        // The presenter is told first and then the click sound plays. Starting and stopping
        // playback follow the same order.
        getPresenter().itemClicked(item);
        onPlaySound(R.raw.click);
    }

    @Override
    public void onStartPlayback(String path) {
        getPresenter().startPlayback(path);
        onPlaySound(R.raw.click);
    }

    @Override
    public void onStopPlayback() {
        getPresenter().stopPlayback();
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
        if (enabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void setPlaybackFile(String path) {
        mAdapter.setPlaybackFile(path);
    }

    @Override
    public GameMode getGameMode() {
        // Returns null when the launching intent carries no game_mode extra.
        return (GameMode) getIntent().getSerializableExtra("game_mode");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Passes the framework result on so the helper can evaluate the grant for the request it
        // made.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mReadStoragePermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @NonNull
    @Override
    public MusicPresenter getPresenter() {
        // Created on first use because the base class calls getPresenter from its onCreate, before
        // this class's onCreate body runs.
        if (mPresenter == null) {
            mPresenter = MusicPresenter.newInstance(this, this);
        }
        return mPresenter;
    }

    @Override
    public void onPermissionsRequestResult(boolean isGranted) {
        if (isGranted) {
            // Reached only after a grant, so the media store is never queried without the
            // permission.
            mLoaderManager = getSupportLoaderManager();
            mLoaderManager.initLoader(LOADER_ID, null, this);
        } else {
            Toast.makeText(this, R.string.warning_read_storage, Toast.LENGTH_SHORT).show();
            // Without the permission the screen has nothing to show, so it closes after the
            // warning.
            finish();
        }
    }

}
