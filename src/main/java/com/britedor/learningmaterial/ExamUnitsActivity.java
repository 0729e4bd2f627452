/*
 * Shows the units of one or more books so the user can pick some and, optionally, limit the exam
 * to favorite vocabulary. A comma-separated BOOK_ID extra feeds initUnits, which loads each book
 * from DBHelper into ExamUnitAdapter. The adapter holds each row's selection state, which the tap
 * listener, the select-all toggle and the start button read or write. Starting looks up each
 * selected unit in the database, saves the favorite flag and the units, and hands over to
 * ExamTypeActivity; back goes to ExamBookSelectActivity instead.
 */
package com.britedor.learningmaterial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britedor.learningmaterial.Component.ExamUnitAdapter;
import com.britedor.learningmaterial.model.BookModel;
import com.britedor.learningmaterial.model.UnitModel;

import java.util.ArrayList;
import java.util.List;

public class ExamUnitsActivity extends BaseActivity {

    private RelativeLayout btnBack;

    RecyclerView vUnits;
    private List<ExamUnitAdapter.SingleUnit> mUnits = new ArrayList<ExamUnitAdapter.SingleUnit>();
    private ExamUnitAdapter mExamUnitAdapter;

    private Button btnStartExam;
    private ImageView vImgFavorite;
    private ImageView vImgSelectAll;
    private LinearLayout vFavoriteParent;
    private RelativeLayout vSelectAllParent;

    /**
     * Saved under the exam_only_favorite preference only when the exam starts; the favorite row
     * toggles it.
     */
    private boolean isTestOnlyFavoriteVocabs;
    /**
     * Only mirrors the select-all toggle; tapping single rows does not update it.
     */
    private boolean isSelectAllUnits;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exam_units);

        initNavigationBar();

        vUnits = findViewById(R.id.exam_unit_select_recycleview);

        vUnits.setLayoutManager(new LinearLayoutManager(this));
        vUnits.setHasFixedSize(true);

        mExamUnitAdapter = new ExamUnitAdapter(getApplicationContext(), mUnits);
        vUnits.setAdapter(mExamUnitAdapter);

        btnStartExam = findViewById(R.id.btn_exam_start);
        btnStartExam.setOnClickListener(eventOnButtonClickListener);

        vFavoriteParent = findViewById(R.id.exam_unit_select_favorite_parnet);
        vFavoriteParent.setOnClickListener(eventOnButtonClickListener);

        vSelectAllParent = findViewById(R.id.exam_unit_select_all_parent);
        vSelectAllParent.setOnClickListener(eventOnButtonClickListener);

        vImgFavorite = findViewById(R.id.exam_unit_select_favorite);
        vImgSelectAll = findViewById(R.id.exam_unit_select_all);

        isTestOnlyFavoriteVocabs = false;
        isSelectAllUnits = false;


        // Without a non-empty BOOK_ID the list stays empty, and start can only show the no-unit
        // toast.
        String strBookID = getIntent().getExtras().getString("BOOK_ID", "");

        if (!strBookID.equals("")) {
            initUnits(strBookID);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each tap inverts that row's selection in the adapter; long presses do nothing.
        mExamUnitAdapter.setOnItemClickLitener(new ApiManager.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {

                boolean isItemSelected = mExamUnitAdapter.getItemSelected(position);
                mExamUnitAdapter.setItemSelected(position, !isItemSelected);
            }

            @Override
            public void onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {

            }
        });

        // Each return to this screen clears every unit selection, select-all included.
        for (int i = 0; i < mExamUnitAdapter.getItemCount(); i++) {
            mExamUnitAdapter.setItemSelected(i, false);
        }
        isSelectAllUnits = false;
        vImgSelectAll.setImageResource(R.drawable.btn_list_item_normal);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back always leads to the book picker, whichever screen opened this one.
        startActivity(new Intent(this, ExamBookSelectActivity.class));
        finish();
    }

    View.OnClickListener eventOnButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ic_navigation_back_parent: {

                    onBackPressed();
                    break;
                }

                case R.id.btn_exam_start: {

                    // Gathers full unit records from the database for every selected row. A lookup
                    // that returns nothing adds nothing, so an empty result is treated like no
                    // selection.
                    List<UnitModel> listUnits = new ArrayList<UnitModel>();
                    for (int i = 0; i < mExamUnitAdapter.getItemCount(); i++) {
                        boolean isItemSelected = mExamUnitAdapter.getItemSelected(i);

                        if (isItemSelected) {
                            listUnits.addAll(DBHelper.getInstance(ExamUnitsActivity.this)
                                    .getSingleUnit(mExamUnitAdapter.getItem(i).getUnitID()));
                        }
                    }

                    // The preference and the selected units are written only when at least one
                    // unit was found.
                    if (listUnits.size() != 0) {

                        putBoolSharedPreference("exam_only_favorite", isTestOnlyFavoriteVocabs);
                        setSelectedUnit(listUnits);

                        String strBookID = getIntent().getExtras().getString("BOOK_ID", "");

                        Intent intent = new Intent(ExamUnitsActivity.this, ExamTypeActivity.class);
                        // This path always starts with fail-vocab mode off.
                        intent.putExtra("exam_only_fail_vocab", false);
                        // BOOK_ID is forwarded so that back on ExamTypeActivity can rebuild this
                        // screen with the same books; this one closes.
                        intent.putExtra("BOOK_ID", strBookID);
                        startActivity(intent);
                        finish();
                    }else {
                        showToast(getString(R.string.alert_no_unit_selected));
                    }

                    break;
                }

                case R.id.exam_unit_select_favorite_parnet: {
                    isTestOnlyFavoriteVocabs = !isTestOnlyFavoriteVocabs;

                    if (isTestOnlyFavoriteVocabs) {
                        vImgFavorite.setImageResource(R.drawable.ic_favorite_selected);
                    } else {
                        vImgFavorite.setImageResource(R.drawable.ic_favorite_normal);
                    }
                    break;
                }

                case R.id.exam_unit_select_all_parent: {
                    // Flips the header toggle and pushes the same value to every row, overriding
                    // single picks in either direction.
                    isSelectAllUnits = !isSelectAllUnits;

                    if (isSelectAllUnits) {
                        vImgSelectAll.setImageResource(R.drawable.btn_survey_selected);
                    }else {
                        vImgSelectAll.setImageResource(R.drawable.btn_list_item_normal);
                    }

                    setAllItemSelected(isSelectAllUnits);

                    break;
                }

                default: {
                    break;
                }


            }
        }
    };

    private void initNavigationBar() {
        TextView textTitle = findViewById(R.id.navigation_title);
        textTitle.setText(getString(R.string.navigation_bar_title_testunit_select));

        btnBack = findViewById(R.id.ic_navigation_back_parent);
        btnBack.setVisibility(View.VISIBLE);

        btnBack.setOnClickListener(eventOnButtonClickListener);
    }

    private void setAllItemSelected(boolean isSelected) {
        mExamUnitAdapter.setAllItemSelected(isSelected);
    }

    /**
     * For example "12,34" gives two getSimpleBook lookups whose results are appended in that
     * order; String.split drops trailing empty pieces, so "12," looks up only "12".
     */
    private void initUnits(String strBookID) {
        Singleton.Logcat.e("strBookID: " + strBookID);
        List<BookModel> listBooks = new ArrayList<BookModel>();
        // Book IDs arrive as a comma-separated list
        String[] strSeparated = strBookID.split(",");
        for (int i = 0; i < strSeparated.length; i++) {
            listBooks.addAll(DBHelper.getInstance(this).getSimpleBook(strSeparated[i]));
        }

        mExamUnitAdapter.setItems(listBooks);
    }
}
