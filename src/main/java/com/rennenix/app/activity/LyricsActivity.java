/*
 * Lists lyrics from the data provider under two tabs, folk and modern, and passes the entry the
 * user taps to the presenter. A cursor loader queries title and text sorted by title, filtered by
 * a selection string built from the current tab. Choosing a tab rebuilds that string and restarts
 * the loader. Each finished load replaces the adapter's cursor and switches between the list and
 * the empty label. The presenter can select a tab through setTabSelected, and the tab listener
 * reacts to user selections only once mIsStarted is true.
 */
package com.rennenix.app.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.rennenix.app.R;
import com.rennenix.app.adapter.TextAdapter;
import com.rennenix.app.model.GameMode;
import com.rennenix.app.model.LyricsText;
import com.rennenix.app.presenter.LyricsPresenter;
import com.rennenix.app.provider.DataProvider;
import com.rennenix.app.util.AnalyticsUtils;
import com.rennenix.app.view.LyricsView;

public class LyricsActivity extends PresenterActivity<LyricsPresenter> implements LyricsView<LyricsText, GameMode>,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The single loader this screen uses; initLoader and restartLoader both refer to it by this
     * id.
     */
    private static final int LOADER_ID = 1;

    /**
     * These positions match the order in which onCreate adds the tabs, and setSelection maps them
     * to category filters.
     */
    private static final int TAB_FOLK = 0;
    private static final int TAB_MODERN = 1;

    private TabLayout mTabLayout;
    private TextView mTitleText;
    private TextView mEmptyText;
    private RecyclerView mTextList;

    private TextAdapter mAdapter;
    private LoaderManager mLoaderManager;
    /**
     * Stays null until setSelection runs; a null selection puts no category filter on the query.
     */
    private String mSelection;

    private LyricsPresenter mPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lyrics);
        AnalyticsUtils.setAnalyticsScreenName(this, AnalyticsUtils.ScreenName.LYRICS_PICKER);

        LayoutInflater inflater = getLayoutInflater();

        TextView folkText = (TextView) inflater.inflate(R.layout.tab_item, null, false);
        folkText.setText(R.string.tab_lyrics_folk);

        TextView modernText = (TextView) inflater.inflate(R.layout.tab_item, null, false);
        modernText.setText(R.string.tab_lyrics_modern);

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);

        // Both tabs are added before the listener is registered, so making the folk tab selected
        // here does not call onTabSelected.
        mTabLayout.addTab(mTabLayout.newTab().setCustomView(folkText), true);
        mTabLayout.addTab(mTabLayout.newTab().setCustomView(modernText), false);

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selections made before mIsStarted is true are ignored, so a tab chosen during
                // setup does not restart the loader or play a sound.
                if (mIsStarted) {
                    LyricsActivity.this.onTabSelected(tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        mTitleText = (TextView) findViewById(R.id.nav_title);
        mEmptyText = (TextView) findViewById(R.id.empty_label);
        mTextList = (RecyclerView) findViewById(R.id.text_list);

        mTextList.setLayoutManager(new LinearLayoutManager(this));

        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.list_divider));

        mTextList.addItemDecoration(divider);

        // The adapter starts with no cursor and reads the title and text columns once loads
        // arrive.
        mAdapter = new TextAdapter(this, R.layout.list_item_text, null);
        mAdapter.setCursorColumns("title", "text");
        mAdapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(LyricsText item) {
                onItemClicked(item);
            }
        });

        mTextList.setAdapter(mAdapter);

        // Runs before initLoader, so if the presenter picks a tab through setTabSelected here, the
        // first query already uses that tab's selection.
        getPresenter().onSetContent();

        mLoaderManager = getSupportLoaderManager();
        // If a loader with this id already exists, initLoader reuses it and does not call
        // onCreateLoader again.
        mLoaderManager.initLoader(LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The projection must include the title and text columns named in setCursorColumns.
        return new CursorLoader(this, DataProvider.CONTENT_URI_LYRICS,
                new String[]{"title", "text"},
                mSelection,
                null, "title ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Moves the cursor back to before its first row, since a cursor that is delivered again
        // may have been left at a later position.
        data.moveToPosition(-1);
        mAdapter.setCursor(data);
        onInvalidateList();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        mAdapter.setCursor(null);
    }

    @Override
    public void onInvalidateList() {
        // For example, a query that returns zero rows hides the list and shows the empty label.
        if (mAdapter.getItemCount() > 0) {
            mTextList.setVisibility(View.VISIBLE);
            mEmptyText.setVisibility(View.GONE);
        } else {
            mTextList.setVisibility(View.GONE);
            mEmptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClicked(LyricsText item) {
        getPresenter().itemClicked(item);
        onPlaySound(R.raw.click);
    }

    @Override
    public void onTabSelected(int position) {
        // mSelection must be updated before restartLoader, because onCreateLoader reads it when
        // building the new query.
        getPresenter().setTabSelected(position);
        setSelection(position);

        // Unlike initLoader, restartLoader drops the current loader and calls onCreateLoader again
        // with the new selection.
        mLoaderManager.restartLoader(LOADER_ID, null, this);
        onPlaySound(R.raw.echk);
    }

    @Override
    public void setTabSelected(int position) {
        // The selection is set first because select() below fires the tab listener, which, once
        // started, restarts the loader with mSelection.
        setSelection(position);

        TabLayout.Tab tab = mTabLayout.getTabAt(position);
        // Skipping an already selected tab avoids firing the listener and reloading for no change.
        if (tab != null && !tab.isSelected())
            tab.select();
    }

    @Override
    public void setTitleText(String text) {
        mTitleText.setText(text);
    }

    @Override
    public GameMode getGameMode() {
        return (GameMode) getIntent().getSerializableExtra("game_mode");
    }

    @NonNull
    @Override
    public LyricsPresenter getPresenter() {
        if (mPresenter == null) {
            mPresenter = LyricsPresenter.newInstance(this, this);
        }
        return mPresenter;
    }

    private void setSelection(int position) {
        // Any position other than 0 or 1 leaves the previous selection in place.
        switch (position) {
            case TAB_FOLK:
                mSelection = "category = 'folk'";
                break;
            case TAB_MODERN:
                mSelection = "category = 'modern'";
                break;
        }
    }

}
