/*
 * Lets the user pick one or more books from a two-column grid and opens the unit screen with their
 * IDs. Taps toggle a book's selection in the adapter. The next button joins the selected IDs, or
 * shows a toast if none is selected. Selections are cleared on every resume.
 */
package com.britedor.learningmaterial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britedor.learningmaterial.Component.BooksAdapter;
import com.britedor.learningmaterial.Component.DividerGridItemDecoration;
import com.britedor.learningmaterial.ext.BookModelKt;
import com.britedor.learningmaterial.model.BookModel;

import java.util.List;

public class ExamBookSelectActivity extends BaseActivity {
    private RecyclerView vBooks;
    private Button btnNext;
    private RelativeLayout btnBack;

    private final BooksAdapter mBooksAdapter = new BooksAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_book_select);

        initNavigationBar();
        vBooks = findViewById(R.id.exam_book_select_recycleview);
        vBooks.setHasFixedSize(true);
        vBooks.setLayoutManager(new GridLayoutManager(ExamBookSelectActivity.this, 2));
        vBooks.addItemDecoration(new DividerGridItemDecoration(ExamBookSelectActivity.this));
        List<BookModel> books = getBooks();
        mBooksAdapter.setItem(books);
        vBooks.setAdapter(mBooksAdapter);

        btnNext = findViewById(R.id.btn_exam_next);
        btnNext.setOnClickListener(eventOnButtonClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mode and listener are set on each resume, and every item's selection is reset, so
        // returning to this screen starts with nothing chosen.
        mBooksAdapter.setBookMode(Constants.BOOK_MODE.EXAM);
        mBooksAdapter.setListener(new BooksAdapter.Listener() {
            @Override
            public void onClick(BookModel book) {
                // Flips the book's selection flag, then redraws that book's cell.
                BookModelKt.toggleSelection(book);
                mBooksAdapter.updateBook(book);
            }

            @Override
            public void onLongClick(BookModel book) {
            }
        });
        for (int i = 0; i < mBooksAdapter.getItemCount(); i++) {
            mBooksAdapter.setItemSelected(i, false);
        }
    }

    /**
     * Finishes explicitly after the default back handling, so the screen closes whether it is
     * reached by back or by the navigation button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    private void initNavigationBar() {
        ((TextView) findViewById(R.id.navigation_title)).setText(getString(R.string.navigation_bar_title_testbook_select));

        btnBack = findViewById(R.id.ic_navigation_back_parent);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(eventOnButtonClickListener);

    }

    View.OnClickListener eventOnButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btn_exam_next:

                    // Builds a comma-joined ID list in adapter order. Example: selected books 3
                    // and 7 give "3,7," and the trailing comma is dropped, giving "3,7".
                    StringBuilder bookID = new StringBuilder();
                    for (int i = 0; i < mBooksAdapter.getItemCount(); i++) {
                        if (mBooksAdapter.getItemSelected(i)) {
                            bookID.append(mBooksAdapter.getItem(i).getBookID()).append(",");
                        }
                    }
                    if (bookID.length() != 0) {
                        bookID.deleteCharAt(bookID.lastIndexOf(","));
                        Intent intent = new Intent(ExamBookSelectActivity.this, ExamUnitsActivity.class);
                        intent.putExtra("BOOK_ID", bookID.toString());
                        startActivity(intent);
                        // Closes this screen after starting the unit screen, so back from units
                        // does not return here.
                        onBackPressed();
                    } else {
                        showToast(getString(R.string.alert_no_book_selected));
                    }
                    break;

                case R.id.ic_navigation_back_parent:
                    onBackPressed();
                    break;

                default:
                    break;
            }
        }
    };
}
