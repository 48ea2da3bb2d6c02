/*
 * Shows each cursor row as a LyricsText built from a title column and a text column, and reports
 * clicks with that LyricsText. setCursorColumns must be called before the first bind with a
 * cursor, because the column names are looked up on every bind. The adapter and holder use their
 * own listener type and overloads that take LyricsText, so the base class's position-based
 * onBindItem and listener are not used.
 */
package com.rennenix.app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennenix.app.R;
import com.rennenix.app.model.LyricsText;

public class TextAdapter extends CursorAdapter<TextAdapter.TextViewHolder> {

    private String mTitleColumn;
    private String mTextColumn;

    private OnItemClickListener mListener;


    public TextAdapter(Context context, int layout, Cursor cursor) {
        super(context, layout, cursor);
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TextViewHolder(mInflater.inflate(mLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, int position) {
        if(mCursor != null) {
            mCursor.moveToPosition(position);
            // Only the title and text columns are read; the last two LyricsText fields stay null.
            holder.onBindItem(new LyricsText(
                    mCursor.getString(mCursor.getColumnIndex(mTitleColumn)),
                    mCursor.getString(mCursor.getColumnIndex(mTextColumn)),
                    null,
                    null
            ));
        }
        holder.onSetListener(mListener);
    }

    public void setCursorColumns(String title, String text) {
        mTitleColumn = title;
        mTextColumn = text;
    }

    public void setOnItemClickListener(TextAdapter.OnItemClickListener listener) {
        mListener = listener;
    }


    public interface OnItemClickListener {
        void onItemClick(LyricsText item);
    }

    public static class TextViewHolder extends CursorAdapter.ItemViewHolder {

        private OnItemClickListener mListener;

        private LyricsText mText;

        public TextViewHolder(View view) {
            super(view);
        }

        public void onBindItem(LyricsText text) {
            // A null title clears the previous text on a recycled view.
            ((TextView) mView.findViewById(R.id.title)).setText(text.getTitle());
            mText = text;
        }

        public void onSetListener(OnItemClickListener listener) {
            mListener = listener;
        }

        public void onClick(View view) {
            if(mListener != null) {
                // Reports the LyricsText from this holder's last bind, so a recycled view reports
                // its current row.
                mListener.onItemClick(mText);
            }
        }

    }

}
