/*
 * Plays a book's downloaded audio clips from a started service in three modes. Vocab mode plays an
 * English clip and then a Chinese clip for each word. Card mode plays a queue per word: English,
 * Chinese, then each sentence clip. Reading mode plays one sentence clip per reading, at normal or
 * slow speed. The shared preference play_position holds the current item and is shared with
 * whoever starts the service. Every finished, missing or failed clip goes through
 * doOnMediaPlayFinished, which advances the counters and position and then schedules the next play
 * call. Progress is broadcast as VOCAB_PLAY or READING_PLAY intents carrying a play_state ordinal.
 */
package com.britedor.learningmaterial;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.britedor.learningmaterial.ext.ContextKt;
import com.britedor.learningmaterial.ext.IntentKt;
import com.britedor.learningmaterial.model.ReadingModel;
import com.britedor.learningmaterial.model.UnitModel;
import com.britedor.learningmaterial.model.VocabModel;
import com.britedor.learningmaterial.model.VoiceModel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import timber.log.Timber;

public class AudioPlayerService extends Service {

    /**
     * One player serves all modes; before each new clip it must be reset to idle so that
     * setDataSource can be called again.
     */
    private MediaPlayer mPlayer = new MediaPlayer();
    /**
     * Set in onStartCommand; doOnMediaPlayFinished checks vocab mode first, then card mode, and
     * otherwise treats the finish as a reading.
     */
    private boolean mVocabModeOn = true, mCardModeOn = false;
    /**
     * Finished clips for the current word. In vocab mode 0 selects English and 1 selects Chinese,
     * and it returns to 0 at 2. In card mode 0 triggers the front-side broadcast and 2 (after the
     * English and Chinese clips) triggers the back-side broadcast; it returns to 0 when the queue
     * empties.
     */
    private int mVocabEnChPlayCount = 0;
    /**
     * File names for the current card. The head is the clip playing now and is polled when it
     * finishes; when the queue is empty it is refilled from play_position.
     */
    private Queue<String> mCardModeAudioPlayQueue = new LinkedList<>();
    private Queue<String> mPlayingQueue = new LinkedList<>();
    private List<ReadingModel> readings;
    private List<VocabModel> vocabs;
    /**
     * Complete passes over the current word, compared with the play_repeat_times preference; it
     * returns to 0 only when the position advances.
     */
    private int repeat_times_count = 0;
    /**
     * Chooses the normal or the slow sentence clip; it comes from the "speed" extra, which
     * defaults to true.
     */
    private boolean isNormalSpeed;
    private int bookID;
    /**
     * Ordinal of Constants.AUDIO_STATE for reading mode; PAUSE lets the next start command resume
     * without reloading the clip.
     */
    private int currentReadingPlayingState;
    /**
     * Runs the finish handling and the gap between clips on the main thread, where the completion
     * listener and the start commands run too.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public AudioPlayerService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        currentReadingPlayingState = Constants.AUDIO_STATE.STOP.ordinal();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The book id names the folder getFilesDir()/bookID that holds all of the book's clips.
        bookID = intent.getExtras().getInt("BOOK_ID", 0);
        String play_type = intent.getExtras().getString("play_type", "");
        if (play_type.equals("play_vocab")) {
            // Drops pending callbacks, so a chain of clips from an earlier command does not keep
            // running alongside the new one.
            initPlayer();
            mVocabModeOn = true;
            mCardModeOn = false;
            mVocabEnChPlayCount = 0;
            // Vocab playback begins only when the stored play_state is START; otherwise the
            // command just selects the mode.
            if (getIntSharedPreference("play_state")==Constants.AUDIO_STATE.START.ordinal()){
                vocabs = getVocab(getBoolSharedPreference("FavoriteOnly"));
                playVocab();
            }
        } else if (play_type.equals("play_vocab_card")) {
            initPlayer();
            mVocabModeOn = false;
            mCardModeOn = true;
            mVocabEnChPlayCount = 0;
            Singleton.Logcat.e("queue clear");
            // Emptied so that playVocabCard rebuilds the card from the current play_position.
            mCardModeAudioPlayQueue.clear();
            if (getIntSharedPreference("play_state")==Constants.AUDIO_STATE.START.ordinal()){
                vocabs = getVocab(getBoolSharedPreference("FavoriteOnly"));
                playVocabCard();
            }
        } else {
            mVocabModeOn = false;
            mCardModeOn = false;
            isNormalSpeed = intent.getExtras().getBoolean("speed", true);
            // Reading mode reloads its list from the selected units on every command;
            // setDataSource resets the player in place of initPlayer.
            final List<UnitModel> selectedUnitDatas = ContextKt.getSelectedUnit(this);
            if (IntentKt.isPlayConversation(intent)) {
                readings = ContextKt.getConversations(this, selectedUnitDatas);
            } else {
                readings = ContextKt.getReadings(this, selectedUnitDatas);
            }

            if (IntentKt.isAudioPlayStarted(intent)) {
                // A paused player still holds its prepared clip, so it resumes at once. Otherwise
                // setDataSource loads the reading at play_position, and playReading runs only if a
                // clip was prepared or the end was reached.
                if (currentReadingPlayingState == Constants.AUDIO_STATE.PAUSE.ordinal()) {
                    playReading();
                } else {
                    if (setDataSource()) {
                        playReading();
                    }
                }
            } else if (IntentKt.isAudioPlayPaused(intent)) {
                if (currentReadingPlayingState == Constants.AUDIO_STATE.START.ordinal()) {
                    pauseReading();
                }
            } else {
                Timber.d("Audio background play stop");
                stopReading();
            }
        }
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes pending finish handling and delayed play calls before release, so none of them
        // reaches a released player. Storing STOP keeps later vocab commands from starting until
        // play_state is set to START again.
        mHandler.removeCallbacksAndMessages(null);
        mPlayer.release();
        putIntSharedPreference("play_state", Constants.AUDIO_STATE.STOP.ordinal());
    }

    /**
     * Joins the words of every selected unit in unit order. No selected units gives an empty list,
     * which the play methods treat as the end.
     */
    private List<VocabModel> getVocab(boolean favorite_only){
        List<VocabModel> vocabs = new ArrayList<>();
        List<UnitModel> selected_unit = getSelectedUnit();
        for (UnitModel unitModel : selected_unit) {
            if (favorite_only)
                vocabs.addAll(unitModel.getFavoriteVocabs());
            else
                vocabs.addAll(unitModel.getVocabs());
        }
        return vocabs;
    }

    private List<UnitModel> getSelectedUnit() {
        return ((GoGoGoApplication) getApplicationContext()).getSelectedUnit();
    }

    private boolean getBoolSharedPreference(String tag){
        Singleton singleton = Singleton.getInstance(getApplicationContext());
        // Defaults to false when the key is absent.
        return singleton.sharedPreferences.getBoolean(tag, false);
    }

    private int getIntSharedPreference(String tag){
        Singleton singleton = Singleton.getInstance(getApplicationContext());
        // Defaults to 0; for example, a missing play_repeat_times makes each word advance after
        // one pass.
        return singleton.sharedPreferences.getInt(tag, 0);
    }

    private void putIntSharedPreference(String tag, int value) {
        Singleton singleton = Singleton.getInstance(getApplicationContext());
        // apply writes to disk in the background, but the next read sees the new value at once.
        singleton.sharedPreferences.edit().putInt(tag, value).apply();
    }

    /**
     * Plays one clip of the word at play_position: English when mVocabEnChPlayCount is 0,
     * otherwise Chinese. At or past the end the position returns to 0; with play_repeat the list
     * starts again, otherwise STOP is broadcast. The player must already be idle.
     */
    private void playVocab() {
        int last_position = getIntSharedPreference("play_position");
        boolean play_repeat = getBoolSharedPreference("play_repeat");
        Intent intent = new Intent("VOCAB_PLAY");
        try {
            if (last_position >= vocabs.size() || vocabs.size() == 0) {
                putIntSharedPreference("play_position", 0);
                // The recursion goes only one level deep, because the position is now 0 and the
                // list is not empty. Example: with 3 words at position 3 and repeat on, the
                // position becomes 0 and word 0's English clip plays.
                if (play_repeat && vocabs.size() != 0) {
                    playVocab();
                } else {
                    intent.putExtra("play_state", Constants.AUDIO_STATE.STOP.ordinal());
                    sendBroadcast(intent);
                }
            } else {
                // START is broadcast before each clip, both the English and the Chinese one.
                intent.putExtra("play_state", Constants.AUDIO_STATE.START.ordinal());
                sendBroadcast(intent);
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                if (mVocabEnChPlayCount == 0) {
                    if (Singleton.getInstance(this).isFileExist(bookID, vocabs.get(last_position).getEnglishVocabMP3().getName())) {
                        mPlayer.setDataSource(getFilesDir() + "/" + bookID + "/" + vocabs.get(last_position).getEnglishVocabMP3().getName());
                    } else {
                        // A missing file is treated as a finished clip, handled after this call
                        // returns.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doOnMediaPlayFinished();
                            }
                        });
                        return;
                    }

                } else {
                    if (Singleton.getInstance(this).isFileExist(bookID, vocabs.get(last_position).getChineseVocabMP3().getName())) {
                        mPlayer.setDataSource(getFilesDir() + "/" + bookID + "/" + vocabs.get(last_position).getChineseVocabMP3().getName());
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doOnMediaPlayFinished();
                            }
                        });
                        return;
                    }
                }
                // prepare runs synchronously on the calling thread; if it throws, the catch below
                // treats the clip as finished.
                mPlayer.prepare();
                Singleton.Logcat.e("START");
                mPlayer.start();

            }
        } catch (Exception e) {
            // The error still counts as one finished clip, so the chain moves on to the next clip.
            Singleton.Logcat.e("Play MP3 error: " + e.getMessage());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    doOnMediaPlayFinished();
                }
            });
        }
    }

    /**
     * Plays the clip at the head of the card queue, filling the queue for the word at
     * play_position when it is empty. End-of-list handling matches playVocab.
     */
    public void playVocabCard() {
        int last_position = getIntSharedPreference("play_position");
        boolean play_repeat = getBoolSharedPreference("play_repeat");
        Intent intent = new Intent("VOCAB_PLAY");
        Singleton.Logcat.e("last_position: " + last_position);
        try {
            if (last_position >= vocabs.size() || vocabs.size() == 0) {
                putIntSharedPreference("play_position", 0);
                if (play_repeat && vocabs.size() != 0) {
                    playVocabCard();
                } else {
                    intent.putExtra("play_state", Constants.AUDIO_STATE.STOP.ordinal());
                    sendBroadcast(intent);
                }
            } else {
                if (mCardModeAudioPlayQueue.size() == 0) {
                    Singleton.Logcat.e(vocabs.get(last_position).getEnglishVocab());
                    mCardModeAudioPlayQueue.offer(vocabs.get(last_position).getEnglishVocabMP3().getName());
                    mCardModeAudioPlayQueue.offer(vocabs.get(last_position).getChineseVocabMP3().getName());
                    // The queue length depends on the sentence count; for example, two sentences
                    // give four entries: EN, ZH, S1, S2.
                    for (VoiceModel model : vocabs.get(last_position).getSentenceMP3()) {
                        mCardModeAudioPlayQueue.offer(model.getName());
                    }
                }
                // Only the first clip of a card sends the front-side broadcast, and only the third
                // sends the back-side one; other clips send nothing.
                if (mVocabEnChPlayCount == 0) {
                    intent.putExtra("play_state", Constants.AUDIO_STATE.START.ordinal());
                    intent.putExtra("card_side_state", Constants.CARD_SIDE.FRONT.ordinal());
                    sendBroadcast(intent);
                }

                if (mVocabEnChPlayCount == 2) {
                    intent.putExtra("play_state", Constants.AUDIO_STATE.START.ordinal());
                    intent.putExtra("card_side_state", Constants.CARD_SIDE.BACK.ordinal());
                    sendBroadcast(intent);
                }

                // peek leaves the name in the queue; doOnMediaPlayFinished polls it, so a missing
                // file still removes exactly one entry.
                if (Singleton.getInstance(AudioPlayerService.this).isFileExist(bookID, mCardModeAudioPlayQueue.peek())){
                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mPlayer.setDataSource(getFilesDir() + "/" + bookID + "/" + mCardModeAudioPlayQueue.peek());
                    mPlayer.prepare();
                    mPlayer.start();

                }else{
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            doOnMediaPlayFinished();
                        }
                    });

                }
            }
        } catch (Exception ee) {
            // The finish handling polls the head, so a clip that throws is skipped and the card
            // goes on.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    doOnMediaPlayFinished();
                }
            });
        }
    }

    /**
     * Starts the prepared player for the reading at play_position. When the position is past the
     * end or the list is empty, it records STOP in the field and in the preferences and broadcasts
     * it instead.
     */
    public void playReading() {
        int last_position = getIntSharedPreference("play_position");
        Intent intent = new Intent("READING_PLAY");
        try {
            if (last_position >= readings.size() || readings.size() == 0) {
                currentReadingPlayingState = Constants.AUDIO_STATE.STOP.ordinal();
                // The position is written back unchanged.
                putIntSharedPreference("play_position", last_position);
                putIntSharedPreference("play_state", Constants.AUDIO_STATE.STOP.ordinal());
                intent.putExtra("play_state", Constants.AUDIO_STATE.STOP.ordinal());
                sendBroadcast(intent);
            } else {
                intent.putExtra("play_state", Constants.AUDIO_STATE.START.ordinal());
                sendBroadcast(intent);
                currentReadingPlayingState = Constants.AUDIO_STATE.START.ordinal();
                // On a paused player, start resumes from the pause point; on a freshly prepared
                // player it plays from the beginning.
                mPlayer.start();
            }
        } catch (Exception e) {
            // An exception from start is handled like a finished reading, which moves to the next
            // one.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    doOnMediaPlayFinished();
                }
            });
            currentReadingPlayingState = Constants.AUDIO_STATE.STOP.ordinal();
            Singleton.Logcat.e("playReading error: " + e.getMessage());
        }
    }

    public void pauseReading() {
        // The state becomes PAUSE even when nothing is playing, so the next start command takes
        // the resume path.
        currentReadingPlayingState = Constants.AUDIO_STATE.PAUSE.ordinal();
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        }
    }

    public void stopReading(){
        if (mPlayer!=null){
            // Pausing keeps the clip loaded. The STOP state makes the next start command reload
            // through setDataSource, which resets the player first.
            mPlayer.pause();
            currentReadingPlayingState = Constants.AUDIO_STATE.STOP.ordinal();
        }
    }

    /**
     * Called on completion, and posted to the main thread for missing files or errors. Vocab: after
     * English and Chinese, one repetition is counted. For example, with play_repeat_times 2 the
     * order is EN, ZH, EN, ZH, then the next word. A value of 0 or 1 advances after one pass. Card
     * mode counts a repetition when the queue empties. Readings always advance by one.
     */
    private void doOnMediaPlayFinished() {
        Timber.d("doOnMediaPlayFinished");
        int last_position = getIntSharedPreference("play_position");
        // Counted in every mode; only the vocab and card branches read it.
        mVocabEnChPlayCount += 1;
        if (mVocabModeOn) {
            if (mVocabEnChPlayCount == 2) {
                mVocabEnChPlayCount = 0;
                repeat_times_count += 1;
                int repeat_time = getIntSharedPreference("play_repeat_times");
                if (repeat_times_count >= repeat_time) {
                    last_position += 1;
                    putIntSharedPreference("play_position", last_position);
                    repeat_times_count = 0;
                }
            }
            try {
                // The reset puts the player back to idle before playVocab calls setDataSource.
                mPlayer.reset();
                // Gives a 1 s gap between clips without blocking the main thread.
                mHandler.postDelayed(this::playVocab, 1000);
            } catch (Exception ee) {
                Singleton.Logcat.e("mPlayer reset error: " + ee.getMessage());
            }
        } else if (mCardModeOn) {
            // Removes the clip that just finished; an empty queue means every clip of the card has
            // played.
            mCardModeAudioPlayQueue.poll();
            if (mCardModeAudioPlayQueue.size() == 0) {
                mVocabEnChPlayCount = 0;
                repeat_times_count += 1;
                int repeat_time = getIntSharedPreference("play_repeat_times");
                if (repeat_times_count >= repeat_time) {
                    last_position += 1;
                    putIntSharedPreference("play_position", last_position);
                    repeat_times_count = 0;
                }
            }
            try {
                mPlayer.reset();
                mHandler.postDelayed(this::playVocabCard, 1000);
            } catch (Exception ee) {
                Singleton.Logcat.e("mPlayer reset error: " + ee.getMessage());
            }
        } else {
            // Readings ignore the repeat settings and move forward by exactly one.
            last_position += 1;
            putIntSharedPreference("play_position", last_position);
            try {
                // Past the end, playReading reports STOP. A reading that was not prepared has
                // already handed off to the next one.
                if (setDataSource() || last_position >= readings.size()) {
                    playReading();
                }
            } catch (Exception ee) {
                // Any exception from loading or starting is only logged, and the reading chain
                // stops here.
                Timber.e("mPlayer reset error: " + ee.getMessage());
            }
        }
    }

    /**
     * reset returns the player to the idle state, so setDataSource may be called again. Pending
     * finish handling and clip starts are dropped, so one chain of clips plays at a time. The
     * completion listener is attached each time, and errors are ignored.
     */
    private void initPlayer() {
        mHandler.removeCallbacksAndMessages(null);
        try {
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
            } else {
                mPlayer.reset();
            }
            // Attached on every call, after the reset or creation above.
            mPlayer.setOnCompletionListener(eventPlayCompletionListener);
        } catch (Exception e) {

        }
    }
    /**
     * Fires only for clips that were started and play through to the end; missing files and errors
     * are posted by hand instead.
     */
    private final MediaPlayer.OnCompletionListener eventPlayCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            doOnMediaPlayFinished();
        }
    };

    /**
     * Uses only the first clip of the chosen list.
     */
    private String getReadingSentenceAudioFileName(ReadingModel reading) {
        if (isNormalSpeed) {
            return reading.getSentenceMP3().get(0).getName();
        } else {
            return reading.getSentenceSlowMP3().get(0).getName();
        }
    }

    /**
     * The file lookup goes through Singleton, keyed by book id and file name.
     */
    private boolean isReadingAudioFileExist(int bookID, String fileName) {
        return Singleton.getInstance(this).isFileExist(bookID, fileName);
    }

    /**
     * Resets the player, loads the reading at play_position, and prepares it. Returns true if
     * prepared, or if only readings without audio were left. A missing file or an error hands off
     * to doOnMediaPlayFinished, which moves to the next reading.
     */
    private boolean setDataSource() {
        initPlayer();
        boolean prepared = false;
        int last_position = getIntSharedPreference("play_position");
        try {
            if (last_position < readings.size() && readings.size() != 0) {
                // Skip readings that have no sentence audio
                while (last_position < readings.size() && readings.get(last_position).getSentenceMP3() == null) {
                    last_position += 1;
                }
                // Stored so that playReading and the next finish handling both see the skipped-to
                // position.
                putIntSharedPreference("play_position", last_position);
                if (last_position == readings.size()) {
                    // Only rows without audio were left: playReading reports the end.
                    return true;
                }

                String fileName = getReadingSentenceAudioFileName(readings.get(last_position));
                if (isReadingAudioFileExist(bookID, fileName)) {
                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mPlayer.setDataSource(getFilesDir() + "/" + bookID + "/" + fileName);
                    mPlayer.prepare();
                    prepared = true;
                } else {
                    // prepared stays false, so the caller does not start the player; the posted
                    // finish handling moves to the next reading.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            doOnMediaPlayFinished();
                        }
                    });
                }
            }
        } catch (Exception e) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    doOnMediaPlayFinished();
                }
            });
            Timber.e("playReading error: " + e.getMessage());
        }
        return prepared;
    }
}
