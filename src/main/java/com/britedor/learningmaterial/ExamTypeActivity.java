/*
 * Lets the user pick which question kinds an exam uses, then starts ExamActivity with a numeric
 * type built from that choice. Four flags track the choice. "Random" excludes the other three, and
 * the En, Tw and Spell toggles each go through a setter that recomputes isRandom and then calls
 * setRandomSelected. That method repaints the icons and, when random wins, clears the other flags.
 * Each image and its surrounding layout send clicks to one shared listener; onResume resets the
 * screen to random each time it becomes visible, and back reopens ExamUnitsActivity when a BOOK_ID
 * extra is present.
 */
package com.britedor.learningmaterial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ExamTypeActivity extends BaseActivity {

    private Button btnStartExam;
    private RelativeLayout btnBack;

    private ImageView imgRandom;
    private ImageView imgEn;
    private ImageView imgTw;
    private ImageView imgSpell;

    private RelativeLayout layoutRandom;
    private RelativeLayout layoutEn;
    private RelativeLayout layoutTw;
    private RelativeLayout layoutSpell;

    /**
     * Random is the starting choice; whenever it is set true, setRandomSelected forces the other
     * three flags to false.
     */
    private boolean isRandom = true;
    private boolean isEn = false;
    private boolean isTw = false;
    private boolean isSpell = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_type);

        initNavigationBar();

        btnStartExam = findViewById(R.id.btn_exam_start);
        btnStartExam.setOnClickListener(eventOnButtonClickListener);

        imgRandom = findViewById(R.id.exam_test_type_random);
        imgEn = findViewById(R.id.exam_test_type_en);
        imgTw = findViewById(R.id.exam_test_type_tw);
        imgSpell = findViewById(R.id.exam_test_type_spell);

        layoutRandom = findViewById(R.id.layout_random);
        layoutEn = findViewById(R.id.layout_en);
        layoutTw = findViewById(R.id.layout_tw);
        layoutSpell = findViewById(R.id.layout_spell);

        imgRandom.setOnClickListener(eventOnButtonClickListener);
        imgEn.setOnClickListener(eventOnButtonClickListener);
        imgTw.setOnClickListener(eventOnButtonClickListener);
        imgSpell.setOnClickListener(eventOnButtonClickListener);

        layoutRandom.setOnClickListener(eventOnButtonClickListener);
        layoutEn.setOnClickListener(eventOnButtonClickListener);
        layoutTw.setOnClickListener(eventOnButtonClickListener);
        layoutSpell.setOnClickListener(eventOnButtonClickListener);

        // Paints the initial random state once the image views exist; onResume repeats this, so
        // any earlier choice is dropped on each return to the screen.
        setRandomSelected(isRandom);
    }

    @Override
    protected void onResume() {
        super.onResume();

        isRandom = true;

        setRandomSelected(isRandom);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // BOOK_ID is the comma-separated book list that ExamUnitsActivity forwarded; passing it
        // back lets that screen reload the same books' units.
        String strBookID = getIntent().getExtras().getString("BOOK_ID", "");

        if (!strBookID.equals("")) {

            Intent intent = new Intent(ExamTypeActivity.this, ExamUnitsActivity.class);
            intent.putExtra("BOOK_ID", strBookID);
            startActivity(intent);

        }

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

                    // Codes add up: En 1, Tw 3, Spell 5, random 9. For example En plus Spell gives
                    // 6 and Tw plus Spell gives 8, so each mix of kinds gets its own sum. Picking
                    // all three collapses to random in the setters, which is also 9.
                    int nExamType = 0;

                    if (isRandom) {
                        nExamType = 9;
                    }else {
                        if (isEn) {
                            ++nExamType;
                        }

                        if (isTw) {
                            nExamType += 3;
                        }

                        if (isSpell) {
                            nExamType += 5;
                        }
                    }

                    // The fail-vocab flag is read from the incoming intent and passed through
                    // unchanged to ExamActivity.
                    boolean isFailVocabs = getIntent().getExtras().getBoolean("exam_only_fail_vocab", false);

                    Intent intent = new Intent(ExamTypeActivity.this, ExamActivity.class);
                    intent.putExtra("exam_only_fail_vocab", isFailVocabs);
                    intent.putExtra("type", nExamType);
                    startActivity(intent);


                    break;
                }

                case R.id.layout_random:
                case R.id.exam_test_type_random: {


                    // Tapping random cannot switch it off; it turns off only when one of the other
                    // kinds is selected.
                    if (!isRandom) {
                        isRandom = !isRandom;
                        setRandomSelected(isRandom);
                    }

                    break;
                }

                case R.id.layout_en:
                case R.id.exam_test_type_en: {


                    // Flips the flag first, then lets the setter decide isRandom from the new
                    // value together with the other two flags.
                    isEn = !isEn;
                    setEnSelected(isEn);
                    break;
                }

                case R.id.layout_tw:
                case R.id.exam_test_type_tw: {

                    isTw = !isTw;
                    setTwSelected(isTw);

                    break;
                }

                case R.id.layout_spell:
                case R.id.exam_test_type_spell: {

                    isSpell = !isSpell;
                    setSpellSelected(isSpell);

                    break;
                }

                default: {
                    break;
                }


            }
        }
    };

    /**
     * Sets the bar title and shows the back control, wiring it to the shared listener so it goes
     * through onBackPressed.
     */
    private void initNavigationBar() {
        TextView textTitle = findViewById(R.id.navigation_title);
        textTitle.setText(getString(R.string.navigation_bar_title_testunit_select));

        btnBack = findViewById(R.id.ic_navigation_back_parent);
        btnBack.setVisibility(View.VISIBLE);

        btnBack.setOnClickListener(eventOnButtonClickListener);
    }

    /**
     * The parameter shadows the field, hence the this. prefix on the flags. Selecting random
     * repaints every icon and clears the three kinds; deselecting only repaints the random icon
     * and leaves the kinds as they are.
     */
    private void setRandomSelected(boolean isRandom) {
        if (isRandom) {
            imgRandom.setImageResource(R.drawable.btn_survey_selected);
            imgEn.setImageResource(R.drawable.btn_list_item_normal);
            imgTw.setImageResource(R.drawable.btn_list_item_normal);
            imgSpell.setImageResource(R.drawable.btn_list_item_normal);

            this.isSpell = false;
            this.isTw = false;
            this.isEn = false;
        }else {
            imgRandom.setImageResource(R.drawable.btn_list_item_normal);
        }
    }

    /**
     * Selecting En turns random off unless Tw and Spell are already on, in which case all three
     * are on and random takes over. Deselecting it falls back to random when neither Tw nor Spell
     * remains. Example: with Tw on, selecting En gives isRandom false and code 4.
     */
    private void setEnSelected(boolean isSelected) {
        if(isSelected) {
            imgEn.setImageResource(R.drawable.btn_survey_selected);

            if (!isTw || !isSpell) {
                isRandom = false;
            }else {
                isRandom = true;
            }

        }else {
            imgEn.setImageResource(R.drawable.btn_list_item_normal);
            if (isTw || isSpell) {
                isRandom = false;
            }else {
                isRandom = true;
            }
        }

        setRandomSelected(isRandom);
    }

    /**
     * Same rules as setEnSelected, with En and Spell as the other two kinds.
     */
    private void setTwSelected(boolean isSelected) {
        if(isSelected) {
            imgTw.setImageResource(R.drawable.btn_survey_selected);
            if (!isEn || !isSpell) {
                isRandom = false;
            }else {
                isRandom = true;
            }
        }else {
            imgTw.setImageResource(R.drawable.btn_list_item_normal);
            if (isEn || isSpell) {
                isRandom = false;
            }else {
                isRandom = true;
            }
        }

        setRandomSelected(isRandom);
    }

    /**
     * Same rules as setEnSelected, with En and Tw as the other two kinds.
     */
    private void setSpellSelected(boolean isSelected) {
        if(isSelected) {
            imgSpell.setImageResource(R.drawable.btn_survey_selected);
            if (!isEn || !isTw) {
                isRandom = false;
            }else {
                isRandom = true;
            }
        }else {
            imgSpell.setImageResource(R.drawable.btn_list_item_normal);
            if (isEn || isTw) {
                isRandom = false;
            }else {
                isRandom = true;
            }
        }

        setRandomSelected(isRandom);
    }
}
