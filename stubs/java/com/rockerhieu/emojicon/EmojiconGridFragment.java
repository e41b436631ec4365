/*
 * Stand-in for com.rockerhieu.emojicon.EmojiconGridFragment of the Emojicon library (fork), which is
 * not served: one page of the emoji keyboard, a grid of emoji (drawn as text) that reports the
 * tapped one to its OnEmojiconClickedListener.
 */
package com.rockerhieu.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.rockerhieu.emojicon.emoji.Emojicon;

/**
 * Builds a grid of 48dp cells, as many columns as fit, from the emoji strings given to
 * newInstance, and an empty grid when none were given. A tap hands the emoji to the parent
 * fragment if it implements the listener, else to the activity if it does, and else goes to no
 * one.
 */
public class EmojiconGridFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String ARG_EMOJIS = "emojis";

    /**
     * Told about the emoji tapped in the grid. The parent fragment or else the activity that
     * implements it is told.
     */
    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    private String[] mEmojis;

    static EmojiconGridFragment newInstance(String[] emojis) {
        EmojiconGridFragment fragment = new EmojiconGridFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_EMOJIS, emojis);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mEmojis = getArguments() != null ? getArguments().getStringArray(ARG_EMOJIS) : null;
        if (mEmojis == null) {
            mEmojis = new String[0];
        }
        GridView grid = new GridView(getContext());
        int cellSize = dp(48);
        grid.setColumnWidth(cellSize);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setAdapter(new EmojiAdapter(cellSize));
        grid.setOnItemClickListener(this);
        return grid;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        OnEmojiconClickedListener listener = null;
        if (getParentFragment() instanceof OnEmojiconClickedListener) {
            listener = (OnEmojiconClickedListener) getParentFragment();
        } else if (getActivity() instanceof OnEmojiconClickedListener) {
            listener = (OnEmojiconClickedListener) getActivity();
        }
        if (listener != null) {
            listener.onEmojiconClicked(Emojicon.fromChars(mEmojis[position]));
        }
    }

    private int dp(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    private class EmojiAdapter extends BaseAdapter {
        private final int mCellSize;

        EmojiAdapter(int cellSize) {
            mCellSize = cellSize;
        }

        @Override
        public int getCount() {
            return mEmojis.length;
        }

        @Override
        public String getItem(int position) {
            return mEmojis[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EmojiconTextView cell = (EmojiconTextView) convertView;
            if (cell == null) {
                cell = new EmojiconTextView(parent.getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
                cell.setMinimumHeight(mCellSize);
            }
            cell.setText(getItem(position));
            return cell;
        }
    }
}
