package com.zalleria;

import android.app.Activity;
import android.content.Intent;

import com.zalleria.dal.ContactObj;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.activities.UsersListActivity;
import com.zalleria.utils.StaticStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zalleria.HomeTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The home screen's search, local matches and the server's user lookup. */
@RunWith(RobolectricTestRunner.class)
public class HomeSearchTest extends DeviceTest {

    @Test
    public void searchShowsAFriendByNameAndTheServersLookup() throws Exception {
        String me = Device.signIn(standIns, "1.5550100005", "Ann");
        try (Peer bob = Peer.connect(standIns, "1.5550100006"); Peer dana = Peer.connect(standIns, "1.5550100007")) {
            standIns.chat.setName(bob.username, "Bob Danason");
            standIns.chat.setName(dana.username, "Dana Lookup");
            standIns.chat.befriend(me, bob.username);
            Activity main = Device.launch(new Intent(Device.app(), MainActivity.class));
            assertTrue(Device.waitFor(() -> standIns.chat.isOnline(me)));
            // The friend's vCard name has come down before the search.
            java.util.function.BooleanSupplier named = () -> {
                ContactObj friend = ((MainActivity) main).getContactsStateManager()
                        .getContactByJIDOrPublicToken(bob.username + "@" + standIns.chat.getDomain());
                return friend != null && "Bob Danason".equals(friend.getDisplayableName());
            };
            assertTrue(Device.waitFor(named) || Device.waitFor(named));

            // Tapping the toolbar's search icon expands the search field over the tabs.
            Device.findView(main, v -> v.getId() == R.id.search).performClick();
            ((MainActivity) main).getSearchView().setQuery("Dana", false);

            // The friend matches locally under People; the server's lookup lists both under Global Search.
            List<String> results = Arrays.asList("People", "Bob Danason", "Global Search", "Bob Danason", "Dana Lookup");
            // rows of an earlier result may still be animating out
            assertTrue(Device.waitFor(() -> {
                List<String> shown = texts(main);
                return shown.contains("People") && results.equals(shown.subList(shown.indexOf("People"), shown.size()));
            }));

            // a section's "View all results" hands its rows to the list screen, which keeps them
            // when it is recreated (the phone turned)
            ContactObj friend = ((MainActivity) main).getContactsStateManager()
                    .getContactByJIDOrPublicToken(bob.username + "@" + standIns.chat.getDomain());
            StaticStorage.setInMemoryObject(StaticStorage.USERS_TO_DISPLAY, new ArrayList<>(List.of(friend)));
            ActivityController<UsersListActivity> all = Robolectric.buildActivity(UsersListActivity.class,
                    new Intent(Device.app(), UsersListActivity.class).putExtra(UsersListActivity.OPEN_CHAT, true)).setup();
            all.recreate();
            assertFalse(all.get().isFinishing());
            assertEquals("1 result", all.get().getSupportActionBar().getTitle().toString());
        }
    }
}
