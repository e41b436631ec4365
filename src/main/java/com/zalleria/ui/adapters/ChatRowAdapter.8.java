package com.zalleria.ui.adapters;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.cache.common.CacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.dal.ReactionEventObj;
import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.ui.ReactionsView;
import com.zalleria.ui.activities.AddReactionActivity;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.ProfileActivity;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.MessageSender;
import com.zalleria.utils.VideoUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ChatRowAdapter extends ArrayAdapter<ChatHistoryRow> implements StickyListHeadersAdapter {
    private ChatViewStateManager chatViewStateManager;
    private ChatViewActivity mChatViewActivity;
    protected final List<ChatHistoryRow> values = Collections.synchronizedList(new ArrayList<ChatHistoryRow>());
    private int GRAVITY_START = ((Gravity.START) | (Gravity.CENTER_VERTICAL));
    private ContactObj chatContact;
    private boolean isPreviewMode;
    private List<ChatHistoryRow> mSelectedRows = new ArrayList<>();
    private int systemMsgColor;
    private int textColorLinkBlue;
    private int startTimerIconMarginRight;
    private int startTimerAndContactCardIconBottomMargin;

    protected void showReactions(final ChatRowViewHolder viewHolder, final ChatHistoryRow row, boolean isSystemMsg) {
        if (!isSystemMsg && !row.isdisappearing) {
            //Show react icon
            View.OnClickListener reactClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isPreviewMode) {
                        Intent intent = new Intent(getContext(), AddReactionActivity.class);
                        intent.putExtra("xmppid", row.xmppid);
                        // The same request code 17 is used here and in onAddNewEmojiconClicked, so
                        // both return to one result handler.
                        mChatViewActivity.startActivityForResult(intent, 17);
                    }
                }
            };
            // The react icon appears only on incoming rows, and only while times are hidden.
            if (!row.isoutgoing && !isTimeVisible()) {
                viewHolder.reactionIconRight.setVisibility(View.VISIBLE);
                viewHolder.reactionIconRightSpace.setVisibility(View.VISIBLE);
                viewHolder.reactionIconRight.setOnClickListener(reactClickListener);

            } else {
                hideReactionIcons(viewHolder);
            }
        } else {
            hideReactionIcons(viewHolder);
        }

        // containreaction -1 means not yet known. It must be resolved here before the check for 1
        // below.
        if (row.containreaction == -1) {
            mChatViewActivity.getChatViewStateManager().determineMessageHasReaction(row);
        }

        // display reactions
        if (row.containreaction == 1) {
            boolean areVisibleReactions = renderReactions(viewHolder, row);
            if (areVisibleReactions) {
                ReactionsView.OnEmojiconClickedListener emojiClickListener = new ReactionsView.OnEmojiconClickedListener() {
                    @Override
                    public void onEmojiconClicked(Emojicon emojicon) {
                        if (!isPreviewMode) {
                            storeOwnReaction(emojicon.getEmoji(), viewHolder.chatRow);
                        }
                    }

                    @Override
                    public void onAddNewEmojiconClicked() {
                        if (!isPreviewMode) {
                            Intent intent = new Intent(getContext(), AddReactionActivity.class);
                            intent.putExtra("xmppid", row.xmppid);
                            mChatViewActivity.startActivityForResult(intent, 17);
                        }
                    }
                };
                viewHolder.reactions.setOnEmojiconClickedListener(emojiClickListener);
                viewHolder.reactions.setVisibility(View.VISIBLE);
            } else {
                viewHolder.reactions.setVisibility(View.GONE);
            }
        } else {
            // Cleared so a reused holder does not keep the reactions of an earlier row.
            viewHolder.reactions.clearReactions();
            viewHolder.reactions.setVisibility(View.GONE);
        }
    }

    /**
     * Outgoing rows keep the left spacer and incoming rows the right one. When icons are hidden,
     * only the left spacer is changed here.
     */
    private void updateReactionIconSpace(ChatRowViewHolder viewHolder, ChatHistoryRow row, boolean isSystemMsg) {
        if (isSystemMsg || row.isdisappearing || isTimeVisible()) {
            viewHolder.reactionIconLeftSpace.setVisibility(View.GONE);
        } else {
            if (row.isoutgoing) {
                viewHolder.reactionIconLeftSpace.setVisibility(View.VISIBLE);
                viewHolder.reactionIconRightSpace.setVisibility(View.GONE);
            } else {
                viewHolder.reactionIconLeftSpace.setVisibility(View.GONE);
                viewHolder.reactionIconRightSpace.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideReactionIcons(final ChatRowViewHolder viewHolder) {
        viewHolder.reactionIconRight.setVisibility(View.GONE);
        viewHolder.reactionIconRightSpace.setVisibility(View.GONE);
    }

    @Nullable
    private ContactObj getContactObj(ChatHistoryRow row) {
        return mChatViewActivity
                .getContactsStateManager().getContactByJIDOrPublicToken(row.senderId);
    }

    /**
     * Position 0 is always first. A row with deliverystatus 3 or the "wave"/"late" magic word is
     * never first below position 0. Otherwise it is first unless the nearest row above that is not
     * a group link action has the same non-null sender. If that row has status 3 or is
     * "wave"/"late", or only group link actions lie above, it is first.
     */
    protected boolean isFirstAvatarInGroup(int position, ChatHistoryRow row) {
        boolean firstAvatar = true;
        if (position != 0) {
            if (row.deliverystatus != 3 &&
                    !(row.isMagicWord() && (row.magicWord.equals("wave") || row.magicWord.equals("late")))) {
                ChatHistoryRow prevAboveRow = null;
                int id = position - 1;
                // skip group link actions above this row
                while (id >= 0) {
                    prevAboveRow = values.get(id);
                    if (prevAboveRow.isGroupLinkAction()) {
                        id--;
                    } else {
                        break;
                    }
                }
                // id is -1 when every row above is a group link action, and prevAboveRow must then
                // be ignored.
                if (id >= 0) {
                    if (prevAboveRow.deliverystatus == 3 ||
                            prevAboveRow.isMagicWord() && (prevAboveRow.magicWord.equals("wave") || prevAboveRow.magicWord.equals("late"))) {
                        firstAvatar = true;
                    } else if (row.senderId != null && row.senderId.equals(prevAboveRow.senderId)) {
                        firstAvatar = false;
                    }
                }
            } else {
                firstAvatar = false;
            }
        }
        return firstAvatar;
    }

    /**
     * Disappearing rows cannot be selected for the action menu.
     */
    private boolean isActionMenuAcceptable(ChatHistoryRow row) {
        return row != null && !row.isdisappearing;
    }

    public void storeOwnReaction(String reaction, ChatHistoryRow row) {
        if (row != null && !isPreviewMode) {
            if (row.senderId == null) {
                // A row without a sender gets the own public token, so the reactee ID stored and
                // sent is never null.
                row.senderId = MyInfo.getMyPublicToken();
            }
            ReactionEventObj reactionEventObj = new ReactionEventObj();

            String myJID = MyInfo.getMyJID();
            // Reacting again with the same emoji removes it instead of adding a duplicate.
            boolean reactionAlreadyExist = chatViewStateManager.isReactionExists(row.xmppid, myJID, reaction);
            // -1 removes an existing reaction, 1 adds a new one
            int status =  reactionAlreadyExist ? -1 : 1;
            reactionEventObj.setReaction(reaction);
            reactionEventObj.setFromID(myJID);
            reactionEventObj.setMessageID(row.xmppid);
            reactionEventObj.setStatus(status);
            reactionEventObj.setReacteeID(row.senderId);
            String reactionXMPPIDs = chatViewStateManager.getReactionORM().getReactionXMPPIDs(row.xmppid, myJID, reaction);
            // The same fresh ID is stored locally and sent, so the echo can be matched to the
            // stored reaction.
            String xmppId = UUID.randomUUID().toString();
            chatViewStateManager.storeOwnReaction(xmppId, reactionEventObj, ChatViewActivity.getContact(), reactionXMPPIDs);
            MessageSender.sendReactionMessage(mChatViewActivity.getChatViewStateManager(), chatContact, xmppId, reaction, row.xmppid, row.senderId, Integer.toString(status));
        }
    }

    private boolean renderReactions(ChatRowViewHolder viewHolder, ChatHistoryRow row) {
        List<ReactionEventObj> reactions = chatViewStateManager.getMessageReactions(row.xmppid);
        // When standard reactions are shown, the separate react icon is hidden. The reactions view
        // offers its own add button instead.
        boolean anyStandardReactions = viewHolder.reactions.initReactions(reactions, row.isoutgoing);
        if (anyStandardReactions) {
            hideReactionIcons(viewHolder);
        }
        return anyStandardReactions;
    }

    /**
     * Returns false when no ancestor carries a row tag or the row is disappearing. Action mode
     * starts only when a selection exists and no action mode is running.
     */
    public boolean onLongClickCallback(View v) {
        ChatRowViewHolder viewHolder = findHolder(v);
        if(viewHolder == null)
        	return false;

        ChatHistoryRow row = viewHolder.chatRow;
        
        Object viewTagObject = v.getTag(R.id.TAG_ROW_VIEW);
        while(viewTagObject == null && v.getParent() != null) {
        	v = (View)v.getParent();
        	viewTagObject = v.getTag(R.id.TAG_ROW_VIEW);
        }
        
        if(viewTagObject != null) {
        	boolean isLongClickable = isActionMenuAcceptable(row);
        	if(!isLongClickable)
        		return false;
	        
        	toggleRowSelected(((ChatRowViewHolder)viewTagObject).chatRow);
        	if(mSelectedRows.size()!=0 && mChatViewActivity.getActionMode() == null) 
        		mChatViewActivity.setActionMode(mChatViewActivity.startSupportActionMode(mChatViewActivity.getActionModeCallback()));
        	return true;
        } else 
        	return false;
    }

    /**
     * When no contact is given it is looked up by ID. If none is found, nothing opens.
     */
    public void openProfileScreen(ContactObj contact, String contactId) {
    	if(contact == null) {
    		contact = mChatViewActivity.getContactsStateManager()
        			.getContactByJIDOrPublicToken(contactId);
    		if(contact == null)
    			return;
    	}
    	Intent contactIntent = new Intent(getContext(), ProfileActivity.class);
		contactIntent.putExtra("CONTACT_ID", contact.getId());
		mChatViewActivity.startActivity(contactIntent);
    }
    
    /**
     * Builds blank padding sized to a voice clip, with the duration mark on the left for outgoing
     * and on the right for incoming. It is 8 spaces plus 3 per second, capped at 15 seconds. For
     * example, 4 seconds outgoing gives 4" followed by 20 spaces, and 30 seconds gives 53 spaces.
     * Zero or negative seconds give only the 8 base spaces.
     */
    private String getEmptyStubsForVoiceMessage(int seconds, boolean isoutgoing) {
    	String result = "";
    	StringBuilder s = new StringBuilder();
		String secondsStr = Integer.toString(seconds) + "\"";
        s.append("        ");
		int maxLen = Math.min(seconds, 15);
		
		for(int i = 0; i < maxLen; i++) 
			s.append("   ");
		
		if(isoutgoing) {
			result = secondsStr + s.toString();
		} else {
			result = s.toString() + secondsStr;
		}
    	
		return result;    	
    }

    /**
     * Before the countdown starts, the configured explodingtime is shown in the system colour.
     * After that the live counter is shown in link blue. A value of 10 shows the fixed symbol
     * followed by "10s". Returns true only for an incoming, non-voice row whose countdown has not
     * started, after its start-timer icon is set up.
     */
    protected boolean refreshDisappearingCounter(ChatRowViewHolder viewHolder, ChatHistoryRow row) {
		int value;
		int color;
		boolean isStartTimer = false;

		if (isDisappearingButNotStarted(row)) {
            value = row.explodingtime;
            color = systemMsgColor;
            if (!row.isoutgoing && !row.isvoice) {
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params1.addRule(RelativeLayout.CENTER_IN_PARENT);
                viewHolder.message_body_container.setLayoutParams(params1);

                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) viewHolder.start_timer_and_contact_card_icon.getLayoutParams();
                params2.rightMargin = startTimerIconMarginRight;
                // Video gets the play icon with no bottom margin. Everything else gets the alarm
                // icon with the shared bottom margin.
                if (row.isVideo()) {
                    viewHolder.start_timer_and_contact_card_icon.setImageResource(R.drawable.play_icon);
                    params2.bottomMargin = 0;
                } else {
                    viewHolder.start_timer_and_contact_card_icon.setImageResource(R.drawable.ic_alarm_white_18dp );
                    params2.bottomMargin = startTimerAndContactCardIconBottomMargin;
                }
                viewHolder.start_timer_and_contact_card_icon.setPadding(1, 1, 1, 1);

                isStartTimer = true;
            }
		} else {
			value = row.disappearingCounter;
			color = textColorLinkBlue;
		}
		String result = "\ud83d\udca3" + value + "s";

		if(row.isoutgoing) {
			viewHolder.exploding_counter_left.setText(result);
			viewHolder.exploding_counter_left.setTextColor(color);
			viewHolder.exploding_counter_left.setVisibility(View.VISIBLE);
		} else {
			// With the unread marker shown, the counter moves to the bottom-start so both fit.
			if(row.ismediaunread) {
                viewHolder.voice_unread_right.setVisibility(View.VISIBLE);
                ((FrameLayout.LayoutParams)viewHolder.exploding_counter_right.getLayoutParams()).gravity
                        = Gravity.BOTTOM | Gravity.START;
            } else {
                viewHolder.voice_unread_right.setVisibility(View.GONE);
                ((FrameLayout.LayoutParams)viewHolder.exploding_counter_right.getLayoutParams()).gravity
                        = GRAVITY_START;
            }
			viewHolder.exploding_counter_right.setText(result);
			viewHolder.exploding_counter_right.setTextColor(color);			
			viewHolder.exploding_counter_right.setVisibility(View.VISIBLE);						
		}

        return isStartTimer;
	}

    /**
     * A disappearingCounter of -1 means no countdown is running. The timer also resets it to -1
     * when it reaches zero.
     */
    private boolean isDisappearingButNotStarted(ChatHistoryRow row) {
        return row.explodingbody != null && row.disappearingCounter == -1;
    }

	/**
	 * Starts the one-second countdown after which the row is deleted. A seconds value other than
	 * -1 is used as is. With -1 the length is derived: voice uses the larger of the rounded-up
	 * clip length and explodingtime, so a 7.2 s clip with explodingtime 5 gives 8. Video uses its
	 * parsed duration the same way.
	 */
	public void startTimerBeforeRemove(final ChatHistoryRow row, int seconds) {
		// A seen status is sent only for incoming rows in a solo chat.
		if(!row.isoutgoing && ChatViewActivity.getContact().isSoloChat()) // for unseen mark
            sendSeenStatusMessage(row);
		if(seconds != -1)
			row.disappearingCounter = seconds;
		else if(row.isVoice())
			row.disappearingCounter = Math.max((int) Math.ceil(row.voiceDuration), row.explodingtime);
		else if(row.isVideo())
			row.disappearingCounter = Math.max(VideoUtil.fromFormattedTimeFormatToSec(row.videoDuration), row.explodingtime);
		else
			row.disappearingCounter = row.explodingtime;

		if(row.isMagicWord() && !row.isoutgoing) {
			if ("zoo".equals(row.magicWord)) {
				mChatViewActivity.runDrawableRainAnimationForRow(row);
			}
		} 
		
		ChatViewActivity.addDisappearingRow(row.xmppid);
        refreshView(row);

        final Timer timeoutTimer = new Timer();
        TimerTask task = new TimerTask() {
        	@Override
        	public void run() {
        		mChatViewActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Ticks run on the UI thread so the counter and the row views change on
						// one thread. At zero the counter returns to -1 and the timer is
						// cancelled. Deletion is skipped when chatViewStateManager is null.
						row.disappearingCounter--;
						if(row.disappearingCounter <= 0) {
							row.disappearingCounter = -1;
							if(chatViewStateManager != null) {
				       			removeDisappearingMessage(row);
				       			mChatViewActivity.triggerUpdate(false);
							}
				        	timeoutTimer.cancel();
				        	ChatViewActivity.removeDisappearingRow(row.xmppid);
						} else {
							refreshView(row);
						}
					}
				});
        	}
        };
        
        // The first tick comes one second from now, so the starting value stays on screen for a
        // full second.
        Date startTime = new Date(System.currentTimeMillis() + 1000); 
        timeoutTimer.scheduleAtFixedRate(task, startTime, 1000);
	}

    private void sendSeenStatusMessage(ChatHistoryRow row) {
        mChatViewActivity.addXMPPAction(new XMPPActions.SendSeenStatusAction(mChatViewActivity
                .getChatViewStateManager(), row.contactjid, row.xmppid, row.getType()));
    }

    public void removeDisappearingMessage(ChatHistoryRow row) {
    	mChatViewActivity.deleteMessage(row);       
    }
	
	private void setVoiceMessageAsRead(ChatHistoryRow row) {
		if(row != null)	{
			if (row.isvoice) {
				row.ismediaunread = false;
				chatViewStateManager.updateMessage(row);
			}
		}
	}
    
	/**
	 * Walks up the parents to the first view with a row tag. Returns null if none is found or the
	 * tag is not a holder.
	 */
	private ChatRowViewHolder findHolder(View v) {
		Object viewTagObject = v.getTag(R.id.TAG_ROW_VIEW);
    	while(viewTagObject == null && v.getParent() != null) {
    		v = (View)v.getParent();
    		viewTagObject = v.getTag(R.id.TAG_ROW_VIEW);
    	}
    	
    	if(viewTagObject != null && viewTagObject instanceof ChatRowViewHolder) 
    		return (ChatRowViewHolder)viewTagObject;
    	else
    		return null;
	}

	private void preloadGif(RelativeLayout.LayoutParams params,
			ChatHistoryRow row) {
		String url = null;
		// Below KitKat the "200w.gif" file is requested in place of "giphy.gif". A URL without
		// that name is used unchanged.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			url = row.fullImgURL.replace("" + "giphy.gif", "200w.gif");
		} else {
			url = row.fullImgURL;
		}
		// Prefetches to disk only when the main file cache lacks the key.
		if (!isPrecached(Uri.parse(url))) {
			ImageRequest imageRequest = ImageRequest.fromUri(url);
			ImagePipeline imagePipeline = Fresco.getImagePipeline();
			imagePipeline.prefetchToDiskCache(imageRequest, getContext());
		}
	}

	/**
	 * A null Uri counts as not cached. Only the main file cache is checked.
	 */
	private boolean isPrecached(Uri loadUri){
		if (loadUri == null) {
			return false;
		}
		ImageRequest imageRequest = ImageRequest.fromUri(loadUri);
		CacheKey cacheKey = DefaultCacheKeyFactory.getInstance()
				.getEncodedCacheKey(imageRequest, getContext());
		return ImagePipelineFactory.getInstance().getMainFileCache().hasKey(cacheKey);
	}


	/**
	 * The view tag holds the URL it was last bound to.
	 */
	private boolean isInited(SimpleDraweeView photoView, String url) {
		return photoView != null && photoView.getTag() != null && photoView.getTag().equals(url);
	}

	private boolean isLoading(SimpleDraweeView photoView) {
		return photoView != null && photoView.getTag(R.id.TAG_IS_LOADING) != null;
	}
}
