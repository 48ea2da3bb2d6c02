/*
 * Lists audio tracks read from a cursor, optionally preceded by one header row, and gives each
 * track row play/stop and download/cancel controls. When the header is enabled it takes adapter
 * position 0, so every cursor access subtracts one from the adapter position and the item count
 * adds one. Column names, row type, playback file and download URL and progress are plain fields
 * read on the next bind; the setters send no change notification, so callers refresh the adapter
 * themselves. Holders route clicks by the clicked view's tag to the header listener or to one of
 * the item listener's methods.
 */
package com.rennenix.app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennenix.app.R;
import com.rennenix.app.model.AudioTrack;
import com.rennenix.app.util.Utils;

public class TrackCursorAdapter extends CursorAdapter<TrackCursorAdapter.TrackViewHolder> {

    public static final int TYPE_HEADER = 1;

    private String mTitleColumn;
    private String mArtistColumn;
    private String mFileColumn;
    private String mUrlColumn;
    private String mPurchaseColumn;

    /**
     * With NONE, onBindViewHolder and onItemDismiss read nothing from the cursor, so item rows
     * keep whatever track an earlier bind left in the holder.
     */
    private Type mType = Type.NONE;

    private boolean mShowTitle = true;
    private boolean mHeaderEnabled;
    private boolean mDownloadEnabled;
    private boolean mPlaybackEnabled = true;

    /**
     * Set only by the four-argument constructor; it stays 0 with the three-argument one.
     */
    private int mHeaderLayout;

    private String mHeaderTitle;
    /**
     * Compared by equals with each track's file to pick the row that shows stop and is selected.
     */
    private String mPlaybackFile;
    /**
     * Compared with each track's URL to pick the row that shows cancel and the progress from
     * mDownloadProgress.
     */
    private String mDownloadUrl;
    private int mDownloadProgress;

    private OnItemTouchListener mItemListener;
    private OnHeaderClickListener mHeaderListener;


    public TrackCursorAdapter(Context context, int itemLayout, int headerLayout, Cursor cursor) {
        super(context, itemLayout, cursor);
        mHeaderLayout = headerLayout;
    }

    public TrackCursorAdapter(Context context, int layout, Cursor cursor) {
        super(context, layout, cursor);
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new Viewholder
        return (viewType == TYPE_HEADER) ?
                new TrackViewHolder(mInflater.inflate(mHeaderLayout, parent, false), viewType) :
                new TrackViewHolder(mInflater.inflate(mLayout, parent, false), viewType);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Dispatch uses the view type stored in the holder when it was created, not one recomputed
        // from position.
        if(holder.getType() == TYPE_HEADER) {

            // Set header title
            holder.onBindHeader(mHeaderTitle, position);
            holder.onSetHeaderListener(mHeaderListener);

        } else {
            
            // Example: with the header enabled, adapter position 3 reads cursor row 2; the header
            // row never touches the cursor.
            if(mCursor != null) {
                // Skip the header row when the header is enabled
                mCursor.moveToPosition(mHeaderEnabled ? position - 1 : position);

                switch (mType) {
                    case SONG:
                        // SONG rows read title, artist and file, plus URL and purchase only when
                        // those columns were set; otherwise those values are null.
                        holder.onBindItem(mContext, new AudioTrack(
                                mCursor.getString(mCursor.getColumnIndex(mTitleColumn)),
                                mCursor.getString(mCursor.getColumnIndex(mArtistColumn)),
                                mCursor.getString(mCursor.getColumnIndex(mFileColumn)),
                                mUrlColumn != null ? mCursor.getString(mCursor.getColumnIndex(mUrlColumn)) : null,
                                mPurchaseColumn != null ? mCursor.getString(mCursor.getColumnIndex(mPurchaseColumn)) : null
                        ), mShowTitle);
                        break;
                    case RECORD:
                        // RECORD rows have no artist, so the subtitle is hidden; the title is the
                        // title column passed through Utils.getTimestampLocalized.
                        holder.onBindItem(mContext, new AudioTrack(
                                Utils.getTimestampLocalized(mCursor.getString(mCursor.getColumnIndex(mTitleColumn))),
                                null,
                                mCursor.getString(mCursor.getColumnIndex(mFileColumn))
                        ), mShowTitle);
                        break;
                }
            }

            // Both run after onBindItem because they read the holder's mTrack; with a null cursor
            // they still run, against the track the holder already had.
            holder.onInitPlayback(mPlaybackFile, mPlaybackEnabled);
            holder.onInitDownload(mDownloadUrl, mDownloadProgress, mDownloadEnabled);
            holder.onSetItemListener(mItemListener);
        }
    }

    @Override
    public void onItemDismiss(RecyclerView.ViewHolder viewHolder) {
        // Replaces the base behaviour: the row is read back from the cursor and sent to this
        // adapter's own listener as an AudioTrack, and the base listener is not called.
        int position = viewHolder.getAdapterPosition();
        if(mCursor != null) {
            mCursor.moveToPosition(mHeaderEnabled ? position - 1 : position);
            // The dismissed AudioTrack carries only title, artist and file, and RECORD titles stay
            // raw rather than localized as on screen.
            switch (mType) {
                case SONG:
                    if(mItemListener != null) {
                        mItemListener.onItemDismiss(new AudioTrack(
                                mCursor.getString(mCursor.getColumnIndex(mTitleColumn)),
                                mCursor.getString(mCursor.getColumnIndex(mArtistColumn)),
                                mCursor.getString(mCursor.getColumnIndex(mFileColumn))
                        ));
                    }
                    break;
                case RECORD:
                    if(mItemListener != null) {
                        mItemListener.onItemDismiss(new AudioTrack(
                                mCursor.getString(mCursor.getColumnIndex(mTitleColumn)),
                                null,
                                mCursor.getString(mCursor.getColumnIndex(mFileColumn))
                        ));
                    }
                    break;
            }
        }
        // Notified at the adapter position, header included, because that is the position the
        // RecyclerView shows.
        notifyItemRemoved(position);
    }

    /**
     * Example: 5 cursor rows with the header enabled give 6, and a null cursor with the header
     * enabled gives 1, the header alone.
     */
    @Override
    public int getItemCount() {
        // Add header space if enabled
        return mHeaderEnabled ? super.getItemCount() + 1 : super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Only adapter position 0 can be the header; every other position is a track row.
        if(mHeaderEnabled && position == 0) {
            return TYPE_HEADER;
        }
        return super.getItemViewType(position);
    }

    /**
     * When false, rows show a numbered title from R.string.track_title instead of the title
     * column.
     */
    public void setShowTitle(boolean show) {
        mShowTitle = show;
    }

    public void setPlaybackEnabled(boolean enabled) {
        mPlaybackEnabled = enabled;
    }

    public void setPlaybackFile(String file) {
        mPlaybackFile = file;
    }

    public void setDownloadEnabled(boolean enabled) {
        mDownloadEnabled = enabled;
    }

    public void setDownloadUrl(String url) {
        mDownloadUrl = url;
    }

    public void setDownloadProgress(int progress) {
        mDownloadProgress = progress;
    }

    public void setTrackType(Type type) {
        mType = type;
    }

    /**
     * Changes both the count and the cursor offset; the new layout applies from the next
     * notification.
     */
    public void setHeaderEnabled(boolean enabled) {
        mHeaderEnabled = enabled;
    }

    public void setHeaderText(String title) {
        mHeaderTitle = title;
    }
    
    /**
     * Each shorter overload passes null for the trailing columns; a null URL or purchase column
     * makes SONG rows store null for that value.
     */
    public void setCursorColumns(String title, String file) {
        setCursorColumns(title, null, file);
    }

    public void setCursorColumns(String title, String artist, String file) {
        setCursorColumns(title, artist, file, null);
    }

    public void setCursorColumns(String title, String artist, String file, String url) {
        setCursorColumns(title, artist, file, url, null);
    }

    public void setCursorColumns(String title, String artist, String file, String url, String purchase) {
        mTitleColumn = title;
        mArtistColumn = artist;
        mFileColumn = file;
        mUrlColumn = url;
        mPurchaseColumn = purchase;
    }

    public void setOnItemTouchListener(OnItemTouchListener listener) {
        mItemListener = listener;
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        mHeaderListener = listener;
    }


    public interface OnHeaderClickListener {
        void onHeaderClick(int position);
    }

    /**
     * Serves both header and track rows; the view type fixed at construction decides which bind
     * and click path applies.
     */
    public static class TrackViewHolder extends CursorAdapter.ItemViewHolder {

            // Item listener tags
        private static final int TAG_START_PLAYBACK = 1;
        /**
         * Tags set on the four control views; the row view itself carries tag 0, which falls to
         * the default click case.
         */
        private static final int TAG_STOP_PLAYBACK = 2;
        private static final int TAG_START_DOWNLOAD = 3;
        private static final int TAG_CANCEL_DOWNLOAD = 4;

            // Item listeners
        private OnItemTouchListener mItemListener;
        /**
         * A holder uses only one of these, chosen by its view type.
         */
        private OnHeaderClickListener mHeaderListener;

            // Bound item
        private AudioTrack mTrack;

            // View type
        private int mType;

            // Item position
        private int mPosition;


        public TrackViewHolder(View view, int type) {
            // The base constructor already registers this holder as the row's click listener, so
            // the tag set next sends row clicks to the default case of onClick.
            super(view);
                // Set default tag for onClick()
            view.setTag(0);
                // Save view type
            mType = type;
        }

        /**
         * With showTitle false the title is R.string.track_title formatted with the adapter
         * position, which counts the header: with the header enabled the first track gets 1,
         * without it 0.
         */
        public void onBindItem(Context context, AudioTrack track, boolean showTitle) {
            // Set track title
            if(showTitle) {
                // A null title clears the previous text on a recycled view.
                ((TextView) mView.findViewById(R.id.title)).setText(track.getTitle());
            } else {
                ((TextView) mView.findViewById(R.id.title)).setText(context.getString(
                        R.string.track_title, getAdapterPosition()
                ));
            }

            // Set track subtitle
            TextView subtitleText = (TextView) mView.findViewById(R.id.subtitle);
            // Hidden rather than emptied when there is no artist, so a recycled row keeps neither
            // an old subtitle nor its space.
            if(track.getArtist() != null) {
                subtitleText.setVisibility(View.VISIBLE);
                subtitleText.setText(track.getArtist());
            } else {
                subtitleText.setVisibility(View.GONE);
            }

            // Save track
            mTrack = track;
        }

        /**
         * Header rows are always shown selected, and the position saved here is what a header
         * click reports.
         */
        public void onBindHeader(String title, int position) {
            // Set title
            ((TextView) mView.findViewById(R.id.title)).setText(title);

            // Set view selected state
            mView.setSelected(true);

            // Save position
            mPosition = position;
        }

        /**
         * Controls appear only when playback is enabled and the track has a local file; the row
         * whose file equals the playing file shows stop and is selected, and the others show play.
         */
        public void onInitPlayback(String file, boolean enabled) {
            // Get playback views
            View startPlaybackView = mView.findViewById(R.id.start_playback);
            View stopPlaybackView = mView.findViewById(R.id.stop_playback);

            // Check if enabled and file isn't downloading
            if(enabled && mTrack != null && mTrack.getFile() != null) {
                // Active if playback track matches this
                boolean playbackActive = (file != null && file.equals(mTrack.getFile()));
                // Show play button
                startPlaybackView.setVisibility(playbackActive ? View.GONE : View.VISIBLE);
                // Tags and listeners are set again on every bind because the same views are reused
                // across rows.
                startPlaybackView.setTag(TAG_START_PLAYBACK);
                startPlaybackView.setOnClickListener(this);
                // Show stop button
                stopPlaybackView.setVisibility(playbackActive ? View.VISIBLE : View.GONE);
                stopPlaybackView.setTag(TAG_STOP_PLAYBACK);
                stopPlaybackView.setOnClickListener(this);
                // Set selected state
                mView.setSelected(playbackActive);
            } else {
                // Hide all
                startPlaybackView.setVisibility(View.GONE);
                stopPlaybackView.setVisibility(View.GONE);
                // Deselect view
                mView.setSelected(false);
            }
        }

        /**
         * Download controls apply only to tracks with a URL and no local file, so a row never
         * shows playback and download controls together. While they are shown the row itself is
         * disabled, and the progress bar appears only on the row whose URL equals the active one.
         * Example: matching URL with progress 40 shows cancel and the bar at 40, and hides the
         * download button.
         */
        public void onInitDownload(String url, int progress, boolean enabled) {
            // Get download views
            View startDownloadView = mView.findViewById(R.id.start_download);
            View stopDownloadView = mView.findViewById(R.id.cancel_download);
            ProgressBar downloadProgress = (ProgressBar) mView.findViewById(R.id.download_progress);

            // Check if enabled and file isn't downloading
            if(enabled && mTrack != null && mTrack.getUrl() != null && mTrack.getFile() == null) {
                // Downloading if download url matches this
                boolean downloadActive = (url != null && url.equals(mTrack.getUrl()));
                // Show download button
                startDownloadView.setVisibility(downloadActive ? View.GONE : View.VISIBLE);
                startDownloadView.setTag(TAG_START_DOWNLOAD);
                startDownloadView.setOnClickListener(this);
                // Show stop button
                stopDownloadView.setVisibility(downloadActive ? View.VISIBLE : View.GONE);
                stopDownloadView.setTag(TAG_CANCEL_DOWNLOAD);
                stopDownloadView.setOnClickListener(this);
                // Show download progress
                if(downloadActive) {
                    downloadProgress.setVisibility(View.VISIBLE);
                    downloadProgress.setProgress(progress);
                } else {
                    downloadProgress.setVisibility(View.GONE);
                }
                // Disable click option
                mView.setEnabled(false);
            } else {
                // Hide download views
                startDownloadView.setVisibility(View.GONE);
                stopDownloadView.setVisibility(View.GONE);
                downloadProgress.setVisibility(View.GONE);
                // Reenable view click
                mView.setEnabled(true);
            }
        }

        public void onSetItemListener(OnItemTouchListener listener) {
            mItemListener = listener;
        }

        public void onSetHeaderListener(OnHeaderClickListener listener) {
            mHeaderListener = listener;
        }

        @Override
        public void onClick(View view) {
            // Check listener and item type
            if(mType == TYPE_HEADER) {
                // Reports the position stored by onBindHeader, not the current adapter position.
                if(mHeaderListener != null) {
                    mHeaderListener.onHeaderClick(mPosition);
                }
            } else if(mItemListener != null) {
                // Check for matching listener tag
                switch ((int) view.getTag()) {
                    case TAG_START_PLAYBACK:
                        mItemListener.onItemPlayback(mTrack);
                        break;
                    // Stop and cancel are signalled by passing null instead of a track.
                    case TAG_STOP_PLAYBACK:
                        mItemListener.onItemPlayback(null);
                        break;
                    case TAG_START_DOWNLOAD:
                        mItemListener.onItemDownload(mTrack);
                        break;
                    case TAG_CANCEL_DOWNLOAD:
                        mItemListener.onItemDownload(null);
                        break;
                    default:
                        mItemListener.onItemClick(mTrack);
                        break;
                }
            }
        }

        public int getType() {
            return mType;
        }

    }

    public interface OnItemTouchListener {
        void onItemClick(AudioTrack item);
        void onItemDismiss(AudioTrack item);
        void onItemPlayback(AudioTrack item);
        void onItemDownload(AudioTrack item);
    }

    public enum Type {
        NONE, SONG, RECORD
    }

}
