/*
 * Keeps a comma-separated list of pending post-update tasks in one string preference and runs them
 * when performUpdatesAdditionalWorkIfNecessary is called with the main activity.
 * updateAdditionalWorkNeeded appends a tag, and each task handler drops its tag through
 * removeUpdateAdditionalWork once its work is done, often from inside an XMPP reply callback. Some
 * tasks remove their tag only after an error-free reply, so a failed one stays queued for the next
 * run. Most tasks queue XMPP actions on the activity; the team membership task fetches the teams
 * first, then queues a channel fetch and a member fetch per team, whose callbacks write contacts
 * through the ContactsStateManager.
 */
package com.zalleria.ui.utils;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.zalleria.dal.BodyObj;
import com.zalleria.dal.ChannelObj;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.dal.TeamInfoObj;
import com.zalleria.dal.TeamObj;
import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.fragments.ChatListFragment;
import com.zalleria.ui.fragments.GroupsAndFriendsFragment;
import com.zalleria.utils.GroupAvatarHelper;
import com.zalleria.utils.ParseHelper;
import com.zalleria.utils.PreferenceUtils;
import com.zalleria.xmpp.IQPacketCallback;

import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XPacket;
import org.jivesoftware.smackx.iqprivate.PrivateDataManager;
import org.jivesoftware.smackx.iqprivate.packet.PrivateData;
import org.jivesoftware.smackx.privacy.packet.Privacy;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONObject;

public class UpdateHelper {
  public static final String GET_NOTIFICATION_PREFERENCES = "get-notification-preferences";
  public static final String UNHIDE_ANNOUNCEMENTS = "unhide-announcements";
  public static final String TEAM_AND_CHANNELS_MEMBERSHIP = "team-and-channels-membership";
  public static final String SYNC_ADDRESS_BOOK = "sync-address-book";
  public static final String RESEND_CONTACT_SUBSCRIPTION_REQUESTS = "resend_contact_subscription_requests";
  public static final String REUPLOAD_PREFERENCES = "reupload_preferences";
  public static final String REMOVE_PHONEUSER_VCARD_FIELD = "remove_phoneuser_vcard_field";
  public static final String GET_BLOCKED_USERS = "get-blocked-users";
  public static final String CONTACTS_UPDATE_60 = "contacts-60";
  /**
   * Monitor for removeUpdateAdditionalWork, so that concurrent removals each read and rewrite the
   * stored list one at a time.
   */
  private static final Boolean lock = true;
  /**
   * Preference key whose value is the comma-separated list of pending task tags.
   */
  private static final String UPDATES_ADDITIONAL_WORK = "updateServerWork";

  /**
   * Appends without checking for duplicates. With nothing stored the tag becomes the whole list;
   * otherwise it is joined with a comma, so "a" plus "b" gives "a,b", and adding "a" again gives
   * "a,b,a".
   */
  public static void updateAdditionalWorkNeeded(Context context, String update) {
    String previousPendingUpgrades = PreferenceUtils.getStringPreference(context, UPDATES_ADDITIONAL_WORK, null);

    if (previousPendingUpgrades == null) {
      PreferenceUtils.setStringPreference(context, UPDATES_ADDITIONAL_WORK, update);
    } else {
      String allUpgrades = previousPendingUpgrades + "," + update;
      PreferenceUtils.setStringPreference(context, UPDATES_ADDITIONAL_WORK, allUpgrades);
    }
  }

  /**
   * Cuts the first substring match of the tag out of the stored list. For "a,b,c" and "b" the
   * index is 2, so the tag becomes ",b" at index 1 and the result is "a" + ",c" = "a,c". For a
   * leading match in "a,b" nothing before it is cut, leaving ",b", whose empty first element later
   * falls into the default case. Removing the only entry leaves "", which the runner treats as no
   * work.
   */
  public static void removeUpdateAdditionalWork(Context context, String update) {
    synchronized (lock) {
      String oldUpdatesString = PreferenceUtils.getStringPreference(context, UPDATES_ADDITIONAL_WORK, null);
      if (oldUpdatesString != null) {
        int indexOfUpdateString = oldUpdatesString.indexOf(update);
        if (indexOfUpdateString != -1) {
          // Also strip the separator in front of a non-leading entry
          if (indexOfUpdateString != 0) {
            update = "," + update;
            indexOfUpdateString--;
          }

          PreferenceUtils
              .setStringPreference(context, UPDATES_ADDITIONAL_WORK, oldUpdatesString.substring(0, indexOfUpdateString)
                  + oldUpdatesString.substring(indexOfUpdateString + update.length()));
        }
      }
    }
  }

  /**
   * Dispatches each stored tag in order; the loop does not wait for any queued XMPP action, so
   * tags removed in callbacks are still stored when the loop ends. Tags not listed here are
   * ignored and stay stored.
   */
  public static void performUpdatesAdditionalWorkIfNecessary(final MainActivity activity) {
    String updatesString = PreferenceUtils.getStringPreference(activity, UPDATES_ADDITIONAL_WORK, null);
    // A missing or empty list means there is nothing to run.
    if (!TextUtils.isEmpty(updatesString)) {
      String[] updates = updatesString.split(",");
      for (String update : updates) {
        switch (update) {
        case GET_NOTIFICATION_PREFERENCES:
          getNotificationPreferences(activity);
          break;

        case SYNC_ADDRESS_BOOK:
          // Requests a manual sync of the contacts authority for the app account; the tag is
          // dropped as soon as the request is made, without waiting for the sync.
          Bundle bundle = new Bundle();
          bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

          Account account = MyInfo.getAccount(activity);
          ContentResolver.requestSync(account, ContactsContract.AUTHORITY, bundle);

          removeUpdateAdditionalWork(activity, update);
          break;

        case REUPLOAD_PREFERENCES:
          // Uploads the current local preferences; the callback drops the tag on any reply, with
          // no error check.
          activity.addXMPPAction(new XMPPActions.UploadPreferencesAction(PreferenceUtils
              .generatePreferencesJson(activity), new IQPacketCallback() {
            @Override
            public void onReceive(Packet packet) {
              removeUpdateAdditionalWork(activity, REUPLOAD_PREFERENCES);
            }
          }));
          break;

        case TEAM_AND_CHANNELS_MEMBERSHIP:
          // The tag is dropped inside determineTeamsAndChannelsMembership, and only after an
          // error-free team list reply.
          determineTeamsAndChannelsMembership(activity);
          break;

        case UNHIDE_ANNOUNCEMENTS:
          // Runs synchronously: each team's announcements channel gets type 3, the value the
          // membership fetch below gives public channels, is unhidden, and when its history holds
          // exactly one entry is marked as having no chat and saved. The tag is dropped after the
          // loop.
          ContactsStateManager stateManager = activity.getContactsStateManager();
          ChatViewStateManager chatViewManager = activity.getChatViewStateManager();
          List<ContactObj> myTeams = stateManager.loadTeams();
          ContactObj announcementsChannel;
          for (ContactObj myTeam : myTeams) {
            announcementsChannel = stateManager.loadAnnouncementsChannel(myTeam);
            if (announcementsChannel != null) {
              announcementsChannel.type = 3;
              stateManager.unHideChannel(announcementsChannel);

              if (chatViewManager.getChatHistory(announcementsChannel, -1).size() == 1) {
                announcementsChannel.setHasNoChatAndRemoveCachedChat(true);
                stateManager.save(announcementsChannel);
              }
            }
          }
          removeUpdateAdditionalWork(activity, UNHIDE_ANNOUNCEMENTS);
          break;

        case RESEND_CONTACT_SUBSCRIPTION_REQUESTS:
          // No work is left for this tag and for CONTACTS_UPDATE_60 below, so both are simply
          // dropped.
          removeUpdateAdditionalWork(activity, update);
          break;

        case REMOVE_PHONEUSER_VCARD_FIELD:
          // Strips the PHONEUSER field from the user's own vCard. With no vCard, or with remove
          // returning null because the field was absent, the task is already done; otherwise the
          // vCard is stored locally and uploaded.
          ContactObj myContact = MyInfo.getMyContact(activity);
          VCard vCard = myContact.getParsedVCard();

          if (vCard == null || vCard.getOtherSimpleFields().remove("PHONEUSER") == null) {
            removeUpdateAdditionalWork(activity, update);
          } else {
            activity.getContactsStateManager().setMyVCard(myContact, vCard, false);

            activity.addXMPPAction(new XMPPActions.UploadMyVCardAction(activity, vCard, new IQPacketCallback() {
              @Override
              public void onReceive(Packet packet) {
                // The tag is dropped only when the reply carries no error and is not an IQ of type
                // error, so a failed upload is retried next run.
                if (packet.getError() == null && !(packet instanceof IQ && ((IQ) packet).getType() == IQ.Type.error)) {
                  removeUpdateAdditionalWork(activity, REMOVE_PHONEUSER_VCARD_FIELD);
                }
              }
            }));
          }
          break;

        case GET_BLOCKED_USERS:
          // On an error-free Privacy reply, each entry of the list named "lynkjidblocklist-" plus
          // the user's JID has its value marked blocked in preferences. The tag is dropped on
          // every reply, even an error.
          activity.addXMPPAction(new XMPPActions.GetBlockedUsersAction(new IQPacketCallback() {
            @Override
            public void onReceive(Packet packet) {
              if (packet.getError() == null) {
                if (packet instanceof Privacy) {
                  List<PrivacyItem> blockedJidItems = ((Privacy) packet).getPrivacyList("lynkjidblocklist-"
                      + MyInfo.getMyJID());

                  for (PrivacyItem blockedJidItem : blockedJidItems) {
                    String blockedJid = blockedJidItem.getValue();
                    PreferenceUtils.setUserIsBlocked(activity, blockedJid, true);
                  }
                }
              }

              removeUpdateAdditionalWork(activity, GET_BLOCKED_USERS);
            }
          }));
          break;

        case CONTACTS_UPDATE_60:
          removeUpdateAdditionalWork(activity, CONTACTS_UPDATE_60);
          break;

        default:
          break;
        }
      }
    }
  }

  /**
   * Queues a super-group fetch; on an error-free reply each parsed team is created or updated as a
   * contact, cached for the groups fragment, and gets two more queued fetches: its channels and
   * its members. Teams are handled one at a time in the order parsed, but the per-team replies
   * arrive independently of each other.
   */
  public static void determineTeamsAndChannelsMembership(final BaseProximityInterface activity) {
    activity.addXMPPAction(new XMPPActions.FetchSuperGroupsAction(new IQPacketCallback() {
      @Override
      public void onReceive(Packet packet) {
        if (packet.getError() == null && !(packet instanceof IQ && ((IQ) packet).getType() == IQ.Type.error)) {
          List<TeamInfoObj> teamsInfo = ParseHelper.getTeamsInfo(packet);

          for (final TeamInfoObj teamInfo : teamsInfo) {
            final ContactObj teamContact;

            // An unknown team JID is written as a new bare team; a known one has its name, color
            // and description refreshed and is saved.
            ContactObj teamContactTemp = activity.getContactsStateManager().getContactByJIDOrPublicToken(teamInfo.jid);

            if (teamContactTemp == null) {
              teamContact = activity.getContactsStateManager().writeBareTeam(teamInfo.jid, teamInfo.name,
                  teamInfo.color, teamInfo.description, null, true, true);
            } else {
              teamContact = teamContactTemp;
              teamContact.setSubject(teamInfo.name);
              teamContact.setColor(teamInfo.color);
              teamContact.setDescription(teamInfo.description);
              // Membership is only raised here: a contact already at status 5 is not re-added to
              // its roster, and any other status is set to 5 after the user's JID is added.
              if (teamContact.getContactOrMembershipStatus() != 5) {
                teamContact.addToGroupRosterIfNotAlready(MyInfo.getMyJID());
                teamContact.setContactOrMembershipStatus(5);
              }

              activity.getContactsStateManager().save(teamContact);
            }

            // Updates the cached team list and flags the fragments for refresh so the new data is
            // shown.
            GroupsAndFriendsFragment.addOrUpdateCachedTeam(teamContact);
            ContactsStateManager.setPendingFragmentsUpdate();

            // The channel reply first stores the team's channel JIDs on the team contact, joined
            // by commas, so channels c1 and c2 give "c1,c2". Each channel then gets type 3 if
            // public, else 4.
            activity.addXMPPAction(new XMPPActions.FetchSubgroupsAction(teamInfo.jid, new IQPacketCallback() {
              @Override
              public void onReceive(Packet packet) {
                if (packet.getError() == null && !(packet instanceof IQ && ((IQ) packet).getType() == IQ.Type.error)) {
                  TeamObj team = ParseHelper.getTeam(packet);

                  String[] channelIDs = new String[team.channelsList.size()];
                  int counter = 0;
                  for (ChannelObj channel : team.channelsList) {
                    channelIDs[counter] = channel.getJid();
                    counter++;
                  }

                  // Looked up again at reply time, and skipped if the contact is no longer found.
                  ContactObj teamContact = activity.getContactsStateManager().getContactByJIDOrPublicToken(
                      teamInfo.jid);
                  if (teamContact != null) {
                    teamContact.teamIDs = TextUtils.join(",", channelIDs);
                    activity.getContactsStateManager().save(teamContact);
                  }

                  for (ChannelObj channel : team.channelsList) {
                    int type;

                    if (channel.isPublic())
                      type = 3;
                    else
                      type = 4;

                    ContactObj channelContact = activity.getContactsStateManager().getContactByJIDOrPublicToken(
                        channel.getJid());
                    if (channelContact != null) {
                      channelContact.type = type;
                      channelContact.setSubject(channel.getChannelName());
                      channelContact.teamIDs = team.teamJID;
                      channelContact.setColor(teamInfo.color);
                      channelContact.setTeamNameForChannel(teamInfo.name);

                      // A channel's membership is raised to 5 only when the server reports the
                      // user as a member; it is never lowered here.
                      if (channel.amMemberOf() && channelContact.getContactOrMembershipStatus() != 5) {
                        channelContact.addToGroupRosterIfNotAlready(MyInfo.getMyJID());
                        channelContact.setContactOrMembershipStatus(5);
                      }

                      activity.getContactsStateManager().save(channelContact);

                      GroupAvatarHelper.removeGroupAvatar((Context) activity, channelContact);

                      // The chat list entry is refreshed only for channels that already have a
                      // chat.
                      if (channelContact.hasChat()) {
                        ChatListFragment.updateChatContact(channelContact);
                      }
                    } else {
                      // An unknown channel is written as a new bare contact carrying the server's
                      // membership flag.
                      activity.getContactsStateManager().writeBareChannel(channel.getJid(), channel.getChannelName(),
                          team.teamJID, teamInfo.name, type, teamInfo.color, channel.amMemberOf());
                    }

                    ContactsStateManager.setPendingFragmentsUpdate();
                  }
                }
              }
            }));

            // The member reply is raw text; the span from the first "<members>" to the last
            // "</members>" is parsed. For "x<members>A</members>y" the start is 1 and the closing
            // tag starts at 11, so substring(1, 21) yields "<members>A</members>". A body lacking
            // either tag leaves the roster unchanged.
            activity.addXMPPAction(new XMPPActions.FetchSuperGroupMembersAction(teamInfo.jid, new IQPacketCallback() {
              @Override
              public void onReceive(Packet packet) {
                if (packet.getError() == null && !(packet instanceof IQ && ((IQ) packet).getType() == IQ.Type.error)) {
                  if (packet instanceof XPacket) {
                    String body = ((XPacket) packet).getBody();

                    int teamMembersStart = body.indexOf("<members>");
                    int teamMembersEnd = body.lastIndexOf("</members>");
                    List<BodyObj> teamMembers;

                    if (teamMembersStart != -1 && teamMembersEnd != -1) {
                      // 10 is the length of the closing "</members>" tag
                      teamMembers = ParseHelper.getTeamMembers(body.substring(teamMembersStart, teamMembersEnd + 10));
                      activity.getContactsStateManager().updateTeamRoster(teamMembers, teamInfo.jid);
                    }
                  }
                }
              }
            }));
          }

          // Dropped once every team's fetches are queued, whatever their later replies turn out to
          // be.
          removeUpdateAdditionalWork((Context) activity, TEAM_AND_CHANNELS_MEMBERSHIP);
        }
      }
    }));
  }

  /**
   * Merges server and local notification preferences. The server's JSON is read from the "body"
   * element of the private data; every local value overwrites the server value for the same key,
   * then every merged key is written back locally as a boolean. Server {a:false, b:true} with
   * local {a:true} gives {a:true, b:true}, sets b locally, and uploads the merged object when it
   * has any keys.
   */
  public static void getNotificationPreferences(final MainActivity activity) {
    activity.addXMPPAction(new XMPPActions.GetPreferencesAction(new IQPacketCallback() {
      @Override
      public void onReceive(Packet packet) {
        if (packet.getError() == null) {
          if (packet instanceof PrivateDataManager.PrivateDataResult) {
            PrivateData privateData = ((PrivateDataManager.PrivateDataResult) packet).getPrivateData();
            String privateDataXmlString = privateData.toXML().toString();
            String preferencesString = ParseHelper.parseElementValueFromXML(privateDataXmlString, "body");

            if (preferencesString != null) {
              try {
                JSONObject serverPreferencesJSON = new JSONObject(preferencesString);
                JSONObject localPreferencesJSON = PreferenceUtils.generatePreferencesJson(activity);
                Iterator<String> keys = localPreferencesJSON.keys();
                String key;

                while (keys.hasNext()) {
                  key = keys.next();
                  serverPreferencesJSON.put(key, localPreferencesJSON.getBoolean(key));
                }

                keys = serverPreferencesJSON.keys();
                while (keys.hasNext()) {
                  key = keys.next();
                  PreferenceUtils.setBooleanPreference(activity, key, serverPreferencesJSON.getBoolean(key));
                }

                if (serverPreferencesJSON.length() > 0) {
                  activity.addXMPPAction(new XMPPActions.UploadPreferencesAction(serverPreferencesJSON));
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }

          removeUpdateAdditionalWork(activity, GET_NOTIFICATION_PREFERENCES);
        }
      }
    }));
  }
}
