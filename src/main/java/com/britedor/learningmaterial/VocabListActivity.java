/*
 * Shows a book's vocabulary list and drives its audio in two modes that exclude each other.
 * Background playback runs in AudioPlayerService: the activity writes "play_state" and
 * "play_position" to shared preferences and then starts the service with the book ID. Foreground
 * playback plays one tapped word on a local MediaPlayer, and isForegroundPlay marks that mode.
 * Each mode pauses or stops the other before it starts. A "VOCAB_PLAY" broadcast receiver scrolls
 * to the stored play position and highlights that word, and the activity's exit paths go through
 * beforeFinish.
 */
package com.britedor.learningmaterial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britedor.learningmaterial.Component.ItemAnimator;
import com.britedor.learningmaterial.Component.VocabListAdapter;
import com.britedor.learningmaterial.model.VocabModel;

import java.util.ArrayList;
import java.util.List;

public class VocabListActivity extends BaseActivity {

    /**
     * Created lazily in foregroundPlay and reused for every tapped word; reset stops it, and only
     * beforeFinish releases it.
     */
    private MediaPlayer mPlayer;
    /**
     * Read from the intent in onResume, so it is 0 until then; it is sent to the service and also
     * names the folder that holds the word audio files.
     */
    private int bookID;
    /**
     * True while a tapped word plays locally; the play/pause tab checks it first, so that tap
     * stops the local player instead of toggling the service.
     */
    private boolean isForegroundPlay = false;

    private RecyclerView vVocabsList;
    /**
     * Replaced in onResume by getVocab and handed to the adapter; the item-click callbacks index
     * into this list by adapter position.
     */
    private List<VocabModel> mVocabs;
    private VocabListAdapter mVocabListAdapter;
    /**
     * Loaded from the "FavoriteOnly" preference, flipped by the favorite button and saved back; it
     * is passed to getVocab as the filter.
     */
    private boolean mOnlyFavoriteVocab;

    private NumberPicker mPicker;
    /**
     * Panel around the number picker; it is kept below the screen by setting its Y to the screen
     * height and slid into view by the times tab.
     */
    private RelativeLayout picker_parent;

    private ImageView imgSetAllFavorite;

    private RelativeLayout btnBack;
    private RelativeLayout btnSetAllFavorite;
    private RelativeLayout btnGoExam;

    /**
     * Every navigation tap first calls stopPlaying, which stores STOP and position 0 and starts
     * the service, before the chosen action runs.
     */
    private View.OnClickListener eventNavigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopPlaying();
            switch (v.getId()) {
                case R.id.ic_navigation_back_parent:
                    beforeFinish();
                    break;
                case R.id.ic_navigation_right1_parent:
                    // Both audio modes are halted before the list is rebuilt, because the indices
                    // of the old list no longer match the filtered one.
                    if (isForegroundPlay) {
                        isForegroundPlay = false;
                        foregroundStop();
                    }
                    pausePlaying();
                    mVocabListAdapter.setDisableHighlight();
                    mOnlyFavoriteVocab = !mOnlyFavoriteVocab;
                    if (mOnlyFavoriteVocab) {
                        ((ImageView) findViewById(R.id.ic_navigation_right1)).setImageResource(R.drawable.ic_favorite_selected);
                    } else {
                        ((ImageView) findViewById(R.id.ic_navigation_right1)).setImageResource(R.drawable.ic_favorite_normal);
                    }
                    putBoolSharedPreference("FavoriteOnly", mOnlyFavoriteVocab);
                    // The list is rebuilt with the new filter, and play_position returns to 0
                    // because an old index would point at a different word.
                    mVocabListAdapter.removeAllItem();
                    mVocabListAdapter.addItem(getVocab(mOnlyFavoriteVocab));
                    putIntSharedPreference("play_position", 0);
                    // The list is only scrolled when it has items, since an empty list has no
                    // position 0.
                    if (mVocabListAdapter.getItemCount() != 0) {
                        vVocabsList.scrollToPosition(0);
                    }
                    break;
                case R.id.ic_navigation_right2_parent:
                    // The exam is opened only when words are shown; the favorites filter goes
                    // through the "exam_only_favorite" preference, and the failed-words flag is
                    // always false here.
                    if (mVocabListAdapter.getItemCount() != 0) {
                        putBoolSharedPreference("exam_only_favorite", mOnlyFavoriteVocab);
                        Intent mIntent = new Intent(VocabListActivity.this, ExamTypeActivity.class);
                        mIntent.putExtra("exam_only_fail_vocab", false);
                        mIntent.putExtra("BOOK_ID", bookID);
                        startActivity(mIntent);
                        beforeFinish();
                    }
                    break;
            }
        }
    };

    /**
     * Handles the tab bar. The play and pause groups share one case because only one of them is
     * visible at a time.
     */
    private View.OnClickListener eventTabbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tab_cardview_group:
                    // The first fully visible row is passed on so the card view opens at the same
                    // word; RecyclerView returns -1 when no row is fully visible.
                    int position = ((LinearLayoutManager) vVocabsList.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                    Intent mIntent = new Intent(VocabListActivity.this, VocabCardListActivity.class);
                    mIntent.putExtra("BOOK_ID", bookID);
                    mIntent.putExtra("position", position);
                    Singleton.Logcat.e("position to " + position);
                    startActivity(mIntent);
                    beforeFinish();
                    break;
                case R.id.tab_play_group:
                case R.id.tab_pause_group:
                    if (mVocabListAdapter.getItemCount() != 0) {
                        // While a word plays locally, this tap only stops that player and leaves
                        // the service alone.
                        if (isForegroundPlay) {
                            isForegroundPlay = false;
                            foregroundStop();
                        } else {
                            // The local player is reset so it cannot sound together with the
                            // service.
                            try {
                                if (mPlayer != null)
                                    mPlayer.reset();
                            } catch (Exception e) {

                            }

                            // Toggles the stored state: START becomes PAUSE, and any other state
                            // becomes START. The intent below carries only the play type and book
                            // ID, so the new state exists only in the preference just written.
                            if (getIntSharedPreference("play_state") == Constants.AUDIO_STATE.START.ordinal()) {
                                findViewById(R.id.tab_pause_group).setVisibility(View.GONE);
                                findViewById(R.id.tab_play_group).setVisibility(View.VISIBLE);
                                putIntSharedPreference("play_state", Constants.AUDIO_STATE.PAUSE.ordinal());
                                mVocabListAdapter.setDisableHighlight();
                            } else {
                                findViewById(R.id.tab_pause_group).setVisibility(View.VISIBLE);
                                findViewById(R.id.tab_play_group).setVisibility(View.GONE);
                                putIntSharedPreference("play_state", Constants.AUDIO_STATE.START.ordinal());
                            }

                            Intent intentService = new Intent(VocabListActivity.this, AudioPlayerService.class);
                            intentService.putExtra("play_type", "play_vocab");
                            intentService.putExtra("BOOK_ID", bookID);
                            startService(intentService);
                        }
                    }
                    break;
                case R.id.tab_repeat_group:
                    // Flips the stored repeat flag and shows or hides the selected mark to match
                    // it.
                    boolean isRepeat = !getBoolSharedPreference("play_repeat");
                    putBoolSharedPreference("play_repeat", isRepeat);
                    if (isRepeat) {
                        findViewById(R.id.tab_img_repeat_selected).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.tab_img_repeat_selected).setVisibility(View.GONE);
                    }
                    break;
                case R.id.tab_times_group:
                    // Places the panel so its bottom meets the screen bottom, then animates it in.
                    picker_parent.setY(getScreenHeight() - picker_parent.getHeight());
                    picker_parent.startAnimation(slide_up);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vocab_list);

        // Read before initNavigationBar because that method picks the favorite icon from this
        // value.
        mOnlyFavoriteVocab = getBoolSharedPreference("FavoriteOnly");

        /** Init General View **/
        initNavigationBar();
        // initTabBar reads play_state, so the play/pause buttons match a service that is already
        // playing.
        initTabBar();

        /** Init Vocab List View **/
        vVocabsList = findViewById(R.id.vocablist_recycleview);
        vVocabsList.setLayoutManager(new LinearLayoutManager(this));
        vVocabsList.setItemAnimator(new ItemAnimator());
        mVocabs = new ArrayList<>();
        // The adapter starts on an empty list; onResume loads the words.
        mVocabListAdapter = new VocabListAdapter(getApplicationContext(), mVocabs);
        mVocabListAdapter.setMode(Constants.VOCAB_MODE.NORMAL);
        vVocabsList.setAdapter(mVocabListAdapter);

        mPicker = findViewById(R.id.numberPicker);
        picker_parent = findViewById(R.id.picker_bar_parent);

        // The confirm button slides the panel out (prepareNumberPicker parks it below the screen
        // when the slide ends), stores the chosen count and updates the icon; the picker is
        // limited to 1..5, so one of the five cases always matches.
        findViewById(R.id.picker_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker_parent.startAnimation(slide_down);
                final int value = mPicker.getValue();
                putIntSharedPreference("play_repeat_times", value);
                switch (value) {
                    case 1:
                        ((ImageView) findViewById(R.id.tab_img_times)).setImageResource(R.drawable.tab_times_1);
                        break;

                    case 2:
                        ((ImageView) findViewById(R.id.tab_img_times)).setImageResource(R.drawable.tab_times_2);
                        break;

                    case 3:
                        ((ImageView) findViewById(R.id.tab_img_times)).setImageResource(R.drawable.tab_times_3);
                        break;

                    case 4:
                        ((ImageView) findViewById(R.id.tab_img_times)).setImageResource(R.drawable.tab_times_4);
                        break;

                    case 5:
                        ((ImageView) findViewById(R.id.tab_img_times)).setImageResource(R.drawable.tab_times_5);
                        break;
                }
            }
        });
        // Needs mPicker and picker_parent, so it must run after the two findViewById calls above.
        prepareNumberPicker();
        // It follows the service's progress through "VOCAB_PLAY" broadcasts, also in the
        // background; registered once, beforeFinish unregisters it.
        registerReceiver(mBroadcast, new IntentFilter("VOCAB_PLAY"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        /** Init Vocab Data **/
        bookID = getIntent().getIntExtra("BOOK_ID", 0);
        mVocabs = getVocab(mOnlyFavoriteVocab);
        mVocabListAdapter.setItem(mVocabs);

        // The position may come from the card view, so the list opens at the same word.
        int currentPosition = getIntent().getIntExtra("position", 0);
        Singleton.Logcat.e("to " + Integer.toString(currentPosition));
        vVocabsList.scrollToPosition(currentPosition);

        // When the service is not playing, the play position goes back to 0. When it is playing,
        // the list scrolls to the word being played, overriding the position from the intent.
        if (getIntSharedPreference("play_state") != Constants.AUDIO_STATE.START.ordinal()) {
            putIntSharedPreference("play_position", 0);
            Singleton.Logcat.e("onResume position: " + 0);
        } else {
            int position = getIntSharedPreference("play_position");
            vVocabsList.scrollToPosition(position);
            Singleton.Logcat.e("onResume position: " + position);
        }

        // Set again on every resume; the callbacks use mVocabs, which was just replaced above.
        mVocabListAdapter.setOnItemClickLitener(new ApiManager.OnVocabItemClickListener() {

            @Override
            public void onFavoriteItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                // Flips the flag in memory, redraws the row, then stores the new value by the
                // word's database ID.
                mVocabs.get(position).setIsFavoriteVocab(!mVocabs.get(position).getIsFavoriteVocab());
                mVocabListAdapter.notifyItemChanged(position);
                DBHelper.getInstance(getApplicationContext()).updateFavoriteVocab(mVocabs.get(position).getDatabaseID(), mVocabs.get(position).getIsFavoriteVocab());
                // In favorites-only mode every shown word is a favorite, so this tap removes it
                // from the filter. Playback stops and the position resets because the rows after
                // it shift up by one.
                if (mOnlyFavoriteVocab) {
                    try {
                        isForegroundPlay = false;
                        foregroundStop();
                    } catch (Exception e) {

                    }
                    pausePlaying();
                    putIntSharedPreference("play_position", 0);
                    mVocabListAdapter.removeItem(position);
                }
            }

            @Override
            public void onSpeechItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {

            }

            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                // The flag is set first because foregroundPlay only plays when it is true.
                isForegroundPlay = true;
                foregroundPlay(position);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops service playback and releases the local player even when the activity is destroyed
        // without a back press.
        beforeFinish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the system back handling, the service is stopped and the player released as well.
        beforeFinish();
    }

    /**
     * Can run more than once (back press followed by onDestroy). unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so the call is wrapped and
     * later calls stay harmless.
     */
    private void beforeFinish() {
        try {
            unregisterReceiver(mBroadcast);
        } catch (Exception e) {
        }
        stopPlaying();
        try {
            if (mPlayer != null) {
                mPlayer.reset();
                mPlayer.release();
            }
        } catch (Exception e) {
        }
        finish();
    }

    private void initNavigationBar() {
        ((TextView) findViewById(R.id.navigation_title)).setText(getString(R.string.navigation_bar_title_vocab));
        btnBack = findViewById(R.id.ic_navigation_back_parent);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(eventNavigationClickListener);
        imgSetAllFavorite = findViewById(R.id.ic_navigation_right1);
        // The icon shows the saved filter state.
        if (mOnlyFavoriteVocab) {
            imgSetAllFavorite.setImageResource(R.drawable.ic_favorite_selected);
        } else {
            imgSetAllFavorite.setImageResource(R.drawable.ic_favorite_normal);
        }
        btnSetAllFavorite = findViewById(R.id.ic_navigation_right1_parent);
        btnSetAllFavorite.setVisibility(View.VISIBLE);
        btnSetAllFavorite.setOnClickListener(eventNavigationClickListener);
        btnGoExam = findViewById(R.id.ic_navigation_right2_parent);
        btnGoExam.setVisibility(View.VISIBLE);
        btnGoExam.setOnClickListener(eventNavigationClickListener);
    }

    private void initTabBar() {
        findViewById(R.id.tab_vocablists_group).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_cardview_group).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_play_group).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_repeat_group).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_times_group).setVisibility(View.VISIBLE);

        ((ViewGroup) findViewById(R.id.tab_vocablists_group)).getChildAt(1).setVisibility(View.VISIBLE);
        if (getIntSharedPreference("play_state") == Constants.AUDIO_STATE.START.ordinal()) {
            findViewById(R.id.tab_pause_group).setVisibility(View.VISIBLE);
            findViewById(R.id.tab_play_group).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tab_pause_group).setVisibility(View.GONE);
            findViewById(R.id.tab_play_group).setVisibility(View.VISIBLE);
        }
        if (getBoolSharedPreference("play_repeat")) {
            findViewById(R.id.tab_img_repeat_selected).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tab_img_repeat_selected).setVisibility(View.GONE);
        }

        // A missing or non-positive count is stored as 1, so the icon and the picker always start
        // from a valid value.
        int count = getIntSharedPreference("play_repeat_times");
        if (count <= 0) {
            putIntSharedPreference("play_repeat_times", 1);
            count = 1;
        }
        switch (count) {
            case 1:
                ((ImageView) findViewById(R.id.tab_img_times)).setImageResource(R.drawable.tab_times_1);
                break;

            case 2:
                ((ImageView) findViewById(R.id.tab_img_times)).setImageResource(R.drawable.tab_times_2);
                break;

            case 3:
                ((ImageView) findViewById(R.id.tab_img_times)).setImageResource(R.drawable.tab_times_3);
                break;

            case 4:
                ((ImageView) findViewById(R.id.tab_img_times)).setImageResource(R.drawable.tab_times_4);
                break;

            case 5:
                ((ImageView) findViewById(R.id.tab_img_times)).setImageResource(R.drawable.tab_times_5);
                break;
        }

        // The play and pause groups are both wired, so either visible button reaches the same
        // branch.
        findViewById(R.id.tab_cardview_group).setOnClickListener(eventTabbarClickListener);
        findViewById(R.id.tab_play_group).setOnClickListener(eventTabbarClickListener);
        findViewById(R.id.tab_pause_group).setOnClickListener(eventTabbarClickListener);
        findViewById(R.id.tab_repeat_group).setOnClickListener(eventTabbarClickListener);
        findViewById(R.id.tab_times_group).setOnClickListener(eventTabbarClickListener);
    }

    /**
     * The position comes from the preferences, not from the broadcast; the intent supplies only
     * the state, with -1 when it is absent. The old highlight is cleared before the new word is
     * marked, so only one row stays highlighted.
     */
    BroadcastReceiver mBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("VOCAB_PLAY".equals(intent.getAction())) {
                int position = getIntSharedPreference("play_position");
                int state = intent.getExtras().getInt("play_state", -1);
                if (mVocabs.size() != 0) {
                    vVocabsList.smoothScrollToPosition(position);
                    mVocabListAdapter.setDisableHighlight();
                    mVocabListAdapter.setHighLightWord(position);
                }

                // On STOP, the receiver simulates a tap on the pause button, which runs the
                // play/pause branch of the tab listener against the stored state.
                if (state == Constants.AUDIO_STATE.STOP.ordinal()) {
                    findViewById(R.id.tab_pause_group).performClick();
                }
            }
        }
    };

    /**
     * Resets the stored state to STOP and the position to 0, notifies the service, and shows the
     * play button. Any exception is swallowed, so it can be called during teardown.
     */
    private void stopPlaying() {
        try {
            mVocabListAdapter.setDisableHighlight();
            putIntSharedPreference("play_state", Constants.AUDIO_STATE.STOP.ordinal());
            putIntSharedPreference("play_position", 0);
            Intent intentService = new Intent(this, AudioPlayerService.class);
            intentService.putExtra("play_type", "play_vocab");
            intentService.putExtra("BOOK_ID", bookID);
            startService(intentService);
            findViewById(R.id.tab_pause_group).setVisibility(View.GONE);
            findViewById(R.id.tab_play_group).setVisibility(View.VISIBLE);
        } catch (Exception e) {

        }
    }

    /**
     * Unlike stopPlaying, this keeps play_position, so a later play resumes from the same word.
     */
    private void pausePlaying() {
        mVocabListAdapter.setDisableHighlight();
        putIntSharedPreference("play_state", Constants.AUDIO_STATE.PAUSE.ordinal());
        Intent intentService = new Intent(this, AudioPlayerService.class);
        intentService.putExtra("play_type", "play_vocab");
        intentService.putExtra("BOOK_ID", bookID);
        startService(intentService);
        findViewById(R.id.tab_pause_group).setVisibility(View.GONE);
        findViewById(R.id.tab_play_group).setVisibility(View.VISIBLE);
    }

    private void foregroundPlay(int position) {
        if (isForegroundPlay) {
            // The service is paused first so only the local player sounds; the tapped index is
            // stored so the receiver and onResume refer to it.
            pausePlaying();
            putIntSharedPreference("play_position", position);

            findViewById(R.id.tab_pause_group).setVisibility(View.VISIBLE);
            findViewById(R.id.tab_play_group).setVisibility(View.GONE);

            try {
                // Reset before each use clears the previous data source; the completion listener
                // returns the buttons and the flag to idle once the word ends.
                if (mPlayer == null) {
                    mPlayer = new MediaPlayer();
                }
                mPlayer.reset();
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mVocabListAdapter.setDisableHighlight();
                        isForegroundPlay = false;
                        findViewById(R.id.tab_pause_group).setVisibility(View.GONE);
                        findViewById(R.id.tab_play_group).setVisibility(View.VISIBLE);
                    }
                });

                if (mVocabListAdapter.getItemCount() != 0) {
                    // The file is read from filesDir/bookID/name. For example, book 3 with a file
                    // named apple.mp3 resolves to files/3/apple.mp3.
                    if (Singleton.getInstance(this).isFileExist(bookID, mVocabs.get(position).getEnglishVocabMP3().getName())) {
                        mVocabListAdapter.setHighLightWord(position);
                        mPlayer.setDataSource(getFilesDir() + "/" + bookID + "/" + mVocabs.get(position).getEnglishVocabMP3().getName());
                        // prepare is synchronous, which suits a local file; an error falls through
                        // to the catch below.
                        mPlayer.prepare();
                        mPlayer.start();
                    } else {
                        showToast(getString(R.string.alert_audio_no_file));
                        foregroundStop();
                    }
                }
            } catch (final Exception e) {
                Singleton.Logcat.e("Play vocab error: " + e.getMessage());
                // Nothing plays, so the buttons and flag go back to idle.
                isForegroundPlay = false;
                foregroundStop();
            }
        } else {
            // Playback was not requested, so the player and the buttons are only returned to idle.
            foregroundStop();
        }
    }

    /**
     * Resets the player without releasing it so it can be reused. The highlight is cleared only
     * when rows exist, and clearing isForegroundPlay is left to the caller.
     */
    private void foregroundStop() {
        try {
            if (mPlayer != null)
                mPlayer.reset();
        } catch (Exception e) {
            Singleton.Logcat.e("stop foreground playing error: " + e.getMessage());
        }

        if (mVocabListAdapter.getItemCount() != 0) {
            mVocabListAdapter.setDisableHighlight();
        }
        findViewById(R.id.tab_pause_group).setVisibility(View.GONE);
        findViewById(R.id.tab_play_group).setVisibility(View.VISIBLE);
    }

    private void prepareNumberPicker() {
        int count = getIntSharedPreference("play_repeat_times");
        // A stored count of 0 is saved as 1 before the picker's range of 1..5 is set.
        if (count == 0) {
            putIntSharedPreference("play_repeat_times", 1);
            count = 1;
        }
        mPicker.setMinValue(1);
        mPicker.setMaxValue(5);
        mPicker.setValue(count);
        // Parks the panel below the screen until the times tab slides it in.
        picker_parent.setY(getScreenHeight());
        // A view animation does not move the view's real position, so when the slide-down ends the
        // panel is put back below the screen.
        slide_down.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                picker_parent.setY(getScreenHeight());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
