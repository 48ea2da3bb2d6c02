/*
 * Shows a fixed list of AudioTrack items, each titled by its one-based position through
 * R.string.track_title with the artist as subtitle; clicks report the bound AudioTrack through
 * ListAdapter's listener.
 */
package com.rennenix.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennenix.app.R;
import com.rennenix.app.model.AudioTrack;

import java.util.List;

public class TrackListAdapter extends ListAdapter<AudioTrack, TrackListAdapter.PurchaseViewHolder> {


    public TrackListAdapter(Context context, int layout, List<AudioTrack> items) {
        super(context, layout, items);
    }

    @Override
    public PurchaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PurchaseViewHolder(mInflater.inflate(mLayout, parent, false));
    }


    public static class PurchaseViewHolder extends ListAdapter.ItemViewHolder<AudioTrack> {

        public PurchaseViewHolder(View view) {
            super(view);
        }

        /**
         * The title ignores the track's own title: adapter position 0 is shown as 1, position 4 as
         * 5.
         */
        @Override
        public void onBindItem(Context context, AudioTrack item) {
            // The super call stores the item that a click later reports.
            super.onBindItem(context, item);

            // Set track title
            ((TextView) mView.findViewById(R.id.title)).setText(context.getString(
                    R.string.track_title, getAdapterPosition() + 1
            ));

            // Set track subtitle
            TextView subtitleText = (TextView) mView.findViewById(R.id.subtitle);
            // Hidden rather than emptied when there is no artist, so a recycled row does not keep
            // an old subtitle.
            if(item.getArtist() != null) {
                subtitleText.setVisibility(View.VISIBLE);
                subtitleText.setText(item.getArtist());
            } else {
                subtitleText.setVisibility(View.GONE);
            }
        }

    }

}
