/*
 * Builds and launches Android intents for sharing invites and text, opening a YouTube video, and
 * opening this app's system settings page. Invite methods read the user's own contact through
 * MyInfo and pick the body string that includes the username when one exists. Group link sharing
 * builds its text and passes it to shareText, which shows a chooser. Each method starts the
 * activity itself and returns nothing.
 */
package com.zalleria.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.dal.SimpleContactObj;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.utils.BaseProximityInterface;

public class IntentHelper {
    /**
     * Does nothing when the user's own contact is unavailable. The subject is filled with the
     * user's first name, and the username body is used only when a username is set.
     */
    public static void sendInvite(Activity from) {
        AnalyticsUtils.track("Share Button Pressed");
        ContactObj u = MyInfo.getMyContact(from);
        if (u != null) {
            Intent myIntent = new Intent(Intent.ACTION_SEND);
            myIntent.setType("text/plain");
            myIntent.putExtra(Intent.EXTRA_SUBJECT, from.getString(R.string.share_look_subject, u.getFirstName()));
            if (u.getUsername() != null) {
                myIntent.putExtra(Intent.EXTRA_TEXT, from.getString(R.string.invite_to_look_body_with_username, u.getUsername()));
            } else {
                myIntent.putExtra(Intent.EXTRA_TEXT, from.getString(R.string.invite_to_look_body));

            }
            from.startActivity(Intent.createChooser(myIntent, from.getResources().getString(R.string.share_with)));
        }
    }

    public static void sendSMSInvite(Activity from, SimpleContactObj contact) {
        // The smsto: URI addresses the message to the contact's number, and the body goes in the
        // "sms_body" extra. Unlike sendInvite, a missing own contact still sends the generic
        // invite body.
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + contact.getPhoneNumber()));
        ContactObj u = MyInfo.getMyContact(from);
        if (u != null && u.getUsername() != null) {
            smsIntent.putExtra("sms_body", from.getResources().getString(R.string.invite_to_look_body_with_username, u.getUsername()));
        } else {
            smsIntent.putExtra("sms_body", from.getResources().getString(R.string.invite_to_look_body));
        }
        from.startActivity(smsIntent);
    }

    public static void openYoutube(ChatViewActivity chatViewActivity, String embedded_url) {
        // embedded_url is appended as the video id query value, so "abc" gives a watch page
        // address ending in "?v=abc".
        String url = "https://www.youtube.com/watch?v=" + embedded_url;
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        chatViewActivity.startActivity(myIntent);
    }

    /**
     * context must also be a Context, since it is cast both for resources and for starting the
     * chooser. Solo chats share nothing. Team is checked before channel, and the chosen label is
     * followed by a newline and the group's invite URL.
     */
    public static void shareInviteLink(BaseProximityInterface context, ContactObj contactObj) {
        if (!contactObj.isSoloChat()) {
            String textForSharing;
            if (contactObj.isTeam()) {
                textForSharing = ((Context) context).getResources().getString(R.string.super_group_invite_link);
            } else if (contactObj.isChannel()) {
                textForSharing = ((Context) context).getResources().getString(R.string.subgroup_invite_link);
            } else {
                textForSharing = ((Context) context).getResources().getString(R.string.group_invite_link);
            }
            textForSharing += "\n" + contactObj.getGroupInviteUrl(context.getContactsStateManager());
            shareText((Context) context, textForSharing);
            AnalyticsUtils.track("Tried Share Group Link");
        }
    }

    public static void shareText(Context context, String textForSharing) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, textForSharing);
        sendIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(R.string.share)));
    }

    public static void openAppSettings(Context context) {
        // The package: URI opens the details page for this app. FLAG_ACTIVITY_NEW_TASK lets a
        // non-Activity context start it; setFlags clears any earlier flags before the other two
        // are added.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }
}
