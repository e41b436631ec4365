/*
 * Stand-in for com.rockerhieu.emojicon.EmojiconsFragment of the Emojicon library (fork), which is not
 * served: a small emoji keyboard. A tab row (category tabs, backspace and send) over a pager with
 * one EmojiconGridFragment per category; emoji are drawn as text. Its views carry the ids
 * emojis_tab, emojis_backspace, emojis_send and emojis_pager when the app defines them.
 */
package com.rockerhieu.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's EmojiconsFragment, this stub has no recents tab and no static input and
 * backspace helpers that edit an EditText.
 */
public class EmojiconsFragment extends Fragment {

    /**
     * Told about taps on the keyboard's backspace and send buttons. The parent fragment or else the
     * activity that implements it is told.
     */
    public interface OnEmojiconBackspaceOrSendClickedListener {
        void onEmojiconBackspaceClicked(View v);

        void onEmojiconSendClicked(View v);
    }

    /** The categories, each as code point ranges (first, last). */
    private static final int[][][] CATEGORIES = {
            {{0x1F600, 0x1F64F}},                       // people
            {{0x1F400, 0x1F43E}},                       // nature
            {{0x1F380, 0x1F393}},                       // objects
            {{0x1F680, 0x1F6C5}},                       // places
            {{0x1F493, 0x1F49F}, {0x2648, 0x2653}},     // symbols
    };

    private final List<TextView> mTabs = new ArrayList<>();
    private ViewPager mPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout tabRow = new LinearLayout(getContext());
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        tabRow.setId(appId("emojis_tab"));
        root.addView(tabRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        final String[][] categories = new String[CATEGORIES.length][];
        mTabs.clear();
        for (int i = 0; i < CATEGORIES.length; i++) {
            categories[i] = emojis(CATEGORIES[i]);
            final int page = i;
            TextView tab = button(categories[i][0]);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(page);
                }
            });
            tabRow.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            mTabs.add(tab);
        }

        // This backspace fires once per tap, while the library's keyboard keeps deleting as long
        // as its backspace is held down.
        TextView backspace = button("\u232B");
        backspace.setId(appId("emojis_backspace"));
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnEmojiconBackspaceOrSendClickedListener listener = getListener();
                if (listener != null) {
                    listener.onEmojiconBackspaceClicked(v);
                }
            }
        });
        tabRow.addView(backspace, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        TextView send = button("\u27A4");
        send.setId(appId("emojis_send"));
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnEmojiconBackspaceOrSendClickedListener listener = getListener();
                if (listener != null) {
                    listener.onEmojiconSendClicked(v);
                }
            }
        });
        tabRow.addView(send, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        mPager = new ViewPager(getContext());
        int pagerId = appId("emojis_pager");
        // The pager's pages are fragments, which need a container id.
        mPager.setId(pagerId != View.NO_ID ? pagerId : View.generateViewId());
        mPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return EmojiconGridFragment.newInstance(categories[position]);
            }

            @Override
            public int getCount() {
                return categories.length;
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        root.addView(mPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        selectTab(0);
        return root;
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabs.size(); i++) {
            mTabs.get(i).setSelected(i == position);
            mTabs.get(i).setAlpha(i == position ? 1f : 0.5f);
        }
    }

    private OnEmojiconBackspaceOrSendClickedListener getListener() {
        if (getParentFragment() instanceof OnEmojiconBackspaceOrSendClickedListener) {
            return (OnEmojiconBackspaceOrSendClickedListener) getParentFragment();
        }
        if (getActivity() instanceof OnEmojiconBackspaceOrSendClickedListener) {
            return (OnEmojiconBackspaceOrSendClickedListener) getActivity();
        }
        return null;
    }

    private TextView button(String text) {
        TextView button = new EmojiconTextView(getContext());
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        button.setText(text);
        return button;
    }

    /** The app's id of that name, View.NO_ID if it has none. */
    private int appId(String name) {
        int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
        return id != 0 ? id : View.NO_ID;
    }

    private int dp(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    private static String[] emojis(int[][] ranges) {
        List<String> emojis = new ArrayList<>();
        for (int[] range : ranges) {
            for (int codePoint = range[0]; codePoint <= range[1]; codePoint++) {
                emojis.add(new String(Character.toChars(codePoint)));
            }
        }
        return emojis.toArray(new String[emojis.size()]);
    }
}
