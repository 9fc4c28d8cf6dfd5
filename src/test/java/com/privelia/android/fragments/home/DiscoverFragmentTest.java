/*
 * End-to-end tests of the Discover deck built on DeckTestCase. A group is created at a seed place,
 * the main screen opens on its Discover tab, and cards are swiped by buttons or by a drag. The
 * tests then check dialogs, the screens started, and later browse results. They cover a like that
 * becomes a match and both buttons of the match screen, passing and refilling, the locked-place
 * and daily-limit texts, and a user without a group. Started screens are read from the shadow
 * queue; where a test goes further, it builds the next activity itself from that intent.
 */
package com.privelia.android.fragments.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.privelia.android.ChatroomActivity;
import com.privelia.android.DiscoverSetting;
import com.privelia.android.EditActivity;
import com.privelia.android.InviteActivity;
import com.privelia.android.NewMainActivity;
import com.privelia.android.NewMatchActivity;
import com.privelia.android.R;
import com.privelia.android.ThatsItActivity;
import com.privelia.android.model.Group;
import com.privelia.android.utils.APICall;
import com.privelia.android.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

public class DiscoverFragmentTest extends DeckTestCase {

    /**
     * Gives null both when no dialog exists and when the latest one was dismissed, so "no dialog"
     * is compared as null.
     */
    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(R.id.custom_dialog_title)).getText().toString();
    }

    @Test
    public void aNewGroupWaitsForScoringThenLikesUntilAMatchOpensTheMatchScreen() throws Exception {
        ownGroup("token-anna", MALMO);
        NewMainActivity main = openDiscover();
        awaitCards(main);
        Group first = top(main);
        // This first card answers likes, so the single like below is enough for a match.
        assertEquals("Öresund Swimmers", first.getGroupTitle());

        swipeWith(main, R.id.button_like);
        // The first like shows the first-like header before the match screen starts.
        assertEquals(main.getString(R.string.first_like_header), dialogTitle());
        Intent match = started(main);
        assertEquals(NewMatchActivity.class.getName(), match.getComponent().getClassName());
        assertEquals(mGroup.id, match.getStringExtra("group_id"));
        assertEquals(first.id, match.getStringExtra("matched_group_id"));
        // The channel id is checked not to carry the "chatroom_" prefix, and the chat screen must
        // receive it unchanged.
        assertFalse(match.getStringExtra("channel_id").startsWith("chatroom_"));

        NewMatchActivity screen = Robolectric.buildActivity(NewMatchActivity.class, match).setup().get();
        screen.findViewById(R.id.say_hi).performClick();
        Intent chat = started(screen);
        assertEquals(ChatroomActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(match.getStringExtra("channel_id"), chat.getStringExtra("channel_id"));
        // A second match screen from the same intent is needed because the first one has already
        // left through "say hi".
        NewMatchActivity again = Robolectric.buildActivity(NewMatchActivity.class, match).setup().get();
        again.findViewById(R.id.keep_browsing).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void passingSendsAPassShowsItsDialogOnceAndTheDeckRefillsWithoutRepeats() throws Exception {
        ownGroup("token-dora", MALMO);
        NewMainActivity main = openDiscover();
        awaitCards(main);
        // The deck starts with six of Malmö's seven groups.
        assertEquals(6, cards(main).getAdapter().getCount());
        Group passed = top(main);

        swipeWith(main, R.id.button_dislike);
        assertEquals(main.getString(R.string.first_dislike_header), dialogTitle());
        // The first-dislike dialog is dismissed so that the refill and the later "no dialog" check
        // see a clear screen.
        ShadowDialog.getLatestDialog().dismiss();
        // Five cards left: the refill brings the seventh Malmö group and none of the five again.
        await(() -> cards(main).getAdapter().getCount() == 6);
        Set<String> inDeck = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            inDeck.add(((Group) cards(main).getAdapter().getItem(i)).id);
        }
        // All six ids are distinct, so the refill brought no repeats.
        assertEquals(6, inDeck.size());
        // The passed group no longer comes back from a browse, which shows that the pass was sent.
        assertFalse(browseFinds(passed));

        Group second = top(main);
        // Dragging left by the full card width passes without the button. Because this is the
        // second pass, no dialog may show.
        drag(main, -cards(main).getWidth());
        await(() -> top(main) != second);
        assertEquals(null, dialogTitle());
        assertFalse(browseFinds(second));
    }

    @Test
    public void lockedAndQuotaStatesShowTheirTexts() throws Exception {
        ownGroup("token-carl", UPPSALA);
        NewMainActivity main = openDiscover();
        await(() -> view(main, R.id.location_locked_layout).getVisibility() == View.VISIBLE);
        assertEquals("Uppsala is not open yet", ((TextView) view(main, R.id.location_locked_header)).getText().toString());
        // The header and countdown texts come from the seed data for the locked place.
        assertEquals("12 days", ((TextView) view(main, R.id.location_locked_count_down)).getText().toString());
        assertEquals(View.GONE, view(main, R.id.discover_card_layout).getVisibility());

        // The same user creates a new group at Malmö, and it becomes the current group.
        ownGroup("token-carl", MALMO);
        NewMainActivity malmo = openDiscover();
        awaitCards(malmo);
        String other = top(malmo).id;
        // Fifty likes sent straight to one group use up the day's swipes that the next deck load
        // reports.
        for (int i = 0; i < 50; i++) {
            call(listener -> APICall.like(malmo, listener, false, other));
        }
        // A new main screen loads the deck again, now in the daily-limit state.
        NewMainActivity later = openDiscover();
        await(() -> "That's all for today".equals(((TextView) view(later, R.id.discover_loader_header)).getText().toString()));
        assertEquals("Come back tomorrow for more groups near you.", ((TextView) view(later, R.id.discover_loader_body)).getText().toString());
        view(later, R.id.discover_invite_friends).performClick();
        assertEquals(InviteActivity.class.getName(), started(later).getComponent().getClassName());
        // Both the invite link and the settings button start their screens from the limit state.
        view(later, R.id.button_settings).performClick();
        assertEquals(DiscoverSetting.class.getName(), started(later).getComponent().getClassName());
    }

    @Test
    public void withoutAGroupSwipesAreNotSentAndLeadToGroupCreation() throws Exception {
        // This user is signed in but never creates a group.
        signInToChooser("token-erik");
        NewMainActivity main = openDiscover();
        awaitCards(main);

        swipeWith(main, R.id.button_like);
        Intent whoops = started(main);
        // A like without a group is answered by the "whoops" onboarding screen rather than a sent
        // like.
        assertEquals(ThatsItActivity.class.getName(), whoops.getComponent().getClassName());
        assertEquals(Constants.ONBOARD_STATUS_WHOOPS, whoops.getIntExtra("onboard_status", 0));
        ThatsItActivity thatsIt = Robolectric.buildActivity(ThatsItActivity.class, whoops).setup().get();
        thatsIt.findViewById(R.id.thats_it_create_group).performClick();
        assertEquals(EditActivity.class.getName(), started(thatsIt).getComponent().getClassName());

        // Disliking every card empties the deck. The "that's it" screen follows, and the
        // empty-list view offers group creation.
        while (cards(main).getAdapter().getCount() > 0) {
            swipeWith(main, R.id.button_dislike);
        }
        Intent thatsAll = started(main);
        assertEquals(Constants.ONBOARD_STATUS_THATS_IT, thatsAll.getIntExtra("onboard_status", 0));
        assertEquals(View.VISIBLE, view(main, R.id.group_list_empty).getVisibility());
        view(main, R.id.create_group).performClick();
        assertEquals(EditActivity.class.getName(), started(main).getComponent().getClassName());
        // No first-swipe dialog is left showing for a user without a group.
        assertEquals(null, dialogTitle());
    }
}
