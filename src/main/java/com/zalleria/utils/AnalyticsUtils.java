/*
 * Reports app usage to the Segment Analytics client. The many string constants are the event names
 * that get sent. The static helpers turn chat rows, contacts, reactions and XMPP packets into
 * Properties maps and hand them to the track overloads. Every send calls Analytics.with on the
 * single static Context field, so setContext or identify must have stored a context before any
 * event is tracked. The trackImmediately variants reuse the matching track overload and then call
 * flush so the event does not wait in the queue. The createPropertiesFor methods only build and
 * return Properties; callers decide which event to send them with.
 */
package com.zalleria.utils;

import android.content.Context;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.dal.ReactionEventObj;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.TeamsHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.jivesoftware.smack.packet.Packet;

public class AnalyticsUtils {
    /**
     * The ACTION_ values are the event names passed to track. The string itself is what gets
     * recorded, so editing a value starts a different event name from that point on, while
     * renaming the Java constant changes nothing that is sent.
     */
    public static final String ACTION_APP_LAUNCHED = "App Launched";

    public static final String ACTION_AUTHENTICATED = "Authenticated";

    public static final String ACTION_XMPP_ERROR = "Android XMPP ERROR";

    public static final String ACTION_DISCONNECTED = "Disconnected";

    public static final String ACTION_DISCONNECTED_BEFORE_VERIFYING = "Disconnected Before Verifying";

    public static final String ACTION_BLUETOOTH_ERROR = "Bluetooth Error";

    public static final String ACTION_APP_FOREGROUNDED = "App Foregrounded";

    public static final String ACTION_APP_BACKGROUNDED = "App Backgrounded";

    public static final String ACTION_SENT_MESSAGE = "Sent Message";

    public static final String ACTION_SENT_MESSAGE_FAILED = "Send Message Failed";

    public static final String ACTION_RECEIVED_MESSAGE = "Received Message";

    public static final String ACTION_PRESSED_TAKE_PHOTO = "Paperclip Pressed Take Photo";

    public static final String ACTION_PRESSED_CHOOSE_PHOTO = "Paperclip Pressed Choose Photo";

    public static final String ACTION_PRESSED_SEND_LOCATION = "Paperclip Pressed Share Location";

    public static final String ACTION_PRESSED_SEND_CONTACT = "Paperclip Pressed Send Contact";

    public static final String ACTION_PRESSED_VOICE = "Toggled Voice Mode";

    public static final String ACTION_PRESSED_BOMB = "Bomb Button Pressed";

    public static final String ACTION_TOGGLED_OFF_THE_RADAR_SWITCH = "Toggled Off the Radar Switch";

    public static final String ACTION_VIEWS_PROFILE_WITH_PHOTOS = "Viewed Profile with Photos";

    public static final String ACTION_ADDED_PHOTO_TO_PROFILE = "Added Photo to Profile";

    public static final String ACTION_DELETED_PHOTO_FROM_PROFILE = "Deleted Photo from Profile";

    public static final String ACTION_UPLOAD_PHOTO_FAILED = "Upload Photo Failed";

    public static final String ACTION_RECEIVED_CHAT_REQUEST = "Received Chat Request";

    public static final String ACTION_RESPONDED_TO_CHAT_REQUEST = "Responded To Chat Request";

    public static final String ACTION_RECEIVED_CONTACT_REQUEST = "Received Contact Request";

    public static final String ACTION_RECEIVED_RESPONSE_TO_CONTACT_REQUEST = "Received Response to Contact Request";

    public static final String ACTION_REPLIED_TO_CONTACT_REQUEST = "Replied to Contact Request";

    public static final String ACTION_SENT_CONTACT_REQUEST = "Sent Contact Request";

    public static final String ACTION_COMPOSED_CHAT = "Composed Chat";

    public static final String ACTION_COMPOSED_GROUP_CHAT = "Composed Group Chat";

    public static final String ACTION_EDITED_GIVEN_NAME = "Edited Given Name";

    public static final String ACTION_EDITED_FAMILY_NAME = "Edited Family Name";

    public static final String ACTION_EDITED_GENDER = "Edited Gender";

    public static final String ACTION_EDITED_BIRTHDAY = "Edited Birthday";

    public static final String ACTION_EDITED_BIO = "Edited Bio";

    public static final String ACTION_SET_BIO = "Set Bio";

    public static final String ACTION_MANUALLY_UPLOADED_AVATAR = "Manually Uploaded Avatar";

    public static final String ACTION_MANUALLY_UPDATED_BIO = "Manually Updated Bio";

    public static final String ACTION_NUMBER_FIRST_NAME_WAS_CLEARED = "Number First Name was Cleared";

    public static final String ACTION_EDITED_AVATAR_AFTER_REGISTRATION = "Edited Avatar After Registration";

    public static final String ACTION_SET_AVATAR_AFTER_REGISTRATION = "Set Avatar After Registration";

    public static final String ACTION_ADDED_MEMBERS_TO_GROUP_CHAT = "Added Members to Group Chat";

    public static final String ACTION_ADDED_MEMBERS_TO_SUBGROUP = "Added Members to Subgroup";

    public static final String ACTION_ADDED_MEMBERS_TO_SUPER_GROUP = "Added Members to Super Group";

    public static final String ACTION_DELETED_CHAT = "Deleted Chat";

    public static final String ACTION_SHARE_GROUP_LINK = "Tried Share Group Link";

    public static final String ACTION_GIF_SEARCH_PRESSED = "GIF Button Pressed";

    public static final String ACTION_SEARCHED_FOR_GIF = "Searched For GIF";

    public static final String ACTION_SENT_GIF = "Sent GIF";

    public static final String ACTION_SEARCHED_YOUTUBE = "Searched YouTube";

    public static final String ACTION_SENT_REACTION = "Sent Reaction";

    public static final String ACTION_RECEIVED_REACTION = "Received Reaction";

    public static final String ACTION_RECEIVED_REACTION_REMOVAL = "Received Reaction Removal";

    public static final String ACTION_REMOVED_REACTION = "Removed Reaction";

    public static final String ACTION_DREW_ON_PHOTO_VIDEO = "Drew on Camera Photo/Video";

    public static final String ACTION_OPENED_CHAT_VIEW_CAMERA = "Opened Chat View Camera";

    public static final String ACTION_SEND_PHOTO_FROM_CHAT_CAMERA = "Sent Photo from Chat Camera";

    public static final String ACTION_SEND_PHOTO_FROM_SWIPE_CAMERA = "Sent Photo from Swipe Camera";

    public static final String ACTION_SEND_VIDEO_FROM_CHAT_CAMERA = "Sent Video from Chat Camera";

    public static final String ACTION_SEND_VIDEO_FROM_SWIPE_CAMERA = "Sent Video from Swipe Camera";

    public static final String ACTION_PAPERCLIP_BUTTON_PRESSED = "Pressed Paperclip Button";

    public static final String ACTION_PARSED_SONG = "Parsed Song";

    public static final String ACTION_EMOJI_BUTTON_PRESSED = "Emoji Button Pressed";

    public static final String ACTION_SENT_LOCATION = "Sent Location";

    public static final String ACTION_SENT_EVENT = "Sent Event";

    public static final String ACTION_SENT_POLL = "Sent Poll";

    public static final String ACTION_TAPPED_CHAT_HEADER = "Tapped Chat Header";

    public static final String ACTION_TAPPED_CHAT_HEADER_AVATAR = "Tapped Chat Header Avatar";

    /**
     * The "Reg: " prefixed values share one prefix so the registration-flow events group together
     * when sorted by name.
     */
    public static final String ACTION_RED_ERROR_SUBMITTING_PHONE = "Reg: Error Submitting Phone";

    public static final String ACTION_REG_BEGAN_ENTERING_PHONE_NUMBER = "Reg: Began Entering Phone Number";

    public static final String ACTION_REG_SUBMITTED_PHONE_NUMBER = "Reg: Submitted Phone Number";

    public static final String ACTION_REG_BEGAN_ENTERING_VERIFICATION_CODE = "Reg: Began Entering Verification Code";

    public static final String ACTION_REG_SUBMITTED_VERIFICATION_CODE = "Reg: Submitted Verification Code";

    public static final String ACTION_REG_SUBMITTED_BAD_NUMBER = "Reg: Submitted Bad Number";

    public static final String ACTION_REG_PHONE_VERIFICATION_NETWORK_ERROR = "Reg: Phone Verification Network Error";

    public static final String ACTION_REG_PHONE_VERIFICATION_SUCCESSFUL = "Reg: Phone Verification Successful";

    public static final String ACTION_REG_PHONE_VERIFICATION_ERROR = "Reg: Phone Verification Error";

    public static final String ACTION_REG_SET_AVATAR = "Reg: Set Avatar";

    public static final String ACTION_REG_PROFILE_INFO_FAILED_UPLOAD = "Reg: Profile Info Failed to Upload";

    public static final String ACTION_REG_PROFILE_INFO_UPLOADED_OK = "Reg: Profile Info Uploaded Successfully";

    public static final String ACTION_REG_SUBMITTED_PROFILE_INFO = "Reg: Submitted Profile Info";

    public static final String ACTION_REG_USER_RECEIVED_NAME_ENTRY_WARNING = "Reg: User Received Name Entry Warning";

    public static final String ACTION_REG_FACEBOOK_CONNECT_PRESSED = "Reg: Pressed Facebook Connect Button";

    public static final String ACTION_REG_FACEBOOK_CONNECT_ISSUE = "Reg: User Received Name Entry Warning";

    public static final String ACTION_REG_NOT_RESPONDED_TO_SMS_ALERT = "Reg: Not responded To SMS Confirmation Alert";

    public static final String ACTION_REG_RESPONDED_TO_SMS_ALERT = "Reg: Responded To SMS Confirmation Alert";

    public static final String ACTION_FETCHED_PEOPLE_NEARBY = "Fetched People Nearby";

    public static final String ACTION_SAW_USER_NEARBY = "Saw User Nearby";

    public static final String ACTION_PUBLIC_MESSAGE_USER_NOT_NEARBY = "Public Message User Not Nearby";

    public static final String ACTION_SENT_WAVE = "Sent Wave";

    public static final String ACTION_NG_CREATED_GROUP_NEARBY = "Created Nearby Group";

    public static final String ACTION_NG_ENTERING_DATA_TO_NEW_NEARBY_GROUP = "Viewed Nearby Group Setup View Screen";

    public static final String ACTION_NG_JOIN_BUTTON_PRESSED = "Join Nearby Group Button Pressed";

    public static final String ACTION_NG_JOIN_FAILED = "Join Nearby Group Failed";

    public static final String ACTION_NG_JOIN_SUCCESSFULLY = "Joined Nearby Group";

    public static final String ACTION_NG_PUBLISHED_NEARBY_GROUP = "Published Group Nearby";

    public static final String ACTION_NG_UNPUBLISHED_NEARBY_GROUP = "Unpublished Group from Nearby";

    /**
     * The text after "Setting Changed: " matches the preference key that preferenceChanged
     * compares against. A key added there needs both a constant here and a new branch in that
     * method.
     */
    public static final String ACTION_SETTING_CHANGED_GEO_PUSH_ENABLED = "Setting Changed: geo_push_enabled";

    public static final String ACTION_SETTING_CHANGED_MSG_PUSH_ENABLED = "Setting Changed: msg_push_enabled";

    public static final String ACTION_SETTING_CHANGED_MUC_MSG_PUSH_ENABLED = "Setting Changed: muc_msg_push_enabled";

    public static final String ACTION_SETTING_CHANGED_JIDREQUEST_PUSH_ENABLED = "Setting Changed: jidrequest_push_enabled";

    public static final String ACTION_SETTING_CHANGED_PUBLIC_MSG_PUSH_ENABLED = "Setting Changed: public_msg_push_enabled";

    public static final String ACTION_SETTING_CHANGED_PRIVATE_PHOTOS = "Setting Changed: private_photos";

    public static final String ACTION_SETTING_UNKNOWN_CHANGED = "Setting Changed: unknown";

    public static final String ACTION_FOREGROUNDED_WITH_BLUETOOTH_STATE = "Foregrounded with Bluetooth State";

    public static final String ACTION_SHARE_BUTTON_PRESSED = "Share Button Pressed";

    public static final String ACTION_INVITE_BUTTON_PRESSED = "Invite Button Pressed";

    public static final String ACTION_CONTACT_US_PRESSED = "Contact Us Pressed";

    public static final String ACTION_HELP_AND_FAQ_PRESSED = "Help and FAQ Pressed";

    public static final String ACTION_LAUNCHED_CREATE_GROUP = "Launched Create Group from Chat Tab";

    public static final String ACTION_MINIMIZED_APP_BEFORE_VERIFYING = "Minimized App Before Verifying";

    public static final String ACTION_PRESSED_MAGIC = "Magic Button Pressed";

    public static final String ACTION_TUTORIAL_DISMISSED = "Dismissed Tutorial Bubble";

    public static final String ACTION_SENT_LATE_TIME = "Sent Late Time";

    public static final String ACTION_SG_SUBGROUP_SETTINGS_PRESSED = "Subgroup Settings Pressed";

    public static final String ACTION_SG_JOINED_GROUP = "Joined Group";

    public static final String ACTION_SG_LEFT_GROUP = "Left Group";

    public static final String ACTION_SG_OPENED_SUBGROUP = "Opened Subgroup";

    public static final String ACTION_SG_ADDED_PEOPLE_TO_SUPER_GROUP = "Added People to Super Group";

    public static final String ACTION_SG_EDITED_SUPER_GROUP_NAME = "Edited Super Group Name";

    public static final String ACTION_SG_KICKED_SOMEONE_FROM_SUPER_GROUP = "Kicked Someone from Super Group";

    public static final String ACTION_SG_OPENED_SUPER_GROUP_DRAWER = "Opened Super Group Drawer";

    public static final String ACTION_SG_GROUP_DRAWER_PRESSED = "Group Drawer Pressed";

    public static final String ACTION_SG_SHARE_SUPER_GROUP_INVITE_LINK_TAPPED = "Share Super Group Invite Link Tapped";

    public static final String ACTION_SG_SHARE_GROUP_INVITE_LINK_TAPPED = "Share Group Invite Link Tapped";

    public static final String ACTION_SG_VIEWED_SUPER_GROUP_EXPLAINER = "Viewed Super Group Explainer View";

    public static final String ACTION_SG_MUTED_SUBGROUP = "Muted Subgroup";

    public static final String ACTION_SG_KICKED_SOMEONE_FROM_GROUP = "Kicked Someone from Group";

    public static final String ACTION_SG_CREATE_GROUP_TAPPED = "Create Group Tapped";

    public static final String ACTION_SG_CREATE_SUBGROUP_PRESSED = "Create Subgroup Pressed";

    public static final String ACTION_SG_VIEWED_CREATE = "Viewed Create Subgroup";

    public static final String ACTION_SG_CREATED_SUBGROUP = "Created Subgroup";

    public static final String ACTION_NEW_GROUP_AVATAR_SET = "Composed Group Avatar Set";

    public static final String ACTION_SET_CUSTOM_NAME_FAILED = "Failed to Set Custom Username";

    public static final String ACTION_SET_CUSTOM_NAME = "Set Custom Username";

    /**
     * The SCREEN_ values are view names. They go through screen(), which records them with track
     * like any other event name.
     */
    public static final String SCREEN_COMPLETE_PROFILE_VIEW = "Complete Profile View";

    public static final String SCREEN_EDIT_PROFILE_VIEW = "Edit Profile View";

    public static final String SCREEN_ABOUT_PAGE = "About Page";

    public static final String SCREEN_TERMS_OF_SERVICE = "Terms of Service View";

    public static final String SCREEN_PRIVACY_POLICY_VIEW = "Privacy Policy View";

    public static final String SCREEN_CUSTOM_CAMERA_VIEW = "Custom Camera View";

    public static final String SCREEN_CUSTOM_CAMERA_VIEW_FRAGMENT = "Custom Camera View Fragment";

    public static final String SCREEN_MEDIA_GRID_VIEW = "Media Grid View";

    public static final String SCREEN_MEDIA_GRID_VIEW_FRAGMENT = "Media Grid View Fragment";

    public static final String SCREEN_LOCATION_VIEW = "Location View";

    public static final String SCREEN_PROFILE_VIEW = "Profile View";

    public static final String SCREEN_VIDEO_VIEW = "Video View";

    public static final String SCREEN_VALUE_PAGE = "Edit Value Page";

    public static final String SCREEN_REACTIONS_USER_LIST = "Reactions User List";

    public static final String SCREEN_ADD_REACTION_PICKER = "Add Reaction View";

    public static final String SCREEN_CHAT_LIST = "Chat List";

    public static final String SCREEN_FRIENDS_LIST = "Friends List View";

    public static final String SCREEN_ACCOUNT_VIEW = "Account View";

    public static final String SCREEN_COLOR_CHOOSER = "Color Chooser View";

    public static final String SCREEN_SETTINGS = "Settings View";

    public static final String SCREEN_NEARBY_TAB_VIEW = "Nearby Tab";

    public static final String SCREEN_SUPER_GROUP_VIEW = "Super Group View";

    public static final String SCREEN_TEAM_VIEW = "Super Group View";

    public static final String SCREEN_SUPER_GROUP_EXPLAINER_VIEW = "Super Group Explainer View";

    public static final String SCREEN_CREATE_SUBGROUP = "Create Subgroup View";

    public static final String SCREEN_CREATE_SUPER_GROUP = "Create Super Group View";

    public static final String SCREEN_PLAIN_CONTACT_PROFILE_VIEW = "Plain Contact Profile View";

    public static final String SCREEN_USERS_NEARBY_VIEW = "Users Nearby View";

    public static final String SCREEN_GROUP_CHAT_SETUP_VIEW = "Group Chat Setup View";

    public static final String SCREEN_CHAT_VIEW = "Chat View";

    public static final String SCREEN_CONTACT_REQUESTS = "Contact Requests View";

    public static final String SCREEN_REG_COUNTRY_CODE_SELECT = "Reg: Country Code Select View";

    public static final String SCREEN_REG_PHONE_ENTRY_VIEW = "Reg: Phone Entry View";

    public static final String SCREEN_REG_CONTACTS_SYNC_VIEW = "Reg: Contacts Sync View";

    public static final String SCREEN_REG_WELCOME_VIEW = "Reg: Welcome View";

    public static final String SCREEN_REG_PHONE_VERIFICATION_VIEW = "Reg: Phone Verification View";

    public static final String SCREEN_REG_NAME_ENTRY_VIEW = "Reg: Name Entry View";

    public static final String SCREEN_REG_BLUETOOTH_PERMISSION_VIEW = "Reg: Bluetooth Permission View";

    public static final String SCREEN_REG_CONTACTS_PERMISSION_VIEW = "Reg: Contacts Permission View";

    public static final String SCREEN_REG_SOCIAL_IMPORT_VIEW = "Reg: Social Import View";

    public static final String SCREEN_REG_LOADING_VIEW = "Reg: Loading View";

    public static final String SCREEN_REG_INSTAGRAM_AUTH_VIEW = "Reg: Instagram Auth View";

    public static final String SCREEN_REG_COUNTRY_CODE_SELECTION_VIEW = "Reg: Country Code Selection View";

    public static final String SCREEN_ADDED_ME_VIEW = "ADDED ME View";

    public static final String SCREEN_PROFILE_TAB_VIEW = "Profile Tab";

    public static final String SCREEN_MY_FRIENDS_VIEW = "My Friends View";

    public static final String SCREEN_MY_GROUPS_VIEW = "My Groups View";

    public static final String SCREEN_MY_INFO_VIEW = "My Info View";

    public static final String SCREEN_NEARBY_GROUPS_VIEW = "Nearby Groups View";

    public static final String SCREEN_PUBLISH_NEARBY_GROUP = "Publish Nearby Group";

    public static final String SCREEN_PEOPLE_NEARBY = "People Nearby";

    public static final String SCREEN_NEARBY_NEARBY_VIEW = "Nearby List Nearby Tab";

    public static final String SCREEN_NEARBY_HISTORY_VIEW = "Nearby List History Tab";

    public static final String SCREEN_CONNECTIONS_TAB_VIEW = "Connections Tab";

    public static final String SCREEN_CONTACTS_LIST_ZALLERIA = "Contacts List Zalleria";

    public static final String SCREEN_CONTACTS_LIST_ALL = "Contacts List All";

    public static final String SCREEN_CONTACTS_LIST = "Contacts List View";

    public static final String SCREEN_PRIVACY_SETTINGS_VIEW = "Privacy Settings View";

    public static final String SCREEN_SETTINGS_NOTIFICATIONS = "Notification Settings View";

    public static final String SCREEN_GROUP_CHAT_INFO_VIEW = "Group Chat Info View";

    public static final String SCREEN_GROUP_PROFILE_VIEW = "Group Profile View";

    public static final String SCREEN_FORWARD_CONTENT_ACTIVITY = "Forward Content View";

    public static final String SCREEN_POLL_VIEW = "Poll View";

    public static final String SCREEN_EVENT_VIEW = "Event View";

    public static final String SCREEN_EVENT_PARTICIPANTS_VIEW = "Event Participants View";

    public static final String SCREEN_GIF_SEARCH_VIEW = "Gif Search View";

    public static final String SCREEN_GIF_SEARCH_FULLSCREEN_VIEW = "Gif Search Send View";

    public static final String SCREEN_SUBGROUPS_FRAGMENT = "Subgroups View Fragment";

    public static final String SCREEN_PHOTO_EDITOR_VIEW = "Photo Editor View";

    public static final String SCREEN_PHOTO_BROWSER_VIEW = "Photo Browser View";

    public static final String SCREEN_DRAW_VIEW = "Draw View";

    public static final String SCREEN_LOCATION_PICKER = "Location Picker View";

    public static final String SCREEN_LOCATION_SEARCH = "Location Search View";

    public static final String SCREEN_COMPOSE_GROUP_CHAT = "Compose Group Chat View";

    public static final String SCREEN_COMPOSE_CHAT = "Compose Chat View";

    public static final String SCREEN_GROUP_PROFILE_EDIT_TITLE = "Group Profile Edit Title View";

    public static final String SCREEN_GROUP_MEMBERS_VIEW = "Group Chat Members View";

    public static final String SCREEN_MAGIC_WORDS_POPUP = "Magic Words Popup";

    /**
     * The TEAMS_ values follow the same rule as the ACTION_ ones: only the quoted text is sent,
     * and several of them use "Subgroup" and "Super Group" wording.
     */
    public static final String TEAMS_ADDED_USERS_TO_CHANNEL_ACTION = "Added Users to Subgroup";

    public static final String TEAMS_ADDED_USERS_TO_TEAM_ACTION = "Added Users to Super Group";

    public static final String TEAMS_ADD_FRIENDS_TO_CHANNEL_PLUS_BUTTON_PRESSED_ACTION = "Add Friends to Subgroup Plus Button Pressed";

    public static final String TEAMS_ADD_FRIENDS_TO_TEAM_PLUS_BUTTON_PRESSED_ACTION = "Add Friends to Super Group Plus Button Pressed";

    public static final String TEAMS_ADD_TO_CHANNEL_SCREEN = "Viewed Add to Subgroup Screen";

    public static final String TEAMS_ADD_TO_TEAM_SCREEN = "Viewed Add to Super Group Screen";

    public static final String TEAMS_A_TEAM_SCREEN = "Viewed Super Group Screen";

    public static final String TEAMS_CHANNEL_PRESSED_ACTION = "Subgroup Pressed";

    public static final String TEAMS_CHANNEL_SETTINGS_NAME_CHANGED_ACTION = "Subgroup Settings Name Changed";

    public static final String TEAMS_CHANNEL_SETTINGS_PRESSED_ACTION = "Subgroup Settings Pressed";

    public static final String TEAMS_CHANNEL_SETTINGS_SCREEN = "Viewed Subgroup Settings Screen";

    public static final String TEAMS_CHANNEL_VIEW_SCREEN = "Viewed Subgroup Screen";

    public static final String TEAMS_CREATED_CHANNEL_ACTION = "Created Subgroup";

    public static final String TEAMS_CREATED_TEAM_ACTION = "Created Super Group";

    public static final String TEAMS_CREATE_A_CHANNEL_BUTTON_PRESSED_ACTION = "Create A Subgroup Button Pressed";

    public static final String TEAMS_CREATE_A_CHANNEL_SCREEN = "Viewed Create a Subgroup Screen";

    public static final String TEAMS_CREATE_A_TEAM_SCREEN = "Viewed Create a Super Group Screen";

    public static final String TEAMS_DISMISSED_ADD_TO_CHANNEL_SCREEN_ACTION = "Dismissed Add to Subgroup Screen";

    public static final String TEAMS_DISMISSED_ADD_TO_TEAM_SCREEN_ACTION = "Dismissed Add to Super Group Screen";

    public static final String TEAMS_DISMISSED_START_CHANNEL_WITH_SCREEN_ACTION = "Dismissed Start Subgroup With Screen";

    public static final String TEAMS_DISMISSED_START_TEAM_WITH_SCREEN_ACTION = "Dismissed Start Super Group With Screen";

    public static final String TEAMS_ENTER_TEAM_DESCRIPTION_ACTION = "Enter Super Group Description";

    public static final String TEAMS_ENTER_TEAM_NAME_ACTION = "Enter Super Group Name";

    public static final String TEAMS_JOIN_BUTTON_PRESSED_ACTION = "Join Button Pressed";

    public static final String TEAMS_LEAVE_THIS_TEAM_BUTTON_PRESSED_ACTION = "Leave this Super Group Button Pressed";

    public static final String TEAMS_LEFT_TEAM_ACTION = "Left Team";

    public static final String TEAMS_MENTIONE_USER_IN_CHANNEL_ACTION = "Mentioned User In Subgroup";

    public static final String TEAMS_PRESSED_CREATE_BUTTON_FOR_TEAM_ACTION = "Pressed Create button for Super Group";

    public static final String TEAMS_SEND_CHANNEL_MESSAGE_ACTION = "Send Subgroup Message";

    public static final String TEAMS_SET_TEAMS_COLOR_ACTION = "Set Super Group Color";

    public static final String TEAMS_START_CHANNEL_WITH_SCREEN = "Viewed Start Subgroup With Screen";

    public static final String TEAMS_START_TEAM_WITH_SCREEN = "Viewed Start Super Group With Screen";

    public static final String TEAMS_TEAM_INVITE_LINK_COPIED_ACTION = "Super Group Invite Link Copied";

    public static final String TEAMS_TEAM_SETTINGS_ACTION = "Super Group Settings Pressed";

    public static final String TEAMS_TEAM_SETTINGS_COLOR_CHANGED_ACTION = "Super Group Settings Color Changed";

    public static final String TEAMS_TEAM_SETTINGS_DESCRIPTION_CHANGED_ACTION = "Super Group Settings Description Changed";

    public static final String TEAMS_TEAM_SETTINGS_NAME_CHANGED_ACTION = "Super Group Settings Name Changed";

    public static final String TEAMS_TEAM_SETTINGS_SCREEN = "Viewed Super Group Settings Screen";

    public static final String TEAMS_TOGGLED_BADGE_TEAM_IN_FRIENDS_TAB_BUTTON_ACTION = "Toggled Badge Super Group in Friends Tab Button";

    public static final String TEAMS_TOGGLED_CHANNEL_NOTIFICATION_BUTTON_ACTION = "Toggled Subgroup Notification Button";

    public static final String TEAMS_TOGGLED_INCLUDE_IN_CHAT_LIST_BUTTON_ACTION = "Toggled Include In Chat List Button";

    public static final String TEAMS_TYPED_IN_ADD_TO_CHANNEL_SEARCH_BAR_ACTION = "Typed in Add to Subgroup Search Bar";

    public static final String TEAMS_TYPED_IN_ADD_TO_TEAM_SEARCH_BAR_ACTION = "Typed in Add to Super Group Search Bar";

    public static final String TEAMS_TYPED_IN_START_TEAM_WITH_SEARCH_BAR_ACTION = "Typed in Start Super Group With Search Bar";

    public static final String TEAMS_TYPES_IN_START_CHANNEL_WITH_SERACH_BAR_ACTION = "Typed in Start Subgroup With Search Bar";

    /**
     * Shared by every method that reaches Analytics.with. It is written only by setContext, and by
     * identify when it is still null. It is never cleared.
     */
    private static Context context;

    /**
     * Gate checked by track and screen before they reach Analytics. It returns false, so every
     * guarded call goes ahead.
     */
    private static boolean isAnalyticsDisabled() {
        return false;
    }

    /**
     * Bare event with no properties. It uses the static context, so it depends on setContext or
     * identify having run first.
     */
    public static void track(String event) {
        if (!isAnalyticsDisabled()) {
            Analytics.with(context).track(event);
        }
    }

    /**
     * Wraps a single key/value pair in a fresh Properties object so callers need not build one for
     * the common one-property case.
     */
    public static void track(String event, String key, Object value) {
        if (!isAnalyticsDisabled()) {
            Properties properties = new Properties();
            properties.put(key, value);
            Analytics.with(context).track(event, properties);
        }
    }

    /**
     * Two-property form. If key2 equals key, the second put replaces the first value in the map.
     */
    public static void track(String event, String key, Object value, String key2, Object value2) {
        if (!isAnalyticsDisabled()) {
            Properties properties = new Properties();
            properties.put(key, value);
            properties.put(key2, value2);
            Analytics.with(context).track(event, properties);
        }
    }

    /**
     * The caller builds the Properties, as the trackX helpers below do. The map is passed straight
     * through to Analytics.
     */
    public static void track(String event, Properties properties) {
        if (!isAnalyticsDisabled()) {
            Analytics.with(context).track(event, properties);
        }
    }

    /**
     * Queues the event through track, then flushes so it is sent now rather than in a later batch.
     * This suits events recorded just before the process may stop. The flush call sits outside the
     * disabled check.
     */
    public static void trackImmediately(String event) {
        AnalyticsUtils.track(event);
        Analytics.with(context).flush();
    }

    /**
     * Same as the one-property track, followed by an immediate flush of the queue.
     */
    public static void trackImmediately(String event, String eventProperty, Object propertyValue) {
        AnalyticsUtils.track(event, eventProperty, propertyValue);
        Analytics.with(context).flush();
    }

    /**
     * Properties form of trackImmediately. The event is queued first, so the flush that follows
     * includes it.
     */
    public static void trackImmediately(String event, Properties properties) {
        AnalyticsUtils.track(event, properties);
        Analytics.with(context).flush();
    }

    /**
     * Records the screen name as an ordinary track event, not through a separate screen API. The
     * view name therefore appears alongside action events.
     */
    public static void screen(String screenName) {
        if (!isAnalyticsDisabled()) {
            Analytics.with(context).track(screenName);
        }
    }

    /**
     * Screen form with extra properties, such as the previousView entries built by
     * createPropertiesForPrevScreens.
     */
    public static void screen(String screenName, Properties properties) {
        if (!isAnalyticsDisabled()) {
            Analytics.with(context).track(screenName, properties);
        }
    }

    /**
     * Chooses between two disconnect events based on whether login credentials are stored. A user
     * who has not finished verification is counted under ACTION_DISCONNECTED_BEFORE_VERIFYING
     * instead.
     */
    public static void disconnected() {
        if (MyInfo.hasLoginCredentials()) {
            track(ACTION_DISCONNECTED);
        } else {
            track(ACTION_DISCONNECTED_BEFORE_VERIFYING);
        }
    }

    /**
     * Maps a preference key to its event name. Any key not in the list falls back to
     * ACTION_SETTING_UNKNOWN_CHANGED. For example, "private_photos" gives "Setting Changed:
     * private_photos", while "theme" gives "Setting Changed: unknown". key must be non-null
     * because equals is called on it.
     */
    public static void preferenceChanged(String key) {
        String action = ACTION_SETTING_UNKNOWN_CHANGED;
        if (key.equals("geo_push_enabled")) {
            action = ACTION_SETTING_CHANGED_GEO_PUSH_ENABLED;
        } else if (key.equals("msg_push_enabled")) {
            action = ACTION_SETTING_CHANGED_MSG_PUSH_ENABLED;
        } else if (key.equals("muc_msg_push_enabled")) {
            action = ACTION_SETTING_CHANGED_MUC_MSG_PUSH_ENABLED;
        } else if (key.equals("jidrequest_push_enabled")) {
            action = ACTION_SETTING_CHANGED_JIDREQUEST_PUSH_ENABLED;
        } else if (key.equals("private_photos")) {
            action = ACTION_SETTING_CHANGED_PRIVATE_PHOTOS;
        } else if (key.equals("public_msg_push_enabled")) {
            action = ACTION_SETTING_CHANGED_PUBLIC_MSG_PUSH_ENABLED;
        }

        // Exactly one event is sent per call, whichever branch chose the action.
        track(action);

    }

    /**
     * Ties later events to userId and traits. This is also the second place the static context
     * gets filled: only when it is still null, so a context set earlier is kept.
     */
    public static void identify(Context context, String userId, Traits traits) {
        if (!isAnalyticsDisabled()) {
            if (AnalyticsUtils.context == null) {
                // Stores the application context rather than the one passed in, so the static
                // field does not hold on to a short-lived activity.
                setContext(context.getApplicationContext());
            }
            // Passes null as the third argument, so no extra identify options are supplied.
            Analytics.with(AnalyticsUtils.context).identify(userId, traits, null);
        }
    }

    /**
     * Replaces any context stored before, including one stored by identify. Events sent after this
     * call use the new value.
     */
    public static void setContext(Context context) {
        AnalyticsUtils.context = context;
    }

    /**
     * Builds the property map for one message row without sending it. The caller picks the event,
     * such as sent or received. Optional keys appear only when their condition holds, so two
     * messages can carry different key sets.
     */
    public static Properties createPropertiesForChatHistoryRow(ContactsStateManager contactsStateManager, ChatHistoryRow row, ContactObj chatContact) {
        Properties properties = new Properties();
        // "type" starts as the row's own type and may later be overwritten with "smschat" by the
        // roster check at the end.
        properties.put("type", row.getType());
        properties.put("content", row.getContentType());
        properties.put("resent", row.isResent());

        // Exploding time and voice duration are added only when positive. A plain text message
        // with both at 0 carries neither key.
        if (row.explodingtime > 0) {
            properties.put("exploding", row.explodingtime);
        }

        if (row.voiceDuration > 0) {
            properties.put("duration", row.voiceDuration);
        }

        // Direction decides both which peer key is written and what counts as a bot. Outgoing rows
        // compare contactjid with the bot JID. Incoming rows compare senderId with the bot public
        // token. So "to" and "from" never both appear.
        if (row.isoutgoing) {
            properties.putValue("to", row.contactjid);

            // withBot is always set on the outgoing path, to true or false from the equals result.
            properties.putValue("withBot", ChatViewActivity.ZALLERIA_BOT_JID.equals(row.contactjid));
        } else {
            properties.putValue("from", row.senderId);
            // Calling equals on the constant keeps a null senderId from throwing; it simply gives
            // withBot false.
            if (ChatViewActivity.ZALLERIA_BOT_PUBLIC_TOKEN.equals(row.senderId)) {
                properties.putValue("withBot", true);
            } else {
                properties.putValue("withBot", false);
            }
        }

        // magicType is present only for magic-word rows, and gifURL only for GIF rows, so most
        // messages carry neither key.
        if (row.isMagicWord()) {
            properties.putValue("magicType", row.magicWord);
        }

        if (row.isGif()) {
            properties.putValue("gifURL", row.fullImgURL);
        }

        // With no chat contact, neither withSubgroup nor the SMS override is applied, and "type"
        // keeps the row's own value.
        if (chatContact != null) {
            properties.putValue("withSubgroup", chatContact.isChannel());
            if (AnalyticsUtils.isSmsUserInRoster(contactsStateManager, chatContact)) {
                // Overrides the earlier "type" entry. For example, a group whose roster holds one
                // phone user reports "smschat" in place of the row type.
                properties.putValue("type", "smschat");
            }
        }

        return properties;
    }

    /**
     * Returns true as soon as one roster member resolved by the contacts manager is a phone user.
     * A null contact, an unresolved roster, or an empty result all give false.
     */
    public static boolean isSmsUserInRoster(ContactsStateManager contactsStateManager, ContactObj chatContact) {
        boolean containsSmsUser = false;
        if (chatContact == null) {
            containsSmsUser = false;
        } else {
            // Works on a shallow clone of the roster set, so the lookup below reads a snapshot
            // rather than the contact's live set.
            final HashSet<String> jids = chatContact.getGroupRosterShallowClone();
            // The roster entries are looked up by JID or public token. Entries the manager cannot
            // resolve drop out and are not checked.
            List<ContactObj> contacts = contactsStateManager.getContactsByJIDOrPublicToken(jids);
            if (contacts != null && contacts.size() > 0) {
                for (ContactObj contact : contacts) {
                    if (contact.isPhoneUser()) {
                        containsSmsUser = true;
                        // Stopping at the first match is enough, because the result only says
                        // whether any member is a phone user.
                        break;
                    }
                }
            }
        }
        return containsSmsUser;
    }

    /**
     * Each argument is optional. A null name leaves its key out, and two nulls return an empty
     * Properties. For example, ("Chat List", null) yields only previousView = "Chat List".
     */
    public static Properties createPropertiesForPrevScreens(String previousScreen, String previousPreviousScreen) {
        Properties properties = new Properties();

        if (previousScreen != null)
            properties.put("previousView", previousScreen);
        if (previousPreviousScreen != null) {
            properties.put("previousPreviousView", previousPreviousScreen);
        }

        return properties;
    }

    /**
     * The type is "private" only when channelType equals ContactObj.TYPE_PRIVATE_CHANNEL. Every
     * other value, including unknown ones, is reported as "public".
     */
    public static void trackChannelCreated(String channelName, int channelType) {
        Properties properties1 = new Properties();
        properties1.putValue("subgroupName", channelName);
        properties1.putValue("type", channelType == ContactObj.TYPE_PRIVATE_CHANNEL
                ? "private" : "public");
        track(ACTION_SG_CREATED_SUBGROUP, properties1);
    }

    /**
     * Sends two events in order. First the create-button event with the group's color, name and
     * description. Then the created event with the added members rendered to one string by
     * TeamsHelper.
     */
    public static void trackTeamCreateAction(String parentColor, String parentGroupName,
                                             String parentGroupDescription, Collection<ContactObj> addedMembers) {
        Properties properties1 = new Properties();
        properties1.putValue("superGroupColor", parentColor);
        properties1.putValue("superGroupName", parentGroupName);
        properties1.putValue("superGroupDescription", parentGroupDescription);
        AnalyticsUtils.track(AnalyticsUtils.TEAMS_PRESSED_CREATE_BUTTON_FOR_TEAM_ACTION, properties1);
        AnalyticsUtils.track(AnalyticsUtils.TEAMS_CREATED_TEAM_ACTION,
                "zalleriaContactSelected", TeamsHelper.generateUsersString(addedMembers));
    }

    /**
     * Reports one reaction change. totalEmojis is the size of existingCount. totalVotesForEmoji
     * counts entries whose reaction string equals this one, skipping entries with a null reaction.
     * For example, existing reactions "a", "a", "b" with reaction "a" give totalEmojis 3 and
     * totalVotesForEmoji 2. chatContact must be non-null, since its roster count and channel flag
     * are read.
     */
    public static void trackReactionEvent(ReactionEventObj reaction, ContactObj chatContact,
                                          List<ReactionEventObj> existingCount, boolean isNewReaction, boolean fromMe) {
        Properties properties = new Properties();
        String emoji = reaction.getReaction();
        properties.putValue("emoji", emoji);
        properties.putValue("totalEmojis", existingCount.size());

        int emojiCount = 0;

        for (ReactionEventObj reactionObj : existingCount) {
            String localEmoji = reactionObj.getReaction();
            // Null reactions are skipped here instead of being compared, so a missing reaction
            // never counts as a match even when emoji is also null.
            if (localEmoji != null) {
                if (localEmoji.equals(emoji)) {
                    emojiCount++;
                }
            }
        }

        properties.putValue("totalVotesForEmoji", emojiCount);
        properties.putValue("memberCount", chatContact.getGroupRosterCount());
        properties.putValue("withSubgroup", chatContact.isChannel());

        // The two flags select one of four events. A new reaction gives Sent when fromMe is true,
        // else Received. A removal gives Removed when fromMe is true, else Received Reaction
        // Removal.
        String action;
        if (isNewReaction) {
            if (fromMe) {
                action = AnalyticsUtils.ACTION_SENT_REACTION;
            } else {
                action = AnalyticsUtils.ACTION_RECEIVED_REACTION;
            }
        } else {
            if (fromMe) {
                action = AnalyticsUtils.ACTION_REMOVED_REACTION;
            } else {
                action = AnalyticsUtils.ACTION_RECEIVED_REACTION_REMOVAL;
            }
        }

        AnalyticsUtils.track(action, properties);
    }

    /**
     * Sends the left-team event. A null description is reported as an empty string, so the
     * superGroupDescription key is always present.
     */
    public static void trackLeftTeamAction(ContactObj parentGroup) {
        Properties properties = new Properties();
        properties.putValue("superGroupName", parentGroup.getDisplayableName());
        properties.putValue("superGroupColor", parentGroup.getColor());
        properties.putValue("superGroupDescription", parentGroup.getDescription() == null ? "" : parentGroup.getDescription());
        AnalyticsUtils.track(AnalyticsUtils.TEAMS_LEFT_TEAM_ACTION, properties);
    }

    /**
     * Marks the view as a channel view. isMember is false only when the membership status is 0,
     * and any other status counts as a member.
     */
    public static void trackViewedChannel(ContactObj currentlyViewingParentContact) {
        Properties properties = new Properties();
        properties.putValue("type", "channel");
        properties.putValue("subgroupName", currentlyViewingParentContact.getDisplayableName());
        properties.putValue("isMember", (currentlyViewingParentContact.getContactOrMembershipStatus() == 0) ? false : true);
        AnalyticsUtils.track(AnalyticsUtils.TEAMS_CHANNEL_VIEW_SCREEN, properties);
    }

    /**
     * Uses the same status rule as trackViewedChannel: 0 means not a member, anything else means
     * member.
     */
    public static void trackChannelPressed(ContactObj parentContact) {
        Properties properties = new Properties();
        properties.putValue("subgroupName", parentContact.getDisplayableName());
        properties.putValue("isMember", (parentContact.getContactOrMembershipStatus() == 0) ? false : true);
        AnalyticsUtils.track(AnalyticsUtils.TEAMS_CHANNEL_PRESSED_ACTION, properties);
    }

    /**
     * Records only the subgroup's display name, without membership, because the join button is
     * pressed before joining.
     */
    public static void trackJoinButtonPressed(ContactObj parentContact) {
        Properties properties = new Properties();
        properties.putValue("subgroupName", parentContact.getDisplayableName());
        AnalyticsUtils.track(AnalyticsUtils.TEAMS_JOIN_BUTTON_PRESSED_ACTION, properties);
    }

    /**
     * Reports an XMPP error packet. packet.getError() must be non-null, because its message is
     * read without a check.
     */
    public static void trackError(Packet packet) {
        Properties properties = new Properties();
        properties.put("error", packet.getError().getMessage());
        // Any exception while rendering the XML is swallowed, so the event is still sent with just
        // the "error" key.
        try {
            properties.put("error_xml", packet.toXML());
        } catch (Exception e1) {
        }

        track(AnalyticsUtils.ACTION_XMPP_ERROR, properties);
    }

    /**
     * Reports a new group chat. memberCount adds one to the invitee count. For example, 3 invitees
     * give 4, and a null collection gives 1. withPublicUsers is true if any invitee is public, and
     * the loop stops at the first public one.
     */
    public static void trackGroupCreated(Collection<ContactObj> invitees, boolean isUsingExistingChatJid) {
        boolean isIncludingPublicUser = false;
        if (invitees != null) {
            for (ContactObj contact : invitees) {
                if (contact.isPublic()) {
                    isIncludingPublicUser = true;
                    break;
                }
            }
        }

        Properties properties = new Properties();
        properties.put("memberCount", invitees != null ? (invitees.size() + 1) : 1);
        properties.put("withPublicUsers", isIncludingPublicUser);
        properties.put("fromExistingChat", isUsingExistingChatJid);
        AnalyticsUtils.track(AnalyticsUtils.ACTION_COMPOSED_GROUP_CHAT, properties);
    }

    /**
     * Sums over any number of id lists. Null or empty lists are skipped. Each remaining list is
     * resolved through loadContacts. numberAdded counts the contacts that loaded, not the ids
     * passed. For example, lists {1,2} and null, where one of the two loaded contacts is a phone
     * user, give includedSMSUsers 1 and numberAdded 2.
     */
    public static void trackAddedUsers(ContactsStateManager contactsStateManager, List<Integer>... userLists) {
        Properties properties = new Properties();

        int includedSMSUsers = 0;
        int totalUsers = 0;

        for (List<Integer> userList : userLists) {
            if (userList != null && userList.size() > 0) {
                // Only contacts that loadContacts returns are counted, so ids it does not return
                // lower numberAdded below the total of ids given.
                final List<ContactObj> contacts = contactsStateManager.loadContacts(userList);
                for (ContactObj contactObj : contacts) {
                    if (contactObj.isPhoneUser()) {
                        includedSMSUsers++;
                    }
                    totalUsers++;
                }
            }
        }

        properties.put("includedSMSUsers", includedSMSUsers);
        properties.put("numberAdded", totalUsers);


        AnalyticsUtils.track(AnalyticsUtils.ACTION_SG_ADDED_PEOPLE_TO_SUPER_GROUP, properties);
    }

    /**
     * Sends the created-subgroup event with a richer property set than trackChannelCreated.
     * otherSubgroupCount is the number of channels the contacts manager loads for the parent group
     * at call time. The superGroupName key receives the parentGroupJid argument.
     */
    public static void trackCreatedSubgroup(BaseProximityActionBarActivity activity, String subGroupName, String parentGroupJid, ContactObj parentGroup) {
        List<ContactObj> chatList = activity.getContactsStateManager().loadChannels(parentGroup);
        Properties properties = new Properties();
        properties.put("name", subGroupName);
        properties.put("superGroupMembersCount", parentGroup.getGroupRosterCount());
        properties.put("superGroupName", parentGroupJid);
        properties.put("otherSubgroupCount", chatList.size());

        AnalyticsUtils.track(ACTION_SG_CREATED_SUBGROUP, properties);
    }
}
