/*
 * Lays out a group's member grid: after inflation it collects two rows, an add and a remove button
 * in each row, seven GroupInfoUser tiles in order, three bottom spacers and an "all members" link.
 * Click handlers forward to OnUserItemClickedListener, checking it at click time, so it can be set
 * before or after inflation. setContacts fills the tiles in list order and, from the contact count
 * and whether the group is a general subgroup, decides which row holds the add and remove buttons,
 * which spacers keep their space and whether the link shows the total count.
 */
package com.zalleria.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;

import java.util.ArrayList;
import java.util.List;

public class GroupInfoUsers extends LinearLayout {

    public interface OnUserItemClickedListener {
        void onAllGroupUsersClicked();
        void onAddGroupUserClicked();
        void onRemoveGroupUserClicked();
        void onGroupUserClicked(GroupInfoUser groupInfoUser);
    }

    private View groupUsersContainer1;
    private View groupUsersContainer2;
    private View newGroupUser1;
    private View newGroupUser2;
    private View removeGroupUser1;
    private View removeGroupUser2;
    private TextView allGroupUsersText;
    /**
     * Tile order here is the order contacts are assigned in setContacts and the order click
     * handlers are attached.
     */
    private List<GroupInfoUser> groupInfoUsers = new ArrayList<>();
    private View blankSpaceBottom1;
    private View blankSpaceBottom2;
    private View blankSpaceBottom3;
    private OnUserItemClickedListener onUserItemClickedListener;

    public GroupInfoUsers(Context context) {
        super(context);
    }

    public GroupInfoUsers(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupInfoUsers(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initUI();
        initClickEvents();
    }

    private void initUI() {
        groupUsersContainer1 = findViewById(R.id.users_1_container);
        groupUsersContainer2 = findViewById(R.id.users_2_container);
        newGroupUser1 = findViewById(R.id.newGroupUser1);
        newGroupUser2 = findViewById(R.id.newGroupUser2);
        removeGroupUser1 = findViewById(R.id.removeGroupUser1);
        removeGroupUser2 = findViewById(R.id.removeGroupUser2);
        groupInfoUsers.add((GroupInfoUser) findViewById(R.id.group_info_user_1));
        groupInfoUsers.add((GroupInfoUser) findViewById(R.id.group_info_user_2));
        groupInfoUsers.add((GroupInfoUser) findViewById(R.id.group_info_user_3));
        groupInfoUsers.add((GroupInfoUser) findViewById(R.id.group_info_user_4));
        groupInfoUsers.add((GroupInfoUser) findViewById(R.id.group_info_user_5));
        groupInfoUsers.add((GroupInfoUser) findViewById(R.id.group_info_user_6));
        groupInfoUsers.add((GroupInfoUser) findViewById(R.id.group_info_user_7));
        blankSpaceBottom1 = findViewById(R.id.blankSpaceBottom1);
        blankSpaceBottom2 = findViewById(R.id.blankSpaceBottom2);
        blankSpaceBottom3 = findViewById(R.id.blankSpaceBottom3);
        allGroupUsersText = (TextView) findViewById(R.id.all_group_users_text);
    }

    private void initClickEvents() {
        View.OnClickListener newGroupUserClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onUserItemClickedListener != null) {
                    onUserItemClickedListener.onAddGroupUserClicked();
                }
            }
        };
        // Each add or remove view has its own inner click target; both copies share one handler,
        // so either row triggers the same callback.
        newGroupUser1.findViewById(R.id.newGroupUserClick1).setOnClickListener(newGroupUserClickListener);
        newGroupUser2.findViewById(R.id.newGroupUserClick2).setOnClickListener(newGroupUserClickListener);

        View.OnClickListener removeGroupUserClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onUserItemClickedListener != null) {
                    onUserItemClickedListener.onRemoveGroupUserClicked();
                }
            }
        };
        removeGroupUser1.findViewById(R.id.removeGroupUserClick1).setOnClickListener(removeGroupUserClickListener);
        removeGroupUser2.findViewById(R.id.removeGroupUserClick2).setOnClickListener(removeGroupUserClickListener);

        allGroupUsersText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onUserItemClickedListener != null) {
                    onUserItemClickedListener.onAllGroupUsersClicked();
                }
            }
        });

        // Each handler captures its own tile, so the listener learns which member was tapped.
        for (final GroupInfoUser groupInfoUser : groupInfoUsers) {
            groupInfoUser.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onUserItemClickedListener != null) {
                        onUserItemClickedListener.onGroupUserClicked(groupInfoUser);
                    }
                }
            });
        }
    }

    public void setContacts(List<ContactObj> contacts, boolean isGeneralSubgroup) {
        // Hidden first so the link shows only when a branch below sets it again.
        allGroupUsersText.setVisibility(GONE);
        // A single contact hides both rows, leaving no member tiles or buttons.
        if(contacts.size() == 1) {
            groupUsersContainer1.setVisibility(GONE);
            groupUsersContainer2.setVisibility(GONE);
        } else {
            groupUsersContainer1.setVisibility(VISIBLE);

            // Tiles beyond the contact count are hidden; beyond seven contacts the extra ones get
            // no tile.
            for(int index = 0; index < groupInfoUsers.size(); index ++) {
                GroupInfoUser groupInfoUser = groupInfoUsers.get(index);

                if (index < contacts.size()) {
                    ContactObj contact = contacts.get(index);
                    groupInfoUser.setContact(contact);
                    groupInfoUser.setVisibility(VISIBLE);
                } else {
                    groupInfoUser.setVisibility(GONE);
                }
            }

            if(isGeneralSubgroup) {
                // Below four contacts the second row stays INVISIBLE, keeping its height; the
                // remove button holds its space with two contacts and is gone otherwise.
                if (contacts.size() < 4) {
                    groupUsersContainer2.setVisibility(INVISIBLE);

                    newGroupUser1.setVisibility(VISIBLE);
                    newGroupUser2.setVisibility(GONE);

                    removeGroupUser1.setVisibility(contacts.size() == 2 ? INVISIBLE : GONE);
                    removeGroupUser2.setVisibility(GONE);
                } else {
                    groupUsersContainer2.setVisibility(VISIBLE);

                    newGroupUser1.setVisibility(GONE);
                    newGroupUser2.setVisibility(VISIBLE);

                    removeGroupUser1.setVisibility(GONE);
                    removeGroupUser2.setVisibility(GONE);

                    // Spacer k keeps space while fewer than 4 + k contacts fill the second row: 4
                    // contacts keep all three, 7 keep none.
                    blankSpaceBottom1.setVisibility(contacts.size() < 5 ? INVISIBLE : GONE);
                    blankSpaceBottom2.setVisibility(contacts.size() < 6 ? INVISIBLE : GONE);
                    blankSpaceBottom3.setVisibility(contacts.size() < 7 ? INVISIBLE : GONE);

                    // Only seven tiles exist, so more than seven contacts shows the link with the
                    // total count.
                    if (contacts.size() > 7) {
                        allGroupUsersText.setText(getResources().getString(R.string.all_members, contacts.size()));
                        allGroupUsersText.setVisibility(VISIBLE);
                    }
                }
            } else {
                // Non-general groups never show the seventh tile, so at most six contacts are
                // visible.
                groupInfoUsers.get(groupInfoUsers.size() - 1).setVisibility(GONE);

                if (contacts.size() == 2) {
                    groupUsersContainer2.setVisibility(INVISIBLE);

                    newGroupUser1.setVisibility(VISIBLE);
                    newGroupUser2.setVisibility(GONE);

                    removeGroupUser1.setVisibility(VISIBLE);
                    removeGroupUser2.setVisibility(GONE);
                } else if (contacts.size() == 3) {
                    groupUsersContainer2.setVisibility(VISIBLE);

                    newGroupUser1.setVisibility(VISIBLE);
                    newGroupUser2.setVisibility(GONE);

                    removeGroupUser1.setVisibility(GONE);
                    removeGroupUser2.setVisibility(VISIBLE);

                    blankSpaceBottom1.setVisibility(INVISIBLE);
                    blankSpaceBottom2.setVisibility(INVISIBLE);
                    blankSpaceBottom3.setVisibility(INVISIBLE);
                } else {
                    groupUsersContainer2.setVisibility(VISIBLE);

                    newGroupUser1.setVisibility(GONE);
                    newGroupUser2.setVisibility(VISIBLE);

                    removeGroupUser1.setVisibility(GONE);
                    removeGroupUser2.setVisibility(VISIBLE);

                    // The third spacer is always gone here, since the seventh tile is never shown.
                    blankSpaceBottom1.setVisibility(contacts.size() < 5 ? INVISIBLE : GONE);
                    blankSpaceBottom2.setVisibility(contacts.size() < 6 ? INVISIBLE : GONE);
                    blankSpaceBottom3.setVisibility(GONE);

                    // With six tiles, more than six contacts shows the link.
                    if (contacts.size() > 6) {
                        allGroupUsersText.setText(getResources().getString(R.string.all_members, contacts.size()));
                        allGroupUsersText.setVisibility(VISIBLE);
                    }
                }
            }
        }
    }

    public void setOnUserItemClickedListener(OnUserItemClickedListener onUserItemClickedListener) {
        this.onUserItemClickedListener = onUserItemClickedListener;
    }
}
