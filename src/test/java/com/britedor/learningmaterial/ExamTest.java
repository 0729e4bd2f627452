/*
 * Tests the exam screens under Robolectric: choosing units and types, the choice and spelling
 * exams with their timers, marks, sounds and audio, and the result screen with its retake. Before
 * each test, the setup waits for the local server and makes ShadowMediaPlayer accept only data
 * sources that are real files. It also records every player created and downloads book 101 through
 * VocabFixture, so units holds the word rows from the database. Each screen is built from the
 * intent the previous screen started, taken with next, which also checks the target class. The
 * looper is advanced on the fake clock with idle, and on the real clock with waitUntil for the
 * exam's countdown threads.
 */
package com.britedor.learningmaterial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britedor.learningmaterial.model.UnitModel;
import com.britedor.learningmaterial.model.VocabModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The exam screens on book 101 (two units of four words), downloaded from the stand-in server as
 * MainActivity does it: from the bookshelf's exam tab through books, units and type to the exam, its
 * result and the retake of the failed words. The timers run on the real clock, as the app's AsyncTasks do.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamTest {

    /**
     * A new address on each run; SERIAL is the serial book 101 is downloaded with.
     */
    private static final String USER = "exam" + System.nanoTime() + "@mail.test";
    private static final String SERIAL = "HS101-0005-HHHH";
    /**
     * The three arrays are parallel by option index, 0 to 3: the tap target, its mark image and
     * its text.
     */
    private static final int[] OPTIONS = {R.id.exam_answer1_parent, R.id.exam_answer2_parent, R.id.exam_answer3_parent, R.id.exam_answer4_parent};
    private static final int[] MARKS = {R.id.btn_exam_answer1, R.id.btn_exam_answer2, R.id.btn_exam_answer3, R.id.btn_exam_answer4};
    private static final int[] TEXTS = {R.id.txt_exam_titel1, R.id.txt_exam_titel2, R.id.txt_exam_titel3, R.id.txt_exam_titel4};

    private GoGoGoApplication app;
    private List<UnitModel> units;
    /**
     * The create listener fills this with each player's shadow in creation order, so the last
     * entry is the exam's most recent player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void downloadBook101() throws Exception {
        app = (GoGoGoApplication) RuntimeEnvironment.getApplication();
        ServerReady.await();
        // As on a device, a file that is not there does not play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new File(ReflectionHelpers.<String>getField(source, "dataSource")).isFile() ? new ShadowMediaPlayer.MediaInfo(100, 0) : null);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // units is read back from the database, so its word IDs match the rows the exam screens
        // use.
        units = download(101, SERIAL);
    }

    /** Downloads the book with its media (VocabFixture.downloadBook) and gives its units. */
    private List<UnitModel> download(int bookId, String serial) throws Exception {
        VocabFixture.downloadBook(app, bookId, USER, serial);
        // getUnit returns the units as stored for the book, with their words.
        return DBHelper.getInstance(app).getUnit(bookId);
    }

    @Test
    public void examTabLeadsThroughBooksUnitsAndTypeToTheExam() throws Exception {
        // Book 201 is downloaded as well, so the shelf holds two books and the unit screen lists
        // three units.
        List<UnitModel> free = download(201, "");
        Activity launch = Robolectric.buildActivity(LaunchViewActivity.class).setup().get();
        // The launch screen is idled past one second so it starts the shelf, and that started
        // intent then builds the shelf.
        idle(1100);
        Activity shelf = Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup().get();
        idle(100);
        shelf.findViewById(R.id.tab_test_group).performClick();

        ExamBookSelectActivity books = Robolectric.buildActivity(ExamBookSelectActivity.class, next(ExamBookSelectActivity.class)).setup().get();
        books.findViewById(R.id.btn_exam_next).performClick();
        // Next with no book chosen shows a toast and starts nothing.
        assertEquals(app.getString(R.string.alert_no_book_selected), ShadowToast.getTextOfLatestToast());
        // Two books: their IDs go on in the shelf's order.
        List<String> picked = new ArrayList<>();
        // Rows are tapped at their positions in the shelf, so picked holds the IDs in shelf order.
        // BOOK_ID must join them in that same order.
        for (int i = 0; i < app.getBooks().size(); i++) {
            int id = app.getBooks().get(i).getBookID();
            if (id == 101 || id == 201) {
                row(books, R.id.exam_book_select_recycleview, i).performClick();
                picked.add(String.valueOf(id));
            }
        }
        books.findViewById(R.id.btn_exam_next).performClick();
        Intent toUnits = next(ExamUnitsActivity.class);
        assertEquals(String.join(",", picked), toUnits.getStringExtra("BOOK_ID"));
        // Next also finishes the book screen.
        assertTrue(books.isFinishing());

        ExamUnitsActivity unitScreen = Robolectric.buildActivity(ExamUnitsActivity.class, toUnits).setup().get();
        RecyclerView list = unitScreen.findViewById(R.id.exam_unit_select_recycleview);
        // There are three units: two from book 101 and one from book 201.
        assertEquals(3, list.getAdapter().getItemCount());
        Set<String> unitNames = new HashSet<>();
        // The names are compared as a set, so the order of the rows does not matter.
        for (int i = 0; i < 3; i++) unitNames.add(text(row(unitScreen, R.id.exam_unit_select_recycleview, i), R.id.txt_exam_unit_name));
        assertEquals(new HashSet<>(Arrays.asList(units.get(0).getUnitName(), units.get(1).getUnitName(), free.get(0).getUnitName())), unitNames);
        unitScreen.findViewById(R.id.btn_exam_start).performClick();
        assertEquals(app.getString(R.string.alert_no_unit_selected), ShadowToast.getTextOfLatestToast());
        unitScreen.findViewById(R.id.exam_unit_select_all_parent).performClick();
        // A 10 ms idle runs what select-all posted before the icons are read.
        idle(10);
        for (int i = 0; i < 3; i++) {
            assertEquals(R.drawable.btn_survey_selected, resId(row(unitScreen, R.id.exam_unit_select_recycleview, i).findViewById(R.id.exam_unit_select_icon)));
        }
        // Favourites only: two favourite words, one in each unit of book 101.
        DBHelper.getInstance(app).updateFavoriteVocab(units.get(0).getVocabs().get(0).getDatabaseID(), true);
        // The second unit's fourth word is the other favourite.
        DBHelper.getInstance(app).updateFavoriteVocab(units.get(1).getVocabs().get(3).getDatabaseID(), true);
        unitScreen.findViewById(R.id.exam_unit_select_favorite_parnet).performClick();
        // Favourites-only mode is on once its icon shows the selected drawable.
        assertEquals(R.drawable.ic_favorite_selected, resId(unitScreen.findViewById(R.id.exam_unit_select_favorite)));
        unitScreen.findViewById(R.id.btn_exam_start).performClick();
        Intent toType = next(ExamTypeActivity.class);
        assertTrue("the type screen's back opens the units again", unitScreen.isFinishing());
        assertEquals(String.join(",", picked), toType.getStringExtra("BOOK_ID"));
        // The extra is read with a default of true, so a missing exam_only_fail_vocab extra fails
        // just as a true value would.
        assertFalse(toType.getBooleanExtra("exam_only_fail_vocab", true));

        ExamTypeActivity type = Robolectric.buildActivity(ExamTypeActivity.class, toType).setup().get();
        type.findViewById(R.id.btn_exam_start).performClick();
        Intent toExam = next(ExamActivity.class);
        // The type screen with no change made sends 9.
        assertEquals(9, toExam.getIntExtra("type", 0));

        ExamActivity exam = Robolectric.buildActivity(ExamActivity.class, toExam).setup().get();
        // "1/2" because only the two favourite words are asked.
        assertEquals("1/2", text(exam, R.id.exam_progress));
        assertEquals(View.VISIBLE, exam.findViewById(R.id.countdown_parent).getVisibility());
        // The opening countdown runs on the real clock, so the test waits up to ten seconds for it
        // to hide.
        waitUntil(() -> exam.findViewById(R.id.countdown_parent).getVisibility() == View.GONE, 10_000);
        exam.onBackPressed();
        // Back asks before leaving, and OK finishes the exam and starts the result screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(exam.isFinishing());
        next(ExamResultActivity.class);
    }

    @Test
    public void typeScreenCombinesTheChosenKindsIntoOneCode() {
        ExamTypeActivity type = Robolectric.buildActivity(ExamTypeActivity.class,
                new Intent(app, ExamTypeActivity.class).putExtra("BOOK_ID", "101")).setup().get();
        // Before any kind is chosen the code is 9.
        assertEquals(9, typeCode(type));
        type.findViewById(R.id.layout_en).performClick();
        assertEquals(R.drawable.btn_list_item_normal, resId(type.findViewById(R.id.exam_test_type_random)));
        // Choosing layout_en clears the random mark and gives 1.
        assertEquals(1, typeCode(type));
        type.findViewById(R.id.exam_test_type_tw).performClick();
        // Tapping exam_test_type_tw as well gives 4.
        assertEquals(4, typeCode(type));
        type.findViewById(R.id.layout_en).performClick();
        type.findViewById(R.id.layout_spell).performClick();
        // Toggling layout_en again and then choosing layout_spell gives 8.
        assertEquals(8, typeCode(type));
        // All three kinds together are the random mix; so is none.
        type.findViewById(R.id.layout_en).performClick();
        // After this click all three kinds are chosen: the random mark is set again and the spell
        // mark is cleared.
        assertEquals(R.drawable.btn_survey_selected, resId(type.findViewById(R.id.exam_test_type_random)));
        assertEquals(R.drawable.btn_list_item_normal, resId(type.findViewById(R.id.exam_test_type_spell)));
        assertEquals(9, typeCode(type));
        type.findViewById(R.id.layout_spell).performClick();
        type.findViewById(R.id.layout_en).performClick();
        // From that state, these two clicks give 6.
        assertEquals(6, typeCode(type));
        type.findViewById(R.id.layout_spell).performClick();
        type.findViewById(R.id.layout_en).performClick();
        // Two more clicks come back to 9.
        assertEquals(9, typeCode(type));
        // Back reopens the units of the same books.
        type.onBackPressed();
        // The units screen is started again with the same BOOK_ID.
        assertEquals("101", next(ExamUnitsActivity.class).getStringExtra("BOOK_ID"));
    }

    @Test
    public void choiceExamMarksAnswersRetriesFailedWordsAndResultRetakesThem() throws Exception {
        // Unit 0 alone with the English kind gives type 1.
        ExamActivity exam = startExam(0, R.id.layout_en, 1, false);
        // "1/4": all four words of the unit are asked.
        assertEquals("1/4", text(exam, R.id.exam_progress));
        waitUntil(() -> exam.findViewById(R.id.countdown_parent).getVisibility() == View.GONE, 10_000);
        // Each choice question counts down from 10s on the real clock.
        waitUntil(() -> "10s".equals(text(exam, R.id.exam_countdown)), 5000);
        Set<String> chinese = new HashSet<>();
        for (VocabModel vocab : units.get(0).getVocabs()) chinese.add(vocab.getChineseVocab());
        Set<String> shown = new HashSet<>();
        for (int id : TEXTS) shown.add(text(exam, id));
        // The sets are compared, so with four words in the unit the options must be all four
        // meanings in some order.
        assertEquals("the three wrong answers come from the same unit", chinese, shown);

        // Right: the mark and the ding, then the next word.
        int right = rightOption(exam);
        exam.findViewById(OPTIONS[right]).performClick();
        // A right tap marks that option right and plays the ding through the exam's SoundPool,
        // which is read by reflection.
        assertEquals(R.drawable.btn_test_right_answer, resId(exam.findViewById(MARKS[right])));
        SoundPool sounds = ReflectionHelpers.getField(exam, "mSoundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.ding));
        idle(1100);
        // After about a second the next word shows and the progress moves to "2/4".
        assertEquals("2/4", text(exam, R.id.exam_progress));

        // Wrong: marked, a vibration, then the right answer and the word's audio; asked again later.
        String missed = text(exam, R.id.exam_title);
        // Clearing what was played means the ding checks below see only what happens from this
        // point on.
        shadowOf(sounds).clearPlayed();
        right = rightOption(exam);
        // (right + 1) % 4 is always a different option; for example, right 3 gives 0.
        int wrong = (right + 1) % 4;
        exam.findViewById(OPTIONS[wrong]).performClick();
        assertEquals(R.drawable.btn_test_wrong_answer, resId(exam.findViewById(MARKS[wrong])));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // A miss vibrates for 500 ms.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        idle(500);
        assertEquals(R.drawable.btn_test_right_answer, resId(exam.findViewById(MARKS[right])));
        // After 500 ms the right option is marked and the missed word's audio is the last one
        // played and still started, while no ding has played.
        assertPlayed(vocab(missed));
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.ding));
        idle(1200);
        // The progress stays "2/4" because the missed word is queued again rather than counted as
        // done.
        assertEquals("2/4", text(exam, R.id.exam_progress));

        // Timeout: after ten seconds the right answer is marked and read out, and the word comes back;
        // a tap on the marked answer meanwhile changes nothing.
        String timedOut = text(exam, R.id.exam_title);
        int timedOutRight = rightOption(exam);
        // The timeout has fired once the countdown reads 0s while the phone vibrates, which takes
        // up to 20 seconds of real time.
        waitUntil(() -> shadowOf(vibrator).isVibrating() && "0s".equals(text(exam, R.id.exam_countdown)), 20_000);
        idle(500);
        assertEquals(R.drawable.btn_test_right_answer, resId(exam.findViewById(MARKS[timedOutRight])));
        assertPlayed(vocab(timedOut));
        // This tap comes after the right answer is already marked, and the ding check below shows
        // it was ignored.
        exam.findViewById(OPTIONS[timedOutRight]).performClick();
        idle(1200);
        // counted done only when it was the missed word, now failed twice
        assertEquals(timedOut.equals(missed) ? "3/4" : "2/4", text(exam, R.id.exam_progress));
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.ding));

        // The missed word is missed again (not remembered); every other word is answered right.
        Intent toResult = null;
        // guard caps the loop at ten answers. Each round misses the missed word again and answers
        // every other word right, then idles 1.7 s so the next question or the result start can be
        // posted.
        for (int guard = 0; toResult == null && guard < 10; guard++) {
            right = rightOption(exam);
            exam.findViewById(OPTIONS[text(exam, R.id.exam_title).equals(missed) ? (right + 1) % 4 : right]).performClick();
            idle(1700);
            // The next started activity stays null until the exam ends.
            toResult = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(toResult);
        assertEquals(ExamResultActivity.class.getName(), toResult.getComponent().getClassName());
        assertTrue(exam.isFinishing());

        ExamResultActivity result = Robolectric.buildActivity(ExamResultActivity.class, toResult).setup().get();
        // The result shows 4 words, 3 remembered and 1 not remembered, the word that was missed
        // twice.
        assertCounts(result, 4, 3, 1);
        for (int i = 0; i < 4; i++) {
            View row = row(result, R.id.exam_result_recycleview, i);
            // Each row's label follows whether its English word is the missed one.
            boolean isMissed = text(row, R.id.txt_vocablist_en).equals(missed);
            assertEquals(app.getString(isMissed ? R.string.vocab_exam_not_remembered : R.string.vocab_exam_remembered), text(row, R.id.txt_vocablist_exam));
        }
        // A favourite set on the result list is saved.
        row(result, R.id.exam_result_recycleview, 0).findViewById(R.id.img_vocablist_favorite).performClick();
        String first = text(row(result, R.id.exam_result_recycleview, 0), R.id.txt_vocablist_en);
        // favourite reads the flag back from the database, so this checks that the tap on the
        // first row was saved.
        assertTrue(favourite(first));

        // Again: only the failed word, with the same type.
        result.findViewById(R.id.navigation_txt_right).performClick();
        // Again starts a retake with only the failed words, keeping type 1.
        Intent retake = next(ExamActivity.class);
        assertTrue(retake.getBooleanExtra("exam_only_fail_vocab", false));
        assertEquals(1, retake.getIntExtra("type", 0));
        idle(10);
        // Again also finishes the result screen.
        assertTrue(result.isFinishing());
        ExamActivity again = Robolectric.buildActivity(ExamActivity.class, retake).setup().get();
        assertEquals("1/1", text(again, R.id.exam_progress));
        // The retake asks only the missed word, so the progress is "1/1".
        assertEquals(missed, text(again, R.id.exam_title));
        waitUntil(() -> again.findViewById(R.id.countdown_parent).getVisibility() == View.GONE, 10_000);
        again.findViewById(OPTIONS[rightOption(again)]).performClick();
        idle(1100);
        ExamResultActivity second = Robolectric.buildActivity(ExamResultActivity.class, next(ExamResultActivity.class)).setup().get();
        // The retake's result is 1 word, 1 remembered and none failed.
        assertCounts(second, 1, 1, 0);
        second.findViewById(R.id.navigation_txt_right).performClick();
        assertEquals(app.getString(R.string.exam_cant_do_again), ShadowToast.getTextOfLatestToast());
        // With nothing failed, Again shows a toast and starts nothing.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void spellingExamPlaysTheWordShowsTheAnswerOnAMissAndLeavingFailsTheRest() throws Exception {
        // Unit 1 with layout_spell alone gives type 5.
        ExamActivity exam = startExam(1, R.id.layout_spell, 5, false);
        waitUntil(() -> exam.findViewById(R.id.countdown_parent).getVisibility() == View.GONE, 10_000);
        assertEquals(View.VISIBLE, exam.findViewById(R.id.exam_spell_parent).getVisibility());
        // A spelling exam shows the spelling field and hides the choice options.
        assertEquals(View.GONE, exam.findViewById(R.id.exam_answer_parent).getVisibility());
        // Each word gets 30s on the real clock.
        waitUntil(() -> "30s".equals(text(exam, R.id.exam_countdown)), 5000);
        EditText spell = exam.findViewById(R.id.exam_spell);

        // Right spelling with a second left: the ding and the next word, which neither the old
        // timer nor a second Done fails.
        waitUntil(() -> "1s".equals(text(exam, R.id.exam_countdown)), 40_000);
        spell.setText(heard().getEnglishVocab());
        spell.onEditorAction(EditorInfo.IME_ACTION_DONE);
        spell.onEditorAction(EditorInfo.IME_ACTION_DONE);
        SoundPool sounds = ReflectionHelpers.getField(exam, "mSoundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.ding));
        // 2.5 s of real time lets the old timer run out. The answer panel staying hidden shows
        // that the timer did not count a miss.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, exam.findViewById(R.id.correct_answer_text_parent).getVisibility());
        idle(1200);
        // About 1.1 s later the next word shows and the progress is "2/4".
        assertEquals("2/4", text(exam, R.id.exam_progress));

        // Wrong spelling: the answer is shown, the word read out, and it is asked again.
        VocabModel word = heard();
        spell.setText("xyz");
        spell.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.VISIBLE, exam.findViewById(R.id.correct_answer_text_parent).getVisibility());
        // The shown answer is the English word and its Chinese meaning on two lines.
        assertEquals(word.getEnglishVocab() + "\n" + word.getChineseVocab(), text(exam, R.id.exam_correct_answer));
        assertEquals(app.getString(R.string.exam_spell_again), spell.getHint().toString());
        // After a miss the field is cleared and its hint asks for another try.
        assertEquals("", spell.getText().toString());
        assertPlayed(word);
        // Typed in capitals it is taken in lower case; right after a miss the word goes back in the queue.
        spell.setText(word.getEnglishVocab().toUpperCase());
        // The field lowers the case of what is typed, so the capitalised text reads back as the
        // word.
        assertEquals(word.getEnglishVocab(), spell.getText().toString());
        spell.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(1100);
        // The progress is still "2/4" after this right answer.
        assertEquals("2/4", text(exam, R.id.exam_progress));

        // Leaving asks first; Cancel stays, OK counts the words left as not remembered.
        exam.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.exam_leave_subtitle), shadowOf(ask).getMessage().toString());
        // Cancel dismisses the leave dialog and the exam stays open.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertFalse(exam.isFinishing());
        exam.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(exam.isFinishing());
        ExamResultActivity result = Robolectric.buildActivity(ExamResultActivity.class, next(ExamResultActivity.class)).setup().get();
        // The result counts 4 words: 1 remembered and the other 3 as not remembered.
        assertCounts(result, 4, 1, 3);
    }

    @Test
    public void spellingTakesAWordWithACapital() throws Exception {
        VocabModel word = units.get(1).getVocabs().get(0);
        ContentValues english = new ContentValues();
        english.put("vocab", "English");
        // Unit 1's first word is renamed to "English" in the Vocabulary table and made a
        // favourite, so the favourites-only exam below asks for it.
        DBHelper.getInstance(app).getWritableDatabase().update("Vocabulary", english, "vocab_id = ?", new String[]{String.valueOf(word.getDatabaseID())});
        DBHelper.getInstance(app).updateFavoriteVocab(word.getDatabaseID(), true);
        ExamActivity exam = startExam(1, R.id.layout_spell, 5, true);
        waitUntil(() -> exam.findViewById(R.id.countdown_parent).getVisibility() == View.GONE, 10_000);
        EditText spell = exam.findViewById(R.id.exam_spell);
        spell.setText("English");
        spell.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Typed with its capital, the word must still be taken as right and play the ding.
        assertTrue(shadowOf((SoundPool) ReflectionHelpers.getField(exam, "mSoundPool")).wasResourcePlayed(R.raw.ding));
    }

    @Test
    public void aMissedChoiceWhoseAudioIsMissingGoesOnToTheNextQuestion() throws Exception {
        ExamActivity exam = startExam(0, R.id.layout_en, 1, false);
        waitUntil(() -> exam.findViewById(R.id.countdown_parent).getVisibility() == View.GONE, 10_000);
        // The word's audio file is deleted, so the media info provider gives null for it and the
        // miss has nothing to play.
        assertTrue(audio(vocab(text(exam, R.id.exam_title))).delete());
        int right = rightOption(exam);
        exam.findViewById(OPTIONS[(right + 1) % 4]).performClick();
        idle(500);
        assertEquals(R.drawable.btn_test_right_answer, resId(exam.findViewById(MARKS[right])));
        idle(1100);
        // After 500 ms the right answer is marked, and 1.1 s later the marks are back to empty.
        // The exam has moved to the next question without the audio.
        assertEquals(R.drawable.btn_test_empty_answer, resId(exam.findViewById(MARKS[right])));
    }

    /** The units screen of book 101 with one unit picked (its favourites only), then the type screen with one kind picked. */
    private ExamActivity startExam(int unitRow, int typeLayout, int expectedType, boolean favourites) {
        // Each screen is built from the intent the previous one started, read through next, which
        // fails if some other activity was started.
        ExamUnitsActivity unitScreen = Robolectric.buildActivity(ExamUnitsActivity.class,
                new Intent(app, ExamUnitsActivity.class).putExtra("BOOK_ID", "101")).setup().get();
        row(unitScreen, R.id.exam_unit_select_recycleview, unitRow).performClick();
        if (favourites) unitScreen.findViewById(R.id.exam_unit_select_favorite_parnet).performClick();
        unitScreen.findViewById(R.id.btn_exam_start).performClick();
        ExamTypeActivity type = Robolectric.buildActivity(ExamTypeActivity.class, next(ExamTypeActivity.class)).setup().get();
        type.findViewById(typeLayout).performClick();
        type.findViewById(R.id.btn_exam_start).performClick();
        Intent toExam = next(ExamActivity.class);
        // The type code must be the one the caller expects for its chosen kind.
        assertEquals(expectedType, toExam.getIntExtra("type", 0));
        return Robolectric.buildActivity(ExamActivity.class, toExam).setup().get();
    }

    private int typeCode(ExamTypeActivity type) {
        // Tapping start and reading the intent with next takes that start out of the queue, so the
        // following next sees only the start after it.
        type.findViewById(R.id.btn_exam_start).performClick();
        return next(ExamActivity.class).getIntExtra("type", 0);
    }

    private Intent next(Class<? extends Activity> expected) {
        // Takes the oldest started activity not read yet. A null intent or a different class fails
        // and names the expected screen.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("started " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Searches book 101's words only, so a word from another book throws an AssertionError.
     */
    private VocabModel vocab(String english) {
        for (UnitModel unit : units) {
            for (VocabModel vocab : unit.getVocabs()) {
                if (vocab.getEnglishVocab().equals(english)) return vocab;
            }
        }
        throw new AssertionError("no word " + english);
    }

    private boolean favourite(String english) {
        int id = vocab(english).getDatabaseID();
        // The word's unit is found by its ID and that unit's words are reread from the database,
        // because units still holds the values from download time.
        for (VocabModel vocab : DBHelper.getInstance(app).getVocab(DBHelper.getInstance(app).getUnitIDbyVocabID(id))) {
            if (vocab.getDatabaseID() == id) return vocab.getIsFavoriteVocab();
        }
        return false;
    }

    /** The position of the Chinese meaning of the English word on screen. */
    private int rightOption(ExamActivity exam) {
        // The English word on screen is looked up in book 101, and its Chinese meaning is matched
        // against the four option texts.
        String answer = vocab(text(exam, R.id.exam_title)).getChineseVocab();
        for (int i = 0; i < 4; i++) {
            if (text(exam, TEXTS[i]).equals(answer)) return i;
        }
        throw new AssertionError("no right answer among the options");
    }

    private File audio(VocabModel vocab) {
        // Audio is looked up in the book 101 folder under the files directory, by the name of the
        // word's English audio entry.
        return new File(app.getFilesDir(), "101/" + vocab.getEnglishVocabMP3().getName());
    }

    /** The word whose audio the exam's player played last. */
    private VocabModel heard() {
        // The last player's source is compared with a DataSource built from each word's audio
        // path, so the paths must match exactly.
        DataSource source = players.get(players.size() - 1).getDataSource();
        for (UnitModel unit : units) {
            for (VocabModel vocab : unit.getVocabs()) {
                if (DataSource.toDataSource(audio(vocab).getPath()).equals(source)) return vocab;
            }
        }
        throw new AssertionError("no word's audio was played: " + source);
    }

    private void assertPlayed(VocabModel vocab) {
        assertTrue("downloaded " + audio(vocab), audio(vocab).isFile());
        assertEquals(vocab.getEnglishVocab(), heard().getEnglishVocab());
        // The last player must be in STARTED state, so a player that was created but never played
        // does not pass.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
    }

    private static void assertCounts(Activity result, int total, int remembered, int notRemembered) {
        assertEquals(String.valueOf(total), text(result, R.id.exam_result_total));
        assertEquals(String.valueOf(remembered), text(result, R.id.exam_result_remember));
        assertEquals(String.valueOf(notRemembered), text(result, R.id.exam_result_not_remember));
    }

    private static View row(Activity activity, int recyclerId, int position) {
        RecyclerView list = activity.findViewById(recyclerId);
        // Scrolls to the row and measures and lays the list out again at its own size, so a holder
        // exists for that position. A row that was never bound gives null and a
        // NullPointerException.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int resId(View image) {
        // Robolectric records the resource each drawable was created from, so images are compared
        // by resource ID.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private static void idle(long millis) {
        // idleFor moves the looper's fake clock forward and runs the work due within that span; it
        // does not advance the app's real-clock timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper while the app's timer threads count on the real clock. */
    private static void waitUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // The deadline is on the real clock because the exam's timer threads count real time. The
        // looper is idled before each check, and the check repeats every 20 ms until it holds or
        // the time runs out.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }
}
