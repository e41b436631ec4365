/*
 * Checks the home screen end to end and the rules its chat list rests on. The two server tests
 * sign Ann in, bring in peers and teams through the chat server, and read what home draws. They
 * use texts, which walks the window's visible text views in layout order, and withText and click,
 * which find a text and tap the nearest view holding it that listens for taps. The last test
 * builds ContactObj and ChatHistoryRow values directly, with no server, to check the list's
 * comparator, mention parsing and unread counting. texts, withText and click are package-visible
 * so that other tests reuse them.
 */
package com.zalleria;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.fragments.ChatListFragment;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's chats list, friends tab and drawer, and the rules the list rests on. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends DeviceTest {

    @Test
    public void chatsListShowsNewestFirstWithUnreadCountsAndOpensAChat() throws Exception {
        String me = Device.signIn(standIns, "1.5550100002", "Ann");
        String myJid = me + "@" + standIns.chat.getDomain();
        try (Peer bob = Peer.connect(standIns, "1.5550100003"); Peer cy = Peer.connect(standIns, "1.5550100004")) {
            standIns.chat.befriend(me, bob.username);
            Activity main = Device.launch(new Intent(Device.app(), MainActivity.class));
            assertTrue(Device.waitFor(() -> standIns.chat.isOnline(me)));
            // Bob writes before Cy, so Cy's chat is the newer one.
            bob.sendChat(myJid, "From Bob");
            assertTrue(Device.waitFor(() -> texts(main).contains("From Bob")));
            cy.sendChat(myJid, "From Cy");
            cy.sendChat(myJid, "Again Cy");
            // Waiting for Cy's second message means both of Cy's messages have arrived.
            assertTrue(Device.waitFor(() -> texts(main).contains("Again Cy")));

            // Rows read time, unread count, name, last message; Cy's newer chat comes first.
            List<String> shown = texts(main);
            int cyRow = shown.indexOf("Again Cy");
            int bobRow = shown.indexOf("From Bob");
            assertTrue(cyRow < bobRow);
            // The unread count sits two texts before the last message: if "Again Cy" is text 10,
            // Cy's name is 9 and the count "2" is 8.
            assertEquals("2", shown.get(cyRow - 2));
            assertEquals("1", shown.get(bobRow - 2));
            // Only Bob was befriended; Cy just wrote, so he does not count as a friend.
            assertTrue(shown.contains("You have 1 friend"));

            // The matched text is inside the row, and click passes the tap up to whichever view
            // holding it listens.
            click(withText(main.getWindow().getDecorView(), "From Bob"));
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(ChatViewActivity.class.getName(), opened.getComponent().getClassName());
            assertTrue(opened.getIntExtra("CONTACT_ID", -1) > 0);

            // a notification that asks for the friends tab opens home there
            MainActivity onFriends = (MainActivity) Device.launch(new Intent(Device.app(), MainActivity.class)
                    .putExtra(MainActivity.FRAGMENT_VIEW, MainActivity.FRAGMENT_FRIENDS));
            // The tab is chosen after launch, so its position is waited for rather than read at
            // once.
            assertTrue(Device.waitFor(() -> onFriends.getCurrentTabPosition() == MainActivity.FRIENDS_TAB_INDEX));
        }
    }

    @Test
    public void aTeamFoundFromTheFriendsTabOpensItsSubgroupsDrawer() throws Exception {
        String ann = Device.signIn(standIns, "1.5550100008", "Ann");
        try (Peer bob = Peer.connect(standIns, "1.5550100009")) {
            MainActivity main = (MainActivity) Device.launch(new Intent(Device.app(), MainActivity.class));
            assertTrue(Device.waitFor(() -> standIns.chat.isOnline(ann)));
            String domain = standIns.chat.getDomain();
            String team = UUID.randomUUID() + "@conference." + domain;
            // Bob sends a proximity:networks set that creates the team Climbers with Ann invited,
            // then a proximity:channels set that adds its public channel Peaks.
            bob.send(TeamsTest.iq("set", "<query xmlns='proximity:networks'><network>" + team + "</network><name>Climbers</name>"
                    + "<color>#1294F6</color><invites><invite to='" + ann + "@" + domain + "'/></invites></query>"));
            bob.send(TeamsTest.iq("set", "<query xmlns='proximity:channels'><network>" + team + "</network><channel type='public'>Peaks</channel></query>"));
            // The team becomes a contact once the invite has reached the app.
            assertTrue(Device.waitFor(() -> main.getContactsStateManager().getContactByJIDOrPublicToken(team) != null));

            // On the friends tab the search lists teams under Super Groups; a tap opens the drawer.
            main.viewPager.setCurrentItem(MainActivity.FRIENDS_TAB_INDEX);
            Device.findView(main, v -> v.getId() == R.id.search).performClick();
            main.getSearchView().setQuery("Climb", false);
            // On this tab, teams appear in the search results under Super Groups.
            assertTrue(Device.waitFor(() -> texts(main).containsAll(Arrays.asList("Super Groups", "Climbers"))));
            click(withText(main.getWindow().getDecorView(), "Climbers"));
            // The tap must open the right-hand drawer, and that drawer must then show a row for
            // the channel Peaks.
            assertNotNull(Device.waitForView(main, v -> v instanceof DrawerLayout && ((DrawerLayout) v).isDrawerOpen(Gravity.RIGHT)));
            assertNotNull(Device.waitForView(main, v -> TeamsTest.channelRow(v, "Peaks")));
        }
    }

    @Test
    public void chatsSortNewestFirstAndCountUnreadMessagesAndMentionsOfMe() {
        // Ann's own public token, against which the mention below is matched.
        MyInfo.setMyPublicToken(Device.app(), "pt_me@xmpp.example");
        ContactObj older = chat(1, 1000);
        ContactObj newer = chat(2, 2000);
        ContactObj sameTime = chat(3, 2000);
        List<ContactObj> chats = new ArrayList<>(Arrays.asList(older, sameTime, newer));
        chats.sort(ChatListFragment.chatListTimestampComparator);
        // List.sort is stable, so with equal times the input order alone would put sameTime first.
        // The expected order shows the comparator itself ranks id 2 ahead of id 3.
        assertEquals(Arrays.asList(newer, sameTime, older), chats);

        Message mentioning = new Message();
        mentioning.setAttr("type", "groupchat");
        mentioning.setBody("@Ann @Bob hi");
        DefaultPacketExtension mentions = new DefaultPacketExtension("mentions", "proximity:mentions");
        // Each mention carries an index attribute and a public token; one of the two tokens is
        // Ann's own.
        for (String[] mention : new String[][]{{"2", "pt_bob@xmpp.example"}, {"10", "pt_me@xmpp.example"}}) {
            DefaultPacketExtension one = new DefaultPacketExtension("mention", "proximity:mentions");
            one.setAttr("index", mention[0]);
            one.setCData(mention[1]);
            mentions.addExtension(one);
        }
        mentioning.addExtension(mentions);
        ChatHistoryRow row = new ChatHistoryRow(mentioning, "room@conference.xmpp.example/cy", "pt_cy@xmpp.example",
                true, 3000, true);
        // A mention of Ann's own token marks the row as mentioned.
        assertEquals("mentioned", row.needsSpecialProcessing);
        // Mentions are ordered by index from highest down, compared as numbers: 10 comes before 2,
        // even though the string "2" sorts after "10".
        assertEquals(Arrays.asList("10 pt_me@xmpp.example", "2 pt_bob@xmpp.example"), row.sortedMentions);

        ChatHistoryRow plain = new ChatHistoryRow();
        plain.messagebody = "later";
        plain.timestamp = 4000;
        // Both updates count as unread, giving 2; the later one, at 4000, sets the last message
        // and its time.
        older.updateLastMessage(null, row, true, false);
        older.updateLastMessage(null, plain, true, false);
        assertEquals(2, older.getUnreadCount());
        assertEquals("later", older.getLastMessage());
        assertEquals(4000, older.last_message_timestamp);
        // The mention in the first update leaves the badge field set.
        assertTrue(older.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids != null);
    }

    /**
     * A bare contact with only an id and a last-message time, which is all the sort here needs.
     */
    private static ContactObj chat(int id, long lastMessageTime) {
        ContactObj chat = new ContactObj();
        chat.setId(id);
        chat.last_message_timestamp = lastMessageTime;
        return chat;
    }

    /** The visible texts of an activity's window, in layout order. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // The walk starts at the window's root view.
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, so the walk stops there; GONE and
        // INVISIBLE both stop it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so blank labels do not shift positions the tests depend on,
        // such as cyRow - 2.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The first visible text view showing this text, or null. */
    static View withText(View view, String text) {
        // As in collect, a hidden view hides everything below it.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Only the whole text matches, not a part of it.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a view: the nearest view holding it that reacts to taps. */
    static void click(View view) {
        // The found text view need not listen for taps itself; the loop climbs parents to the
        // nearest one that does.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }
}
