/*
 * Runs a timed vocabulary exam: prepare shuffles the chosen words into mVocabs, gives each a
 * question type (English prompt with Chinese choices, Chinese prompt with English choices, or
 * spelling from audio), and copies them into mFailVocabs, a queue whose head is always the current
 * question. StartTest lays out the head. A three-second BeforeTestCountDownTask unlocks input
 * before the first question, and a fresh CountDownTask times each question after that. Taps and
 * typed answers go through checkAnswer or checkSpell into correctResult or failResult. Those
 * either drop the head or put it back at a random place until it has failed twice, then goNext
 * calls StartTest again one second later. When the queue is empty, ExamResultActivity starts with
 * the same "type" extra and the activity finishes, cancelling the timer and releasing the shared
 * MediaPlayer.
 */
package com.britedor.learningmaterial;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.britedor.learningmaterial.model.VocabModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import me.grantland.widget.AutofitTextView;

public class ExamActivity extends BaseActivity {
    /**
     * Full-screen overlay for the three-second start countdown, hidden once that countdown ends.
     */
    private RelativeLayout vCountDownParent;
    private TextView txtCountDown, txtTitleProgress;
    private AutofitTextView txtExamTitle;
    private EditText etxtExamSpell;
    private LinearLayout vAnswersParent;
    private RelativeLayout vSpellParent, btnBack;
    /**
     * Timer for the current question. StartTest makes a new one for every question because an
     * AsyncTask instance can execute only once. It stays null if the queue was empty from the
     * start.
     */
    private CountDownTask mCountDownTask;
    /**
     * Seconds left on the current question. StartTest sets it to 30 or 10, the background loop
     * decrements it, and onProgressUpdate reads it on the main thread.
     */
    private int mCountDown;
    private boolean isOnlyFavoriteVocab = false;

    /**
     * Every word in this exam, in shuffled order. It is fixed after prepare, and its size is the
     * total shown in the progress label.
     */
    private List<VocabModel> mVocabs = new ArrayList<>();
    /**
     * Queue of words still to be answered. Index 0 is the question on screen, and a word leaves it
     * when answered right or when it reaches two fails.
     */
    private List<VocabModel> mFailVocabs = new ArrayList<>();
    /**
     * Candidate wrong options for a choice question, reloaded from the current word's unit each
     * time a choice question is built.
     */
    private List<VocabModel> mVocabAnswerScope = new ArrayList<>();
    /**
     * Number shown as the current question. onCreate raises it to 1 before the first question, and
     * it goes up each time a word leaves the queue.
     */
    private int progress = 0;

    //紀錄答案位置
    private int mRightAnswerPosition = 0;
    /**
     * Single-stream pool that plays the "ding" for a right answer when effects are on.
     */
    private SoundPool mSoundPool;
    private int mSoundId;
    //文字題 總倒數時間為30秒
    private final int SPELL_COUNTDOWN = 30;
    //一般題目 總倒數時間為10秒
    private final int NORMAL_COUNTDOWN = 10;
    private Switch mEffectSwitch;
    private ImageButton btnSpeech;
    private Button btnSeeAnswer;
    /**
     * Map from getResultVocab, cleared in onCreate and then filled by prepare with every exam word
     * keyed by its database ID.
     */
    private Map<Integer, VocabModel> mResultVocab;
    /**
     * One player reused for every word's audio. It is reset before each use and released in
     * beforeFinish.
     */
    private MediaPlayer mPlayer = new MediaPlayer();
    /**
     * Set only when a choice question has been failed, so that the end of the answer audio, or a
     * failure to play it, moves on to the next question. Both paths clear it first so the advance
     * happens once.
     */
    private boolean canGoNextAfterPlayingAudio = false;
    /**
     * Misses on the spelling word currently shown. It is raised by failResult and zeroed by
     * checkSpell when the word is finally typed right.
     */
    private int mSpellFailCount = 0;
    /**
     * True until the start countdown finishes. Until then every tap is ignored, and StartTest
     * neither plays audio nor starts the timer.
     */
    private boolean mCountDownClickLock = true;
    /**
     * Blocks further taps once a question has been answered, revealed or timed out. StartTest
     * clears it when the next question is shown.
     */
    private boolean mViewClickLock = false;
    /**
     * Follows the effect switch. It controls only the ding and the vibration, never the word
     * audio.
     */
    private boolean isEffectOn = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam);
        initNavigationBar();

        // A stored preference chooses between favourite words only and all words; prepare passes
        // this to getVocab.
        isOnlyFavoriteVocab = getBoolSharedPreference("exam_only_favorite");

        vCountDownParent = findViewById(R.id.countdown_parent);
        btnSeeAnswer = findViewById(R.id.btn_exam_see_answer);
        txtCountDown = findViewById(R.id.exam_countdown);
        vSpellParent = findViewById(R.id.exam_spell_parent);
        etxtExamSpell = findViewById(R.id.exam_spell);
        txtExamTitle = findViewById(R.id.exam_title);
        vAnswersParent = findViewById(R.id.exam_answer_parent);
        mEffectSwitch = findViewById(R.id.exam_effect_switch);
        mEffectSwitch.setOnCheckedChangeListener(mEffectChangedListener);

        LinearLayout btnExam1 = findViewById(R.id.exam_answer1_parent);
        LinearLayout btnExam2 = findViewById(R.id.exam_answer2_parent);
        LinearLayout btnExam3 = findViewById(R.id.exam_answer3_parent);
        LinearLayout btnExam4 = findViewById(R.id.exam_answer4_parent);
        btnSpeech = findViewById(R.id.btn_exam_speech);
        txtTitleProgress = findViewById(R.id.exam_progress);

        txtExamTitle.setPrecision(0.1f);

        btnSeeAnswer.setOnClickListener(eventClickListener);
        btnSpeech.setOnClickListener(eventClickListener);
        btnExam1.setOnClickListener(eventClickListener);
        btnExam2.setOnClickListener(eventClickListener);
        btnExam3.setOnClickListener(eventClickListener);
        btnExam4.setOnClickListener(eventClickListener);

        // The spelling input stays disabled until the start countdown ends;
        // BeforeTestCountDownTask.onPostExecute enables it.
        etxtExamSpell.setEnabled(false);
        etxtExamSpell.setClickable(false);
        etxtExamSpell.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Forces the answer to lowercase as it is typed. Example: "Apple" becomes "apple"
                // and the cursor goes to the end. setText fires this watcher again, but the text
                // is lowercase by then, so the check stops the loop.
                String str = s.toString();
                if(!str.equals(s.toString().toLowerCase())) {
                    etxtExamSpell.setText(str.toLowerCase());
                    etxtExamSpell.setSelection(str.length());
                }
            }
        });
        etxtExamSpell.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Singleton.Logcat.e("Text: " + v.getText());
                // A word spelled right turns the input off until the next question, so a second
                // Done can't check the next word.
                if(actionId == EditorInfo.IME_ACTION_DONE && v.isEnabled()) {
                    hideKeyboard();
                    checkSpell();
                }
                // Returning false leaves the editor's own Done handling in place after the check.
                return false;
            }
        });

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Audio that plays for other reasons (speech button, spelling prompt or spelling
                // miss) has this flag false and so never advances the exam.
                if(canGoNextAfterPlayingAudio) {
                    canGoNextAfterPlayingAudio = false;
                    goNext();
                }
            }
        });

        mResultVocab = getResultVocab();
        // Clearing first means no entry from an earlier exam stays in the map before prepare fills
        // it.
        mResultVocab.clear();
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        mSoundId = mSoundPool.load(this, R.raw.ding, 1);


        // A missing extra defaults to 9, the mix of all three question types; see prepare for what
        // each value selects.
        int type = getIntent().getIntExtra("type", 9);
        prepare(type);

        // Set to 1 so the first question reads "1/N".
        progress++;
        // Runs while mCountDownClickLock is still true, so it only lays out the first question.
        // Its audio, keyboard and timer are started later by BeforeTestCountDownTask.
        StartTest();

        //倒數三秒輔助開始
        new BeforeTestCountDownTask().execute();
    }

    private void initNavigationBar() {
        TextView txtTitle = findViewById(R.id.navigation_title);
        txtTitle.setText(getString(R.string.navigation_bar_title_test));

        btnBack = findViewById(R.id.ic_navigation_back_parent);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(eventClickListener);
    }

    /**
     * One listener serves the back arrow, the four answer rows, the speech button and the reveal
     * button, and tells them apart by view ID.
     */
    View.OnClickListener eventClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every tap, the back arrow included, is dropped during the start countdown and
            // between an answer and the next question.
            if(mCountDownClickLock || mViewClickLock) {
                return;
            }
            switch (v.getId()) {
                case R.id.ic_navigation_back_parent: {
                    onBackPressed();
                    break;
                }
                case R.id.exam_answer1_parent: {
                    // Each answer row passes its slot, 0 to 3, which checkAnswer compares with
                    // mRightAnswerPosition. The lock goes on first so a second tap can't be
                    // scored.
                    mViewClickLock = true;
                    checkAnswer(0);
                    break;
                }
                case R.id.exam_answer2_parent: {
                    mViewClickLock = true;
                    checkAnswer(1);
                    break;
                }
                case R.id.exam_answer3_parent: {
                    mViewClickLock = true;
                    checkAnswer(2);
                    break;
                }
                case R.id.exam_answer4_parent: {
                    mViewClickLock = true;
                    checkAnswer(3);
                    break;
                }
                case R.id.btn_exam_speech: {
                    playAudio();
                    break;
                }
                case R.id.btn_exam_see_answer: {
                    // Revealing the answer counts as a miss: the timer stops and the question goes
                    // through the same failure path as a wrong tap.
                    mViewClickLock = true;
                    mCountDownTask.cancel(true);
                    failResult();
                    break;
                }
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener mEffectChangedListener
            = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            isEffectOn = isChecked;
        }
    };

    @Override
    public void onBackPressed() {
        // leaving is confirmed in the dialog, which finishes the activity itself
        askForExit();
    }

    /**
     * Shows 3, 2, 1, 0 about one second apart before the exam accepts input, then hands control to
     * the first question.
     */
    public class BeforeTestCountDownTask extends AsyncTask<Void, Void, Void> {
        int count = 3;
        @Override
        protected Void doInBackground(Void... params) {
            // The first publish shows 3 at once. Each later loop pass sleeps one second, counts
            // down and publishes, and the loop ends after 0 is shown.
            publishProgress();
            while(true) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {

                }
                count--;
                publishProgress();
                if(count <= 0) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            ((TextView) findViewById(R.id.txt_countdown)).setText(String.valueOf(count));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            vCountDownParent.setVisibility(View.GONE);
            // Unlocks taps, then starts the timer that StartTest created but held back. If the
            // exam had no words, no task exists, and the catch swallows the resulting exception.
            mCountDownClickLock = false;
            try {
                mCountDownTask.execute();
            } catch (Exception e) {

            }

            etxtExamSpell.setEnabled(true);
            etxtExamSpell.setClickable(true);
            // The first question was laid out while locked, so for a spelling question its audio,
            // focus and keyboard are started here. A choice question needs only the timer started
            // above.
            if(mFailVocabs.size() != 0) {
                if(mFailVocabs.get(0).getExamType() == Constants.EXAM_TYPE.SPELL) {
                    playAudio();
                    etxtExamSpell.requestFocus();
                    etxtExamSpell.performClick();
                    showKeyboard();
                }
            }
        }


    }

    /**
     * Counts the current question down once per second and treats reaching the end as a failed
     * answer. The lifecycle methods pause and resume it through pause.
     */
    public class CountDownTask extends AsyncTask<Void, Integer, Void> {
        private boolean pause = false;

        /**
         * Runs on the main thread within execute, so a spelling question opens the keyboard after
         * this.
         */
        @Override
        protected void onPreExecute() {
            hideKeyboard();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Example with 10 seconds: 10 is shown at once, then 9 down to 0 one second apart. One
            // more second takes the value to -1, which is clamped to 0 and ends the loop, so a
            // choice question lasts about 11 seconds.
            publishProgress(mCountDown);
            while (true) {
                // cancel(true) interrupts the sleep, and this check then ends the loop. After a
                // cancel, AsyncTask skips onPostExecute, so a cancelled timer never records a
                // failure.
                if (isCancelled()) {
                    break;
                }

                // While paused the loop keeps running but skips the sleep and the decrement, so
                // time spent paused doesn't count.
                if (!pause) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        Singleton.Logcat.e("Countdown in bg error: " + e.getMessage());
                    }
                    mCountDown --;
                    if(mCountDown < 0) {
                        mCountDown = 0;
                        break;
                    }
                    publishProgress(mCountDown);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Shows the shared field rather than the published value; both hold the same number
            // when this runs.
            txtCountDown.setText(String.valueOf(mCountDown)+"s");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A choice question settled by its timeout takes no answer tap until the next one.
            if (mFailVocabs.get(0).getExamType() != Constants.EXAM_TYPE.SPELL) {
                mViewClickLock = true;
            }
            failResult();
        }

        /**
         * Called from onPause and askForExit; it only stops the decrement and leaves the
         * background loop running.
         */
        public void doPause() {
            pause = true;
        }

        public void doContinue() {
            pause = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check covers the case where the exam had no words and so no timer was ever
        // created.
        if (mCountDownTask != null) {
            mCountDownTask.doContinue();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCountDownTask != null) {
            mCountDownTask.doPause();
        }
    }

    @Override
    protected void onDestroy() {
        // Covers every teardown route: it cancels the timer and releases the player. After a
        // result path this runs a second time, and the try blocks in beforeFinish swallow any
        // error from the already-released player.
        super.onDestroy();
        beforeFinish();
    }

    private void askForExit() {
        try {
            // The timer is paused, not cancelled, while the dialog is open, so "cancel" can resume
            // it with the seconds it had left.
            mCountDownTask.doPause();
        } catch (Exception e) {

        }
        // setCancelable(false) means only the two buttons can close the dialog.
        new AlertDialog.Builder(this) //alert for confirm to leave the exam
                .setTitle(R.string.exam_leave_title)
                .setMessage(R.string.exam_leave_subtitle)
                .setPositiveButton(R.string.btn_text_ok_zh, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //好
                        try {
                            mCountDownTask.cancel(true);
                        } catch (Exception e) {

                        }

                        // On confirmed exit every word still in the queue, the current one
                        // included, gets setExamFailCount(2); finished words are left as they are.
                        for(VocabModel vocabModel : mFailVocabs) {
                            // A fail count of 2 is the same value a choice question reaches when
                            // it is dropped from the queue after two misses.
                            vocabModel.setExamFailCount(2);
                        }

                        // The result screen gets the same "type" extra that started this exam.
                        int type = getIntent().getIntExtra("type", 9);
                        Intent intent = new Intent(ExamActivity.this, ExamResultActivity.class);
                        intent.putExtra("type", type);
                        startActivity(intent);
                        beforeFinish();
                    }
                })
                .setNegativeButton(R.string.btn_text_cancel_zh, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //取消
                        try {
                            // Resumes the paused countdown from the value it had when the dialog
                            // opened.
                            mCountDownTask.doContinue();
                        } catch (Exception e) {

                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Builds the exam in two passes. First it computes how many questions of each type to ask for
     * the selected type. Then it draws the words in random order, forcing a choice type on words
     * unfit for spelling, and finally fills every word still without a type from the remaining
     * quotas.
     */
    private void prepare(int type) {
        int englishExamTotal = 0;
        int chineseExamTotal = 0;
        int spellExamTotal = 0;

        //會有機率產生 所以要再加一次機率
        int probability = 2;


        //確認題目綱目
        boolean only_fail_vocabs = getIntent().getExtras().getBoolean("exam_only_fail_vocab", false);

        List<VocabModel> vocabModalList = new ArrayList<>();
        if (only_fail_vocabs) {
            vocabModalList.addAll(getFailVocab());
        } else {
            vocabModalList.addAll(getVocab(isOnlyFavoriteVocab));
        }

        //確認各題型的數量
        switch (type) {
            case 1: {
                englishExamTotal = (vocabModalList.size());
                chineseExamTotal = 0;
                spellExamTotal = 0;
                probability = 1;
                break;
            }
            case 3: {
                chineseExamTotal = (vocabModalList.size());
                englishExamTotal = 0;
                spellExamTotal = 0;
                probability = 1;
                break;
            }
            case 4: {
                chineseExamTotal = (vocabModalList.size() / 2);
                englishExamTotal = (vocabModalList.size() / 2);
                // An odd count gives the extra question to the English side. Example: 7 words
                // become 4 English and 3 Chinese.
                if (vocabModalList.size() % 2 != 0) {
                    englishExamTotal++;
                }
                spellExamTotal = 0;
                probability = 2;
                break;
            }
            case 5: {
                spellExamTotal = (vocabModalList.size());
                englishExamTotal = 0;
                chineseExamTotal = 0;
                probability = 1;
                break;
            }
            case 6: {
                spellExamTotal = vocabModalList.size() / 2;
                englishExamTotal = vocabModalList.size() / 2;
                chineseExamTotal = 0;

                if(vocabModalList.size() % 2 != 0) {
                    englishExamTotal++;
                }

                probability = 2;
                break;
            }
            case 8: {
                chineseExamTotal = (vocabModalList.size() / 2);
                englishExamTotal = 0;
                spellExamTotal = (vocabModalList.size() / 2);

                if(vocabModalList.size() % 2 != 0) {
                    // In this mode an odd count gives the extra question to Chinese. Example: 5
                    // words become 3 Chinese and 2 spelling.
                    chineseExamTotal++;
                }

                probability = 2;
                break;
            }
            case 9: {
                englishExamTotal = (vocabModalList.size() / 3);
                chineseExamTotal = (vocabModalList.size() / 3);
                spellExamTotal = (vocabModalList.size() / 3);

                switch (vocabModalList.size() % 3) {
                    case 1: {
                        englishExamTotal++;
                        break;
                    }
                    case 2: {
                        chineseExamTotal++;
                        englishExamTotal++;
                        break;
                    }
                }
                probability = 3;
                break;
            }
        }

        Random r = new Random();
        int index;

        //將資料放進mVocabs
        while (vocabModalList.size() > 0) {
            index = r.nextInt(vocabModalList.size());
            vocabModalList.get(index).initExamRecord();

            // Only types above 4 include spelling. A word with no part of speech, or whose English
            // text contains "(", "=" or "…", is kept off spelling questions here.
            if (type > 4) {
                if (vocabModalList.get(index).getPartOfSpeech() == null ||
                        vocabModalList.get(index).getPartOfSpeech().equals("") ||
                        vocabModalList.get(index).getEnglishVocab().contains("(") ||
                        vocabModalList.get(index).getEnglishVocab().contains("=") ||
                        vocabModalList.get(index).getEnglishVocab().contains("…")) {

                    switch (type) {
                        case 5: {
                            // In spelling-only mode such a word is dropped from the exam entirely;
                            // continue skips adding it to mVocabs and the map.
                            vocabModalList.remove(index);
                            continue;
                        }
                        case 6: {
                            vocabModalList.get(index).setExamType(Constants.EXAM_TYPE.ENGLISH);
                            // The word takes a choice type, and one question is charged to a
                            // quota: English while any remain, otherwise spelling. This keeps the
                            // quotas summing to the number of words still without a type.
                            if (englishExamTotal == 0) {
                                spellExamTotal--;
                            } else {
                                englishExamTotal--;
                            }
                            break;
                        }
                        case 8: {
                            vocabModalList.get(index).setExamType(Constants.EXAM_TYPE.CHINESE);
                            if (chineseExamTotal == 0) {
                                spellExamTotal--;
                            } else {
                                chineseExamTotal--;
                            }

                            break;
                        }
                        case 9: {
                            // Picks English or Chinese at random, falls back to the other side if
                            // the first is used up, and charges spelling's quota only when both
                            // choice quotas are empty.
                            int mode = r.nextInt(2);
                            switch (mode) {
                                case 0: {
                                    if (englishExamTotal != 0) {
                                        vocabModalList.get(index).setExamType(Constants.EXAM_TYPE.ENGLISH);
                                        englishExamTotal--;
                                    } else {
                                        if (chineseExamTotal == 0) {
                                            vocabModalList.get(index).setExamType(Constants.EXAM_TYPE.ENGLISH);
                                            spellExamTotal--;
                                        } else {
                                            vocabModalList.get(index).setExamType(Constants.EXAM_TYPE.CHINESE);
                                            chineseExamTotal--;
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    if (chineseExamTotal != 0) {
                                        vocabModalList.get(index).setExamType(Constants.EXAM_TYPE.CHINESE);
                                        chineseExamTotal--;
                                    } else {
                                        if (englishExamTotal == 0) {
                                            vocabModalList.get(index).setExamType(Constants.EXAM_TYPE.CHINESE);
                                            spellExamTotal--;
                                        } else {
                                            vocabModalList.get(index).setExamType(Constants.EXAM_TYPE.ENGLISH);
                                            englishExamTotal--;
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // put on an ID already present replaces that map entry, though both words stay in
            // mVocabs.
            mVocabs.add(vocabModalList.get(index));
            mResultVocab.put(vocabModalList.get(index).getDatabaseID(), vocabModalList.get(index));
            vocabModalList.remove(index);
        }

        //將集合內還需要被分配題型的資料進行題型的分配
        for(int i = 0; i < mVocabs.size(); i++) {
            if(mVocabs.get(i).getExamType() == null) {
                switch (type) {
                    case 1: {
                        mVocabs.get(i).setExamType(Constants.EXAM_TYPE.ENGLISH);
                        break;
                    }
                    case 3: {
                        mVocabs.get(i).setExamType(Constants.EXAM_TYPE.CHINESE);
                        break;
                    }
                    case 4: {
                        // The branches that set English break right after taking from the English
                        // quota; both branches that set Chinese fall through to the shared
                        // chineseExamTotal decrement below.
                        if (r.nextInt(probability) == 0) {
                            if (englishExamTotal != 0) {
                                mVocabs.get(i).setExamType(Constants.EXAM_TYPE.ENGLISH);
                                englishExamTotal--;
                                break;
                            } else {
                                mVocabs.get(i).setExamType(Constants.EXAM_TYPE.CHINESE);
                            }
                        } else {
                            if (chineseExamTotal != 0) {
                                mVocabs.get(i).setExamType(Constants.EXAM_TYPE.CHINESE);
                            } else {
                                mVocabs.get(i).setExamType(Constants.EXAM_TYPE.ENGLISH);
                                englishExamTotal--;
                                break;
                            }
                        }
                        chineseExamTotal--;
                        break;
                    }
                    case 5: {
                        mVocabs.get(i).setExamType(Constants.EXAM_TYPE.SPELL);
                        break;
                    }
                    case 6: {
                        // Spelling branches break after taking from the spelling quota; both
                        // English branches fall through to the englishExamTotal decrement below.
                        if (r.nextInt(probability) == 0) {
                            if (englishExamTotal == 0) {
                                mVocabs.get(i).setExamType(Constants.EXAM_TYPE.SPELL);
                                spellExamTotal--;
                                break;
                            } else {
                                mVocabs.get(i).setExamType(Constants.EXAM_TYPE.ENGLISH);
                            }
                        } else {
                            if (spellExamTotal != 0) {
                                mVocabs.get(i).setExamType(Constants.EXAM_TYPE.SPELL);
                                spellExamTotal--;
                                break;
                            } else {
                                mVocabs.get(i).setExamType(Constants.EXAM_TYPE.ENGLISH);
                            }
                        }
                        englishExamTotal--;
                        break;
                    }
                    case 8: {
                        // Spelling branches break after taking from the spelling quota; both
                        // Chinese branches fall through to the chineseExamTotal decrement below.
                        if (r.nextInt(probability) == 0) {
                            if (chineseExamTotal == 0) {
                                mVocabs.get(i).setExamType(Constants.EXAM_TYPE.SPELL);
                                spellExamTotal--;
                                break;
                            } else {
                                mVocabs.get(i).setExamType(Constants.EXAM_TYPE.CHINESE);
                            }
                        } else {
                            if (spellExamTotal != 0) {
                                mVocabs.get(i).setExamType(Constants.EXAM_TYPE.SPELL);
                                spellExamTotal--;
                                break;
                            } else {
                                mVocabs.get(i).setExamType(Constants.EXAM_TYPE.CHINESE);
                            }
                        }
                        chineseExamTotal--;
                        break;
                    }
                    case 9: {
                        // mode 0 is English, 1 Chinese and 2 spelling. The three checks below move
                        // a used-up mode to one with quota left. Example: mode 0 with English at 0
                        // and Chinese at 2 becomes mode 1.
                        int mode = r.nextInt(probability);
                        if (mode == 0 && englishExamTotal == 0) {
                            if (chineseExamTotal != 0) {
                                mode = 1;
                            } else {
                                mode = 2;
                            }
                        }

                        if (mode == 1 && chineseExamTotal == 0) {
                            if (englishExamTotal != 0) {
                                mode = 0;
                            } else {
                                mode = 2;
                            }
                        }

                        if (mode == 2 && spellExamTotal == 0) {
                            if (englishExamTotal != 0) {
                                mode = 0;
                            } else {
                                mode = 1;
                            }
                        }

                        switch (mode) {
                            case 0: {
                                mVocabs.get(i).setExamType(Constants.EXAM_TYPE.ENGLISH);
                                englishExamTotal--;
                                break;
                            }
                            case 1: {
                                mVocabs.get(i).setExamType(Constants.EXAM_TYPE.CHINESE);
                                chineseExamTotal--;
                                break;
                            }
                            case 2: {
                                mVocabs.get(i).setExamType(Constants.EXAM_TYPE.SPELL);
                                spellExamTotal--;
                                break;
                            }
                        }
                        break;
                    }
                }
            }

        }

        // The queue starts as the whole exam in the same shuffled order.
        mFailVocabs.addAll(mVocabs);
    }

    private void updateTitleProgress() {
        // Example: progress 3 with 10 words shows "3/10".
        txtTitleProgress.setText(String.valueOf(progress) + "/" + String.valueOf(mVocabs.size()));
    }

    private void StartTest() {
        // Taps are locked after an answer and unlocked only here, when the next question is shown.
        mViewClickLock = false;
        //重置其他出題相關的物件
        try {
            // Stops the previous question's timer. On the first call there is none yet, and the
            // exception is caught and logged.
            mCountDownTask.cancel(true);
        } catch (Exception e) {
            Singleton.Logcat.e("cancel task fail: " + e.getMessage());
        }

        // An empty queue means every word has either been answered right or reached two fails, so
        // the result screen takes over. The same happens at once if prepare produced no words.
        if (mFailVocabs.size() == 0) {
            int type = getIntent().getIntExtra("type", 9);
            Intent intent = new Intent(this, ExamResultActivity.class);
            intent.putExtra("type", type);
            startActivity(intent);
            beforeFinish();
        } else {
            Singleton.Logcat.e("mFailVocab size: " + mFailVocabs.size());
            mCountDownTask = new CountDownTask();

            updateTitleProgress();
            // Hides the correct-answer panel that a spelling miss may have left open.
            findViewById(R.id.correct_answer_text_parent).setVisibility(View.GONE);
            if (mFailVocabs.get(0).getExamType() == Constants.EXAM_TYPE.SPELL) {
                mCountDown = SPELL_COUNTDOWN;

                etxtExamSpell.getText().clear();
                etxtExamSpell.setTextColor(Color.WHITE);
                etxtExamSpell.setHint(getString(R.string.exam_spell_text));
                vSpellParent.setVisibility(View.VISIBLE);
                txtExamTitle.setVisibility(View.GONE);
                vAnswersParent.setVisibility(View.GONE);

                // During the start countdown the audio, keyboard and timer are left to
                // BeforeTestCountDownTask.onPostExecute.
                if (!mCountDownClickLock) {
                    playAudio();

                    // The timer starts only while no miss has been recorded for the word being
                    // shown.
                    if (mSpellFailCount == 0) {
                        mCountDownTask.execute();
                    }

                    etxtExamSpell.setEnabled(true);
                    etxtExamSpell.setClickable(true);
                    etxtExamSpell.setFocusable(true);
                    etxtExamSpell.requestFocus();
                    etxtExamSpell.performClick();
                    showKeyboard();
                }
            } else {
                mCountDown = NORMAL_COUNTDOWN;

                vSpellParent.setVisibility(View.GONE);
                txtExamTitle.setVisibility(View.VISIBLE);
                vAnswersParent.setVisibility(View.VISIBLE);


                boolean sameAnswer = true;

                Random r = new Random();

                // Slot 0 to 3 where the right option will be shown; checkAnswer and showAnswer
                // compare taps against it.
                mRightAnswerPosition = r.nextInt(4);
                List<VocabModel> answers = new ArrayList<>();
                answers.add(mFailVocabs.get(0));

                mVocabAnswerScope.clear();
                // Wrong options come from the same unit as the word being asked.
                int unitId = DBHelper.getInstance(this).getUnitIDbyVocabID(mFailVocabs.get(0).getDatabaseID());


                mVocabAnswerScope.addAll(DBHelper.getInstance(this).getSimpleVocab(unitId));

                int count = 0;
                // Draws random candidates until three are accepted. A candidate is rejected if its
                // English or its Chinese text equals that of any option already chosen, which also
                // keeps a second copy of the right word out.
                while (count < 3) {
                    int index = r.nextInt(mVocabAnswerScope.size());
                    sameAnswer = false;
                    for (VocabModel vocabModel : answers) {
                        if (vocabModel.getEnglishVocab().equals(mVocabAnswerScope.get(index).getEnglishVocab())
                                || vocabModel.getChineseVocab().equals(mVocabAnswerScope.get(index).getChineseVocab())) {
                            sameAnswer = true;
                            break;
                        }
                    }

                    if (!sameAnswer) {
                        answers.add(mVocabAnswerScope.get(index));
                        count++;
                    }
                }

                // Moves the right word from index 0 to its slot. Example with slot 2: [R,a,b,c]
                // becomes [R,a,b,R,c] after the add and [a,b,R,c] after the remove, leaving R at
                // index 2.
                if (mRightAnswerPosition != 0) {
                    answers.add(mRightAnswerPosition + 1, answers.get(0));
                    answers.remove(0);
                }

                // An English question shows the English word and asks for its Chinese meaning; any
                // other type shows the Chinese meaning and lists English words.
                if (mFailVocabs.get(0).getExamType() == Constants.EXAM_TYPE.ENGLISH) {
                    txtExamTitle.setText(mFailVocabs.get(0).getEnglishVocab());
                    ((TextView) findViewById(R.id.txt_exam_titel1)).setText(answers.get(0).getChineseVocab());
                    ((TextView) findViewById(R.id.txt_exam_titel2)).setText(answers.get(1).getChineseVocab());
                    ((TextView) findViewById(R.id.txt_exam_titel3)).setText(answers.get(2).getChineseVocab());
                    ((TextView) findViewById(R.id.txt_exam_titel4)).setText(answers.get(3).getChineseVocab());
                } else {
                    txtExamTitle.setText(mFailVocabs.get(0).getChineseVocab());
                    ((TextView) findViewById(R.id.txt_exam_titel1)).setText(answers.get(0).getEnglishVocab());
                    ((TextView) findViewById(R.id.txt_exam_titel2)).setText(answers.get(1).getEnglishVocab());
                    ((TextView) findViewById(R.id.txt_exam_titel3)).setText(answers.get(2).getEnglishVocab());
                    ((TextView) findViewById(R.id.txt_exam_titel4)).setText(answers.get(3).getEnglishVocab());
                }

                // The first question's timer is started by BeforeTestCountDownTask instead, once
                // the lock is lifted.
                if(!mCountDownClickLock) {
                    mCountDownTask.execute();
                }
            }
        }
    }

    private void checkAnswer(int position) {
        findViewById(R.id.correct_answer_text_parent).setVisibility(View.GONE);
        // The timer is cancelled before scoring, so it can't also report a timeout for this
        // question.
        mCountDownTask.cancel(true);
        hideKeyboard();
        if (position != mRightAnswerPosition) {
            // Marks the tapped slot as wrong. failResult marks the right slot 500 ms later, so
            // both show before the next question.
            showAnswer(position, false);
            failResult();
        } else {
            showAnswer(mRightAnswerPosition, true);
            correctResult();
        }
    }

    private void checkSpell() {
        mCountDownTask.cancel(true);
        String userInput = etxtExamSpell.getText().toString();

        Singleton.Logcat.e("A: " + mFailVocabs.get(0).getEnglishVocab().trim() + ", U: " + userInput);
        // Both sides are trimmed and compared ignoring case, as the watcher makes the input
        // lowercase. A correct spelling after an earlier miss still raises the fail count, and
        // the word goes back into the queue while that count is below 2.
        if (userInput.trim().equalsIgnoreCase(mFailVocabs.get(0).getEnglishVocab().trim())) {
            // Example: a word missed once and then typed right gets a fail count of 1 and goes
            // back into the queue. If the same happens on its second appearance, the count reaches
            // 2 and it leaves the queue, and the progress number still goes up.
            if (mSpellFailCount != 0) {
                mFailVocabs.get(0).addExamFailCount();
                if (mFailVocabs.get(0).getExamFailCount() < 2) {
                    putFailVocabBack(true);
                } else {
                    putFailVocabBack(false);
                    progress++;
                }
                mSpellFailCount = 0;
                goNext();
            } else {
                mSpellFailCount = 0;
                correctResult();
            }

            // The accent colour shows the accepted spelling until goNext replaces the question.
            etxtExamSpell.setTextColor(getResources().getColor(R.color.colorAccent));
            etxtExamSpell.setEnabled(false);
        } else {
            failResult();
        }
    }

    /**
     * Handles every miss: a wrong tap, a wrong spelling, the reveal button and a timeout. Spelling
     * questions stay on screen until typed right, while choice questions are scored, show the
     * answer and then advance.
     */
    private void failResult() {
        try {
            mCountDownTask.cancel(true);
            // Shows 0s even when the miss came before the countdown ran out.
            txtCountDown.setText("0s");
        } catch (Exception e) {

        }
        hideKeyboard();
        vibrate();
        int bookID = DBHelper.getInstance(this).getBookIDbyVocabID(mFailVocabs.get(0).getDatabaseID());

        // Audio for the current word is looked up under the app's files directory, in a folder
        // named by its book ID, by the file name of its English MP3.
        final String path =
                getFilesDir() + "/" + bookID + "/" + mFailVocabs.get(0).getEnglishVocabMP3().getName();

        // A spelling miss only raises the local miss count and does not touch the word's fail
        // count or the queue. The answer is shown, the input is cleared for another try and the
        // word's audio plays. Nothing advances and no timer restarts, so the word stays until
        // typed right.
        if (mFailVocabs.get(0).getExamType() == Constants.EXAM_TYPE.SPELL) {
            mSpellFailCount++;
            findViewById(R.id.correct_answer_text_parent).setVisibility(View.VISIBLE);
            String correctText = mFailVocabs.get(0).getEnglishVocab()
                    + "\n" + mFailVocabs.get(0).getChineseVocab();
            ((TextView) findViewById(R.id.exam_correct_answer)).setText(correctText);
            etxtExamSpell.getText().clear();
            etxtExamSpell.setHint(getString(R.string.exam_spell_again));
            canGoNextAfterPlayingAudio = false;
            playAudio(path);
        } else {
            findViewById(R.id.correct_answer_text_parent).setVisibility(View.GONE);
            mFailVocabs.get(0).addExamFailCount();
            Singleton.Logcat.e("Fail : " + mFailVocabs.get(0).getExamFailCount());
            //次數不夠，將此題放回failVocabs的隨機位置以繼續考試
            if (mFailVocabs.get(0).getExamFailCount() < 2) {
                Singleton.Logcat.e("spell fail, put back");
                putFailVocabBack(true);
            } else {
                Singleton.Logcat.e("don't put back");
                putFailVocabBack(false);
                progress++;
            }

            // After half a second the right slot is marked and the word's audio plays. Setting the
            // flag first makes the end of the audio, or a failure to play it, call goNext.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAnswer(mRightAnswerPosition, true);
                    canGoNextAfterPlayingAudio = true;
                    playAudio(path);
                }
            }, 500);

        }
    }

    /**
     * Credits the word, removes it from the queue for good and plays the ding if effects are on,
     * then schedules the next question.
     */
    private void correctResult() {
        mFailVocabs.get(0).addExamCorrectCount();
        mFailVocabs.remove(0);

        progress++;

        try {
            if (isEffectOn) {
                // Stopping first restarts the ding if the previous one is still sounding. A rate
                // of 2.0 plays it at double speed.
                mSoundPool.stop(mSoundId);
                mSoundPool.play(mSoundId, 1.0f, 1.0f, 0, 0, 2.0f);
            }

            goNext();
        } catch (Exception e) {
            Singleton.Logcat.e(e.getMessage());
        }
    }

    /**
     * Removes the head of the queue, first copying it to a random index when putBack is true.
     * Example with [a,b,c] and index 2: the add gives [a,b,a,c] and the remove gives [b,a,c]. With
     * index 0, or a queue of one, the same word is asked again next.
     */
    private void putFailVocabBack(boolean putBack) {
        if (putBack) {
            Random r = new Random();
            int index = r.nextInt(mFailVocabs.size());
            mFailVocabs.add(index, mFailVocabs.get(0));
        }

        mFailVocabs.remove(0);
    }

    /**
     * Paints one of the four option images as right or wrong. Positions outside 0 to 3 change
     * nothing.
     */
    private void showAnswer(int position, boolean isCorrent) {
        switch (position) {
            case 0: {
                if (isCorrent) {
                    ((ImageView) findViewById(R.id.btn_exam_answer1)).setImageResource(R.drawable.btn_test_right_answer);
                } else {
                    ((ImageView) findViewById(R.id.btn_exam_answer1)).setImageResource(R.drawable.btn_test_wrong_answer);
                }
                break;
            }
            case 1: {
                if (isCorrent) {
                    ((ImageView) findViewById(R.id.btn_exam_answer2)).setImageResource(R.drawable.btn_test_right_answer);
                } else {
                    ((ImageView) findViewById(R.id.btn_exam_answer2)).setImageResource(R.drawable.btn_test_wrong_answer);
                }
                break;
            }
            case 2: {
                if (isCorrent) {
                    ((ImageView) findViewById(R.id.btn_exam_answer3)).setImageResource(R.drawable.btn_test_right_answer);
                } else {
                    ((ImageView) findViewById(R.id.btn_exam_answer3)).setImageResource(R.drawable.btn_test_wrong_answer);
                }
                break;
            }
            case 3: {
                if (isCorrent) {
                    ((ImageView) findViewById(R.id.btn_exam_answer4)).setImageResource(R.drawable.btn_test_right_answer);
                } else {
                    ((ImageView) findViewById(R.id.btn_exam_answer4)).setImageResource(R.drawable.btn_test_wrong_answer);
                }
                break;
            }
        }

    }

    private void goNext() {
        // Waits one second so the marked answer stays visible, then clears all four option images
        // and shows the next question.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ImageView) findViewById(R.id.btn_exam_answer1)).setImageResource(R.drawable.btn_test_empty_answer);
                ((ImageView) findViewById(R.id.btn_exam_answer2)).setImageResource(R.drawable.btn_test_empty_answer);
                ((ImageView) findViewById(R.id.btn_exam_answer3)).setImageResource(R.drawable.btn_test_empty_answer);
                ((ImageView) findViewById(R.id.btn_exam_answer4)).setImageResource(R.drawable.btn_test_empty_answer);
                try {
                    mSoundPool.stop(mSoundId);
                } catch (Exception e) {

                }

                StartTest();
            }
        }, 1000L);
    }

    private void vibrate() {
        if (isEffectOn) {
            // Skipped when effects are off, like the ding.
            Vibrator vibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);

            //震動500毫秒
            vibrator.vibrate(500);
        }
    }

    private void playAudio(String path) {
        try {
            if(mPlayer == null) {
                mPlayer = new MediaPlayer();
            }

            // reset returns the player to the idle state that setDataSource needs, so one player
            // is reused for every word. On any error, such as a missing file, nothing plays and
            // no completion follows, so a failed choice question goes on to the next one here.
            mPlayer.reset();
            mPlayer.setDataSource(path);
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            // With the flag set, this is the failed-choice case, where no completion callback will
            // come, so the exam advances from here.
            if(canGoNextAfterPlayingAudio) {
                canGoNextAfterPlayingAudio = false;
                goNext();
            }
        }
    }

    /**
     * Plays the current head word's audio for the speech button and for spelling prompts. Any
     * error, including an empty queue, is swallowed and never advances the exam.
     */
    private void playAudio() {
        try {
            if(mPlayer == null) {
                mPlayer = new MediaPlayer();
            }
            // The path is built the same way as in failResult: files directory, book ID folder,
            // MP3 file name.
            int bookID = DBHelper.getInstance(this).getBookIDbyVocabID(mFailVocabs.get(0).getDatabaseID());

            String path =
                    getFilesDir() + "/" + bookID + "/" + mFailVocabs.get(0).getEnglishVocabMP3().getName();

            mPlayer.reset();
            mPlayer.setDataSource(path);
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {

        }
    }
    //退出功能
    private void beforeFinish() {
        // Each step has its own catch: the timer may not exist, and the player may already be
        // released when this runs a second time from onDestroy.
        try {
            mCountDownTask.cancel(true);
        } catch (Exception e) {

        }

        try {
            mPlayer.reset();
            mPlayer.release();
        } catch (Exception e) {

        }

        // Clearing the flag keeps a late audio callback from scheduling another question during
        // shutdown.
        canGoNextAfterPlayingAudio = false;
        finish();
    }
}
