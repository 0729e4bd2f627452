/*
 * Splash screen that waits one second, loads every book into shared state, then replaces itself
 * with MainActivity.
 */
package com.britedor.learningmaterial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class LaunchViewActivity extends BaseActivity {

    /**
     * Created on the main thread, so the delayed task runs on the UI thread.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launch_view);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final Context context = this;
        // On every resume, after 1000 ms unless paused first, loads all books into shared state,
        // opens MainActivity and closes this screen.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                setBooks(DBHelper.getInstance(context).getAllSimpleBook());

                startActivity(new Intent(context, MainActivity.class));
                finish();
            }
        },1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the pending hand-off, so leaving within the second restarts the delay on the
        // next resume instead of opening MainActivity in the background.
        mHandler.removeCallbacksAndMessages(null);
    }

}
