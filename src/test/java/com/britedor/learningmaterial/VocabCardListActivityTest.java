/*
 * Drives the flash-card screen under Robolectric the way a user reaches it. The fixture downloads
 * book 201, the word list is opened from the units screen, its card tab is tapped, and the intent
 * that tab starts builds the card activity. Each test then taps views inside RecyclerView rows. It
 * reads the activity's private mVocabs, mPlayer and mCurrentView by reflection to check flip
 * sides, card counts and the clip in play. Tapped speakers play on the activity's own player,
 * while auto-play goes through intents the fixture hands to AudioPlayerService, so those tests
 * must call deliverToService before reading the service's player.
 */
package com.britedor.learningmaterial;

import static com.britedor.learningmaterial.VocabFixture.idle;
import static com.britedor.learningmaterial.VocabFixture.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britedor.learningmaterial.model.VocabModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The flash cards (VocabCardListActivity + VocabCardListAdapter), reached from the units screen through the word list. */
@RunWith(RobolectricTestRunner.class)
public class VocabCardListActivityTest {

    private VocabFixture fx;
    private ActivityController<VocabCardListActivity> controller;
    private VocabCardListActivity activity;

    @Before
    public void downloadedBook() throws Exception {
        fx = new VocabFixture(RuntimeEnvironment.getApplication());
    }

    @After
    public void cleanUp() {
        fx.tearDown();
    }

    /**
     * The word list is built first because the card screen is only reached through the intent its
     * card tab starts; idle(10) lets the list lay out before the tab is clicked, and the card
     * activity is then set up from that captured intent.
     */
    private void open() {
        VocabListActivity list = Robolectric.buildActivity(VocabListActivity.class, fx.vocabularyFromUnitsScreen()).setup().get();
        idle(10);
        list.findViewById(R.id.tab_cardview_group).performClick();
        controller = Robolectric.buildActivity(VocabCardListActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        activity = controller.get();
        idle(400);   // the cards load 300 ms after the layout
    }

    /**
     * Returns the laid-out row view; row throws if the position has no view holder yet, so only
     * positions already on screen can be used.
     */
    private View card(int position) {
        return row(activity, R.id.vocabcardlist_recycleview, position);
    }

    private View on(int position, int id) {
        return card(position).findViewById(id);
    }

    /**
     * The activity's own card models, whose flip side and per-card Chinese flag the adapter draws
     * from.
     */
    private List<VocabModel> cards() {
        return ReflectionHelpers.getField(activity, "mVocabs");
    }

    /**
     * A clip counts as playing only if the shadow is STARTED and its data source is the named file
     * under filesDir/201, so both a wrong clip and a stopped player fail here.
     */
    private void assertPlaying(MediaPlayer player, String clip) {
        ShadowMediaPlayer shadow = shadowOf(player);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        assertEquals(fx.app.getFilesDir() + "/201/" + clip, ReflectionHelpers.getField(shadow.getDataSource(), "dataSource"));
    }

    /**
     * The resource id the ImageView's drawable was inflated from, which is how the icon states are
     * told apart.
     */
    private static int drawable(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tapFlipsTheCardAndTheSpeakersPlayTheWordAndItsSentences() {
        open();
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.vocabcardlist_recycleview)).getAdapter().getItemCount());
        assertEquals("apple", ((TextView) on(0, R.id.txt_vocab_en_front)).getText().toString());
        assertEquals("[ˋæpḷ]", ((TextView) on(0, R.id.txt_vocab_kk_front)).getText().toString());
        assertEquals("I eat an apple every day.", ((TextView) on(0, R.id.txt_vocab_sentences1_en_back)).getText().toString());
        assertEquals(View.VISIBLE, on(0, R.id.img_vocab_cardlist_pic).getVisibility());
        assertEquals(View.GONE, on(0, R.id.vocab_cardlist_view_back).getVisibility());

        // A tap on the card body flips it; idle(400) waits out the same delay the card load needs
        // before the back is shown.
        card(0).performClick();
        idle(400);
        assertEquals(Constants.CARD_SIDE.BACK, cards().get(0).getFlipSide());
        assertEquals(View.VISIBLE, on(0, R.id.vocab_cardlist_view_back).getVisibility());
        assertEquals(View.GONE, on(0, R.id.vocab_cardlist_view_front).getVisibility());

        // The back's speaker plays on the activity's mPlayer, not the service, so no
        // deliverToService is needed and the pause tab shows at once.
        on(0, R.id.ic_parent_speech_vocab_cardlist_back).performClick();
        MediaPlayer player = ReflectionHelpers.getField(activity, "mPlayer");
        assertPlaying(player, "201-1-apple-s1.wav");
        assertTrue(activity.findViewById(R.id.tab_pause_group).getVisibility() == View.VISIBLE);
        // The front speaker reuses that same player, switching it to the word clip.
        on(0, R.id.ic_parent_speech_vocab_cardlist_front).performClick();
        assertPlaying(player, "201-1-apple-en.wav");
        // A back with two sentences reads both; pause then stops the reading and starts no auto-play.
        card(1).performClick();
        idle(400);
        on(1, R.id.ic_parent_speech_vocab_cardlist_back).performClick();
        assertPlaying(player, "201-1-happy-s1.wav");
        // Completing the first sentence makes the screen queue the second; idle(10) lets that
        // posted step run.
        shadowOf(player).invokeCompletionListener();
        idle(10);
        assertPlaying(player, "201-1-happy-s2.wav");
        activity.findViewById(R.id.tab_pause_group).performClick();
        assertFalse(player.isPlaying());
        // The pause is stored in shared preferences as the PAUSE ordinal.
        assertEquals(Constants.AUDIO_STATE.PAUSE.ordinal(), VocabFixture.prefInt(fx.app, "play_state"));

        // Card 0 is still on its back, so a second tap turns it to the front again.
        card(0).performClick();
        idle(400);
        assertEquals(View.VISIBLE, on(0, R.id.vocab_cardlist_view_front).getVisibility());
        assertEquals(View.GONE, on(0, R.id.vocab_cardlist_view_back).getVisibility());
    }

    @Test
    public void translationButtonShowsAndHidesTheChineseOfEveryCard() {
        open();
        // The Chinese lines start hidden on every card.
        assertEquals(View.GONE, on(0, R.id.txt_vocab_ch_front).getVisibility());
        activity.findViewById(R.id.fabTranslation).performClick();
        idle(10);
        assertEquals(View.VISIBLE, on(0, R.id.txt_vocab_ch_front).getVisibility());
        assertEquals("n. 蘋果", ((TextView) on(0, R.id.txt_vocab_ch_front)).getText().toString());
        assertEquals(View.VISIBLE, on(0, R.id.txt_vocab_sentences1_tw_back).getVisibility());
        // While translation is shown for all cards, the floating button carries the open drawable.
        assertEquals(R.drawable.iconic_translation_open, drawable(activity.findViewById(R.id.fabTranslation)));

        activity.findViewById(R.id.fabTranslation).performClick();
        idle(10);
        assertFalse(on(0, R.id.txt_vocab_ch_front).getVisibility() == View.VISIBLE);
        // With translation off, each card still offers its own extend control.
        assertEquals(View.VISIBLE, on(0, R.id.img_front_extend).getVisibility());
        on(0, R.id.img_front_extend).performClick();   // one card's Chinese alone
        assertEquals(View.VISIBLE, on(0, R.id.txt_vocab_ch_front).getVisibility());
    }

    @Test
    public void favouriteOnACardSavesAndFavouritesOnlyDropsTheCardWhenUnmarked() {
        DBHelper db = DBHelper.getInstance(fx.app);
        // Marks the second word of the book's first unit as a favourite before the screen opens,
        // so favourites-only holds two cards once card 0 is marked too.
        db.updateFavoriteVocab(db.getVocab(db.getUnit(VocabFixture.BOOK).get(0).getDatabaseID()).get(1).getDatabaseID(), true);
        open();
        on(0, R.id.ic_parent_favorite_vocab_cardlist_front).performClick();
        idle(10);
        assertEquals(R.drawable.ic_favorite_selected_card_use, drawable(on(0, R.id.ic_favorite_vocab_cardlist_front)));
        // The tap on card 0's heart is written to the database, not only drawn.
        assertTrue(db.getVocab(db.getUnit(VocabFixture.BOOK).get(0).getDatabaseID()).get(0).getIsFavoriteVocab());

        activity.findViewById(R.id.ic_navigation_right1_parent).performClick();
        idle(10);
        // Favourites-only keeps the pre-marked word and the one just tapped: 2 cards.
        assertEquals(2, cards().size());
        assertEquals(R.drawable.ic_favorite_selected, drawable(activity.findViewById(R.id.ic_navigation_right1)));
        // Unmarking while favourites-only is on removes the card from the list at once: 2 → 1
        // here, then 1 → 0 below.
        on(0, R.id.ic_parent_favorite_vocab_cardlist_front).performClick();
        idle(10);
        assertEquals(1, cards().size());
        on(0, R.id.img_front_extend).performClick();   // the card that moved up shows its own Chinese
        assertEquals(View.VISIBLE, cards().get(0).getFrontChineseVisiable());
        on(0, R.id.ic_parent_favorite_vocab_cardlist_front).performClick();
        idle(10);
        assertEquals(0, cards().size());
        // The adapter's count follows mVocabs down to zero, and with no cards the exam control
        // starts no activity.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.vocabcardlist_recycleview)).getAdapter().getItemCount());
        activity.findViewById(R.id.ic_navigation_right2_parent).performClick();   // no cards: no exam
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void autoPlayReadsEachCardFrontThenBackAndTurnsToTheNext() {
        open();
        activity.findViewById(R.id.tab_play_group).performClick();
        // Play sends an intent instead of playing directly; deliverToService creates the service
        // on the first one and hands it over, and the service's mPlayer is the one that reads the
        // cards.
        MediaPlayer player = ReflectionHelpers.getField(fx.deliverToService(), "mPlayer");
        idle(10);
        assertPlaying(player, "201-1-apple-en.wav");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_pause_group).getVisibility());
        // Each finishClip ends the current clip and waits the second the service leaves between
        // clips; for apple the order is the English word, its Chinese clip, then the one sentence
        // on the back.
        fx.finishClip(player);
        assertPlaying(player, "201-1-apple-tw.wav");
        fx.finishClip(player);
        assertPlaying(player, "201-1-apple-s1.wav");
        // The card is already turned to its back while its sentence plays, so the screen follows
        // the audio.
        assertEquals(Constants.CARD_SIDE.BACK, cards().get(0).getFlipSide());
        fx.finishClip(player);
        assertPlaying(player, "201-1-happy-en.wav");
        // After apple's last clip the service moves to card 1 (happy), and the activity's
        // mCurrentView follows it.
        assertEquals(1, (int) ReflectionHelpers.getField(activity, "mCurrentView"));

        activity.findViewById(R.id.tab_pause_group).performClick();
        // The pause tab also reaches the service as an intent; until it is delivered the player
        // keeps playing.
        fx.deliverToService();
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_play_group).getVisibility());
    }

    @Test
    public void turningTheDeviceRebuildsTheCardsWithTheSideBar() {
        open();
        // The landscape qualifier is set before the configuration change so the resources resolve
        // to the layout that has the side bar's controls.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        idle(400);
        assertNotNull(activity.findViewById(R.id.ic_land_navigation_play));
        // All four cards are loaded again after the rebuild.
        assertEquals(4, cards().size());

        // The first repeat tap turns repeat on, shown by the pressed icon; the second turns it off
        // again.
        activity.findViewById(R.id.ic_land_navigation_repeat).performClick();
        assertEquals(R.drawable.ic_repeat_pressed, drawable(activity.findViewById(R.id.ic_land_navigation_repeat)));
        activity.findViewById(R.id.ic_land_navigation_repeat).performClick();   // off again: auto-play ends
        controller.pause().resume();   // the cards were left and shown again
        activity.findViewById(R.id.ic_land_navigation_play).performClick();
        assertEquals(R.drawable.ic_play_pressed, drawable(activity.findViewById(R.id.ic_land_navigation_play)));
        // The end of auto-play releases the side bar's play control; one tap plays again.
        MediaPlayer player = ReflectionHelpers.getField(fx.deliverToService(), "mPlayer");
        while (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) fx.finishClip(player);
        // With repeat off, finishing clips until the player leaves STARTED runs auto-play past the
        // last card, and the play icon must then drop back to normal.
        assertEquals(R.drawable.ic_play_normal, drawable(activity.findViewById(R.id.ic_land_navigation_play)));
        activity.findViewById(R.id.ic_land_navigation_play).performClick();
        assertEquals(R.drawable.ic_play_pressed, drawable(activity.findViewById(R.id.ic_land_navigation_play)));
        // The second tap starts play again and stores the START ordinal.
        assertEquals(Constants.AUDIO_STATE.START.ordinal(), VocabFixture.prefInt(fx.app, "play_state"));
        activity.findViewById(R.id.ic_land_navigation_set_all_favorite).performClick();   // no favourites: no cards, stopped
        idle(10);
        assertEquals(0, cards().size());
        // Favourites-only with nothing marked empties the list and also stops play, resetting the
        // play icon.
        assertEquals(R.drawable.ic_play_normal, drawable(activity.findViewById(R.id.ic_land_navigation_play)));
        RecyclerView list = activity.findViewById(R.id.vocabcardlist_recycleview);   // a swipe to the left finds no card
        // The swipe goes from x 600 to x 300 within 10 ms; no assertion follows, so the test
        // requires only that the gesture over an empty list throws nothing.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 600, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 300, 100, 0));
        idle(10);
    }
}
