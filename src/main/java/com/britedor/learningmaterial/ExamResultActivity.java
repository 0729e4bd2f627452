/*
 * Shows the words from the finished exam with totals of remembered and not remembered words. A
 * word counts as not remembered when its exam fail count is above one. Those words are kept for a
 * retry that reopens the exam with only failed vocab. Favourite toggles are saved to the database.
 * Closing clears the list on a background thread and finishes.
 */
package com.britedor.learningmaterial;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britedor.learningmaterial.Component.VocabListAdapter;
import com.britedor.learningmaterial.model.VocabModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExamResultActivity extends BaseActivity {

    private RecyclerView vExamResult;
    private List<VocabModel> mVocabExamResult = new ArrayList<>();
    private List<VocabModel> failVocab = new ArrayList<>();
    private VocabListAdapter mVocabListAdapter;

    private boolean mOnlyFavoriteVocab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_result);

        initNavigationBar();

        // Read once at creation. It controls whether un-favouriting a row removes it from the
        // list.
        mOnlyFavoriteVocab = getBoolSharedPreference("exam_only_favorite");

        Map<Integer, VocabModel> examList = getResultVocab();

        // The list follows the map's iteration order.
        for (Map.Entry<Integer, VocabModel> entry : examList.entrySet()) {
            mVocabExamResult.add(entry.getValue());
        }

        vExamResult = findViewById(R.id.exam_result_recycleview);
        vExamResult.setLayoutManager(new LinearLayoutManager(this));

        mVocabListAdapter = new VocabListAdapter(ExamResultActivity.this, mVocabExamResult);
        mVocabListAdapter.setMode(Constants.VOCAB_MODE.EXAM);
        vExamResult.setAdapter(mVocabListAdapter);

        int totalCount = mVocabExamResult.size();

        int failCount = 0;
        for (VocabModel model : mVocabExamResult) {
            // Strictly greater than one: a word failed once still counts as remembered. Example:
            // 10 words, 3 with count 2 or more, gives remembered 7, not remembered 3.
            if (model.getExamFailCount() > 1) {
                failCount++;
                failVocab.add(model);
            }
        }

        ((TextView) findViewById(R.id.exam_result_total)).setText(String.valueOf(totalCount));
        ((TextView) findViewById(R.id.exam_result_remember)).setText(String.valueOf(totalCount - failCount));
        ((TextView) findViewById(R.id.exam_result_not_remember)).setText(String.valueOf(failCount));
        // Passes the failed words on, so the retry exam can use them.
        setFailVocab(failVocab);
        hideKeyboard();

    }

    private void initNavigationBar() {

        ((TextView) findViewById(R.id.navigation_title)).setText(getString(R.string.navigation_bar_title_test_result));
        ((TextView) findViewById(R.id.navigation_txt_right)).setText(getString(R.string.exam_do_again));
        ((TextView) findViewById(R.id.navigation_txt_left)).setText(getString(R.string.exam_close));

        findViewById(R.id.navigation_txt_right).setVisibility(View.VISIBLE);
        findViewById(R.id.navigation_txt_left).setVisibility(View.VISIBLE);

        findViewById(R.id.navigation_txt_right).setOnClickListener(eventClickListener);
        findViewById(R.id.navigation_txt_left).setOnClickListener(eventClickListener);

    }

    View.OnClickListener eventClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.navigation_txt_left:
                    onBackPressed();
                    break;

                case R.id.navigation_txt_right:

                    // With no failed word there is nothing to retry, so only a toast appears.
                    if (failVocab.size() == 0) {
                        showToast(getString(R.string.exam_cant_do_again));
                    } else {
                        // Passes through the exam type from the launching intent, or 9 when it is
                        // absent.
                        int type = getIntent().getIntExtra("type", 9);
                        Intent intent = new Intent(ExamResultActivity.this, ExamActivity.class);
                        intent.putExtra("exam_only_fail_vocab", true);
                        intent.putExtra("type", type);
                        startActivity(intent);
                        beforeFinish();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        mVocabListAdapter.setOnItemClickLitener(new ApiManager.OnVocabItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {

            }

            @Override
            public void onFavoriteItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {

                // Flips the flag in memory, redraws the row, then saves the new value under the
                // word's database ID.
                mVocabExamResult.get(position).setIsFavoriteVocab(!mVocabExamResult.get(position).getIsFavoriteVocab());
                mVocabListAdapter.notifyItemChanged(position);
                DBHelper.getInstance(getApplicationContext()).updateFavoriteVocab(
                        mVocabExamResult.get(position).getDatabaseID(),
                        mVocabExamResult.get(position).getIsFavoriteVocab());

                // In favourites-only mode the row is removed after the toggle.
                if (mOnlyFavoriteVocab) {
                    mVocabListAdapter.removeItem(position);
                }
            }

            @Override
            public void onSpeechItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        beforeFinish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        beforeFinish();
    }

    /**
     * Shows a spinner, clears the result list off the main thread, then hides the spinner and
     * finishes on the main thread. It runs from back, retry and onDestroy.
     */
    private void beforeFinish() {
        showProgressDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                mVocabExamResult.clear();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            hideProgressDialog();
                        } catch (Exception ex) { }
                            finish();
                    }
                });

            }
        }).start();

    }
}
