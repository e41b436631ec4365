/*
 * Shows the user's group chats and super groups as one sectioned list inside a
 * GroupsAndFriendsFragment, with a right-side drawer holding a SubGroupsFragment for a single
 * chosen super group. onCreate builds the drawer and its fragment first, then registers the list
 * sections and places the list fragment in the root container. The horizontal strip of group chats
 * is refilled from the contacts state manager when it is built and again on each resume, with solo
 * chats left out. Activity results are routed by request code to this activity, to the list
 * fragment or to the drawer fragment.
 */
package com.zalleria.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.UIUpdater;
import com.zalleria.ui.adapters.MyGroupsAdapter;
import com.zalleria.ui.adapters.SectionedContactRecyclerAdapter;
import com.zalleria.ui.fragments.GroupsAndFriendsFragment;
import com.zalleria.ui.fragments.SubGroupsFragment;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.TeamsHelper;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.ui.widget.VerticallyWrappedLinearLayoutManager;
import com.zalleria.utils.AnalyticsUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MyGroupsActivity extends BaseProximityActionBarActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code for the create-group contact picker launched from the create-group row;
     * onActivityResult turns a successful result with this code into a CreateGroupAction.
     */
    public static final int MULTIPLE_CONTACTS_SELECTED_RESULT = 42;

    /**
     * Assigned in initDrawer before the sub-groups fragment is given it; onBackPressed and onStop
     * check it for null before use.
     */
    private DrawerLayout drawerLayout;

    private GroupsAndFriendsFragment groupsFragment;
    /**
     * Shared by every inflation of the horizontal strip and by refreshMyGroupsAdapter; while it is
     * null the refresh does nothing.
     */
    private MyGroupsAdapter myGroupsAdapter;

    /**
     * Fragment shown inside the drawer; created before the list fragment so the drawer listener,
     * openDrawerForSuperGroup, uiUpdateRunnable and result routing can reach it.
     */
    private SubGroupsFragment subGroupsFragment;

    /**
     * Keeps the drawer locked closed except while it is open, so it opens from code such as
     * openDrawerForSuperGroup rather than from an edge swipe.
     */
    private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {

        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // Unlocking while open lets the user swipe or tap the drawer shut.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            // The analytics event is logged only when a sub-groups fragment exists to be told
            // about the opening.
            if (subGroupsFragment != null) {
                subGroupsFragment.onDrawerOpened();
                AnalyticsUtils.track("Opened Super Group Drawer",
                        "fromScreen", "Groups Tab");
            }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            // Relocking restores the closed default so edge swipes stay ignored until the next
            // openDrawer call.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            hideKeyboard();
        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mygroups);
        removeToolbarElevation();
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.my_groups));
        }

        // The updater wraps uiUpdateRunnable, which refreshes the drawer fragment whenever the
        // updater runs it.
        setUIUpdater(new UIUpdater(uiUpdateRunnable));

        // The drawer must exist before initSubgroupsFragment hands it to the new fragment.
        initDrawer();
        initSubgroupsFragment();

        // Sections are registered on the list fragment before the fragment is committed into the
        // root container.
        initFragment();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.mygroups_root, this.groupsFragment);
        fragmentTransaction.commit();
    }

    private void initDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(drawerListener);
        // Locked by default; unlocked while the drawer is open
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    private void initSubgroupsFragment() {
        subGroupsFragment = new SubGroupsFragment();
        subGroupsFragment.setDrawerLayout(drawerLayout);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.subgroups, subGroupsFragment);
        fragmentTransaction.commit();
    }

    /**
     * Hides the soft keyboard from the focused view; it does nothing when the input method is
     * inactive, the activity is finishing, or no view has focus.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm.isActive() && !isFinishing()) {
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }

    /**
     * Adds the sections in this order: my-groups strip, create-group row, first-team intro,
     * super-groups title, create-team button.
     */
    private void initFragment() {
        this.groupsFragment = new GroupsAndFriendsFragment();

        addMyGroupsSection();
        addCreateGroupSection();
        addFirstTeamSection();
        addSuperGroupsTitleSection();
        addCreateTeamSection();
    }

    private void addCreateTeamSection() {
        SectionedContactRecyclerAdapter.SpecialSection createTeamSection = new SectionedContactRecyclerAdapter.SpecialSection(SectionedContactRecyclerAdapter.SECTION_CREATE_TEAM_BUTTON);
        groupsFragment.addSection(createTeamSection);

        // Each special section pairs its section type with a builder that inflates the view and
        // creates its holder; the builder is registered under the same type constant as the
        // section.
        SectionedContactRecyclerAdapter.SpecialViewBuilder createTeamViewBuilder = new SectionedContactRecyclerAdapter.SpecialViewBuilder() {
            @Override
            public View setupSpecialView(Context layoutInflater, ViewGroup parent) {
                // The Context parameter is used only to obtain a LayoutInflater; the icon then
                // gets a fixed colour filter.
                View button = LayoutInflater.from(layoutInflater).inflate(R.layout.create_team_button, parent, false);
                ((ImageView) button.findViewById(R.id.create_team_icon))
                        .setColorFilter(Color.parseColor("#1294f6"));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        groupsFragment.startCreatingTeamActivity();
                    }
                });
                return button;
            }

            @Override
            public SectionedContactRecyclerAdapter.ViewHolder createViewHolder(View view) {
                // A custom holder, so renderView can show or hide the top divider.
                return new CreateTeamButtonViewHolder(view);
            }
        };

        groupsFragment.setSpecialViewHolderForSectionType(SectionedContactRecyclerAdapter.SECTION_CREATE_TEAM_BUTTON, createTeamViewBuilder);
    }

    private void addGroupsTitleSection() {
        SectionedContactRecyclerAdapter.ContactsSection teamsSection = new SectionedContactRecyclerAdapter.ContactsSection(
                SectionedContactRecyclerAdapter.SECTION_GROUPS,
                "Groups",
                null);
        groupsFragment.addSection(teamsSection);
    }

    /**
     * Title section for super groups with a null third argument; CreateTeamButtonViewHolder looks
     * it up by SECTION_SUPER_GROUPS to decide whether to show its divider.
     */
    private void addSuperGroupsTitleSection() {
        SectionedContactRecyclerAdapter.ContactsSection teamsSection = new SectionedContactRecyclerAdapter.ContactsSection(
                SectionedContactRecyclerAdapter.SECTION_SUPER_GROUPS,
                "Super Groups",
                null);
        groupsFragment.addSection(teamsSection);
    }

    private void addMyGroupsSection() {
        SectionedContactRecyclerAdapter.SpecialSection sectionGroups = new SectionedContactRecyclerAdapter.SpecialSection(SectionedContactRecyclerAdapter.SECTION_MY_GROUPS);
        groupsFragment.addSection(sectionGroups);

        // Created once and reused by every strip view the builder inflates, so a refresh of this
        // adapter updates whichever strip is on screen.
        myGroupsAdapter = new MyGroupsAdapter(this);

        SectionedContactRecyclerAdapter.SpecialViewBuilder myGroupsViewBuilder = new SectionedContactRecyclerAdapter.SpecialViewBuilder() {
            @Override
            public View setupSpecialView(Context layoutInflater, ViewGroup parent) {
                View view = LayoutInflater.from(layoutInflater).inflate(R.layout.my_groups, parent, false);
                RecyclerView myGroupsRecyclerView = (RecyclerView) view.findViewById(R.id.my_groups_root);
                // Lays the group chats out horizontally; nested scrolling is turned off so the
                // inner strip stays out of the outer list's nested scroll handling.
                VerticallyWrappedLinearLayoutManager llm = new VerticallyWrappedLinearLayoutManager(MyGroupsActivity.this, LinearLayoutManager.HORIZONTAL, false);
                myGroupsRecyclerView.setLayoutManager(llm);
                myGroupsRecyclerView.setAdapter(myGroupsAdapter);
                myGroupsRecyclerView.setNestedScrollingEnabled(false);
                return view;
            }

            @Override
            public SectionedContactRecyclerAdapter.ViewHolder createViewHolder(View view) {
                return new SectionedContactRecyclerAdapter.ViewHolder(view);
            }
        };

        groupsFragment.setSpecialViewHolderForSectionType(SectionedContactRecyclerAdapter.SECTION_MY_GROUPS, myGroupsViewBuilder);

        // Fills the adapter at once so the strip has data the first time it is bound; onResume
        // fills it again later.
        refreshMyGroupsAdapter();
    }

    /**
     * Takes the sorted chats, removes solo chats from that list, and hands what remains to the
     * adapter together with a click listener that reads from the same list; for example chats
     * [group A, solo B, group C] leave [A, C], and a tap on the view tagged 1 opens C.
     */
    private void refreshMyGroupsAdapter() {
        if (myGroupsAdapter != null) {
            final List<ContactObj> groups = getContactsStateManager().getSortedChats();
            // Remove solo chats
            for (Iterator<ContactObj> iterator = groups.iterator(); iterator.hasNext(); ) {
                ContactObj contactObj = iterator.next();
                if (contactObj.isSoloChat()) {
                    iterator.remove();
                }
            }
            myGroupsAdapter.setGroups(groups);
            myGroupsAdapter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tapped view's tag is read as an Integer index into the filtered list
                    // captured here, so the tags must match positions in that list, not in the
                    // unfiltered chats.
                    Integer index = (Integer) view.getTag();
                    ContactObj item = groups.get(index);
                    Intent intent = new Intent(MyGroupsActivity.this, ChatViewActivity.class);
                    // CLEAR_TOP closes any activities above an existing ChatViewActivity in the
                    // task rather than stacking another copy on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("CONTACT_ID", item.getId());
                    startActivity(intent);
                    // Channel items also get an analytics event after the chat is opened.
                    if (item.isChannel()) {
                        AnalyticsUtils.track("Opened Subgroup",
                                "fromScreen", "My Groups");
                    }
                }
            });
            // A full notify, because the whole list was replaced rather than edited item by item.
            myGroupsAdapter.notifyDataSetChanged();
        }
    }

    private void addFirstTeamSection() {
        // Static intro view with no click handling, bound through the plain ViewHolder.
        SectionedContactRecyclerAdapter.SpecialSection firstTeamSection = new SectionedContactRecyclerAdapter.SpecialSection(SectionedContactRecyclerAdapter.SECTION_FIRST_TEAM_VIEW);
        groupsFragment.addSection(firstTeamSection);

        SectionedContactRecyclerAdapter.SpecialViewBuilder firstTeamViewBuilder = new SectionedContactRecyclerAdapter.SpecialViewBuilder() {
            @Override
            public View setupSpecialView(Context context, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.teams_empty_intro, parent, false);
            }

            @Override
            public SectionedContactRecyclerAdapter.ViewHolder createViewHolder(View view) {
                return new SectionedContactRecyclerAdapter.ViewHolder(view);
            }
        };

        groupsFragment.setSpecialViewHolderForSectionType(SectionedContactRecyclerAdapter.SECTION_FIRST_TEAM_VIEW, firstTeamViewBuilder);
    }

    private void addCreateGroupSection() {
        SectionedContactRecyclerAdapter.SpecialSection createGroupSection = new SectionedContactRecyclerAdapter.SpecialSection(SectionedContactRecyclerAdapter.SECTION_CREATE_GROUP_BUTTON);
        groupsFragment.addSection(createGroupSection);

        SectionedContactRecyclerAdapter.SpecialViewBuilder createGroupViewBuilder = new SectionedContactRecyclerAdapter.SpecialViewBuilder() {
            @Override
            public View setupSpecialView(Context context, ViewGroup parent) {
                View createGroupButton = LayoutInflater.from(context).inflate(R.layout.create_group_row, parent, false);
                // Opens the contact picker in create-group mode with the skip-button flag set; the
                // chosen ids come back to onActivityResult under
                // MULTIPLE_CONTACTS_SELECTED_RESULT.
                createGroupButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MyGroupsActivity.this, ContactSelectionActivity.class);
                        intent.putExtra("choose_behavior", ContactSelectionActivity.BEHAVIOR_CREATE_GROUP);
                        intent.putExtra("skip_button", true);
                        startActivityForResult(intent, MULTIPLE_CONTACTS_SELECTED_RESULT);
                    }
                });
                return createGroupButton;
            }

            @Override
            public SectionedContactRecyclerAdapter.ViewHolder createViewHolder(View view) {
                return new SectionedContactRecyclerAdapter.ViewHolder(view);
            }
        };
        groupsFragment.setSpecialViewHolderForSectionType(SectionedContactRecyclerAdapter.SECTION_CREATE_GROUP_BUTTON, createGroupViewBuilder);
    }

    @Override
    public String getScreenName() {
        return "My Groups View";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity; every item, matched or not, is reported as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Reads the JID on the calling thread, then on the UI thread points the drawer fragment at
     * that super group before sliding the drawer in from the right; the posted Runnable lets
     * callers on other threads use it.
     */
    public void openDrawerForSuperGroup(final ContactObj superGroup) {
        final String superGroupJID = superGroup.getJid();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                subGroupsFragment.refreshUIForNewSuperGroup(superGroupJID);
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer with animation; only when the drawer is closed does
        // back leave the activity.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            closeDrawer(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Close without animation when the activity stops
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            closeDrawer(false);
        }
    }

    /**
     * Used with animation by back handling and without it by onStop; the listener's onDrawerClosed
     * then relocks the drawer.
     */
    public void closeDrawer(boolean animate) {
        drawerLayout.closeDrawer(Gravity.RIGHT, animate);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are routed; cancelled pickers are ignored for every request
        // code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case MULTIPLE_CONTACTS_SELECTED_RESULT:
                    if (data != null) {
                        // The picked ids arrive under the "ids" extra; a new group JID is
                        // generated and queued with them as a CreateGroupAction.
                        ArrayList<Integer> groupContactIds = data.getIntegerArrayListExtra("ids");
                        if (groupContactIds != null) {
                            String groupJID = ContactsStateManager.generateGroupJID();
                            addXMPPAction(new XMPPActions.CreateGroupAction(groupJID, groupContactIds, MyGroupsActivity.this));
                        }
                    }
                    break;
                case 1001:
                case 1002:
                    // For both of these results - the GroupsAndFriendsFragment will process the result.
                    if (groupsFragment != null) {
                        groupsFragment.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
                case TeamsHelper.MULTIPLE_CONTACTS_SELECTED_RESULT:
                case TeamsHelper.CREATE_CHANNEL_RESULT:
                case SubGroupsFragment.ADD_MEMBERS_TO_GROUP:
                    // These belong to the drawer, as in MainActivity.
                    if (subGroupsFragment != null) {
                        subGroupsFragment.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on each resume picks up chats created or changed while another screen was in
        // front, such as after the create-group picker or a chat.
        refreshMyGroupsAdapter();
    }

    /**
     * Shows the top divider only when the super-groups section has items: a count of 3 shows it,
     * while a count of 0 or a missing section hides it.
     */
    private class CreateTeamButtonViewHolder extends SectionedContactRecyclerAdapter.ViewHolder {

        private View topDivider;

        private CreateTeamButtonViewHolder(View itemView) {
            super(itemView);
            topDivider = itemView.findViewById(R.id.top_divider);
        }

        @Override
        public void renderView(SectionedContactRecyclerAdapter.Section section, int position) {
            SectionedContactRecyclerAdapter.Section teamsSection = groupsFragment.getSection(SectionedContactRecyclerAdapter.SECTION_SUPER_GROUPS);

            if (teamsSection != null && teamsSection.getCount() != 0) {
                topDivider.setVisibility(View.VISIBLE);
            } else {
                topDivider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the drawer fragment unless it reports that it is already waiting for a refresh.
     */
    private Runnable uiUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (!subGroupsFragment.isWaitingForRefresh() && subGroupsFragment != null) {
                subGroupsFragment.refresh();
            }
        }
    };


}
