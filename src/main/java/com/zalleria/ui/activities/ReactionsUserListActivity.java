/*
 * Lists who reacted, grouped by reaction, from a map of reaction key to a list of JIDs or public
 * tokens passed as a serializable intent extra. For each key it adds a header with the list's size
 * and then one clickable row per user that the contacts state manager knows, each opening
 * ProfileActivity by contact ID. A null or empty map shows only the empty-state text.
 */
package com.zalleria.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.tasks.ContactImageDisplayTask;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.utils.AndroidUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ReactionsUserListActivity extends BaseProximityActionBarActivity {

    /**
     * The extra must hold a HashMap from reaction key to an ArrayList of JIDs or public tokens.
     */
    public static final String REACTIONS_DATA = "reactions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reaction_users);
        init();
        removeToolbarElevation();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(this.getResources().getString(R.string.votes));
        }
    }

    private void init() {
        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        // The cast is unchecked, so an extra of any other serializable type fails here with a
        // ClassCastException.
        HashMap<String, ArrayList<String>> data = (HashMap<String, ArrayList<String>>) getIntent().getSerializableExtra(REACTIONS_DATA);

        if (data != null && data.size() > 0) {
            // HashMap iteration order is unspecified, so sections may not appear in the order the
            // sender filled them.
            Set<String> keys = data.keySet();
            for (String key : keys) {
                ArrayList<String> users = data.get(key);
                TextView headerTitle = (TextView) getLayoutInflater().inflate(R.layout.contactsectionheader, null, false);
                // The count is the list size, not the number of rows shown: three entries with one
                // unknown user give "(3 people)" above two rows.
                if (users.size() == 1) {
                    headerTitle.setText(key + " (" + users.size() + " " + getResources().getString(R.string.person) + ")");
                } else {
                    // One user gets the person string; any other count gets the lowercased people
                    // string.
                    headerTitle.setText(key + " (" + users.size() + " " + getResources().getString(R.string.people).toLowerCase() + ")");
                }
                root.addView(headerTitle);
                View rowView = null;
                View lastRow = null;
                // lastRow ends as the last row added for this section and is used below to hide
                // its bottom divider.
                for (String jid : users) {
                    rowView = getLayoutInflater().inflate(R.layout.userlistrow_noinfo, null, false);
                    TextView contactNameView = (TextView) rowView.findViewById(R.id.userlistrownick);
                    ImageView avatar = (ImageView) rowView.findViewById(R.id.userAvatar);
                    // Users the contacts state manager can't resolve are skipped with no row.
                    final ContactObj contact = getContactsStateManager().getContactByJIDOrPublicToken(jid);
                    if (contact != null) {
                        contactNameView.setText(contact.getDisplayableName());
                        Bitmap bitmap = contact.getCachedSmallAvatar();
                        // A cached small avatar is shown at once; otherwise a placeholder is set
                        // and a pool task loads the image into the same view.
                        if (bitmap != null) {
                            avatar.setImageBitmap(bitmap);
                        } else {
                            ContactImageDisplayTask bdTask = new ContactImageDisplayTask(avatar);
                            bdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contact);
                            avatar.setImageBitmap(contact.getPlaceholderAvatar(this));
                        }

                        rowView.setBackgroundDrawable(AndroidUtil.generateClickableDrawable(this));
                        rowView.setClickable(true);
                        rowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(ReactionsUserListActivity.this, ProfileActivity.class);
                                // The literal matches ProfileActivity.CONTACT_ID_EXTRA, so the
                                // profile resolves the contact by ID rather than by vCard.
                                intent.putExtra("CONTACT_ID", contact.getId());
                                startActivity(intent);
                            }

                        });
                        // Each row is 76 dp tall, converted to pixels for the layout params.
                        root.addView(rowView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.getPxFromDP(this, 76.0F)));
                        lastRow = rowView;
                    }
                }
                // Only the section's final row loses its bottom divider; lastRow stays null when
                // no user in the section resolved.
                if (lastRow != null) {
                    lastRow.findViewById(R.id.bottom_divider).setVisibility(View.GONE);
                }
            }
        } else {
            // The empty text appears only for a null or empty map, not when every user fails to
            // resolve.
            TextView emptyStateTextView = (TextView) findViewById(R.id.empty_text);
            emptyStateTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getScreenName() {
        return "Reactions User List";
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish(); // Navigate us back to the parent Activity
                // The home button closes this screen and consumes the event.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
