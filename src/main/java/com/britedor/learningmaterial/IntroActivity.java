/*
 * Shows the introduction layout under a navigation bar with the intro title. The bar's back
 * control is made visible and wired to the same path as the Back key.
 */
package com.britedor.learningmaterial;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the app's introduction text. The back button of the navigation bar, or Back, returns to
 * the menu.
 */
public class IntroActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        initNavigationBar();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void initNavigationBar(){
        TextView vTitle = findViewById(R.id.navigation_title);
        vTitle.setText(getString(R.string.navigation_bar_title_intro));
        findViewById(R.id.ic_navigation_back_parent).setVisibility(View.VISIBLE);
        findViewById(R.id.ic_navigation_back_parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routing through onBackPressed makes the bar's button and the Back key end the
                // screen the same way.
                IntroActivity.this.onBackPressed();
            }
        });
    }
}
