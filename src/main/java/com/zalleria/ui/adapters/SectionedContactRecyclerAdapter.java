/*
 * Builds a sectioned contact list for a RecyclerView, where each section is either a list of
 * contacts or one special row such as a permission prompt or a button. Callers register Section
 * objects, optional listeners and special view builders. filter() then narrows each contacts
 * section from its full list and refreshes the adapter, and the sectioned base class asks for
 * counts, view types and bindings. Each row's view type is its section type, which chooses among a
 * registered builder, the permission prompt, the suggestion row or the default contact row. Shared
 * state includes the current lowercased filter, the selected contacts keyed by jid or public
 * token, and pixel sizes read once in the constructor.
 */
package com.zalleria.ui.adapters;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.dal.SimpleContactObj;
import com.zalleria.dal.StubContactObj;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.statemanager.NearbyStateManager;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.activities.UsersListActivity;
import com.zalleria.ui.fragments.GroupsAndFriendsFragment;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.BaseProximityUtils;
import com.zalleria.ui.utils.TeamsHelper;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.GroupAvatarHelper;
import com.zalleria.utils.IntentHelper;
import com.zalleria.utils.LocationUtils;
import com.zalleria.utils.MessageSender;
import com.zalleria.utils.PermissionsHelper;
import com.zalleria.utils.ProximityPreferenceUtils;
import com.zalleria.utils.StaticStorage;
import com.truizlop.sectionedrecyclerview.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The three type arguments are the holder classes used for section headers, contact rows and the
 * "View all results" footers.
 */
public class SectionedContactRecyclerAdapter extends
        SectionedRecyclerViewAdapter<SectionedContactRecyclerAdapter.SectionHeaderViewHolder, SectionedContactRecyclerAdapter.ViewHolder,
                SectionedContactRecyclerAdapter.SectionFooterViewHolder> {

    /**
     * These values are stored in Section.type and also returned as item view types, so each
     * section type gets its own pool of recycled views; 0 marks an index past the end of the
     * section list, and no holder is created for it.
     */
    public static final int SECTION_UNDEFINED = 0;
    public static final int SECTION_FRIENDS = 1;
    public static final int SECTION_NEARBY = 2;
    public static final int SECTION_GLOBAL_SEARCH = 3;
    public static final int SECTION_SUPER_GROUP_MEMBERS = 4;
    public static final int SECTION_NON_SUPER_GROUP_MEMBERS = 5;
    public static final int SECTION_ADDRESS_BOOK_PERMISSION_PROMPT = 6;
    public static final int SECTION_RECENT_CALLS = 7;
    public static final int SECTION_CREATE_GROUP_BUTTON = 8;
    public static final int SECTION_CREATE_TEAM_BUTTON = 9;
    public static final int SECTION_FIRST_TEAM_VIEW = 10;
    public static final int SECTION_ADDRESS_BOOK_CONTACTS = 11;
    public static final int SECTION_SUPER_GROUPS = 12;
    public static final int SECTION_PEOPLE = 13;
    public static final int SECTION_GROUPS = 14;
    public static final int SECTION_PEOPLE_AND_ADDRESS_BOOK = 15;
    public static final int SECTION_NEARBY_AND_BUMPED_INTO = 16;
    public static final int SECTION_MY_GROUPS = 17;
    public static final int SECTION_SUGGESTED_USERS = 18;
    public static final int SECTION_ADD_FRIENDS = 19;

    /**
     * When a section shows its footer, only this many rows are drawn above it. For example, a
     * section with 10 matches shows rows 0 to 2 and the footer.
     */
    public static final int ROW_COUNT_BEFORE_DISPLAYING_ALL_RESULTS_FOOTER = 3;

    private BaseProximityActionBarActivity activity;
    /**
     * When set, rows show a checkbox whose state comes from selectedContacts; it is only ever
     * switched on.
     */
    private boolean multipleSelection = false;
    /**
     * When true, contacts whose number is not SMS-capable show the invite text and get no checkbox
     * in selection mode.
     */
    private boolean showInviteTextForNonUSPhoneContacts = true;

    private List<Section> sections = new ArrayList<Section>();
    /**
     * Keyed by section type; a builder found here takes precedence over every built-in layout for
     * that type.
     */
    private SparseArray<SpecialViewBuilder> sectionTypeToSpecialViewBuilderMap = new SparseArray<SpecialViewBuilder>();

    private String themeColor;

    /**
     * Holds the filter text as lowercased by filter(); empty or null means no filter is active,
     * and the highlight code uses indexOf against it.
     */
    private String currentFilter;

    /**
     * Keyed by getJidOrPublicTokenIfNoJid(), so selecting the same contact twice toggles it off;
     * LinkedHashMap keeps the order in which contacts were picked.
     */
    private LinkedHashMap<String, SimpleContactObj> selectedContacts = new LinkedHashMap<>();

    /**
     * Both listeners are attached when a row view is created, not when it is bound, so they must
     * be set before the list first inflates rows.
     */
    private View.OnClickListener onClickListener;
    private View.OnCreateContextMenuListener onCreateContextMenuListener;

    /**
     * Zero disables the badge drawn on avatars in super-group member sections.
     */
    private int teamBadgeColor;

    private int selectorRightPadding;
    private int numberBadgeMinWidthAndHeight;
    private int dotBadgeWidthAndHeight;
    private int headerHeight;
    private int footerHeight;
    private int contactTitleTopMargin;
    private int cornerTextTopMargin;
    private int badgeViewWhenDescriptionVisibleTopMargin;
    private int zalleriaBlue;

    /**
     * Reads every size and color once so binding does no resource lookups for these; the badges
     * are 20dp for a number and 14dp for a dot.
     */
    public SectionedContactRecyclerAdapter(BaseProximityActionBarActivity activity) {
        this.activity = activity;
        selectorRightPadding = (int)activity.getResources().getDimension(R.dimen.multiple_selection_contact_right_padding);
        numberBadgeMinWidthAndHeight = ViewUtils.getPxFromDP(this.activity, 20);
        dotBadgeWidthAndHeight = ViewUtils.getPxFromDP(this.activity, 14);
        headerHeight = (int)activity.getResources().getDimension(R.dimen.header_height);
        footerHeight = (int)activity.getResources().getDimension(R.dimen.footer_height);
        contactTitleTopMargin = (int)activity.getResources().getDimension(R.dimen.user_list_row_title_top_margin);
        cornerTextTopMargin = (int)activity.getResources().getDimension(R.dimen.user_list_row_corner_text_top_margin);
        badgeViewWhenDescriptionVisibleTopMargin = (int)activity.getResources().getDimension(R.dimen.badge_view_when_description_visible_top_margin);
        zalleriaBlue = activity.getResources().getColor(R.color.zalleria_text_blue);
    }

    public void setDoNotShowInviteTextForNonUSPhoneContacts() {
        showInviteTextForNonUSPhoneContacts = false;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnCreateContextMenuListener(View.OnCreateContextMenuListener onCreateContextMenuListener) {
        this.onCreateContextMenuListener = onCreateContextMenuListener;
    }

    public void setSpecialViewBuilderForSectionType(int sectionType, SpecialViewBuilder specialViewBuilder) {
        sectionTypeToSpecialViewBuilderMap.put(sectionType, specialViewBuilder);
    }

    /**
     * Replaces the whole map, so builders registered earlier through
     * setSpecialViewBuilderForSectionType are dropped.
     */
    public void setSpecialViewBuildersMap(SparseArray<SpecialViewBuilder> specialViewBuildersMap) {
        sectionTypeToSpecialViewBuilderMap = specialViewBuildersMap;
    }

    public void setTeamBadgeColor(int teamBadgeColor) {
        this.teamBadgeColor = teamBadgeColor;
    }

    public void setMultipleSelection() {
        multipleSelection = true;
    }

    /**
     * A section whose type is already present is ignored, so the first section added for a type
     * keeps its place and contents.
     */
    public void addSection(Section section) {
        // If we already have a section of this type, don't add it
        boolean sectionAlreadyExists = false;
        for (Section currentSection : sections) {
            if (currentSection.type == section.type) {
                sectionAlreadyExists = true;
            }
        }

        if (!sectionAlreadyExists) {
            sections.add(section);
        }
    }

    /**
     * Scans the whole list and returns the last match, or null when no section has the type;
     * duplicates can only come from setSections.
     */
    public Section getSection(int sectionType) {
        Section returnedSection = null;
        for (Section section : sections) {
            if (section.type == sectionType) {
                returnedSection = section;
            }
        }
        return returnedSection;
    }

    public List<Section> getSections() {
        return sections;
    }

    /**
     * A null list is ignored; otherwise the caller's list is used as is, so later changes the
     * caller makes to it change the adapter's sections too.
     */
    public void setSections(List<Section> sections) {
        if (sections != null) {
            this.sections = sections;
        }
    }

    @Override
    public int getSectionCount() {
        return sections.size();
    }

    @Override
    public int getItemCountForSection(int sectionIndex) {
        // The index check lets the base class ask about an index beyond the list without an
        // exception; such a section has no rows.
        return (sectionIndex >= sections.size()) ? 0 : sections.get(sectionIndex).getCount();
    }

    /**
     * Special sections and out-of-range indices yield an empty title.
     */
    protected String getSectionTitle(int sectionIndex) {
        String title = "";
        if (sectionIndex < sections.size()) {
            Section section = sections.get(sectionIndex);
            if (section.isContactsSection()) {
                title = ((ContactsSection)section).title;
            }
        }
        return title;
    }

    @Override
    protected SectionHeaderViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contactsectionheader, parent, false);
        return new SectionHeaderViewHolder((TextView) view);
    }

    @Override
    protected void onBindSectionHeaderViewHolder(SectionHeaderViewHolder holder, int sectionIndex) {
        if (sectionIndex < sections.size()) {
            Section section = sections.get(sectionIndex);
            if (holder != null) {
                if (!section.showHeaderForSection()) {
                    holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                } else {
                    final String title = getSectionTitle(sectionIndex);
                    holder.render(title);
                    holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
                }
            }
        }
    }

    @Override
    public ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = null;

        if (viewType != SECTION_UNDEFINED) {
            SpecialViewBuilder specialViewBuilder = sectionTypeToSpecialViewBuilderMap.get(viewType);

            // A registered builder creates both the view and its holder, and the adapter's click
            // listeners are not attached to such views.
            if (specialViewBuilder != null) {
                View view = specialViewBuilder.setupSpecialView(activity, parent);
                viewHolder = specialViewBuilder.createViewHolder(view);
            } else if (viewType == SECTION_ADDRESS_BOOK_PERMISSION_PROMPT) {
                View view = LayoutInflater.from(activity).inflate(R.layout.enable_contacts, parent, false);
                view.findViewById(R.id.add_user_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The result arrives at the activity's permission callback with request
                        // code PERMISSION_REQUEST_ADD_FRIENDS, so the handling there must use the same code.
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                                PermissionsHelper.PERMISSION_REQUEST_ADD_FRIENDS);
                    }
                });
                viewHolder = new AddressBookPermissionPromptViewHolder(view);
            }
            else if (viewType == SECTION_SUGGESTED_USERS) {
                View view = LayoutInflater.from(activity).inflate(R.layout.userlistrow_suggest, parent, false);
                viewHolder = new UserSuggestViewHolder(view);

                // Row clicks reach the shared listener, which can read the contact and section
                // type from the view tags set in renderView.
                if (onClickListener != null) {
                    view.setOnClickListener(onClickListener);
                }
                if (onCreateContextMenuListener != null) {
                    view.setOnCreateContextMenuListener(onCreateContextMenuListener);
                }
            }
            else {
                View view = LayoutInflater.from(activity).inflate(R.layout.userlistrow, parent, false);
                viewHolder = new UserViewHolder(view);

                if (onClickListener != null) {
                    view.setOnClickListener(onClickListener);
                }
                if (onCreateContextMenuListener != null) {
                    view.setOnCreateContextMenuListener(onCreateContextMenuListener);
                }
            }
        }

        return viewHolder;
    }

    @Override
    public void onBindItemViewHolder(ViewHolder viewHolder, final int sectionIndex, final int position) {
        if (sectionIndex < sections.size() && viewHolder != null) {
            Section section = sections.get(sectionIndex);
            viewHolder.renderView(section, position);
        }
    }

    private boolean isFilterActive() {
        return !TextUtils.isEmpty(currentFilter);
    }

    /**
     * Text must not be null. It is lowercased before each section filters, because sections
     * compare it against lowercased names and the row highlighting searches lowercased strings for
     * the stored filter.
     */
    public void filter(String text) {
        if (sections.size() == 0) {
            return;
        }

        text = text.toLowerCase();
        for (Section section : sections) {
            section.filter(text);
        }

        updateFilterString(text);

        notifyDataSetChanged();
    }

    /**
     * Re-applies each section's hidden flag using the filter already stored, then refreshes the
     * list.
     */
    public void updateShowingSections() {
        if (sections.size() == 0) {
            return;
        }

        for (Section section : sections) {
            section.updateShowingSection(currentFilter);
        }

        notifyDataSetChanged();
    }

    public void updateFilterString(String text) {
        currentFilter = text;
    }

    /**
     * Empties every section, the selection and the filter, but does not notify the adapter, so the
     * caller must refresh the list.
     */
    public void clear() {
        for (Section section : sections) {
            section.clear();
        }

        selectedContacts.clear();

        currentFilter = "";
    }

    /**
     * Only the first section with this type is cleared.
     */
    public void clearSection(int sectionType) {
        for (Section section : sections) {
            if (section.type == sectionType) {
                section.clear();
                return;
            }
        }
    }

    /**
     * The section with this type must be a ContactsSection; the cast throws for a special section.
     */
    public void updateSectionWithContactObjs(int sectionType, List<ContactObj> contacts) {
        for (Section section : sections) {
            if (section.type == sectionType) {
                ((ContactsSection) section).setContactObjContacts(contacts);
                return;
            }
        }
    }

    public void updateSectionWithSimpleContacts(int sectionType, ArrayList<SimpleContactObj> contacts) {
        for (Section section : sections) {
            if (section.type == sectionType) {
                ((ContactsSection) section).setContacts(contacts);
                return;
            }
        }
    }

    /**
     * Unlike the update methods, this skips special sections and does not stop at the first match.
     */
    public void addContactToSectionEnd(int sectionType, SimpleContactObj contact) {
        for (Section section : sections) {
            if (section.type == sectionType && section.isContactsSection()) {
                ContactsSection contactsSection = (ContactsSection) section;
                contactsSection.addContactToSectionEnd(contact);
            }
        }
    }

    /**
     * Removes at most one section and does not notify the adapter.
     */
    public void removeSection(int sectionType) {
        Iterator<Section> iterator = sections.iterator();
        while (iterator.hasNext()) {
            Section section = iterator.next();
            if (section.type == sectionType) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Returns a live view of the map's values in selection order, so later toggles show up in it.
     */
    public Collection<SimpleContactObj> getSelectedContacts() {
        return selectedContacts.values();
    }

    public void setThemeColor(String themeColor) {
        this.themeColor = themeColor;
    }

    /**
     * Does nothing for null or when there are no sections. For example, toggling a contact whose
     * key is "a@b" twice leaves it unselected.
     */
    public void toggleContactSelection(SimpleContactObj contact) {
        if (contact == null || sections.size() == 0) {
            return;
        }

        if (selectedContacts.containsKey(contact.getJidOrPublicTokenIfNoJid())) {
            selectedContacts.remove(contact.getJidOrPublicTokenIfNoJid());
        } else {
            selectedContacts.put(contact.getJidOrPublicTokenIfNoJid(), contact);
        }
    }

    /**
     * Sums the rows actually drawn, without headers or footers: 1 per visible special section, 3
     * for a section showing its footer, the filtered list size otherwise.
     */
    public int getCountWithoutHeaders() {
        int count = 0;
        for (Section section : sections) {
            count += section.getCount();
        }
        return count;
    }

    @Override
    protected int getSectionHeaderViewType(int sectionIndex) {
        return (sectionIndex >= sections.size()) ? SECTION_UNDEFINED : -1;
    }

    @Override
    protected int getSectionItemViewType(int sectionIndex, int position) {
        return (sectionIndex >= sections.size()) ? SECTION_UNDEFINED : sections.get(sectionIndex).type;
    }

    @Override
    protected int getSectionFooterViewType(int sectionIndex) {
        return (sectionIndex >= sections.size()) ? SECTION_UNDEFINED : -2;
    }

    @Override
    protected boolean hasFooterInSection(int sectionIndex) {
        // Delegates to the section, which for contacts sections also requires more than three rows
        // and a visible section.
        return sections.get(sectionIndex).areShowingFooter();
    }

    @Override
    protected SectionFooterViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contactsectionfooter, parent, false);
        return new SectionFooterViewHolder(view);
    }

    @Override
    protected void onBindSectionFooterViewHolder(SectionFooterViewHolder holder, final int sectionIndex) {
        if (sectionIndex < sections.size()) {
            final Section section = sections.get(sectionIndex);
            if (holder != null) {
                if (!section.areShowingFooter()) {
                    holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                    holder.itemView.setOnClickListener(null);
                } else {
                    holder.render("View all results");
                    holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, footerHeight));
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StaticStorage.setInMemoryObject(StaticStorage.USERS_TO_DISPLAY, ((ContactsSection) section).contacts.clone());
                            Intent intent = new Intent(activity, UsersListActivity.class);
                            if (section.type == SECTION_PEOPLE) {
                                intent.putExtra(UsersListActivity.OPEN_CHAT, true);
                            }
                            activity.startActivity(intent);
                        }
                    });
                }
            }
        }
    }


    /**
     * Default contact row. Several of its views may be missing from a layout, which is why corner,
     * right and selector are null-checked in places.
     */
    public class UserViewHolder extends ViewHolder {
        public ImageView avatar;
        public TextView title;
        public EmojiconTextView description;
        public CheckBox selector;
        public TextView unreadCount;
        public TextView right;
        public TextView corner;
        public View bottomDivider;

        public UserViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView)itemView.findViewById(R.id.userAvatar);
            title = (TextView)itemView.findViewById(R.id.userlistrownick);
            description = (EmojiconTextView)itemView.findViewById(R.id.description_text);
            selector = (CheckBox)itemView.findViewById(R.id.userlistrow_select_cb);
            unreadCount = (TextView)itemView.findViewById(R.id.unread_count_tv);
            right = (TextView)itemView.findViewById(R.id.user_right_text);
            corner = (TextView)itemView.findViewById(R.id.corner_text);
            bottomDivider = itemView.findViewById(R.id.bottom_divider);
        }

        /**
         * Rows past the section's count are left as they were. The contact goes in the default tag
         * and the section type and holder go under ids, so click and context-menu listeners can
         * find what was tapped.
         */
        public void renderView(Section section, int position) {
            ContactsSection contactsSection = (ContactsSection) section;
            if (position < contactsSection.getCount()) {
                SimpleContactObj contact = contactsSection.contacts.get(position);

                renderAvatar(contactsSection.type, contact);

                renderTitleAndDescriptionAndBadge(contactsSection.type, contact);

                renderSelectorIfNeeded(contact);

                hideBottomDividerIfNeeded(contactsSection, position);

                itemView.setTag(contact);
                itemView.setTag(R.id.TAG_SECTION_TYPE, section.type);
                itemView.setTag(R.id.TAG_VIEW_HOLDER, this);
            }
        }

        /**
         * Solo contacts show a cached or placeholder avatar, with a team badge in super-group
         * member sections. Teams show a flag tinted with the team color, and every other type gets
         * a generated group avatar. The color filter and padding are reset in each case because
         * the ImageView is recycled.
         */
        private void renderAvatar(int sectionType, SimpleContactObj contactObj) {
            Bitmap avatarBitmap;
            switch (contactObj.getType()) {
                case ContactObj.TYPE_SOLO:
                    avatarBitmap = contactObj.getCachedSmallAvatar();
                    if (avatarBitmap == null) {
                        avatarBitmap = contactObj.getPlaceholderAvatar(activity);
                    }
                    avatar.clearColorFilter();
                    avatar.setPadding(0, 0, 0, 0);
                    if (isBadgeNeeded(sectionType)) {
                        avatarBitmap = renderTeamBadge(avatarBitmap, teamBadgeColor);
                    }
                    break;
                case ContactObj.TYPE_TEAM:
                    avatarBitmap = ((BitmapDrawable)activity.getResources().getDrawable(R.drawable.team_flag)).getBitmap();
                    avatar.setImageBitmap(avatarBitmap);
                    int teamColor = ((ContactObj)contactObj).getResolvedColor(activity.getResources());
                    avatar.setColorFilter(teamColor);
                    // The flag is inset by one eighth of the avatar size on each side; for a 48px
                    // avatar that is 6px.
                    int padding = (int)(activity.getResources().getDimension(R.dimen.avatar_size) / 8.0f);
                    avatar.setPadding(padding, padding, padding, padding);
                    break;
                default:
                    avatarBitmap = GroupAvatarHelper.getGroupAvatar(activity, (ContactObj) contactObj);
                    avatar.clearColorFilter();
                    avatar.setPadding(0, 0, 0, 0);
                    break;
            }
            avatar.setImageBitmap(avatarBitmap);
        }

        /**
         * Fills the title, the description line, the corner time and the badge by section type.
         * Description and corner start hidden on each bind, because recycled rows keep the last
         * contact's state and later steps test description visibility to decide what to show.
         */
        private void renderTitleAndDescriptionAndBadge(int sectionType, SimpleContactObj contact) {
            switch (contact.getType()) {
                case ContactObj.TYPE_PUBLIC_CHANNEL:
                case ContactObj.TYPE_PRIVATE_CHANNEL:
                    TeamsHelper.applyTeamThemeToTextView(activity.getResources(), title, (ContactObj) contact, true);
                    break;
                default:
                    title.setText(contact.getDisplayableName());
                    break;
            }

            description.setVisibility(View.GONE);

            if (corner != null) {
                corner.setVisibility(View.GONE);
            }

            // Chat-style rows are People, super groups, or Groups while MainActivity is on its
            // chats tab, and stub contacts never qualify. These rows show a message preview and an
            // unread badge instead of distances or status lines.
            if ((sectionType == SECTION_PEOPLE || sectionType == SECTION_SUPER_GROUPS || (sectionType == SECTION_GROUPS && activity instanceof MainActivity && ((MainActivity)activity).getCurrentTabPosition() == MainActivity.CHATS_TAB_INDEX)) && !contact.isStubContact()) {
                if (sectionType == SECTION_SUPER_GROUPS) {
                    renderSuperGroupUnreadBadge((ContactObj) contact);
                } else {
                    ContactObj contactObj = (ContactObj) contact;

                    SpannableStringBuilder ssb = new SpannableStringBuilder();

                    // First check for @mention
                    if (contactObj.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids != null && contactObj.getUnreadCount() > 0) {
                        final String mentionText = contactObj.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids + " mentioned you";
                        ssb.append(mentionText);
                        ssb.setSpan(new ForegroundColorSpan(zalleriaBlue), 0, mentionText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    } else {
                        // No mention
                        String previewText = contactObj.getLastMessage();

                        if (previewText != null) {
                            ssb.append(previewText);
                        }
                    }

                    description.setText(ssb);

                    // The corner time only appears next to a visible preview and only for a
                    // nonzero timestamp.
                    if (ssb.length() != 0) {
                        description.setVisibility(View.VISIBLE);

                        if (contactObj.last_message_timestamp != 0) {
                            corner.setText(AndroidUtil.prettyTimeFormat(contactObj.last_message_timestamp));
                            corner.setVisibility(View.VISIBLE);
                        }
                    } else if (isFilterActive()) {
                        // If description is not showing any text, let's show why this contact appears in the search, if it's due to the username's first letter(s)
                        String username = contact.getUsername();
                        if (username != null) {
                            // The username shows with a leading "@", so indexes shift by one. With
                            // username "alice" and filter "li", the index is 1 and characters 2 to
                            // 4 of "@alice" are colored; with filter "al" the index is 0, so the
                            // span runs from 0 to 3 and takes in the "@".
                            int indexOfMatchText = username.toLowerCase().indexOf(currentFilter);
                            if (indexOfMatchText != -1) {
                                makeColoredByFilter(description, "@" + username,  indexOfMatchText == 0 ? 0 : indexOfMatchText + 1, indexOfMatchText + 1 + currentFilter.length()); // HACK to color appropriately due to extra "@" character in the text
                                description.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    renderUnreadBadgeView(contactObj);
                }
            } else {
                // In Nearby sections the row shows the distance. In nearby-and-bumped-into
                // sections it shows "nearby now", the time of the last meeting, or the distance
                // when there was no meeting.
                if (sectionType == SECTION_NEARBY) {
                    if (!contact.isStubContact()) {
                        description.setText(LocationUtils.formatMiles(((ContactObj) contact).getDistanceInMiles()));
                        description.setVisibility(View.VISIBLE);
                    }
                } else if (sectionType == SECTION_NEARBY_AND_BUMPED_INTO) {
                    if (!contact.isStubContact()) {
                        ContactObj contactObj = (ContactObj) contact;
                        Date lastSeenTime = contactObj.getLastSeenTime();
                        if (lastSeenTime != null) {
                            // Has bumped into before
                            if (NearbyStateManager.isNearbyNow(contactObj)) {
                                description.setText(R.string.nearby_now);
                            } else {
                                description.setText(AndroidUtil.prettyTimeFormatForBumpedInto(lastSeenTime.getTime()));
                            }
                        } else {
                            // If never bumped into before, check distance instead
                            description.setText(LocationUtils.formatMiles(contactObj.getDistanceInMiles()));
                        }
                        description.setVisibility(View.VISIBLE);
                    }
                }

                // Only when nothing else filled the description does a username match explain why
                // the row appears; the index math is the same as in the chat-style branch.
                if (isFilterActive() && description.getVisibility() == View.GONE) {
                    // If description is not showing any text, let's show why this contact appears in the search, if it's due to the username's first letter(s)
                    String username = contact.getUsername();
                    if (username != null) {
                        int indexOfMatchText = username.toLowerCase().indexOf(currentFilter);
                        if (indexOfMatchText != -1) {
                            makeColoredByFilter(description, "@" + username, indexOfMatchText == 0 ? 0 : indexOfMatchText + 1, indexOfMatchText + 1 + currentFilter.length()); // HACK to color appropriately due to extra "@" character in the text
                            description.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // The last fallback: stub contacts get the address-book label and maybe invite
                // text. In People-and-address-book sections, non-stub rows show a status line
                // chosen by the membership status and the connection status string.
                if (description.getVisibility() == View.GONE) {
                    if (contact.isStubContact()) {
                        renderInviteTextIfNeeded(contact);
                        description.setText(R.string.address_book_contact);
                        description.setVisibility(View.VISIBLE);
                    } else if (sectionType == SECTION_PEOPLE_AND_ADDRESS_BOOK) {
                        ContactObj contactObj = (ContactObj) contact;
                        if (contactObj.getContactOrMembershipStatus() == 6) {
                            description.setText(R.string.was_a_contact);
                            description.setVisibility(View.VISIBLE);
                        } else if (!contactObj.getConnectionStatus().equals("0")) {
                            if (contactObj.getConnectionStatus().equals("1")) {
                                description.setText(R.string.in_a_group_together);
                            } else {
                                List<String> superGroupJidsContactIsMemberOf = Arrays.asList(contactObj.getConnectionStatus().split(","));
                                List<ContactObj> sharedSuperGroups = activity.getContactsStateManager().getContactsByJIDOrPublicToken(superGroupJidsContactIsMemberOf);
                                StringBuilder stringBuilder = new StringBuilder();
                                for (ContactObj superGroup : sharedSuperGroups) {
                                    if (stringBuilder.length() != 0) {
                                        stringBuilder.append(", ");
                                    }
                                    stringBuilder.append(superGroup.getDisplayableName());
                                }
                                description.setText(stringBuilder.toString());
                            }

                            description.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            // A match in the display name replaces the title text with the plain name with the
            // match colored, so it also replaces the themed text set for channels.
            if (isFilterActive()) {
                int indexOfMatchText = contact.getDisplayableName().toLowerCase().indexOf(currentFilter);
                if (indexOfMatchText != -1) {
                    makeColoredByFilter(title, contact.getDisplayableName(), indexOfMatchText, indexOfMatchText + currentFilter.length());
                }
            }

            // With no description the title is centered and may wrap to two lines; otherwise it
            // sits at the top with a margin and one line. Calling addRule with 0 removes a rule,
            // so each branch first undoes the other's rule, since the layout params live on across
            // recycling.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)title.getLayoutParams();
            if (description.getVisibility() == View.GONE) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.topMargin = 0;
                title.setMaxLines(2);
            } else {
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.topMargin = contactTitleTopMargin;
                title.setMaxLines(1);
            }

            // The right padding keeps the title clear of the checkbox whenever the layout has one,
            // even outside selection mode.
            if (selector != null) {
                title.setPadding(0, 0, selectorRightPadding, 0);
            }

            title.setLayoutParams(layoutParams);
        }

        /**
         * A positive unread count shows a number badge, a pending mention or reaction with no
         * unread messages shows a dot, and otherwise the badge is hidden.
         */
        private void renderUnreadBadgeView(ContactObj contact) {
            if (contact.getUnreadCount() > 0) {
                setBadgeVisibleWithText(String.valueOf(contact.getUnreadCount()), numberBadgeMinWidthAndHeight);

            } else if (contact.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids != null) {
                setBadgeVisibleWithText(null, dotBadgeWidthAndHeight);
            } else {
                unreadCount.setVisibility(View.GONE);
            }
        }

        /**
         * The right text is hidden first and only shown again for teams that have never been
         * opened. A team name in its own color (when set) marks those, and it ranks below an
         * unread count but above the dot.
         */
        private void renderSuperGroupUnreadBadge(ContactObj team) {
            right.setVisibility(View.GONE);

            if (team.getUnreadCount() > 0) {
                setBadgeVisibleWithText(String.valueOf(team.getUnreadCount()), numberBadgeMinWidthAndHeight);

            } else if (GroupsAndFriendsFragment.getUnopenedTeamJIDs().contains(team.getJid())) {
                right.setTypeface(right.getTypeface(), Typeface.BOLD);
                if (team.getColor() != null) {
                    right.setTextColor(Color.parseColor(team.getColor()));
                }
                right.setText(R.string.super_group_new);
                right.setVisibility(View.VISIBLE);

                unreadCount.setVisibility(View.GONE);

            } else if (team.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids != null) {
                setBadgeVisibleWithText(null, dotBadgeWidthAndHeight);
            } else {
                unreadCount.setVisibility(View.GONE);
            }
        }

        /**
         * Empty text makes a square dot of badgeSize; text makes the badge wrap its content with
         * badgeSize as the minimum width. The vertical position follows description visibility, so
         * this must run after the description is settled, as it does at the end of the title
         * rendering.
         */
        private void setBadgeVisibleWithText(String text, int badgeSize) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)unreadCount.getLayoutParams();
            layoutParams.height = badgeSize;
            if (TextUtils.isEmpty(text)) {
                layoutParams.width = badgeSize;
            } else {
                layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            }

            unreadCount.setMinimumWidth(badgeSize);
            unreadCount.setText(text);

            if (description.getVisibility() == View.VISIBLE) {
                layoutParams.topMargin = badgeViewWhenDescriptionVisibleTopMargin;
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            } else {
                layoutParams.topMargin = 0;
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            }

            unreadCount.setVisibility(View.VISIBLE);
        }

        /**
         * Rows whose layout has no right text view skip this entirely.
         */
        private void renderInviteTextIfNeeded(SimpleContactObj contact) {
            if (right == null) {
                return;
            }

            // For non-sms capable numbers, show Invite button
            if (contact.getType() == ContactObj.TYPE_SOLO &&
                    showInviteTextForNonUSPhoneContacts && contact.isNonSMSSupportedPhoneUser()) {
                if (themeColor != null) {
                    right.setTextColor(Color.parseColor(themeColor));
                }
                right.setVisibility(View.VISIBLE);
            } else {
                right.setVisibility(View.GONE);
            }
        }

        /**
         * Draws on a mutable ARGB copy, so the cached avatar is left untouched. For a 144px wide
         * bitmap, both circles are centered 18px from the right and bottom edges: a white circle
         * of radius 28 and a colored circle of radius 18 on top, which leaves a white ring.
         */
        private Bitmap renderTeamBadge(Bitmap bitmap, int teamBadgeColor) {
            int width = bitmap.getWidth();

            Bitmap newBitmap = Bitmap.createBitmap(bitmap);
            Bitmap workingBitmap = newBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap mutableBitmap = workingBitmap;
            Canvas canvas = new Canvas(mutableBitmap);

            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);

            float whiteCircleKoeff = 0.19444444444444444444444444444444f;
            float colorCircleKoeff = 0.125f;

            float colorCircleKoeffPx = colorCircleKoeff * width;
            canvas.drawCircle(bitmap.getWidth() - colorCircleKoeffPx, bitmap.getHeight() - colorCircleKoeffPx, width * whiteCircleKoeff, paint);
            paint.setColor(teamBadgeColor);
            canvas.drawCircle(bitmap.getWidth() - colorCircleKoeffPx, bitmap.getHeight() - colorCircleKoeffPx, width * colorCircleKoeff, paint);

            return mutableBitmap;
        }

        private boolean isBadgeNeeded(int sectionType) {
            return teamBadgeColor != 0 && sectionType == SECTION_SUPER_GROUP_MEMBERS;
        }

        /**
         * In selection mode the checkbox is hidden and then shown again only for selectable
         * contacts, that is, when invite text is off or the number can receive SMS; showing it
         * hides the invite text. Outside selection mode the checkbox is left as the layout sets
         * it.
         */
        public void renderSelectorIfNeeded(SimpleContactObj contact) {
            if (multipleSelection) {
                selector.setVisibility(View.GONE);
                if (!showInviteTextForNonUSPhoneContacts || !contact.isNonSMSSupportedPhoneUser()) {
                    if (selectedContacts.containsKey(contact.getJidOrPublicTokenIfNoJid())) {
                        selector.setChecked(true);
                    } else {
                        selector.setChecked(false);
                    }
                    AndroidUtil.applyColorForView(selector, themeColor);
                    selector.setVisibility(View.VISIBLE);
                    right.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Out-of-range or reversed indexes still set the text, just without the colored span.
         */
        private void makeColoredByFilter(TextView textView, String value, int startIndex, int endIndex) {
            SpannableString mSpannableString = new SpannableString(value);
            if (startIndex >= 0 && endIndex <= value.length() && endIndex >= startIndex) {
                mSpannableString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.main_accent_color)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            textView.setText(mSpannableString);
        }

        /**
         * The last drawn row has no divider: row 2 when the footer shows, else the last filtered
         * contact. For 5 contacts with no footer, row 4 hides it.
         */
        private void hideBottomDividerIfNeeded(ContactsSection contactsSection, int position) {
            if (contactsSection.areShowingFooter()) {
                bottomDivider.setVisibility(position != ROW_COUNT_BEFORE_DISPLAYING_ALL_RESULTS_FOOTER - 1 ? View.VISIBLE : View.GONE);
            } else {
                bottomDivider.setVisibility(position != contactsSection.contacts.size() - 1 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Suggestion row with add or invite and skip buttons on top of the normal contact rendering.
     */
    public class UserSuggestViewHolder extends UserViewHolder {

        public RelativeLayout root;
        public TextView skipButton;
        public Button addButton;
        private final CharSequence addButtonDefaultText;

        public UserSuggestViewHolder(View itemView) {
            super(itemView);
            root = (RelativeLayout) itemView.findViewById(R.id.suggest_userlist_root);
            skipButton = (TextView) itemView.findViewById(R.id.user_skip);
            addButton = (Button) itemView.findViewById(R.id.user_add);
            // The layout's text is saved so non-stub rows can restore it after a recycled view
            // showed "Invite".
            addButtonDefaultText = addButton.getText();

            skipButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void renderView(Section section, int position) {
            super.renderView(section, position);

            final ContactsSection contactsSection = (ContactsSection) section;
            if (position < contactsSection.getCount()) {
                final SimpleContactObj simpleContactObj = contactsSection.contacts.get(position);
                // Address-book stubs get an invite by SMS, from both the button and the whole row,
                // and their skip swaps in another suggestion.
                if (simpleContactObj instanceof StubContactObj) {
                    final StubContactObj contact = (StubContactObj) contactsSection.contacts.get(position);


                    addButton.setText(activity.getResources().getString(R.string.invite));
                    skipButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            processSuggestSkip(contactsSection, contact);
                        }
                    });
                    View.OnClickListener inviteClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            IntentHelper.sendSMSInvite(activity, contact);
                        }
                    };
                    addButton.setOnClickListener(inviteClickListener);
                    root.setOnClickListener(inviteClickListener);

                } else {
                    final ContactObj contact = (ContactObj) contactsSection.contacts.get(position);

                    addButton.setText(addButtonDefaultText);
                    // The row's own click goes to the shared listener only when the root is the
                    // item view itself; otherwise the inner root is made not clickable.
                    if (root == itemView) {
                        root.setOnClickListener(onClickListener);
                    } else {
                        root.setOnClickListener(null);
                        root.setClickable(false);
                    }
                    skipButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ProximityPreferenceUtils.addNewSkippedAddedMeJid(activity, contact.getJid());
                            activity.triggerUpdate();
                        }
                    });
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A status of 4 answers the pending request with acceptance. Any other
                            // non-public contact is added to the roster instead, and both sides
                            // get a system message. Public contacts with another status only
                            // trigger the update.
                            if (contact.getContactOrMembershipStatus() == 4) {

                                // Accept the pending contact request
                                BaseProximityUtils.addXMPPAction(new XMPPActions.SendContactRequestResponseAction(contact, true));

                                activity.getContactsStateManager().acceptJIDRequest(contact);

                                AnalyticsUtils.track("Replied to Contact Request", "answer", 1);

                            } else if (!contact.isPublic()) {
                                // The contact is reloaded first, so the roster flag is set on
                                // current stored data before it is saved.
                                ContactObj updatedContact = activity.getContactsStateManager().reload(contact);
                                updatedContact.setIsContactAndAddToServerRoster();

                                ContactsStateManager.addCachedRosterContactIfNeeded(updatedContact);
                                activity.getContactsStateManager().save(updatedContact);

                                String myNickName = MyInfo.getMyNickName();
                                MessageSender.sendSystemMessage(activity.getChatViewStateManager(), updatedContact, myNickName + " added you");

                                ChatViewActivity.saveSystemMessageImmediatelyForChat(activity, updatedContact, "You added " + updatedContact.getDisplayableName(), true, System.currentTimeMillis());
                            }

                            activity.triggerUpdate();
                        }
                    });


                }
            }

        }

        /**
         * Replaces the skipped stub at the same position with the first pending suggestion, so the
         * row count stays the same. For example, skipping the contact at index 1 puts suggestion 0
         * there and removes it from the pool. The first suggestion must be a StubContactObj, and
         * once the pool is empty the skip button is hidden.
         */
        protected void processSuggestSkip(ContactsSection contactsSection, StubContactObj contact) {
            if (contactsSection instanceof SuggestedContactsSection) {
                ArrayList<SimpleContactObj> suggestedContacts = ((SuggestedContactsSection) contactsSection).getSuggestedContacts();
                if (suggestedContacts.size() > 0) {
                    int skipContactIndex = contactsSection.contacts.indexOf(contact);
                    if (skipContactIndex != -1) {
                        StubContactObj newContact = (StubContactObj) suggestedContacts.get(0);
                        contactsSection.contacts.add(skipContactIndex, newContact);
                        suggestedContacts.remove(newContact);
                        contactsSection.contacts.remove(contact);

                        notifyDataSetChanged();
                    }
                } else {
                    skipButton.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * The header layout's root view is the TextView itself, so it is passed straight in.
     */
    public class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;

        public SectionHeaderViewHolder(TextView itemView) {
            super(itemView);
            this.titleText = itemView;
        }

        public void render(String title) {
            titleText.setText(title);
        }
    }

    /**
     * The footer's label is a child view found by id.
     */
    public class SectionFooterViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;

        public SectionFooterViewHolder(View itemView) {
            super(itemView);
            this.titleText = (TextView)itemView.findViewById(R.id.section_text);
        }

        public void render(String title) {
            titleText.setText(title);
        }
    }



    /**
     * No-op base for all row holders, including those from special view builders.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }

        public void renderView(Section section, int position) { }
    }

    /**
     * Prompt row. It fills the parent when it is the only row in the list and otherwise wraps its
     * content with a divider above it.
     */
    private class AddressBookPermissionPromptViewHolder extends ViewHolder {
        private View topDivider;
        private View itemView;

        private AddressBookPermissionPromptViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            topDivider = itemView.findViewById(R.id.top_divider);
        }

        public void renderView(Section section, int position) {
            // For example, a prompt section counting 1 in a list whose total is 1 takes the full
            // height and hides its top divider.
            if (section.getCount() == getCountWithoutHeaders()) {
                topDivider.setVisibility(View.GONE);
                itemView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                topDivider.setVisibility(View.VISIBLE);
                itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
    }

    /**
     * Base for both section kinds. The flags here are settable, and subclasses decide how they
     * affect the count, the header and the footer.
     */
    public static abstract class Section {
        public int type;
        /**
         * When false, an empty filter leaves the section with no rows, so it only shows during a
         * search.
         */
        private boolean showWhenFilterEmpty = true;
        private boolean hideSection = false;
        private boolean showFooter = false;

        public abstract int getCount();
        public abstract void updateShowingSection(String text);

        public boolean showWhenFilterEmpty() {
            return showWhenFilterEmpty;
        }
        public void setShowWhenFilterEmpty(boolean showWhenFilterEmpty) {
            this.showWhenFilterEmpty = showWhenFilterEmpty;
        }

        public boolean areHidingSection() {
            return hideSection;
        }
        public void setHideSection(boolean hideSection) {
            this.hideSection = hideSection;
        }
        public boolean areShowingFooter() {
            return showFooter;
        }
        public void setShowFooterIfNeeded(boolean showFooter) {
            this.showFooter = showFooter;
        }

        public abstract void filter(String text);
        public abstract void clear();
        public abstract boolean isContactsSection();
        public abstract boolean showHeaderForSection();
    }

    public static class ContactsSection extends Section {
        /**
         * contacts holds what is shown and fullContacts holds the source that filter() reads.
         * After a set, both fields point to the same list until filter() assigns a new one.
         */
        private ArrayList<SimpleContactObj> contacts = new ArrayList<>();
        private ArrayList<SimpleContactObj> fullContacts = new ArrayList<>();
        private String title;

        public ContactsSection(int type, String title, ArrayList<SimpleContactObj> contacts) {
            this.type = type;
            this.title = title;
            if (contacts != null) {
                this.contacts = contacts;
                this.fullContacts = this.contacts;
            }
        }

        @Override
        public int getCount() {
            // A hidden section counts 0, one showing its footer counts 3, and otherwise the
            // filtered size counts; for example, 10 contacts with the footer give 3.
            return (areHidingSection() || contacts == null) ? 0 : (areShowingFooter()) ? ROW_COUNT_BEFORE_DISPLAYING_ALL_RESULTS_FOOTER : contacts.size();
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setContacts(ArrayList<SimpleContactObj> contacts) {
            this.contacts = contacts;
            this.fullContacts = this.contacts;
        }
        /**
         * Only the list is copied; the contact objects are shared.
         */
        public ArrayList<SimpleContactObj> getFullContactsShallowClone() {
            return (ArrayList<SimpleContactObj>)fullContacts.clone();
        }

        /**
         * Null is ignored, keeping the current contacts. Otherwise the contacts are copied into a
         * new list, so the caller's list is not aliased.
         */
        public void setContactObjContacts(List<ContactObj> contacts) {
            if (contacts != null) {
                this.contacts = new ArrayList<>(contacts.size());
                for (ContactObj contact : contacts) {
                    this.contacts.add(contact);
                }

                this.fullContacts = this.contacts;
            }
        }

        public void addContactToSectionEnd(SimpleContactObj contactObj) {
            contacts.add(contactObj);
            fullContacts.add(contactObj);
        }

        /**
         * With no source contacts, nothing changes. A hidden section ends up empty. An empty
         * filter shows all contacts unless showWhenFilterEmpty is off. Otherwise a contact matches
         * when its display name, last name or username starts with the text; getLastName must not
         * return null.
         */
        @Override
        public void filter(String text) {
            if (fullContacts == null || fullContacts.size() == 0) {
                return;
            }

            ArrayList<SimpleContactObj> filteredContacts = new ArrayList<>();

            if (!areHidingSection()) {
                // Iterates over a copy, so filtering never walks the list that contacts may share.
                ArrayList<SimpleContactObj> fullContacts = getFullContactsShallowClone();

                if (TextUtils.isEmpty(text)) {
                    if (showWhenFilterEmpty()) {
                        filteredContacts.addAll(fullContacts);
                    }
                } else {
                    for (SimpleContactObj contact : fullContacts) {
                        String fullName = contact.getDisplayableName();
                        String lastName = contact.getLastName();
                        String userName = contact.getUsername();

                        // A filter like "@jo" matches username "john" because the username is
                        // compared as "@john".
                        if (text.startsWith("@") && userName != null) {
                            userName = "@" + userName; // Don't forget to retain the initial @
                        }

                        if (fullName.toLowerCase().startsWith(text) || lastName.toLowerCase().startsWith(text) || (userName != null && userName.toLowerCase().startsWith(text))) {
                            filteredContacts.add(contact);
                        }
                    }
                }
            }
            contacts = filteredContacts;
        }

        @Override
        public void updateShowingSection(String text) {
            // Hidden sections are emptied, and a visible but empty section is filtered again with
            // the stored text; a visible non-empty section is left as it is.
            if (areHidingSection() && contacts.size() != 0) {
                contacts = new ArrayList<>();
            } else if (!areHidingSection() && contacts.size() == 0) {
                filter(text);
            }
        }

        @Override
        public boolean showHeaderForSection() {
            // A header needs a title and at least one row, so searching can make headers vanish.
            return !areHidingSection() && title != null && contacts != null && contacts.size() > 0;
        }

        @Override
        public boolean areShowingFooter() {
            // The footer flag is only honored when there are more than three rows; 4 contacts show
            // it and 3 do not.
            return super.areShowingFooter() && !areHidingSection() && contacts.size() > ROW_COUNT_BEFORE_DISPLAYING_ALL_RESULTS_FOOTER;
        }

        /**
         * New lists replace the old ones, so the caller's lists are no longer used.
         */
        @Override
        public void clear() {
            fullContacts = new ArrayList<>();
            contacts = new ArrayList<>();
        }

        @Override
        public boolean isContactsSection() {
            return true;
        }
    }

    public static class SuggestedContactsSection extends ContactsSection {
        /**
         * Pool of replacement stubs that processSuggestSkip draws from one at a time.
         */
        private ArrayList<SimpleContactObj> suggestedContacts = new ArrayList<>();

        public SuggestedContactsSection(int type, String title, ArrayList<SimpleContactObj> contacts) {
            super(type, title, contacts);
        }

        public void setSuggestedContacts(ArrayList<SimpleContactObj> suggestedContacts) {
            this.suggestedContacts = suggestedContacts;
        }

        public ArrayList<SimpleContactObj> getSuggestedContacts() {
            return suggestedContacts;
        }
    }

    /**
     * A section of exactly one row, or none; there is never a header, and clear() does nothing.
     */
    public static class SpecialSection extends Section {
        private boolean isSpecialSectionShowing = true;

        public SpecialSection(int type) {
            this.type = type;
        }
        @Override
        public int getCount() {
            return isSpecialSectionShowing ? 1 : 0;
        }
        @Override
        public void filter(String text) {
            // The permission prompt stays during a search, while other special rows only show when
            // the filter is empty, and a hidden section never shows.
            isSpecialSectionShowing = (type == SECTION_ADDRESS_BOOK_PERMISSION_PROMPT || TextUtils.isEmpty(text)) && !areHidingSection();
        }
        @Override
        public void updateShowingSection(String text) {
            filter(text);
        }
        @Override
        public boolean showHeaderForSection() {
            return false;
        }
        @Override
        public void clear() {
        }
        @Override
        public boolean isContactsSection() {
            return false;
        }
    }

    /**
     * setupSpecialView creates the row view, and createViewHolder wraps that view; both are called
     * once per holder in onCreateItemViewHolder.
     */
    public interface SpecialViewBuilder {
        View setupSpecialView(Context context, ViewGroup parent);
        SectionedContactRecyclerAdapter.ViewHolder createViewHolder(View view);
    }
}
