/*
 * Runs the team (super group) and channel (subgroup) flows for one activity: each method queues an
 * XMPP action on the activity, and its callback checks the reply for an error before it updates
 * local contacts through the contacts state manager. After that, the callback shows an error,
 * closes the progress dialog or opens the channel in ChatViewActivity. The progressDialog field is
 * shared state: showProgressDialog opens it before a request and stopProgressDialog closes it from
 * the callbacks. Static helpers colour channel names and icons with the team colour, tint the
 * action bar and status bar, and build name strings. The two channel icon drawables are cached
 * statically and shared by all instances.
 */
package com.zalleria.ui.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalleria.R;
import com.zalleria.dal.BodyObj;
import com.zalleria.dal.ChannelObj;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.dal.TeamObj;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.ColorChooserActivity;
import com.zalleria.ui.fragments.ChatListFragment;
import com.zalleria.ui.fragments.GroupsAndFriendsFragment;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.GroupAvatarHelper;
import com.zalleria.utils.ParseHelper;
import com.zalleria.utils.ProximityPreferenceUtils;
import com.zalleria.xmpp.IQPacketCallback;
import com.zalleria.xmpp.MessagePacketListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.packet.XPacket;
import org.json.JSONObject;

public class TeamsHelper {
	public static final int MULTIPLE_CONTACTS_SELECTED_RESULT = 1201;
	public static final int CREATE_CHANNEL_RESULT = 1202;
	/**
	 * Gap in dp between a channel icon and its text; applyLeftDrawable converts it to pixels for
	 * each text view.
	 */
	private static final int CHANNEL_ICON_HORIZONTAL_PADDING = 6;

	/**
	 * Loaded lazily the first time a public or private channel is drawn, then shared;
	 * applyLeftDrawable tints a mutated copy so the cached drawable keeps its own colours.
	 */
	private static Drawable publicChannelDrawable;
	private static Drawable privateChannelDrawable;


	/**
	 * Supplies the context, the contacts state manager and the XMPP action queue that every
	 * instance method relies on.
	 */
	private BaseProximityActionBarActivity activity;
	/**
	 * Both badge sizes are converted from dp (20 and 14) once in the constructor so
	 * updateUnreadBadgeView does no conversion per row.
	 */
	private int numberBadgeMinWidthAndHeight;
	private int dotBadgeWidthAndHeight;
	/**
	 * Holds the dialog from the latest showProgressDialog call; stopProgressDialog cancels it and
	 * resets the field to null.
	 */
	private ProgressDialog progressDialog;

	public TeamsHelper(BaseProximityActionBarActivity activity)
	{
		this.activity=activity;
		numberBadgeMinWidthAndHeight= ViewUtils.getPxFromDP(activity, 20);
		dotBadgeWidthAndHeight=ViewUtils.getPxFromDP(activity, 14);
	}

	public BaseProximityActionBarActivity getBaseActivity() {
		return activity;
	}

	public Context getContext() {
		return getBaseActivity();
	}

	/**
	 * The spinner can't be cancelled by the user, so it stays until stopProgressDialog runs; each
	 * call replaces the stored reference.
	 */
	public void showProgressDialog(String message) {
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	/**
	 * Called from an XMPP reply in transformToSuperGroup, so the dialog is built inside
	 * runOnUiThread; the passed activity only posts the work, while the dialog itself is built on
	 * getBaseActivity. The button closes the dialog before showChannel, and showChannel does
	 * nothing when contact is null.
	 */
	public void showSuperGroupCongrats(final ContactObj contact,final String teamJID, final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View view = prepareSuperGroupCongratsView();
				final AlertDialog alertDialog = new AlertDialog.Builder(getBaseActivity())
						.setView(view)
						.create();
				TextView button = (TextView) view.findViewById(R.id.super_groups_button);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (alertDialog != null) {
							alertDialog.dismiss();
						}
						showChannel(contact, teamJID);
					}
				});
				alertDialog.show();
			}
		});
	}

	/**
	 * Sizes the congratulation image to 6/8 of the screen width, keeping its drawable's aspect
	 * ratio, and shrinks each pair of text lines to one shared size.
	 */
	protected View prepareSuperGroupCongratsView() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.super_groups_congrats, null);

		// change image width and height
		int desiredImageWidth = (int)(6*ViewUtils.getScreenWidth(activity)/8.);
		ImageView imageView = (ImageView) view.findViewById(R.id.super_groups_image);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();

		// An unspecified measure yields the image's natural size, which supplies the aspect ratio
		// used next.
		imageView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		layoutParams.width = desiredImageWidth;
		// Integer math keeps the proportion: a natural 400x300 image at 810 px wide gets
		// 810*300/400 = 607 px height.
		layoutParams.height = (desiredImageWidth*imageView.getMeasuredHeight())/imageView.getMeasuredWidth();
		imageView.setLayoutParams(layoutParams);

		// resize text to fit desired width
		int desiredTextWidth = (int)(5.5f*ViewUtils.getScreenWidth(activity)/8.0f);
		TextView superGroupTitle1 = (TextView) view.findViewById(R.id.super_groups_title_1);
		// Only the first line of each pair is measured; the second line copies its fitted size so
		// the two lines match.
		float textSizeInPx = correctWidth(superGroupTitle1, desiredTextWidth);
		TextView superGroupTitle2 = (TextView) view.findViewById(R.id.super_groups_title_2);
		superGroupTitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPx);

		TextView superGroupMessage1 = (TextView) view.findViewById(R.id.super_groups_message_1);
		textSizeInPx = correctWidth(superGroupMessage1, desiredTextWidth);
		TextView superGroupMessage2 = (TextView) view.findViewById(R.id.super_groups_message_2);
		superGroupMessage2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPx);

		return view;
	}

	/**
	 * resizes textview text size to fit desired width
	 *
	 * @param textView textview to resize
	 * @param desiredWidth maximum desired width of text
	 * @return the set text size
	 */
	private float correctWidth(TextView textView, int desiredWidth) {
		Paint paint = new Paint();
		Rect bounds = new Rect();

		paint.setTypeface(textView.getTypeface());
		// Starts from the view's current size in pixels and drops 1 px per pass, re-measuring the
		// text bounds each time until the width is at most desiredWidth.
		float textSize = textView.getTextSize();
		paint.setTextSize(textSize);
		String text = textView.getText().toString();
		paint.getTextBounds(text, 0, text.length(), bounds);
		while (bounds.width() > desiredWidth) {
			textSize--;
			paint.setTextSize(textSize);
			paint.getTextBounds(text, 0, text.length(), bounds);
		}
		// Set in pixels so the returned value can be applied unchanged to the sibling view without
		// sp scaling.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		return textSize;
	}


	/**
	 * Resetting the field makes further calls no-ops until a new dialog is shown.
	 */
	public void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog =null;
		}
	}

	/**
	 * Resolves the contact IDs to contacts and queues the invite. A reply counts as success only
	 * when it has no error and is not an IQ of type error. Both callback paths and the analytics
	 * event are skipped when callback is null.
	 */
	public void inviteToTeam(final String teamJID, List<Integer> contactIds, final OnInvitedToTeamCallback callback) {
		List<ContactObj> invitees = getBaseActivity().getContactsStateManager().loadContacts(contactIds);
		getBaseActivity().addXMPPAction(new XMPPActions.InviteToSuperGroupAction(teamJID,
				invitees, new IQPacketCallback() {
			@Override
			public void onReceive(Packet packet) {
				if (callback != null) {
					if ((packet.getError() == null) && !(packet instanceof IQ && (((IQ) packet).getType() == IQ.Type.error))) {
						callback.onInvited();
						AnalyticsUtils.track("Added Members to Super Group");
					} else {
						callback.onFailure();
					}
				}
			}
		}));
	}

	/**
	 * An empty or null name returns before any dialog is shown. The new team gets a generated JID,
	 * the contact's display name and a random team colour, and it is sent together with the
	 * contact's JID and the new subgroup name and visibility.
	 */
	public void transformToSuperGroup(final ContactObj contact, final String newGroupName, final boolean newSubgroupIsPublic) {
		if (newGroupName == null || newGroupName.length() == 0) {
			return;
		}
		showProgressDialog(getContext().getString(R.string.creating_supergroup));
		getBaseActivity().addXMPPAction(new XMPPActions.CreateSuperGroupAction(
				ContactsStateManager.generateGroupJID(), contact.getDisplayableName(),
				ColorChooserActivity.getRandomTeamColor(),
				null, contact.getJid(), newGroupName, newSubgroupIsPublic, new IQPacketCallback() {

			@Override
			public void onReceive(final Packet packet) {

				// Same success rule as the other replies: no packet error and not an IQ of type
				// error.
				if ((packet.getError() == null) && !(packet instanceof IQ && (((IQ) packet).getType() == IQ.Type.error))) {
					final TeamObj team = ParseHelper.getTeam(packet);
					// Runs before the lookup below so the team and its channels are already
					// written to local contacts.
					processSubgroups(team);

					// choose subgroup that was transformed from team
					ContactObj createdSubGroup = null;
					// Clears each channel's cached avatar and picks the channel whose name equals
					// newGroupName as the one to open; it stays null if no name matches.
					if (team.channelsList != null && team.channelsList.size() > 0) {
						for (ChannelObj channelObj: team.channelsList) {
							ContactObj contactObj = getContactsStateManager().getContactByJIDOrPublicToken(channelObj.getJid());
							GroupAvatarHelper.removeGroupAvatar(getBaseActivity(), contactObj);
							if (newGroupName.equals(channelObj.getChannelName())) {
								createdSubGroup = contactObj;
							}
						}
					}

					stopProgressDialog();
					showSuperGroupCongrats(createdSubGroup, team.teamJID, getBaseActivity());
					// With a null createdSubGroup this returns -1 and changes no colours.
					initChannelTheme(getBaseActivity(), createdSubGroup);
				} else {
					// Error handling is posted to the UI thread and skipped once the activity is
					// finishing, so no dialog opens on a closing screen.
					getBaseActivity().runOnUiThread(new Runnable() {public void run() {
						stopProgressDialog();
						if(!getBaseActivity().isFinishing()) {
							// A conflict condition means the name is taken; any other error
							// condition uses the generic string; a reply with no error object (an
							// IQ of type error) gets the "does not exist" message.
							if(packet.getError()!=null) {
								if(packet.getError().getCondition().equals(XMPPError.Condition.conflict.toString()))
									AndroidUtil.showErrorMessage(getContext(),"'"+newGroupName+"' already exists in this Super Group");
								else
									AndroidUtil.showErrorMessage(getContext(),getBaseActivity().getResources().getString(R.string.cant_create_a_subgroup,newGroupName));
							} else
								AndroidUtil.showErrorMessage(getContext(),"Super Group does not exist");
						}
					}});
				}
			}
		}));
	}

	/**
	 * Queues the subgroup creation; on success it updates or writes the channel contact, links it
	 * to the team contact and opens it. Nothing is updated or opened when the team contact isn't
	 * stored locally.
	 */
	public void createChannel(
			final String teamJID,
			final String channelName,
			final int channelType,
			final ContactObj contact,
			List<Integer> contactIds) {
		List<ContactObj> invitees
				= getBaseActivity().getContactsStateManager().loadContacts(contactIds);
		getBaseActivity().addXMPPAction(
				new XMPPActions.CreateSubgroupAction(teamJID, channelName, channelType,
						invitees, new IQPacketCallback() {
					@Override
					public void onReceive(final Packet packet) {
						if ((packet.getError() == null) && !(packet instanceof IQ && (((IQ) packet).getType() == IQ.Type.error))) {
							ChannelObj channel = ParseHelper.getChannel(packet);
							ContactObj channelContact = getBaseActivity().getContactsStateManager().getContactByJIDOrPublicToken(channel.getJid());
							ContactObj teamContact = getBaseActivity().getContactsStateManager().getContactByJIDOrPublicToken(teamJID);
							if (teamContact != null) {
								if (channelContact != null) {
									// The channel takes its type, name, parent team JID, colour
									// and team name from the request and the team contact.
									channelContact.type = channelType;
									channelContact.setSubject(channelName);
									channelContact.teamIDs = teamJID;
									channelContact.setColor(teamContact.getColor());
									channelContact.setTeamNameForChannel(teamContact.getSubject());
									// Membership status 5 is set at most once, and the own JID is
									// added to the roster together with it.
									if (channelContact.getContactOrMembershipStatus() != 5) {
										channelContact.addToGroupRosterIfNotAlready(MyInfo.getMyJID());
										channelContact.setContactOrMembershipStatus(5);
									}
									GroupAvatarHelper.removeGroupAvatar(getBaseActivity(), channelContact);

									if (channelContact.hasChat()) {
										ChatListFragment.updateChatContact(channelContact);
									}
									getBaseActivity().getContactsStateManager().save(channelContact);
								} else {
									// A channel missing locally is written fresh with the
									// membership flag true, since the creator belongs to it.
									channelContact = getBaseActivity().getContactsStateManager().writeBareChannel(channel.getJid(), channelName,
											teamJID,	teamContact.getSubject(), channelType, teamContact.getColor(), true);
								}

								// On a team contact, teamIDs is a comma-separated list of channel
								// JIDs. Example: "a@x" becomes "a@x,b@x", and a JID already in the
								// string is not appended again.
								if (teamContact.teamIDs == null) {
									teamContact.teamIDs = channel.getJid();
								} else if (!teamContact.teamIDs.contains(channel.getJid())) {
									teamContact.teamIDs = teamContact.teamIDs + "," + channel.getJid();
								}
								getBaseActivity().getContactsStateManager().save(teamContact);
								stopProgressDialog();
								showChannel(channelContact, teamJID);
							}
						} else {
							getBaseActivity().runOnUiThread(new Runnable() {public void run() {
								stopProgressDialog();
								if(!getBaseActivity().isFinishing()){

									if(packet.getError()!=null) {
										if(packet.getError().getCondition().equals(XMPPError.Condition.conflict.toString()))
											AndroidUtil.showErrorMessage(getContext(),"'"+channelName+"' already exists in this Super Group");
										else
											AndroidUtil.showErrorMessage(getContext(),getBaseActivity().getResources().getString(R.string.cant_create_a_subgroup, channelName));
									} else
										AndroidUtil.showErrorMessage(getContext(),"Super Group does not exist");
								}
							}});
						}
					}
				}));

		// Tracked as soon as the request is queued, before any reply arrives.
		AnalyticsUtils.trackChannelCreated(channelName, channelType);
	}

	/**
	 * A null channel does nothing. The intent reuses an existing ChatViewActivity (CLEAR_TOP) and
	 * asks it to open the drawer without animation.
	 */
	public void showChannel(final ContactObj channel, final String teamJID) {
		if(channel != null) {
			final Intent intent = new Intent(getBaseActivity(), ChatViewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("CONTACT_ID", channel.getId());
			intent.putExtra("OPEN_DRAWER", ChatViewActivity.OPEN_DRAWER_YES_NOT_ANIMATED);
			intent.putExtra("CLOSE_DRAWER", true);

			// The animation bundle is used only on API 16 and later, where startActivity accepts
			// an options bundle.
			final Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(getBaseActivity(),
					R.anim.fade_in_subgroup, R.anim.fade_out_instant_with_delay).toBundle();
			//open chat view activity with preview history
			if (channel.getContactOrMembershipStatus() != 5) {
				// A channel whose status isn't 5 gets its local history and pending special
				// messages cleared and saved, then loads a preview of the server history.
				ChatViewActivity.clearHistoryForContact(channel);
				channel.pendingSpecialMsgIdsAndTimestampsMap = new JSONObject();
				getBaseActivity().getContactsStateManager().save(channel);
				getBaseActivity().addXMPPAction(new XMPPActions.PreviewSubgroupHistoryAction(teamJID, channel.getSubject(), new IQPacketCallback() {
					@Override
					public void onReceive(Packet packet) {
						if ((packet.getError() == null) && !(packet instanceof IQ && (((IQ) packet).getType() == IQ.Type.error))) {
							// The bundled history is parsed and processed before the activity
							// starts, so the chat opens with those messages; on an error reply the
							// chat is not opened.
							List<Packet> messages = MessagePacketListener.parseBundledMessagesPacket(packet);
							MessagePacketListener.processHistoryMessages(messages, getBaseActivity().getXMPPBinder(), teamJID, false, false);

							if (android.os.Build.VERSION.SDK_INT >= 16) {
								getBaseActivity().startActivity(intent, bundle);
							} else {
								getBaseActivity().startActivity(intent);
							}
						} else {
							AndroidUtil.showErrorMessage(getContext(), "Server error");
						}
					}
				}));
			} else {
				if (android.os.Build.VERSION.SDK_INT >= 16) {
					getBaseActivity().startActivity(intent, bundle);
				} else {
					getBaseActivity().startActivity(intent);
				}
			}

			// Counted when the channel is requested, even if the preview request later fails.
			AnalyticsUtils.trackChannelPressed(channel);
		}
	}

	/**
	 * Same as inviteToTeam, except an empty ID list shows a toast and sends nothing.
	 */
	public void addMembersToTeam(final String teamJID, List<Integer> contactIds, final OnInvitedToTeamCallback callback) {
		if (contactIds.size() < 1) {
			Toast.makeText(getBaseActivity(), R.string.expandSuperGroupPeopleRequired, Toast.LENGTH_SHORT).show();
		} else {
			List<ContactObj> invitees =
					getBaseActivity().getContactsStateManager().loadContacts(contactIds);
			getBaseActivity().addXMPPAction(new XMPPActions.InviteToSuperGroupAction(teamJID, invitees,
					new IQPacketCallback() {
				@Override
				public void onReceive(Packet packet) {
					if (callback != null) {
						if ((packet.getError() == null) && !(packet instanceof IQ && (((IQ) packet).getType() == IQ.Type.error))) {
							callback.onInvited();
							AnalyticsUtils.track("Added Members to Super Group");
						} else {
							callback.onFailure();
						}
					}
				}
			}));
		}
	}

	public void joinChannel(final ContactObj team, final ContactObj channel) {
		//first, clear history
		ChatViewActivity.clearHistoryForContact(channel);
		ChatViewActivity.setNeedClearMessagesAdapter();
		channel.pendingSpecialMsgIdsAndTimestampsMap = new JSONObject();
		getBaseActivity().getContactsStateManager().save(channel);

		final String teamJID = team.getJid();
		String channelName = channel.getChannelName();
		getBaseActivity().addXMPPAction(new XMPPActions.JoinSubgroupAction(teamJID, channelName, new IQPacketCallback() {

			@Override
			public void onReceive(Packet packet) {
				if ((packet.getError() == null) && !(packet instanceof IQ && (((IQ) packet).getType() == IQ.Type.error))) {
					// The contact is fetched again because the stored copy may have changed while
					// the request was pending.
					ContactObj channelContact = getBaseActivity().getContactsStateManager().getContactByJIDOrPublicToken(channel.getJid());
					if (channelContact != null) {
						if (channelContact.getContactOrMembershipStatus() != 5) {
							channelContact.addToGroupRosterIfNotAlready(MyInfo.getMyJID());
							channelContact.setContactOrMembershipStatus(5);
						}
						if (channelContact.hasChat()) {
							ChatListFragment.updateChatContact(channelContact);
						}
						getBaseActivity().getContactsStateManager().save(channelContact);
					}
					// Status is now 5, so showChannel opens the chat directly; a missing contact
					// opens nothing.
					showChannel(channelContact, teamJID);
				} else {
					getBaseActivity().runOnUiThread(new Runnable() {public void run() {
						if(!getBaseActivity().isFinishing()){
							AndroidUtil.showErrorMessage(getBaseActivity(), "Server error");
						}
					}});
				}
			}
		}));
	}


	/**
	 * Syncs local contacts with a parsed team. The team contact's teamIDs is replaced by all
	 * channel JIDs (channels a and b give "a,b"; no channels give ""). Each channel is then
	 * updated or written bare. Nothing happens when the team contact is missing locally.
	 */
	public void processSubgroups(TeamObj team) {
		String[] channelIDs = new String[team.channelsList.size()];
		int i = 0;
		for(ChannelObj channel : team.channelsList) {
			channelIDs[i] = channel.getJid();
			i++;
		}

		ContactObj teamContact = getContactsStateManager().getContactByJIDOrPublicToken(team.teamJID);
		if (teamContact != null) {
			teamContact.teamIDs = TextUtils.join(",", channelIDs);
			getContactsStateManager().save(teamContact);

			for(ChannelObj channel : team.channelsList) {
				ContactObj channelContact = getContactsStateManager().getContactByJIDOrPublicToken(channel.getJid());

				int channelType;
				if (channel.isPublic()) {
					// applyTeamThemeToTextView picks the channel icon from these same types.
					channelType = ContactObj.TYPE_PUBLIC_CHANNEL;
				} else {
					channelType = ContactObj.TYPE_PRIVATE_CHANNEL;
				}

				boolean channelMemberCountChanged = false;
				if(channelContact != null) {
					// Read before the type is overwritten so a contact turning into a channel can
					// trigger an avatar refresh.
					boolean wasNotChannel = !channelContact.isChannel();
					channelContact.type = channelType;
					channelContact.setSubject(channel.getChannelName());
					channelContact.teamIDs = team.teamJID;
					// The return value is used as a flag for whether the colour changed.
					boolean colorChanged = channelContact.setColor(teamContact.getColor());
					channelContact.setTeamNameForChannel(teamContact.getSubject());

					// Membership is only added here, never removed; a channel the user isn't in
					// keeps its current status.
					if (channel.amMemberOf() && (channelContact.getContactOrMembershipStatus() != 5)) {
						channelContact.addToGroupRosterIfNotAlready(MyInfo.getMyJID());
						channelMemberCountChanged = true;
						channelContact.setContactOrMembershipStatus(5);
					}
					getContactsStateManager().save(channelContact);

					// Avatars are cleared only when the membership, the type or the colour
					// changed.
					if (channelMemberCountChanged || wasNotChannel || colorChanged) {
						//icon might have changed
						GroupAvatarHelper.removeGroupAvatar(getBaseActivity(), channelContact);
					}

					if (channelContact.hasChat()) {
						ChatListFragment.updateChatContact(channelContact);
					}
				} else {
					getContactsStateManager().writeBareChannel(channel.getJid(), channel.getChannelName(),
							team.teamJID, teamContact.getSubject(), channelType, teamContact.getColor(), channel.amMemberOf());
				}
				// Flagged once for each channel processed.
				ContactsStateManager.setPendingFragmentsUpdate();
			}
		}
	}

	/**
	 * Count above 0 with the mention/reaction field set shows the number in a pill at least 20 dp
	 * tall and wide, for example "3". Count above 0 without it shows an empty 14 dp dot. A count
	 * of 0 or less hides the badge.
	 */
	public void updateUnreadBadgeView(TextView badgeView, ContactObj contact) {
		if (contact.getUnreadCount() > 0) {
			if (contact.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids != null) {
				ViewGroup.LayoutParams layoutParams = badgeView.getLayoutParams();
				layoutParams.height = numberBadgeMinWidthAndHeight;
				layoutParams.width =  ViewGroup.LayoutParams.WRAP_CONTENT;
				badgeView.setMinimumWidth(numberBadgeMinWidthAndHeight);
				badgeView.setText(String.valueOf(contact.getUnreadCount()));
				badgeView.setVisibility(View.VISIBLE);
			} else {
				ViewGroup.LayoutParams layoutParams = badgeView.getLayoutParams();
				layoutParams.height = dotBadgeWidthAndHeight;
				layoutParams.width =  dotBadgeWidthAndHeight;
				badgeView.setMinimumWidth(dotBadgeWidthAndHeight);
				badgeView.setText("");
				badgeView.setVisibility(View.VISIBLE);
			}
		} else {
			badgeView.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a JID found in the stored set causes a write and a teams refresh; otherwise nothing
	 * changes.
	 */
	public void markAsOpened(ContactObj superGroup) {
		Set<String> unopenedTeamJIDs = ProximityPreferenceUtils.getUnopenedTeamJIDs(getBaseActivity());
		if (unopenedTeamJIDs.contains(superGroup.getJid())) {
			unopenedTeamJIDs.remove(superGroup.getJid());
			ProximityPreferenceUtils.setUnopenedTeamJIDs(getBaseActivity(), unopenedTeamJIDs);
			GroupsAndFriendsFragment.setRefreshTeamsContentChanged();
		}
	}

	/**
	 * Non-members are first invited to the team; only after success are all selected IDs invited
	 * to the channel. A failed team invite just closes the dialog. A channel's teamIDs holds its
	 * team JID, so it serves as the team lookup key here.
	 */
	public void addUsersToSubGroup(ArrayList<Integer> membersContactsIds, ArrayList<Integer> nonMembersContactsIds, final ContactObj contact) {
		showProgressDialog(getContext().getString(R.string.adding_members_in_progress));
		if (nonMembersContactsIds.size() > 0) {
			final ArrayList<Integer> allContactsIDs = new ArrayList<Integer>();
			allContactsIDs.addAll(membersContactsIds);
			allContactsIDs.addAll(nonMembersContactsIds);
			final ContactObj team = getContactsStateManager().getContactByJIDOrPublicToken(contact.teamIDs);
			addMembersToTeam(team.getJid(), nonMembersContactsIds, new OnInvitedToTeamCallback() {
				@Override
				public void onInvited() {
					addMembersToChannel(contact.teamIDs, contact, allContactsIDs);
				}

				@Override
				public void onFailure() {
					stopProgressDialog();
				}
			});
		} else {
			addMembersToChannel(contact.teamIDs, contact, membersContactsIds);
		}
		// Both analytics events fire right away with the selected names, whatever the requests
		// later return.
		AnalyticsUtils.track("Added Users to Subgroup", "nonZalleriaContactsSelected", generateUsersString(nonMembersContactsIds, getContactsStateManager()));
		AnalyticsUtils.track("Added Users to Subgroup", "zalleriaContactsSelected", generateUsersString(membersContactsIds, getContactsStateManager()));
	}

	/**
	 * Invites by channel subject under teamJid. Any reply, error or not, closes the progress
	 * dialog.
	 */
	public void addMembersToChannel(String teamJid, ContactObj contact, ArrayList<Integer> allContactsIDs) {
		List<ContactObj> invitees =
				getContactsStateManager().loadContacts(allContactsIDs);
		getBaseActivity().addXMPPAction(new XMPPActions.InviteToSubgroupAction(
				teamJid, contact.getSubject(), invitees, new IQPacketCallback() {
			@Override
			public void onReceive(Packet packet) {
				AnalyticsUtils.track("Added Members to Subgroup");
				stopProgressDialog();
			}
		}));
	}

	private ContactsStateManager getContactsStateManager() {
		return getBaseActivity().getContactsStateManager();
	}


	/**
	 * Same as the full overload with full set to false, which gives the icon style.
	 */
	public static void applyTeamThemeToTextView(Resources resources, TextView textView, ContactObj channel) {
		applyTeamThemeToTextView(resources, textView, channel, false);
	}

	/**
	 * The colour comes from the channel's resolved colour for the given resources.
	 */
	public static void applyTeamThemeToTextView(Resources resources, TextView textView, ContactObj channel, boolean full) {
		applyTeamThemeToTextView(textView, channel, channel.getResolvedColor(resources), full);
	}

	/**
	 * A channel with no team name shows its plain name and has its compound drawables cleared.
	 * Otherwise full mode writes "Name (Team)": for "dev" and "Acme", "(" at 4 and ")" at 9 are
	 * grey and "Acme" at 5..9 takes the colour. Non-full mode shows the name with a tinted type
	 * icon. Any exception while styling is ignored, leaving the view as set so far.
	 */
	public static void applyTeamThemeToTextView(TextView textView, ContactObj channel, int color, boolean full) {

		if ((channel != null) && channel.getTeamNameForChannel() == null) {
			textView.setText(channel.getDisplayableName());
			textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		} else {
			try {
				if (full) {
					SpannableStringBuilder ssb = new SpannableStringBuilder(channel.getDisplayableName() + " (" + channel.getTeamNameForChannel() + ")");
					int greyColor = textView.getResources().getColor(R.color.zalleria_text_grey);
					ssb.setSpan(new ForegroundColorSpan(color), channel.getDisplayableName().length() + 2,
								ssb.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ssb.setSpan(new ForegroundColorSpan(greyColor), channel.getDisplayableName().length() + 1,
								channel.getDisplayableName().length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ssb.setSpan(new ForegroundColorSpan(greyColor), ssb.length() - 1, ssb.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textView.setText(ssb);
				} else {
					textView.setText(channel.getDisplayableName());
					Drawable drawable = null;

					switch (channel.type) {
						case ContactObj.TYPE_PUBLIC_CHANNEL:
							if (publicChannelDrawable == null)
								publicChannelDrawable = textView.getResources().getDrawable(R.drawable.team_channel);
							drawable = publicChannelDrawable;
							break;
						case ContactObj.TYPE_PRIVATE_CHANNEL:
							if (privateChannelDrawable == null)
								privateChannelDrawable = textView.getResources().getDrawable(R.drawable.team_lock);
							drawable = privateChannelDrawable;
							break;
					}

					applyLeftDrawable(textView, drawable, color);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Tints a mutated copy from the drawable's constant state with SRC_ATOP, so only the icon's
	 * opaque pixels take the colour and the shared drawable stays untouched.
	 */
	public static void applyLeftDrawable(TextView textView, Drawable drawable, int color) {
		int leftDrawableIconPadding = ViewUtils.getPxFromDP(textView.getContext(), CHANNEL_ICON_HORIZONTAL_PADDING);
		textView.setCompoundDrawablePadding(leftDrawableIconPadding);
		Drawable currentDrawable = drawable.getConstantState().newDrawable().mutate();
		currentDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		textView.setCompoundDrawablesWithIntrinsicBounds(currentDrawable, null, null, null);
	}

	@ColorInt
	public static int initChannelTheme(final BaseProximityActionBarActivity activity, ContactObj contact) {
		int resolvedColor = -1;
		if ((contact != null) && (Build.VERSION.SDK_INT >= 21)) {
			String teamColor = contact.getColor();
			if (teamColor == null && contact.isChannel()) {
				ContactObj team = activity.getContactsStateManager().getContactByJIDOrPublicToken(contact.teamIDs);
				if (team != null) {
					teamColor = team.getColor();
				}
			}
			if (teamColor != null) {
				resolvedColor = Color.parseColor(teamColor);
				initChannelTheme(activity, resolvedColor);
			}
		}
		return resolvedColor;
	}

	/**
	 * Posted to the UI thread because callers run in XMPP callbacks; the status bar gets a colour
	 * derived from the team colour.
	 */
	public static void initChannelTheme(final AppCompatActivity activity, final int teamColor) {
		if (Build.VERSION.SDK_INT >= 21) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(teamColor));
					ViewUtils.setStatusBarColor(activity, AndroidUtil.calcStatusBarColor(teamColor));
				}
			});
		}
	}

	@NonNull
	public static ArrayList<Integer> getTeamContactIDs(ContactObj team, ContactsStateManager contactsStateManager) {
		Set<String> rosterJIDs = team.getGroupRosterShallowClone();
		List<ContactObj> availableContacts = contactsStateManager.getContactsByJIDOrPublicToken(rosterJIDs);
		ArrayList<Integer> contactIDs = new ArrayList<Integer>();
		for (ContactObj contactObj: availableContacts) {
			contactIDs.add(contactObj.getId());
		}
		return contactIDs;
	}

	@NonNull
	public static String getNamesTitle(List<ContactObj> contacts, int limit) {
		StringBuilder title = new StringBuilder();
		boolean first = true;
		int counter = 0;

		for (ContactObj contactObj: contacts) {
			if (!first) {
				title.append(", ").append(contactObj.getFirstName());
			} else {
				title.append(contactObj.getFirstName());
			}
			first = false;
			counter++;
			if (counter == limit) {
				if (contacts.size() > limit) {
					title.append(", +").append(contacts.size() - limit).append(" more");
				}
				break;
			}
		}
		return title.toString();
	}

	/**
	 * Loads the contacts for the IDs, then joins their display names.
	 */
	public static String generateUsersString(ArrayList<Integer> ids, ContactsStateManager contactsStateManager) {
		List<ContactObj> invitees = contactsStateManager.loadContacts(ids);
		return generateUsersString(invitees);
	}

	/**
	 * Skips null contacts and null names, adding ", " only before a later name, so skipped entries
	 * leave no stray commas; null or empty input gives "".
	 */
	public static String generateUsersString(Collection<ContactObj> users) {
		StringBuilder usersStr = new StringBuilder();
		if (users != null && users.size() > 0) {
			for (ContactObj contactObj: users) {
				if (contactObj != null && contactObj.getDisplayableName() != null) {
					if (usersStr.length() > 0) {
						usersStr.append(", ");
					}
					usersStr.append(contactObj.getDisplayableName());
				}
			}
		}
		return usersStr.toString();
	}

	/**
	 * On a successful XPacket reply, cuts the body from the first "<members>" through the last
	 * "</members>" and passes the parsed members to the roster update for teamJID. A body missing
	 * either tag, an error reply or a non-XPacket reply changes nothing.
	 */
	public static IQPacketCallback getFetchTeamPacketCallback(final ContactsStateManager contactsStateManager, final String teamJID) {
		return new IQPacketCallback() {
			@Override
			public void onReceive(Packet packet) {
				if((packet.getError()==null) && !(packet instanceof IQ && (((IQ) packet).getType() == IQ.Type.error))) {
					if (packet instanceof XPacket) {
						String body = ((XPacket) packet).getBody();
						int membersStartIndex = body.indexOf("<members>");
						int membersEndIndex = body.lastIndexOf("</members>");
						if ((membersStartIndex != -1) && (membersEndIndex != -1)) {
							List<BodyObj> teamMembers = ParseHelper.getTeamMembers(body.substring(membersStartIndex, membersEndIndex +
									"</members>".length()));
							contactsStateManager.updateTeamRoster(teamMembers, teamJID);
						}
					}
				}
			}
		};
	}

	/**
	 * onInvited follows a successful invite reply, onFailure an error reply.
	 */
	public interface OnInvitedToTeamCallback {
		public void onInvited();
		public void onFailure();
	}
}
