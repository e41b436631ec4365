/*
 * Checks four magic-word rules in isolation: a poll view's percentages built from a vote map, an
 * event's sent date and time taken from the create screen's pickers, the rock-paper-scissors
 * verdict text, and the temperature text chosen by the default locale. The poll test reads its
 * results through percents, which walks the view tree with MagicWordsTest.collect. The temperature
 * test changes the JVM default locale, and restoreLocale puts it back after every test.
 */
package com.zalleria;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalleria.dal.ContactObj;
import com.zalleria.ui.magicwords.CreateEventActivity;
import com.zalleria.ui.magicwords.MagicWordPoll;
import com.zalleria.ui.magicwords.MagicWordPollElement;
import com.zalleria.ui.magicwords.MagicWordsUtils;
import com.zalleria.utils.AndroidUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rules the magic words rest on: vote counts, event times, rock-paper-scissors, temperatures. */
@RunWith(RobolectricTestRunner.class)
public class MagicWordRulesTest {

    /**
     * Captured when the test instance is built, before any test changes the default, so
     * restoreLocale can put that default back.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void aPollShowsEachChoiceShareOfAllVotesOnceSubmitted() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        MagicWordPoll poll = new MagicWordPoll(activity);
        poll.setLayoutParams(new LinearLayout.LayoutParams(600, LinearLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(poll);
        // Keys are choice indexes as strings and values are the voters; index 2 has no entry, so
        // the third choice gets none of the three votes.
        HashMap<String, ArrayList<String>> votes = new HashMap<>();
        votes.put("0", new ArrayList<>(Arrays.asList("a@x", "b@x")));
        votes.put("1", new ArrayList<>(Arrays.asList("c@x")));
        poll.setSubmittedToServer(false);
        poll.setPollChoices(Arrays.asList("Pizza", "Sushi", "Soup"));
        poll.setPollName("Lunch?");
        poll.setMultiChoice(false);
        poll.setVoteJids(votes);
        poll.setMyVotes(new HashSet<>());
        poll.setOutgoing(true);
        // not voted yet: no results
        assertEquals(Arrays.asList(null, null, null), percents(poll));

        // Only my votes and the submitted flag change between the two checks; the vote map still
        // holds three votes, and the shares are taken from those.
        poll.setMyVotes(new HashSet<>(Arrays.asList("1")));
        poll.setSubmittedToServer(true);
        poll.setOutgoing(true);
        // 2 and 1 of 3 votes, truncated; a choice without votes shows none
        assertEquals(Arrays.asList("66%", "33%", null), percents(poll));
    }

    /**
     * Returns one entry per shown poll element, in layout order: the percent text when that view
     * is VISIBLE, otherwise null, so hidden and empty results compare alike.
     */
    private static List<String> percents(MagicWordPoll poll) {
        List<MagicWordPollElement> elements = new ArrayList<>();
        MagicWordsTest.collect(poll, MagicWordPollElement.class, elements);
        List<String> result = new ArrayList<>();
        for (MagicWordPollElement element : elements) {
            TextView percent = element.findViewById(R.id.poll_element_percent);
            result.add(percent.getVisibility() == View.VISIBLE ? percent.getText().toString() : null);
        }
        return result;
    }

    @Test
    public void anEventPickedForAMorningInAnotherYearIsSentAsLocalTimeAndShownWithItsYear() throws Exception {
        Device.grantInstallPermissions();
        Device.provideBoundServices();
        Activity event = Device.launch(new Intent(Device.app(), CreateEventActivity.class));
        ((EditText) event.findViewById(R.id.event_name)).setText("Picnic");
        event.findViewById(R.id.event_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The listener is called directly rather than through the dialog's buttons; its month
        // argument is zero-based, so 2 is the third month, which is why the sent string carries
        // 03.
        shadowOf(date).getOnDateSetListenerCallback().onDateSet(date.getDatePicker(), 2031, 2, 5);
        event.findViewById(R.id.event_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime only sets the picker; clicking the positive button is what hands 9:05 to the
        // activity's listener.
        time.updateTime(9, 5);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(event).clickMenuItem(R.id.action_continue);

        // The continue item finishes with a result intent whose date is a local timestamp with no
        // zone offset, and formatDate turns it into the displayed form with its year.
        Intent result = shadowOf(event).getResultIntent();
        assertEquals("Picnic", result.getStringExtra("name"));
        assertEquals("2031-03-05T09:05:00.000", result.getStringExtra("date"));
        assertEquals("Wednesday, Mar 5, 2031 at 9:05am", AndroidUtil.formatDate(result.getStringExtra("date")));
    }

    @Test
    public void rockPaperScissorsNamesTheWinnerOrATie() {
        ContactObj ann = ContactObj.createTempUserContact("Ann", "ann@example");
        ContactObj bob = ContactObj.createTempUserContact("Bob", "bob@example");
        // Each call passes one player's symbol and contact, then the other's; in both winning
        // cases the verdict puts the winning symbol first, so Bob's leads in the second call
        // though Ann's was passed first, and equal symbols give the tie text with no name.
        assertEquals("\u270a beats \u270c\ufe0f: Ann wins!", MagicWordsUtils.determineRockPaperScissorsResult("\u270a", ann, "\u270c\ufe0f", bob));
        assertEquals("\u270c\ufe0f beats \u270b: Bob wins!", MagicWordsUtils.determineRockPaperScissorsResult("\u270b", ann, "\u270c\ufe0f", bob));
        assertEquals("\u270b and \u270b: it's a tie!", MagicWordsUtils.determineRockPaperScissorsResult("\u270b", ann, "\u270b", bob));
    }

    @Test
    public void temperaturesAreInFahrenheitInTheUnitedStatesAndCelsiusElsewhere() throws Exception {
        // setTemperatureForLocale starts from a Fahrenheit reading: 71.6°F rounds to 72°F, and
        // (71.6 − 32) × 5 / 9 = 22°C; getTemperatureForLocale reads a payload holding both scales
        // and must return the F value in the US and the C value in the UK.
        JSONObject sent = new JSONObject().put("F", 72).put("C", 22);
        Locale.setDefault(Locale.US);
        assertEquals("72\u00b0F", MagicWordsUtils.setTemperatureForLocale(71.6));
        assertEquals("72\u00b0F", MagicWordsUtils.getTemperatureForLocale(sent));
        Locale.setDefault(Locale.UK);
        assertEquals("22\u00b0C", MagicWordsUtils.setTemperatureForLocale(71.6));
        assertEquals("22\u00b0C", MagicWordsUtils.getTemperatureForLocale(sent));
    }
}
