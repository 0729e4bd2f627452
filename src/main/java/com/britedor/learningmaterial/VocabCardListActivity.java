/*
 * Shows a book's vocabulary as a list of flip cards, stacked vertically in portrait and laid out
 * horizontally in landscape, and plays their audio in two ways. Continuous playback is requested
 * from AudioPlayerService by intents, with the requested state left in the shared preferences
 * play_state and play_position. The service's progress comes back as VOCAB_PLAY broadcasts, which
 * scroll to the matching card and flip it. Single-card playback runs here on a local MediaPlayer
 * over the mPlayList queue, and isForegroundPlay decides which of the two a play tap stops.
 * initPortrait and initLandscape rebuild the layout and the adapter on every orientation change,
 * while mCurrentView tracks the card that swipes and snapping centre on.
 */
package com.britedor.learningmaterial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.britedor.learningmaterial.Component.VocabCardListAdapter;
import com.britedor.learningmaterial.model.VocabModel;
import com.britedor.learningmaterial.model.VoiceModel;

import java.util.ArrayList;
import java.util.List;

public class VocabCardListActivity extends BaseActivity {

    /**
     * Read from the BOOK_ID extra, defaulting to 0. It names the folder under the app's files
     * directory where card MP3s are looked up, and it is passed to the adapter and to every
     * service intent.
     */
    private int bookID;
    /**
     * The list that the click callbacks index by adapter position. It is replaced whenever
     * getVocab is called again, either by the delayed load or by the favourite filter toggle.
     */
    private List<VocabModel> mVocabs;
    RecyclerView vVocabsCardList;
    private VocabCardListAdapter mVocabCardListAdapter;
    /**
     * In portrait this holds the ACTION_DOWN y, then down minus up at ACTION_UP, and is reset to 0
     * afterwards. A non-zero value makes the idle-scroll snap return early.
     */
    private float mDeltaY = 0f;
    /**
     * The landscape counterpart of mDeltaY, measured along x.
     */
    private float mDeltaX = 0f;
    private FloatingActionButton fabTranslation;
    private ImageView imgSetAllFavorite;
    /**
     * Index of the card that should be centred. It is set from the "position" extra in onResume,
     * moved by one per swipe and clamped to the list, set by broadcasts, and reset to 0 when the
     * list changes.
     */
    private int mCurrentView = 0;
    /**
     * Mirrors the FavoriteOnly preference. Each init method reloads it, and the favourite
     * navigation button flips it and writes it back.
     */
    private boolean mOnlyFavoriteVocab;
    /**
     * Portrait and landscape use different play, repeat and times views, so every UI update
     * branches on this value to pick the view IDs that belong to the current layout.
     */
    private int mOrientation;
    /**
     * Created on first use by foregroundPlay and reused for every file after that. reset() stops
     * it, and beforeFinish releases it.
     */
    private MediaPlayer mPlayer;
    /**
     * True while a tapped speaker's audio plays locally. While it is set, a play or pause tap only
     * stops that local audio and leaves the service state alone.
     */
    private boolean isForegroundPlay = false;
    /**
     * Queue of absolute MP3 paths for local playback. Index 0 is the file playing now; it is
     * removed when it completes or when the file is missing.
     */
    private List<String> mPlayList = new ArrayList<String>();
    /**
     * Being a field, it survives orientation rebuilds, and each init method applies it to the new
     * adapter and the fab icon.
     */
    private boolean isShowChineseTranslation = false;
    private NumberPicker mPicker;
    /**
     * The panel holding the repeat-times picker. It is shown and hidden by setting its Y relative
     * to the full screen height.
     */
    private RelativeLayout picker_parent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Puts every card returned by getVocab(false), the unfiltered list, on its front side
        // before any layout is built.
        List<VocabModel> vs = getVocab(false);
        for(VocabModel vm : vs) {
            vm.setFlipSide(Constants.CARD_SIDE.FRONT);
        }

        // Picks the initial layout from the current orientation. onConfigurationChanged makes the
        // same choice on later rotations.
        if(getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            initPortrait();
        } else {
            initLandscape();
        }
        // Registered once, also heard in the background; beforeFinish unregisters it.
        registerReceiver(mBroadcast, new IntentFilter("VOCAB_PLAY"));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Singleton.Logcat.e("change: " + newConfig.orientation);
        // The activity instance stays alive here, so only the views and the adapter are rebuilt.
        // Fields such as mCurrentView, mPlayer and isShowChineseTranslation carry over, and any
        // orientation other than landscape gets the portrait setup.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            initLandscape();
        } else {
            initPortrait();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // full screen, navigation bar hidden in sticky immersive mode;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // Re-read on every resume, so later service intents carry the book of the current launch
        // intent.
        bookID = getIntent().getIntExtra("BOOK_ID", 0);

        // If background playback is not in the START state, the stored position is reset to 0.
        // Otherwise the list jumps to the card the service last stored.
        if(getIntSharedPreference("play_state") != Constants.AUDIO_STATE.START.ordinal()) {
            putIntSharedPreference("play_position", 0);
        } else {
            int position = getIntSharedPreference("play_position");
            vVocabsCardList.scrollToPosition(position);
        }

        // Installed on whichever adapter the most recent init method created. Every position it
        // receives is used to index mVocabs.
        mVocabCardListAdapter.setOnItemClickLitener(new ApiManager.OnVocabItemClickListener() {

            @Override
            public void onFavoriteItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Flips the favourite flag on the model, redraws only that card, and saves the new
                // flag to the database under the model's database ID.
                boolean isFavorite = mVocabs.get(position).getIsFavoriteVocab();
                isFavorite = !isFavorite;
                mVocabs.get(position).setIsFavoriteVocab(isFavorite);
                mVocabCardListAdapter.notifyItemChanged(position);
                DBHelper.getInstance(getApplicationContext()).updateFavoriteVocab(mVocabs.get(position).getDatabaseID(), isFavorite);
                // In favourites-only mode the card just unfavourited must leave the list. Local
                // and background playback are stopped first, because removing an item shifts every
                // later position.
                if(mOnlyFavoriteVocab) {
                    // stop foreground play;
                    isForegroundPlay = false;
                    try {
                        if(mPlayer != null) {
                            mPlayer.reset();
                        }
                    } catch (Exception e) {
                        Singleton.Logcat.e("stop foreground playing error: " + e.getMessage());
                    }
                    pausePlaying();
                    // The card is removed both from mVocabs and through the adapter's removeItem.
                    // The log line then compares the two sizes.
                    mVocabs.remove(position);
                    mVocabCardListAdapter.removeItem(position);
                    Singleton.Logcat.e("adapter size: " + mVocabCardListAdapter.getItemCount() + ", getVocab: " + mVocabs.size());
                    // After the removal everything restarts from the first card: flip sides, the
                    // stored position, mCurrentView and the scroll all return to their start
                    // values.
                    for(VocabModel vocabModel : getVocab(false)) {
                        vocabModel.setFlipSide(Constants.CARD_SIDE.FRONT);
                    }
                    putIntSharedPreference("play_position", 0);
                    mCurrentView = 0;
                    vVocabsCardList.scrollToPosition(0);
                }
            }

            @Override
            public void onSpeechItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // play foreground;
                isForegroundPlay = true;
                Singleton.Logcat.e("Speech position : " + position);
                // Pauses background playback before local audio starts, then stores the tapped
                // card's position.
                pausePlaying();
                putIntSharedPreference("play_position", position);
                // While local audio plays, the play control shows its playing state: the pause
                // group in portrait, the pressed icon in landscape.
                if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    findViewById(R.id.tab_pause_group).setVisibility(View.VISIBLE);
                    findViewById(R.id.tab_play_group).setVisibility(View.GONE);
                } else {
                    ImageView imgPlay = findViewById(R.id.ic_land_navigation_play);
                    imgPlay.setImageResource(R.drawable.ic_play_pressed);
                }
                try {
                    mPlayList.clear();
                    // The speaker that was tapped decides the queue. The front speaker queues the
                    // word's English MP3, and the back speaker queues every sentence MP3 in order.
                    // Paths have the form filesDir/bookID/name; for example, book 7 and name a.mp3
                    // give filesDir/7/a.mp3. A tap on any other view leaves the queue empty.
                    switch (view.getId()) {
                        case R.id.ic_parent_speech_vocab_cardlist_front:
                            mPlayList.add(getFilesDir() + "/" + bookID + "/" + mVocabs.get(position).getEnglishVocabMP3().getName());
                            foregroundPlay();
                            break;
                        case R.id.ic_parent_speech_vocab_cardlist_back:
                            for(VoiceModel vm : mVocabs.get(position).getSentenceMP3()) {
                                mPlayList.add(getFilesDir() + "/"  + bookID + "/" + vm.getName());
                            }
                            foregroundPlay();
                            break;
                    }
                } catch (Exception e) {
                    Singleton.Logcat.e("CardView Audio Play Error: " + e.getMessage());
                }
            }

            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Toggles the tapped card between its back and front sides and redraws only that
                // item.
                if(mVocabs.get(position).getFlipSide() == Constants.CARD_SIDE.BACK)  {
                    mVocabs.get(position).setFlipSide(Constants.CARD_SIDE.FRONT);
                    mVocabCardListAdapter.notifyItemChanged(position);
                } else {
                    mVocabs.get(position).setFlipSide(Constants.CARD_SIDE.BACK);
                    mVocabCardListAdapter.notifyItemChanged(position);
                }
            }
        });

        try {
            // The delayed load posted by the init method reads mCurrentView when it runs, so it
            // scrolls to this value if onResume got here first. Every resume also resets
            // mCurrentView to this extra, defaulting to 0.
            mCurrentView = getIntent().getIntExtra("position", 0);
        } catch (Exception e) {
            Singleton.Logcat.e(e.getMessage());
        }
    }

    @Override
    protected  void onDestroy() {
        super.onDestroy();
        // beforeFinish can run twice, for example after a back press and then here in onDestroy.
        // Every step inside it either tolerates a repeat or catches the exception.
        beforeFinish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        beforeFinish();
    }

    /**
     * Stops background playback, which also stores position 0, then unregisters the receiver,
     * releases the local player and finishes. It is also called before moving to the exam screen
     * or the list screen.
     */
    private void beforeFinish() {
        stopPlaying();
        try {
            // A second unregisterReceiver call on the same receiver throws
            // IllegalArgumentException. The empty catch absorbs that when beforeFinish runs more
            // than once.
            unregisterReceiver(mBroadcast);
        } catch (Exception e) {

        }

        try {
            // After release(), a later reset() throws IllegalStateException; the empty catch
            // absorbs this on a repeated call.
            if(mPlayer != null) {
                mPlayer.reset();
                mPlayer.release();
            }
        } catch (Exception e) {
        }

        finish();
    }

    BroadcastReceiver mBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("VOCAB_PLAY".equals(intent.getAction())) {
                try {
                    // The card index comes from the play_position preference, not from the
                    // broadcast. The intent supplies only the play state, where a missing value
                    // reads as -1 and matches no state, and the card side, where a missing value
                    // reads as 0.
                    int position = getIntSharedPreference("play_position");
                    int playState = intent.getExtras().getInt("play_state", -1);
                    int cardSideState = intent.getExtras().getInt("card_side_state", 0);
                    // A STOP report goes through the play control of the current orientation, so
                    // icons and the stored play_state change exactly as on a user tap.
                    if(playState == Constants.AUDIO_STATE.STOP.ordinal()) {
                        findViewById(mOrientation == Configuration.ORIENTATION_PORTRAIT
                                ? R.id.tab_pause_group : R.id.ic_land_navigation_play).performClick();
                    }

                    // Scrolls only when the stored card differs from the one shown. A wrap back to
                    // card 0 first flips every card to its front, redraws the whole list and jumps
                    // to the top, so the smooth scroll that follows has nowhere to travel.
                    if(mCurrentView != position) {
                        if(position == 0) {
                            for(VocabModel vm : mVocabs) {
                                vm.setFlipSide(Constants.CARD_SIDE.FRONT);
                            }
                            mVocabCardListAdapter.notifyDataSetChanged();
                            vVocabsCardList.scrollToPosition(0);
                        }
                        vVocabsCardList.smoothScrollToPosition(position);
                        mCurrentView = position;
                    }

                    // Forces the card to the side the service reports and redraws it only if its
                    // side actually changes. A position beyond mVocabs makes get() throw, which
                    // the catch below logs.
                    if(cardSideState == Constants.CARD_SIDE.FRONT.ordinal()) {
                        if(mVocabs.get(position).getFlipSide() == Constants.CARD_SIDE.BACK)  {
                            mVocabs.get(position).setFlipSide(Constants.CARD_SIDE.FRONT);
                            mVocabCardListAdapter.notifyItemChanged(position);
                        }
                    } else {
                        if(mVocabs.get(position).getFlipSide() == Constants.CARD_SIDE.FRONT)  {
                            mVocabs.get(position).setFlipSide(Constants.CARD_SIDE.BACK);
                            mVocabCardListAdapter.notifyItemChanged(position);
                        }
                    }
                } catch (Exception e) {
                    Singleton.Logcat.e("Error on Vocab Card recevier: " + e.getMessage());
                }
            }
        }
    };

    private void initNavigationBar() {

        // Portrait uses a title bar with favourite-filter and exam buttons. Landscape instead puts
        // the favourite, times, repeat and play controls in its navigation icons, with their first
        // images taken from the stored preferences. The back button is set up in both.
        if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            TextView nbTitle = findViewById(R.id.navigation_title);
            nbTitle.setText(getString(R.string.navigation_bar_title_vocab));
            imgSetAllFavorite = findViewById(R.id.ic_navigation_right1);
            if(mOnlyFavoriteVocab) {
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
        } else {
            ImageView icon = findViewById(R.id.ic_land_navigation_set_all_favorite);
            if(mOnlyFavoriteVocab) {
                icon.setImageResource(R.drawable.ic_favorite_selected);
            } else {
                icon.setImageResource(R.drawable.ic_favorite_normal);
            }
            icon.setOnClickListener(eventNavigationClickListener);


            ImageView clickTimes = findViewById(R.id.ic_land_navigation_times);
            clickTimes.setOnClickListener(eventTabbarClickListener);

            ImageView repeat = findViewById(R.id.ic_land_navigation_repeat);
            // Only landscape sets the repeat and play icons here; portrait does the same in
            // initTabBar.
            if(getBoolSharedPreference("play_repeat")) {
                repeat.setImageResource(R.drawable.ic_repeat_pressed);
            } else {
                repeat.setImageResource(R.drawable.ic_repeat_normal);
            }
            repeat.setOnClickListener(eventTabbarClickListener);

            ImageView play = findViewById(R.id.ic_land_navigation_play);
            if(getIntSharedPreference("play_state") == Constants.AUDIO_STATE.START.ordinal()) {
                play.setImageResource(R.drawable.ic_play_pressed);
            } else {
                play.setImageResource(R.drawable.ic_play_normal);
            }
            play.setOnClickListener(eventTabbarClickListener);

        }

        btnBack = findViewById(R.id.ic_navigation_back_parent);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(eventNavigationClickListener);
    }

    RelativeLayout btnSetAllFavorite;
    RelativeLayout btnGoExam;
    RelativeLayout btnBack;
    private View.OnClickListener eventNavigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every navigation tap stops background playback first, which writes STOP and resets
            // play_position to 0 even before the button's own action runs.
            stopPlaying();
            switch (v.getId()) {
                case R.id.ic_land_navigation_set_all_favorite:
                case R.id.ic_navigation_right1_parent:
                    // The favourite filter toggle also resets the local player if it is playing.
                    // pausePlaying then writes PAUSE over the STOP just stored, so play_state ends
                    // as PAUSE.
                    if(isForegroundPlay) {
                        // stop foreground play;
                        isForegroundPlay = false;
                        try {
                            if(mPlayer != null) {
                                mPlayer.reset();
                            }
                        } catch (Exception e) {
                            Singleton.Logcat.e("stop foreground playing error: " + e.getMessage());
                        }
                    }
                    pausePlaying();

                    // Flips the filter and updates whichever favourite icon the current
                    // orientation shows.
                    mOnlyFavoriteVocab = !mOnlyFavoriteVocab;

                    if(mOnlyFavoriteVocab) {
                        if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            ImageView img = findViewById(R.id.ic_navigation_right1);
                            img.setImageResource(R.drawable.ic_favorite_selected);
                        } else {
                            ImageView img = findViewById(R.id.ic_land_navigation_set_all_favorite);
                            img.setImageResource(R.drawable.ic_favorite_selected);
                        }
                    } else {
                        if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            ImageView img = findViewById(R.id.ic_navigation_right1);
                            img.setImageResource(R.drawable.ic_favorite_normal);
                        } else {
                            ImageView img = findViewById(R.id.ic_land_navigation_set_all_favorite);
                            img.setImageResource(R.drawable.ic_favorite_normal);
                        }
                    }

                    // Resets the flip side of the full list, saves the filter, reloads mVocabs
                    // with the filter applied and replaces the adapter's contents. The screen then
                    // restarts at card 0.
                    for(VocabModel vocabModel : getVocab(false)) {
                        vocabModel.setFlipSide(Constants.CARD_SIDE.FRONT);
                    }

                    putBoolSharedPreference("FavoriteOnly", mOnlyFavoriteVocab);
                    mVocabs = getVocab(mOnlyFavoriteVocab);
                    mVocabCardListAdapter.removeAllItem();
                    mVocabCardListAdapter.addItem(mVocabs);
                    putIntSharedPreference("play_position", 0);
                    mCurrentView = 0;
                    vVocabsCardList.scrollToPosition(0);
                    break;
                case R.id.ic_navigation_right2_parent:
                    // The exam screen opens only when the list has cards. The favourites-only
                    // choice travels through the exam_only_favorite preference, BOOK_ID travels as
                    // an extra, and this screen then finishes.
                    if(mVocabCardListAdapter.getItemCount() != 0) {
                        putBoolSharedPreference("exam_only_favorite", mOnlyFavoriteVocab);

                        Intent intent = new Intent(VocabCardListActivity.this, ExamTypeActivity.class);
                        intent.putExtra("exam_only_fail_vocab", false);
                        intent.putExtra("BOOK_ID", bookID);
                        startActivity(intent);
                        beforeFinish();
                    }
                    break;
                case R.id.ic_navigation_back_parent:
                    beforeFinish();
                    break;
            }
        }
    };

    private void initTabBar() {
        // Called only from initPortrait; landscape places the same controls in its navigation
        // icons.
        findViewById(R.id.tab_vocablists_group).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_cardview_group).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_play_group).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_repeat_group).setVisibility(View.VISIBLE);
        findViewById(R.id.tab_times_group).setVisibility(View.VISIBLE);

        ViewGroup tmp = findViewById(R.id.tab_cardview_group);
        tmp.getChildAt(1).setVisibility(View.VISIBLE);

        tmp = findViewById(R.id.tab_vocablists_group);
        tmp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The list screen is opened at the first fully visible card. The layout manager
                // returns -1 when no card is fully visible, for example with an empty list, and
                // that becomes 0.
                int position = ((LinearLayoutManager) vVocabsCardList.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                if(position < 0) {
                    position = 0;
                }
                Intent intent = new Intent(VocabCardListActivity.this, VocabListActivity.class);
                intent.putExtra("position", position);
                intent.putExtra("BOOK_ID", bookID);
                startActivity(intent);
                beforeFinish();
            }
        });

        // Exactly one of the play and pause groups is visible, and the stored play_state decides
        // which one.
        if(getIntSharedPreference("play_state") == Constants.AUDIO_STATE.START.ordinal()) {
            findViewById(R.id.tab_pause_group).setVisibility(View.VISIBLE);
            findViewById(R.id.tab_play_group).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tab_pause_group).setVisibility(View.GONE);
            findViewById(R.id.tab_play_group).setVisibility(View.VISIBLE);
        }
        if(getBoolSharedPreference("play_repeat")) {
            findViewById(R.id.tab_img_repeat_selected).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tab_img_repeat_selected).setVisibility(View.GONE);
        }

        // A stored value of 0 or less, such as one never set, becomes 1 and is saved. Values above
        // 5 match no case and leave the icon unchanged.
        int value = getIntSharedPreference("play_repeat_times");
        if(value <= 0) {
            value = 1;
            putIntSharedPreference("play_repeat_times", value);
        }
        switch (value) {
            case 1:
                ImageView img = findViewById(R.id.tab_img_times);
                img.setImageResource(R.drawable.tab_times_1);
                break;
            case 2:
                img = findViewById(R.id.tab_img_times);
                img.setImageResource(R.drawable.tab_times_2);
                break;
            case 3:
                img = findViewById(R.id.tab_img_times);
                img.setImageResource(R.drawable.tab_times_3);
                break;
            case 4:
                img = findViewById(R.id.tab_img_times);
                img.setImageResource(R.drawable.tab_times_4);
                break;
            case 5:
                img = findViewById(R.id.tab_img_times);
                img.setImageResource(R.drawable.tab_times_5);
                break;
        }

        findViewById(R.id.tab_cardview_group).setOnClickListener(eventTabbarClickListener);
        findViewById(R.id.tab_play_group).setOnClickListener(eventTabbarClickListener);
        findViewById(R.id.tab_pause_group).setOnClickListener(eventTabbarClickListener);
        findViewById(R.id.tab_repeat_group).setOnClickListener(eventTabbarClickListener);
        findViewById(R.id.tab_times_group).setOnClickListener(eventTabbarClickListener);
    }

    private View.OnClickListener eventTabbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageView img;
            switch (v.getId()) {
                // The card view tab belongs to this screen, so tapping it does nothing.
                case R.id.tab_cardview_group:
                    break;
                case R.id.ic_land_navigation_times:
                case R.id.tab_times_group:
                    // Places the panel so its bottom edge meets the full screen height, then plays
                    // slide_up. For example, a 1920 px screen and a 400 px panel put it at y 1520.
                    picker_parent.setY(getFullScreenHeight() - picker_parent.getHeight());
                    picker_parent.startAnimation(slide_up);
                    break;
                case R.id.ic_land_navigation_repeat:
                case R.id.tab_repeat_group:
                    // Toggles the stored repeat flag, then shows the matching marker in portrait
                    // or the matching icon in landscape.
                    boolean repeat = !getBoolSharedPreference("play_repeat");
                    putBoolSharedPreference("play_repeat", repeat);
                    if(repeat) {
                        if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            findViewById(R.id.tab_img_repeat_selected).setVisibility(View.VISIBLE);
                        } else {
                            img = findViewById(R.id.ic_land_navigation_repeat);
                            img.setImageResource(R.drawable.ic_repeat_pressed);
                        }
                    } else {
                        if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            findViewById(R.id.tab_img_repeat_selected).setVisibility(View.GONE);
                        } else {
                            img = findViewById(R.id.ic_land_navigation_repeat);
                            img.setImageResource(R.drawable.ic_repeat_normal);
                        }
                    }
                    break;
                case R.id.ic_land_navigation_play:
                case R.id.tab_play_group:
                case R.id.tab_pause_group:
                    // With no cards, play and pause taps are ignored.
                    if(mVocabCardListAdapter.getItemCount() == 0) {
                        return;
                    }
                    // If a speaker's local audio is playing, the tap only stops it and shows the
                    // play state, and the service is not contacted.
                    if(isForegroundPlay) {
                        isForegroundPlay = false;
                        try {
                            if(mPlayer != null) {
                                mPlayer.reset();
                            }
                        } catch (Exception e) {
                            Singleton.Logcat.e("stop foreground playing error: " + e.getMessage());
                        }
                        if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            findViewById(R.id.tab_pause_group).setVisibility(View.GONE);
                            findViewById(R.id.tab_play_group).setVisibility(View.VISIBLE);
                        } else {
                            img = findViewById(R.id.ic_land_navigation_play);
                            img.setImageResource(R.drawable.ic_play_normal);
                        }
                        return;
                    }
                    // Otherwise play_state toggles between START and PAUSE; any state other than
                    // START, including STOP, becomes START. The intent carries only play_type and
                    // BOOK_ID, and the new state is written to play_state before startService.
                    if(getIntSharedPreference("play_state") == Constants.AUDIO_STATE.START.ordinal()) {
                        if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            findViewById(R.id.tab_pause_group).setVisibility(View.GONE);
                            findViewById(R.id.tab_play_group).setVisibility(View.VISIBLE);
                        } else {
                            img = findViewById(R.id.ic_land_navigation_play);
                            img.setImageResource(R.drawable.ic_play_normal);
                        }
                        putIntSharedPreference("play_state", Constants.AUDIO_STATE.PAUSE.ordinal());

                    } else {
                        if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            findViewById(R.id.tab_pause_group).setVisibility(View.VISIBLE);
                            findViewById(R.id.tab_play_group).setVisibility(View.GONE);
                        } else {
                            img = findViewById(R.id.ic_land_navigation_play);
                            img.setImageResource(R.drawable.ic_play_pressed);
                        }
                        putIntSharedPreference("play_state", Constants.AUDIO_STATE.START.ordinal());
                    }
                    Intent intent = new Intent(VocabCardListActivity.this, AudioPlayerService.class);
                    intent.putExtra("play_type", "play_vocab_card");
                    intent.putExtra("BOOK_ID", bookID);
                    startService(intent);
                    break;
            }
        }
    };

    /**
     * Writes STOP and position 0, sends the same intent as play and pause, and shows the play
     * control of the current orientation.
     */
    private void stopPlaying() {
        // stop playing Audio;
        putIntSharedPreference("play_state", Constants.AUDIO_STATE.STOP.ordinal());
        putIntSharedPreference("play_position", 0);
        Intent intent = new Intent(this, AudioPlayerService.class);
        intent.putExtra("play_type", "play_vocab_card");
        intent.putExtra("BOOK_ID", bookID);
        startService(intent);
        if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.tab_pause_group).setVisibility(View.GONE);
            findViewById(R.id.tab_play_group).setVisibility(View.VISIBLE);
        } else {
            ImageView img = findViewById(R.id.ic_land_navigation_play);
            img.setImageResource(R.drawable.ic_play_normal);
        }
    }

    /**
     * Same as stopPlaying except that it writes PAUSE and leaves play_position as it is.
     */
    private void pausePlaying() {
        putIntSharedPreference("play_state", Constants.AUDIO_STATE.PAUSE.ordinal());
        Intent intent = new Intent(this, AudioPlayerService.class);
        intent.putExtra("play_type", "play_vocab_card");
        intent.putExtra("BOOK_ID", bookID);
        startService(intent);
        if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.tab_pause_group).setVisibility(View.GONE);
            findViewById(R.id.tab_play_group).setVisibility(View.VISIBLE);
        } else {
            ImageView img = findViewById(R.id.ic_land_navigation_play);
            img.setImageResource(R.drawable.ic_play_normal);
        }
    }

    private void prepareNumberPicker() {
        // The picker range of 1 to 5 matches the five times icons. A stored value below 1 is saved
        // as 1 before it is shown.
        int pickerIndex = getIntSharedPreference("play_repeat_times");
        if(pickerIndex <= 0) {
            pickerIndex = 1;
            putIntSharedPreference("play_repeat_times", pickerIndex);
        }
        mPicker.setMinValue(1);
        mPicker.setMaxValue(5);
        mPicker.setValue(pickerIndex);
        // The panel starts just below the screen. A view animation only moves where the panel is
        // drawn, not its Y, so the slide_down end listener sets Y off screen again once the
        // animation finishes.
        picker_parent.setY(getFullScreenHeight());
        slide_down.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                picker_parent.setY(getFullScreenHeight());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void foregroundPlay() {
        try {
            // Plays the head of mPlayList on one reused player. reset() returns it to the idle
            // state, which setDataSource requires, and also stops any file still playing.
            if(mPlayer == null) {
                mPlayer = new MediaPlayer();
            }
            mPlayer.reset();
            // An empty queue, such as one left by a speaker tap on an unknown view, just restores
            // the play control.
            if(mPlayList.size() == 0) {
                foregroundStop();
                return;
            }
            // A missing file is dropped with a toast, and the next file is tried in a posted task
            // rather than by a direct recursive call. Each missing file is therefore handled in
            // its own message on the main looper.
            if (!Singleton.getInstance(this).isFileExist(mPlayList.get(0))) {
                mPlayList.remove(0);
                showToast(getString(R.string.alert_audio_no_file));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        foregroundPlay();
                    }
                });
                return;
            }
            mPlayer.setDataSource(mPlayList.get(0));
            // When a file completes, it is removed from the queue. The next file starts in a
            // posted task, and after the last one the local flag is cleared and the play control
            // is restored.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mPlayList.remove(0);
                    if (mPlayList.size() != 0) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                foregroundPlay();
                            }
                        });
                    } else {
                        isForegroundPlay = false;
                        foregroundStop();
                    }
                }
            });
            // prepare() is synchronous, so start() follows it directly. Any failure is swallowed
            // by the empty catch.
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
        }
    }

    /**
     * The buttons are changed in a task posted to the main looper.
     */
    private void foregroundStop() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Uses the value of mOrientation at the time the task runs, so the control
                // restored belongs to whichever layout is current then.
                if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    findViewById(R.id.tab_pause_group).setVisibility(View.GONE);
                    findViewById(R.id.tab_play_group).setVisibility(View.VISIBLE);
                } else {
                    ImageView img = findViewById(R.id.ic_land_navigation_play);
                    img.setImageResource(R.drawable.ic_play_normal);
                }
            }
        });
    }

    View.OnClickListener fabButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The icon is set for the state being switched to: the open icon when translations
            // become visible and the close icon when they become hidden. This matches what the
            // init methods show.
            if(isShowChineseTranslation) {
                fabTranslation.setImageResource(R.drawable.iconic_translation_close);
            } else {
                fabTranslation.setImageResource(R.drawable.iconic_translation_open);
            }
            isShowChineseTranslation = !isShowChineseTranslation;
            mVocabCardListAdapter.setVocabTranslationVisiable(isShowChineseTranslation);
        }
    };

    private void initPortrait() {
        // Both init methods set the same layout ID. Each one looks up only the views its own
        // orientation uses.
        setContentView(R.layout.activity_vocab_card_list);
        mOrientation = Configuration.ORIENTATION_PORTRAIT;
        // Re-read on every rebuild, so the filter follows the stored preference rather than the
        // previous layout.
        mOnlyFavoriteVocab = getBoolSharedPreference("FavoriteOnly");
        initNavigationBar();
        initTabBar();

        fabTranslation = findViewById(R.id.fabTranslation);
        fabTranslation.setOnClickListener(fabButtonClickListener);
        if(isShowChineseTranslation) {
            fabTranslation.setImageResource(R.drawable.iconic_translation_open);
        } else {
            fabTranslation.setImageResource(R.drawable.iconic_translation_close);
        }

        vVocabsCardList = findViewById(R.id.vocabcardlist_recycleview);

        // A vertical layout by default. With the item animator removed, notifyItemChanged redraws
        // a flipped card without the default change animation.
        final LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        vVocabsCardList.setLayoutManager(mLinearLayoutManager);
        vVocabsCardList.setItemAnimator(null);
        // A previous adapter that still has items is emptied and dropped. A new adapter is always
        // built over a fresh empty list, and its items arrive in the delayed load below.
        if(mVocabCardListAdapter != null && mVocabCardListAdapter.getItemCount()  != 0) {
            mVocabCardListAdapter.removeAllItem();
            mVocabCardListAdapter = null;
        }
        mVocabs = new ArrayList<>();
        bookID = getIntent().getIntExtra("BOOK_ID", 0);
        mVocabCardListAdapter = new VocabCardListAdapter(getApplicationContext(), bookID, mVocabs).setOrientation(Configuration.ORIENTATION_PORTRAIT);
        mVocabCardListAdapter.setVocabTranslationVisiable(isShowChineseTranslation);
        vVocabsCardList.setAdapter(mVocabCardListAdapter);
        vVocabsCardList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling stops and no touch is pending, the current card is placed offset
                // pixels below the list's top edge. For example, a 1600 px list and a 1000 px card
                // give 600 / 2 + 6 = 306.
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if(mDeltaY != 0f) {
                        return;
                    }
                    // snap the current card to the vertical center
                    int offset =  ((recyclerView.getHeight() - mVocabCardListAdapter.getViewHeight()) / 2 + 6);
                    mLinearLayoutManager.scrollToPositionWithOffset(mCurrentView, offset);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        vVocabsCardList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mDeltaY = motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        mDeltaY -= motionEvent.getY();
                        // Cancels the list's own fling before the smooth scroll, so the two
                        // scrolls do not compete.
                        vVocabsCardList.stopScroll();
                        if(mDeltaY > 50f) {
                            ++mCurrentView;
                            // Clamps to the last card. With an empty adapter, this yields -1.
                            if(mCurrentView >= mVocabCardListAdapter.getItemCount()) {
                                mCurrentView = mVocabCardListAdapter.getItemCount() - 1;
                            }
                            try {
                                vVocabsCardList.smoothScrollToPosition(mCurrentView);
                            } catch (Exception e) {
                            }
                        } else if(mDeltaY < -50f) {
                            --mCurrentView;
                            if(mCurrentView < 0) {
                                mCurrentView = 0;
                            }
                            try {
                                vVocabsCardList.smoothScrollToPosition(mCurrentView);
                            } catch (Exception e) {
                            }
                        } else {
                            int offset = (recyclerView.getHeight() - mVocabCardListAdapter.getViewHeight()) / 2 + 6;
                            mLinearLayoutManager.scrollToPositionWithOffset(mCurrentView, offset);
                        }
                        Singleton.Logcat.e("mCurrentView: " + mCurrentView);
                        // Reset to 0 so that the idle callback after this scroll can snap the card
                        // into place.
                        mDeltaY = 0f;
                        break;
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                Singleton.Logcat.e("2" + motionEvent.getAction());
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {
                Singleton.Logcat.e("3:" + b);
            }
        });

        mPicker = findViewById(R.id.numberPicker);
        picker_parent = findViewById(R.id.picker_bar_parent);

        TextView picker_confirm = findViewById(R.id.picker_confirm);
        picker_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker_parent.startAnimation(slide_down);
                int value = mPicker.getValue();
                putIntSharedPreference("play_repeat_times", value);
                switch (value) {
                    case 1:
                        ImageView img = findViewById(R.id.tab_img_times);
                        img.setImageResource(R.drawable.tab_times_1);
                        break;
                    case 2:
                        img = findViewById(R.id.tab_img_times);
                        img.setImageResource(R.drawable.tab_times_2);
                        break;
                    case 3:
                        img = findViewById(R.id.tab_img_times);
                        img.setImageResource(R.drawable.tab_times_3);
                        break;
                    case 4:
                        img = findViewById(R.id.tab_img_times);
                        img.setImageResource(R.drawable.tab_times_4);
                        break;
                    case 5:
                        img = findViewById(R.id.tab_img_times);
                        img.setImageResource(R.drawable.tab_times_5);
                        break;
                }
            }
        });
        prepareNumberPicker();
        // The cards are loaded 300 ms after the layout is built. The list then scrolls to whatever
        // mCurrentView holds at that moment.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mVocabs = getVocab(mOnlyFavoriteVocab);
                mVocabCardListAdapter.setItems(mVocabs);
                vVocabsCardList.scrollToPosition(mCurrentView);
                Singleton.Logcat.e("to " + mCurrentView);
            }
        }, 300);
    }

    private void initLandscape() {
        setContentView(R.layout.activity_vocab_card_list);
        mOrientation = Configuration.ORIENTATION_LANDSCAPE;
        mOnlyFavoriteVocab = getBoolSharedPreference("FavoriteOnly");
        initNavigationBar();

        fabTranslation = findViewById(R.id.fabTranslation);
        fabTranslation.setOnClickListener(fabButtonClickListener);
        if(isShowChineseTranslation) {
            fabTranslation.setImageResource(R.drawable.iconic_translation_open);
        } else {
            fabTranslation.setImageResource(R.drawable.iconic_translation_close);
        }

        vVocabsCardList = findViewById(R.id.vocabcardlist_recycleview);

        final LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        // Horizontal layout. There is no initTabBar call, because the landscape controls were
        // wired by initNavigationBar.
        mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        vVocabsCardList.setLayoutManager(mLinearLayoutManager);
        vVocabsCardList.setItemAnimator(null);
        if(mVocabCardListAdapter != null && mVocabCardListAdapter.getItemCount()  != 0) {
            mVocabCardListAdapter.removeAllItem();
            mVocabCardListAdapter = null;
        }
        mVocabs = new ArrayList<>();
        bookID = getIntent().getIntExtra("BOOK_ID", 0);
        mVocabCardListAdapter = new VocabCardListAdapter(getApplicationContext(), bookID, mVocabs).setOrientation(Configuration.ORIENTATION_LANDSCAPE);
        mVocabCardListAdapter.setVocabTranslationVisiable(isShowChineseTranslation);
        vVocabsCardList.setAdapter(mVocabCardListAdapter);
        vVocabsCardList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if(mDeltaY != 0f) {
                        return;
                    }
                    // snap the current card to the horizontal center
                    int offset =  ((recyclerView.getWidth() - mVocabCardListAdapter.getViewWidth()) / 2 + 6);
                    mLinearLayoutManager.scrollToPositionWithOffset(mCurrentView, offset);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        vVocabsCardList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mDeltaX = motionEvent.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        mDeltaX -= motionEvent.getX();
                        vVocabsCardList.stopScroll();
                        if(mDeltaX > 50f) {
                            ++mCurrentView;
                            if(mCurrentView >= mVocabCardListAdapter.getItemCount()) {
                                mCurrentView = mVocabCardListAdapter.getItemCount() - 1;
                            }
                            try {
                                vVocabsCardList.smoothScrollToPosition(mCurrentView);
                            } catch (Exception e) {
                            }
                        } else if(mDeltaX < -50f) {
                            --mCurrentView;
                            if(mCurrentView < 0) {
                                mCurrentView = 0;
                            }
                            vVocabsCardList.smoothScrollToPosition(mCurrentView);
                        } else {
                            int offset = (recyclerView.getWidth() - mVocabCardListAdapter.getViewWidth()) / 2 + 6;
                            mLinearLayoutManager.scrollToPositionWithOffset(mCurrentView, offset);
                        }

                        mDeltaX = 0f;
                        break;
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                Singleton.Logcat.e("2" + motionEvent.getAction());
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {
                Singleton.Logcat.e("3:" + b);
            }
        });

        mPicker = findViewById(R.id.numberPicker);
        picker_parent = findViewById(R.id.picker_bar_parent);

        TextView picker_confirm = findViewById(R.id.picker_confirm);
        // Same as the portrait confirm, but it updates the landscape times icon with the ic_times
        // images.
        picker_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker_parent.startAnimation(slide_down);
                int value = mPicker.getValue();
                putIntSharedPreference("play_repeat_times", value);
                switch (value) {
                    case 1:
                        ImageView img = findViewById(R.id.ic_land_navigation_times);
                        img.setImageResource(R.drawable.ic_times_1);
                        break;
                    case 2:
                        img = findViewById(R.id.ic_land_navigation_times);
                        img.setImageResource(R.drawable.ic_times_2);
                        break;
                    case 3:
                        img = findViewById(R.id.ic_land_navigation_times);
                        img.setImageResource(R.drawable.ic_times_3);
                        break;
                    case 4:
                        img = findViewById(R.id.ic_land_navigation_times);
                        img.setImageResource(R.drawable.ic_times_4);
                        break;
                    case 5:
                        img = findViewById(R.id.ic_land_navigation_times);
                        img.setImageResource(R.drawable.ic_times_5);
                        break;
                }
            }
        });
        // Sets the landscape times icon from the stored count. Any value outside 1 to 5 shows the
        // icon for 1, and prepareNumberPicker below saves a value below 1 as 1.
        int value = getIntSharedPreference("play_repeat_times");
        switch (value) {
            case 1:
                ImageView img = findViewById(R.id.ic_land_navigation_times);
                img.setImageResource(R.drawable.ic_times_1);
                break;
            case 2:
                img = findViewById(R.id.ic_land_navigation_times);
                img.setImageResource(R.drawable.ic_times_2);
                break;
            case 3:
                img = findViewById(R.id.ic_land_navigation_times);
                img.setImageResource(R.drawable.ic_times_3);
                break;
            case 4:
                img = findViewById(R.id.ic_land_navigation_times);
                img.setImageResource(R.drawable.ic_times_4);
                break;
            case 5:
                img = findViewById(R.id.ic_land_navigation_times);
                img.setImageResource(R.drawable.ic_times_5);
                break;
            default:
                img = findViewById(R.id.ic_land_navigation_times);
                img.setImageResource(R.drawable.ic_times_1);
                break;
        }
        prepareNumberPicker();
        // Same delayed load as in portrait: it fills the new adapter with the list for the current
        // filter and scrolls to mCurrentView.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mVocabs = getVocab(mOnlyFavoriteVocab);
                mVocabCardListAdapter.setItems(mVocabs);
                vVocabsCardList.scrollToPosition(mCurrentView);
            }
        }, 300);
    }
}
