/*
 * Tests the word list screen reached from the units screen of book 201: row text, tap-to-play with
 * highlight, favourites and the favourites-only filter, the repeat count, auto-play and repeat,
 * and the hand-over to and from the card screen. Taps on a row play on the activity's mPlayer,
 * while the play tab starts AudioPlayerService through intents the fixture delivers. Highlights
 * are read from each VocabModel in the private mVocabs list. Saved play state, position and repeat
 * count are read from shared preferences.
 */
package com.britedor.learningmaterial;

import static com.britedor.learningmaterial.VocabFixture.idle;
import static com.britedor.learningmaterial.VocabFixture.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.britedor.learningmaterial.model.UnitModel;
import com.britedor.learningmaterial.model.VocabModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The word list of the selected units (VocabListActivity + VocabListAdapter) and its auto-play. */
@RunWith(RobolectricTestRunner.class)
public class VocabListActivityTest {

    private VocabFixture fx;
    private VocabListActivity activity;
    private ActivityController<VocabListActivity> controller;

    @Before
    public void downloadedBook() throws Exception {
        fx = new VocabFixture(RuntimeEnvironment.getApplication());
    }

    @After
    public void cleanUp() {
        fx.tearDown();
    }

    /**
     * The controller is kept so a test can pause and resume the screen; idle(10) lets the posted
     * list setup run before rows are read.
     */
    private VocabListActivity open(Intent intent) {
        controller = Robolectric.buildActivity(VocabListActivity.class, intent).setup();
        activity = controller.get();
        idle(10);
        return activity;
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.vocablist_recycleview);
    }

    private String text(int position, int id) {
        return ((TextView) row(activity, R.id.vocablist_recycleview, position).findViewById(id)).getText().toString();
    }

    /**
     * An id of 0 taps the row itself instead of a child view, which is how a word is played.
     */
    private void tap(int position, int id) {
        View row = row(activity, R.id.vocablist_recycleview, position);
        (id == 0 ? row : row.findViewById(id)).performClick();
        idle(10);
    }

    /**
     * Searches every unit of the book in the database and returns the first match's flag; a word
     * that is not found fails the test instead of reading as false.
     */
    private boolean favouriteInDatabase(String word) {
        DBHelper db = DBHelper.getInstance(fx.app);
        for (UnitModel unit : db.getUnit(VocabFixture.BOOK))
            for (VocabModel vocab : db.getVocab(unit.getDatabaseID()))
                if (vocab.getEnglishVocab().equals(word)) return vocab.getIsFavoriteVocab();
        throw new AssertionError(word);
    }

    private void assertPlaying(MediaPlayer player, String clip) {
        ShadowMediaPlayer shadow = shadowOf(player);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        assertEquals(fx.app.getFilesDir() + "/201/" + clip, ReflectionHelpers.getField(shadow.getDataSource(), "dataSource"));
    }

    /**
     * One flag per model in the activity's list, in display order, so each expected list has four
     * entries.
     */
    private List<Boolean> highlights() {
        List<VocabModel> vocabs = ReflectionHelpers.getField(activity, "mVocabs");
        List<Boolean> marks = new ArrayList<>();
        for (VocabModel vocab : vocabs) marks.add(vocab.getIsHighLight());
        return marks;
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void unitsScreenOpensTheWordsTapPlaysAndHighlightsFavouritesSaveAndFilter() {
        open(fx.vocabularyFromUnitsScreen());
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("happy", text(1, R.id.txt_vocablist_en));
        assertEquals("[ˋhæpɪ]", text(1, R.id.txt_vocablist_kk));
        assertEquals("adj. 快樂的", text(1, R.id.txt_vocablist_ch));

        // Tapping row 1 plays happy's English clip and highlights only that row: [false, true,
        // false, false].
        tap(1, 0);
        assertPlaying(ReflectionHelpers.getField(activity, "mPlayer"), "201-1-happy-en.wav");
        assertEquals(Arrays.asList(false, true, false, false), highlights());
        assertEquals(View.VISIBLE, row(activity, R.id.vocablist_recycleview, 1).findViewById(R.id.img_vocablist_speech).getVisibility());
        fx.finishClip(ReflectionHelpers.getField(activity, "mPlayer"));   // highlight and buttons back to idle
        assertEquals(Arrays.asList(false, false, false, false), highlights());
        // In the idle state the play tab is shown.
        assertTrue(shown(R.id.tab_play_group));

        // Marking window is written to the database at once.
        tap(2, R.id.img_vocablist_favorite);
        assertTrue(favouriteInDatabase("window"));
        // Favourites-only shrinks the adapter to the one marked word before any idle, and the
        // choice is kept in preferences under FavoriteOnly.
        activity.findViewById(R.id.ic_navigation_right1_parent).performClick();
        assertEquals(1, list().getAdapter().getItemCount());
        idle(10);
        assertEquals("window", text(0, R.id.txt_vocablist_en));
        assertTrue(Singleton.getInstance(fx.app).sharedPreferences.getBoolean("FavoriteOnly", false));
    }

    @Test
    public void favouritesOnlyWithoutFavouritesIsAnEmptyListThatNeitherPlaysNorOpensTheExam() {
        open(fx.vocabularyFromUnitsScreen());
        activity.findViewById(R.id.ic_navigation_right1_parent).performClick();
        assertEquals(0, list().getAdapter().getItemCount());
        // With no rows, play does nothing: the play tab stays and the stored state stays PAUSE.
        activity.findViewById(R.id.tab_play_group).performClick();
        assertTrue(shown(R.id.tab_play_group));
        assertEquals(Constants.AUDIO_STATE.PAUSE.ordinal(), VocabFixture.prefInt(fx.app, "play_state"));
        // The exam control neither starts an activity nor closes the screen.
        activity.findViewById(R.id.ic_navigation_right2_parent).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unfavouritingInFavouritesOnlyDropsTheRowAndTheListStaysInStep() {
        open(fx.vocabularyFromUnitsScreen());
        // Marks apple and window, so favourites-only shows both with apple first.
        tap(0, R.id.img_vocablist_favorite);
        tap(2, R.id.img_vocablist_favorite);
        activity.findViewById(R.id.ic_navigation_right1_parent).performClick();
        idle(10);
        assertEquals("apple", text(0, R.id.txt_vocablist_en));

        // Unmarking apple while filtered must drop it from both the adapter and mVocabs; both
        // counts are checked so that the row on screen and the model a tap uses stay the same
        // word.
        tap(0, R.id.img_vocablist_favorite);
        assertFalse(favouriteInDatabase("apple"));
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(activity, "mVocabs")).size());
        tap(0, 0);   // row 0 is now "window", in the activity's list as on screen
        assertPlaying(ReflectionHelpers.getField(activity, "mPlayer"), "201-1-window-en.wav");
    }

    @Test
    public void autoPlayGoesEnglishThenChineseTheChosenTimesHighlightingEachWordAndPauses() {
        open(fx.vocabularyFromUnitsScreen());
        // The times picker stores its value as play_repeat_times and swaps the tab icon to the
        // matching drawable, here for 2.
        activity.findViewById(R.id.tab_times_group).performClick();
        ((NumberPicker) activity.findViewById(R.id.numberPicker)).setValue(2);
        activity.findViewById(R.id.picker_confirm).performClick();
        assertEquals(2, VocabFixture.prefInt(fx.app, "play_repeat_times"));
        assertEquals(R.drawable.tab_times_2, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.tab_img_times)).getDrawable()).getCreatedFromResId());

        // The service plays apple first and highlights row 0, with the pause tab shown while it
        // plays.
        activity.findViewById(R.id.tab_play_group).performClick();
        AudioPlayerService service = fx.deliverToService();
        idle(10);
        MediaPlayer player = ReflectionHelpers.getField(service, "mPlayer");
        assertPlaying(player, "201-1-apple-en.wav");
        assertEquals(Arrays.asList(true, false, false, false), highlights());
        assertTrue(shown(R.id.tab_pause_group));
        // With two repeats each word goes en, tw, en, tw, so four finishClip calls carry apple
        // through to happy's English clip.
        fx.finishClip(player);
        assertPlaying(player, "201-1-apple-tw.wav");
        fx.finishClip(player);
        assertPlaying(player, "201-1-apple-en.wav");   // the second time
        fx.finishClip(player);
        fx.finishClip(player);
        assertPlaying(player, "201-1-happy-en.wav");
        assertEquals(Arrays.asList(false, true, false, false), highlights());

        // The pause intent must be delivered before the player stops; the saved position is 1, the
        // word that was playing.
        activity.findViewById(R.id.tab_pause_group).performClick();
        fx.deliverToService();
        assertFalse(player.isPlaying());
        assertEquals(Constants.AUDIO_STATE.PAUSE.ordinal(), VocabFixture.prefInt(fx.app, "play_state"));
        assertEquals(1, VocabFixture.prefInt(fx.app, "play_position"));
        assertTrue(shown(R.id.tab_play_group));
    }

    @Test
    public void aPauseWhileAMissingClipIsPassedOverHolds() throws Exception {
        open(fx.vocabularyFromUnitsScreen());
        // Removes apple's English clip so the first clip of auto-play is missing and gets passed
        // over.
        assertTrue(new File(fx.app.getFilesDir(), VocabFixture.BOOK + "/201-1-apple-en.wav").delete());
        activity.findViewById(R.id.tab_play_group).performClick();
        MediaPlayer player = ReflectionHelpers.getField(fx.deliverToService(), "mPlayer");
        // The pause is tapped while that passing-over is still pending.
        activity.findViewById(R.id.tab_pause_group).performClick();
        fx.deliverToService();
        Thread.sleep(2500);   // longer than the seconds the passed-over clips wait
        // The real sleep lets work on other threads run its course, and the idle runs what the
        // main looper has queued; neither may restart the player, and the position stays at word
        // 0.
        idle(2500);
        assertFalse(player.isPlaying());
        assertEquals(0, VocabFixture.prefInt(fx.app, "play_position"));
    }

    @Test
    public void autoPlayStopsAfterTheLastWordUnlessRepeatIsOn() {
        open(fx.vocabularyFromUnitsScreen());
        controller.pause().resume();   // the list was left and shown again
        idle(10);
        // Only window is marked, so favourites-only plays a one-word list.
        tap(2, R.id.img_vocablist_favorite);
        activity.findViewById(R.id.ic_navigation_right1_parent).performClick();
        activity.findViewById(R.id.tab_play_group).performClick();
        MediaPlayer player = ReflectionHelpers.getField(fx.deliverToService(), "mPlayer");
        idle(10);
        assertPlaying(player, "201-1-window-en.wav");
        fx.finishClip(player);
        fx.finishClip(player);   // past the last word: STOP
        fx.deliverToService();
        assertFalse(player.isPlaying());
        assertTrue(shown(R.id.tab_play_group));
        // Reaching the end stores PAUSE and brings the play tab back.
        assertEquals(Constants.AUDIO_STATE.PAUSE.ordinal(), VocabFixture.prefInt(fx.app, "play_state"));

        // With repeat on, the end of the list starts over from its first word instead of stopping.
        activity.findViewById(R.id.tab_repeat_group).performClick();
        assertTrue(shown(R.id.tab_img_repeat_selected));
        activity.findViewById(R.id.tab_play_group).performClick();
        fx.deliverToService();
        fx.finishClip(player);
        fx.finishClip(player);   // repeat: back to the first word
        assertPlaying(player, "201-1-window-en.wav");
    }

    @Test
    @Config(qualifiers = "w320dp-h330dp")   // a screen that shows two of the four rows
    public void cardTabKeepsThePositionBothWaysAndTheExamButtonOpensTheExamTypes() {
        open(fx.vocabularyFromUnitsScreen());
        // The configured screen shows two rows, so scrolling to 2 leaves a later row first fully
        // shown, which lets the asserts tell a kept position from 0.
        list().scrollToPosition(2);
        idle(10);
        int first = firstFullyShown(list());
        assertTrue(first > 0);
        activity.findViewById(R.id.tab_cardview_group).performClick();
        Intent cards = shadowOf(activity).getNextStartedActivity();
        assertEquals(VocabCardListActivity.class.getName(), cards.getComponent().getClassName());
        // The card tab passes that first fully shown row as position together with the book id,
        // and finishes the list.
        assertEquals(first, cards.getIntExtra("position", -1));
        assertEquals(VocabFixture.BOOK, cards.getIntExtra("BOOK_ID", 0));
        assertTrue(activity.isFinishing());

        // The card screen opens at the same row once its delayed load has run (idle 400).
        VocabCardListActivity cardScreen = Robolectric.buildActivity(VocabCardListActivity.class, cards).setup().get();
        idle(400);
        RecyclerView cardList = cardScreen.findViewById(R.id.vocabcardlist_recycleview);
        assertEquals(first, firstFullyShown(cardList));
        cardList.scrollToPosition(0);
        idle(10);
        // Going back from the cards passes the card list's first fully shown card, 0 after the
        // scroll.
        cardScreen.findViewById(R.id.tab_vocablists_group).performClick();
        Intent back = shadowOf(cardScreen).getNextStartedActivity();
        assertEquals(VocabListActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(0, back.getIntExtra("position", -1));

        open(back);
        assertEquals(0, firstFullyShown(list()));
        // The exam control starts ExamTypeActivity for the book with exam_only_fail_vocab false;
        // the default of true in getBooleanExtra makes a missing extra fail the check.
        activity.findViewById(R.id.ic_navigation_right2_parent).performClick();
        Intent exam = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExamTypeActivity.class.getName(), exam.getComponent().getClassName());
        assertEquals(VocabFixture.BOOK, exam.getIntExtra("BOOK_ID", 0));
        assertFalse(exam.getBooleanExtra("exam_only_fail_vocab", true));
    }

    /**
     * Uses the first completely visible row, so a row cut off at the top does not count.
     */
    private static int firstFullyShown(RecyclerView list) {
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }
}
