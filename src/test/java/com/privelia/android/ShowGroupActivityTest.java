/*
 * Tests the group page that opens from a discover card. It checks that the page shows the group's
 * details and that its like, pass and hello actions return to the deck as results that swipe the
 * card. Setup comes from DeckTestCase's helpers: ownGroup, openDiscover, awaitCards, top,
 * tapTopCard, started, browse, call and mGroup. The page is built as its own Robolectric activity,
 * so returnTo passes its result back to the deck by hand. The last test builds the page straight
 * from extras and sends hellos through APICall to reach the already-helloed and no-hellos-left
 * popups.
 */
package com.privelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.privelia.android.fragments.home.DeckTestCase;
import com.privelia.android.model.Group;
import com.privelia.android.utils.APICall;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class ShowGroupActivityTest extends DeckTestCase {

    /** Taps the top card and brings up the group page it opens, with its data loaded. */
    private static ShowGroupActivity openTopCard(NewMainActivity main) throws Exception {
        tapTopCard(main);
        // The intent the deck started for the tapped card.
        Intent intent = started(main);
        ShowGroupActivity page = Robolectric.buildActivity(ShowGroupActivity.class, intent).setup().get();
        // Both views turn visible only once the group's data has loaded, so reading text earlier
        // would race.
        await(() -> page.findViewById(R.id.groupview_sharedfriends).getVisibility() == View.VISIBLE
                && page.findViewById(R.id.groupdistance).getVisibility() == View.VISIBLE);
        return page;
    }

    /** Hands the page's result back to the deck, as the system does when the page finishes. */
    private static void returnTo(NewMainActivity main, ShowGroupActivity page) {
        // A result exists only after the page has finished.
        assertTrue(page.isFinishing());
        // The page's own intent stands in as the request. The result intent may carry the "hello"
        // flag the deck reads.
        shadowOf(main).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    private static String helloPopup() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" when no dialog or no message view exists, so callers can poll with startsWith
        // without null checks.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    private String helloBalance(Group other) throws Exception {
        // call returns the reply body as text. The balance is how many hellos the own group has
        // left, read toward the other group.
        return new JSONObject(call(listener -> APICall.getHelloCount(RuntimeEnvironment.getApplication(), listener,
                mGroup.id, other.id))).getString("balance");
    }

    @Test
    public void aTappedCardShowsTheGroupAndItsLikeSwipesTheCardRight() throws Exception {
        ownGroup("token-anna", MALMO);
        NewMainActivity main = openDiscover();
        awaitCards(main);
        // Captured before the tap so its id can be compared with the match intent later.
        Group top = top(main);
        ShowGroupActivity page = openTopCard(main);

        assertEquals("Öresund Swimmers", ((TextView) page.findViewById(R.id.group_title_edittext)).getText().toString());
        // The fixture data gives this account exactly one friend in common with the top group.
        assertEquals("1 shared friend", ((TextView) page.findViewById(R.id.groupview_sharedfriends)).getText().toString());
        // Seed groups lie a few km from their city's centre, where our group is.
        String distance = ((TextView) page.findViewById(R.id.groupdistance)).getText().toString();
        // Accepts 2 to 49: either one digit from 2 to 9, or a first digit from 1 to 4 then any
        // digit. "Less than 12km away" matches; "Less than 1km away" does not.
        assertTrue(distance, distance.matches("Less than ([2-9]|[1-4]\\d)km away"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.say_hello).getVisibility());

        page.findViewById(R.id.show_group_like).performClick();
        returnTo(main, page);
        // After a like result, the deck opens the match screen.
        Intent match = started(main);

        assertEquals(NewMatchActivity.class.getName(), match.getComponent().getClassName());
        // The match screen gets the liked group's id under "matched_group_id".
        assertEquals(top.id, match.getStringExtra("matched_group_id"));
    }

    @Test
    public void passFromThePageSwipesLeftAndAHelloAnimatesThenLikes() throws Exception {
        ownGroup("token-dora", MALMO);
        NewMainActivity main = openDiscover();
        awaitCards(main);
        Group passed = top(main);
        ShowGroupActivity page = openTopCard(main);
        // Zero takes the plural "friends".
        assertEquals("0 shared friends", ((TextView) page.findViewById(R.id.groupview_sharedfriends)).getText().toString());
        page.findViewById(R.id.show_group_pass).performClick();
        returnTo(main, page);
        // Compared by reference: the top card changes once the pass swipe has run.
        await(() -> top(main) != passed);
        // The first pass brings up the first-dislike explainer dialog.
        assertEquals(main.getString(R.string.first_dislike_header),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_title)).getText().toString());

        Group helloed = top(main);
        ShowGroupActivity hello = openTopCard(main);
        hello.findViewById(R.id.say_hello).performClick();
        // The first tap only explains hellos. The sendahello button in the same dialog sends one.
        assertTrue(helloPopup().startsWith("Sending a Hello notifies the other group"));
        ShadowDialog.getLatestDialog().findViewById(R.id.sendahello).performClick();
        // The page finishes only after the server reply, so this polls.
        await(hello::isFinishing);
        // A hello comes back to the deck as a result with hello set to true.
        assertTrue(shadowOf(hello).getResultIntent().getBooleanExtra("hello", false));
        returnTo(main, hello);
        await(() -> top(main) != helloed);
        // The deck treats the hello as a like and shows the first-like explainer.
        assertEquals(main.getString(R.string.first_like_header),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_title)).getText().toString());
        // After this one hello the server reports a balance of "2".
        assertEquals("2", helloBalance(helloed));
    }

    /** The group page as a card tap opens it. */
    private static ShowGroupActivity pageFor(Group group) throws Exception {
        // Builds the same "bundle" extra a card tap sends: the id, the token and the group as a
        // Parcelable.
        Bundle bundle = new Bundle();
        bundle.putString("group_id", group.id);
        bundle.putString("group_token", group.token);
        bundle.putParcelable("parcelable", group);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowGroupActivity.class).putExtra("bundle", bundle);
        ShowGroupActivity page = Robolectric.buildActivity(ShowGroupActivity.class, intent).setup().get();
        // Waits only for the shared-friends view; the distance view is not needed by these tests.
        await(() -> page.findViewById(R.id.groupview_sharedfriends).getVisibility() == View.VISIBLE);
        return page;
    }

    private void helloFromAnotherMember(Group to) throws Exception {
        // Sends a hello for the own group through the API, outside the page, so the page's own
        // attempt meets a hello that already exists.
        call(listener -> APICall.sayHello(RuntimeEnvironment.getApplication(), listener, mGroup.id, to.id));
    }

    @Test
    public void helloAnswersAlreadyHelloedAndNoHellosLeft() throws Exception {
        ownGroup("token-anna", MALMO);
        // Indices 1 to 4 of this list are used below.
        List<Group> near = browse();

        ShowGroupActivity page = pageFor(near.get(1));
        TextView sayHello = page.findViewById(R.id.say_hello);
        // The drawable in slot 2 (the right or end slot) appears once the hello state has loaded;
        // tapping before that would race.
        await(() -> sayHello.getCompoundDrawables()[2] != null);
        helloFromAnotherMember(near.get(1));
        sayHello.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sendahello).performClick();
        // The server refuses the duplicate and the page shows the already-sent popup instead of
        // finishing.
        await(() -> helloPopup().startsWith("Anna already sent a Hello"));
        assertFalse(page.isFinishing());

        ShowGroupActivity again = pageFor(near.get(1));
        // A freshly opened page knows about the hello, shows the sent tag and hides the button.
        await(() -> again.findViewById(R.id.senthellotag).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.findViewById(R.id.say_hello).getVisibility());

        helloFromAnotherMember(near.get(2));
        // With these two, three hellos have gone out from the group, which leaves none for a fifth
        // group.
        helloFromAnotherMember(near.get(3));
        ShowGroupActivity none = pageFor(near.get(4));
        await(() -> ((TextView) none.findViewById(R.id.say_hello)).getCompoundDrawables()[2] != null);
        none.findViewById(R.id.say_hello).performClick();
        // Here the tap goes straight to the out-of-hellos popup, with no confirm step; its text
        // begins with the wait of "6 days".
        await(() -> helloPopup().startsWith("You ran out of Hellos!\n\n6 days"));
        assertFalse(none.isFinishing());
    }
}
