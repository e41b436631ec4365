/*
 * Lets the user pick one emoji as a reaction and hands it back to the caller. Tapping an emoji
 * puts it in the result under SELECTED_REACTION and copies the SELECTED_XMPP_ID extra from the
 * starting intent back unchanged. The activity then finishes with RESULT_OK. The picker's
 * backspace and send buttons are hidden, so only emoji taps produce a result.
 */
package com.zalleria.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.zalleria.R;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;

public class AddReactionActivity extends BaseProximityActionBarActivity
        implements
        EmojiconsFragment.OnEmojiconBackspaceOrSendClickedListener,
        EmojiconGridFragment.OnEmojiconClickedListener {

    public static final String SELECTED_REACTION = "selected_reaction";
    /**
     * Read from the starting intent and written back into the result as is. It is null if the
     * caller did not set it.
     */
    public static final String SELECTED_XMPP_ID = "xmppid";
    private EmojiconsFragment emojiconsFragment;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.addreaction);

        emojiconsFragment =
                (EmojiconsFragment) getSupportFragmentManager().findFragmentById(R.id.emojicon_fragment);

        // The picker's inner views are reached through the fragment's view and recolored here.
        emojiconsFragment.getView().findViewById(R.id.emojis_pager).setBackgroundColor(Color.parseColor("#ebeff2"));
        emojiconsFragment.getView().findViewById(R.id.emojis_tab).setBackgroundColor(getResources().getColor(R.color.main_accent_color));

        View backspaceView = emojiconsFragment.getView().findViewById(R.id.emojis_backspace);
        View sendView = emojiconsFragment.getView().findViewById(R.id.emojis_send);

        if (backspaceView != null) {
            backspaceView.setVisibility(View.GONE);
        }

        if (sendView != null) {
            sendView.setVisibility(View.GONE);
        }

        removeToolbarElevation();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.add_a_reaction));
        }
    }

    /**
     * This is left empty, and so is the send handler, since both buttons are hidden in onCreate.
     */
    @Override
    public void onEmojiconBackspaceClicked(View v) {

    }

    @Override
    public void onEmojiconSendClicked(View v) {

    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        Intent data = new Intent();
        data.putExtra(SELECTED_REACTION, emojicon.getEmoji());
        data.putExtra(SELECTED_XMPP_ID, getIntent().getStringExtra(SELECTED_XMPP_ID));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public String getScreenName() {
        return "Add Reaction View";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }
}
