package com.britedor.learningmaterial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class LaunchViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launch_view);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final Context context = this;
        // On every resume, after 1000 ms, loads all books into shared state, opens MainActivity
        // and closes this screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                setBooks(DBHelper.getInstance(context).getAllSimpleBook());

                startActivity(new Intent(context, MainActivity.class));
                finish();
            }
        },1000);
    }

}
