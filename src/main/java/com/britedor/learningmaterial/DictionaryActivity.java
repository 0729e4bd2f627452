/*
 * Shows a dictionary search screen that suggests words as the user types and opens a result screen
 * for the chosen word. Every text change runs a database search and replaces the contents of one
 * shared list; the adapter holds that same list, so each change is followed by
 * notifyDataSetChanged. When nothing matches, the list holds one placeholder string instead, and
 * the search key, item clicks and the cancel button all check for it or clear it. A bottom tab bar
 * switches to the other screens, and the result of the download screen decides whether the main
 * screen is opened with download flags.
 */
package com.britedor.learningmaterial;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britedor.learningmaterial.Component.DictionaryAdapter;
import com.britedor.learningmaterial.ext.IntentKt;

import java.util.ArrayList;
import java.util.List;

public class DictionaryActivity extends BaseActivity {

	private RecyclerView vDictionaryRecyclerview;
	
	/**
	 * Either the suggestions from the last search, a single placeholder string when the search
	 * found nothing, or empty when the field is blank or cleared.
	 */
	private List<String> mDictionaryVocabs;

	private DictionaryAdapter mDictionaryAdapter;

	private EditText etxtSearch;

	private RelativeLayout btnCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dictionary);
		initNavigationBar();
		initTabBar();

		btnCancel = findViewById(R.id.img_dictionary_cancel_parent);
		btnCancel.setOnClickListener(eventButtonClickListener);

		vDictionaryRecyclerview = findViewById(R.id.dictionary_recycleview);
        vDictionaryRecyclerview.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, a full list refresh on each keystroke redraws at once instead of
        // animating every row.
        vDictionaryRecyclerview.setItemAnimator(null);

		mDictionaryVocabs = new ArrayList<>();
        // The adapter is given this list itself, so later clear and addAll calls only show once
        // notifyDataSetChanged runs.
        mDictionaryAdapter = new DictionaryAdapter(DictionaryActivity.this, mDictionaryVocabs);
        vDictionaryRecyclerview.setAdapter(mDictionaryAdapter);

		etxtSearch = findViewById(R.id.etxt_dictionary_input);
		etxtSearch.addTextChangedListener(eventTextChangedListener);
		etxtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH){
					// The search key opens the first suggestion, but not when the list is empty or
					// holds only the no-match placeholder, so the placeholder text is never
					// searched.
					if (mDictionaryVocabs.size() != 0 && !mDictionaryVocabs.get(0).equals(getString(R.string.dictionary_search_no_match))) {
						goSearch(mDictionaryVocabs.get(0));
						handled = true;
					}
				}

				// The keyboard is hidden after every editor action, including ones that are not a
				// search.
				hideKeyboard();
				return handled;
			}
		});
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		// Set on every resume, so the new listener replaces the previous one; clicks on the
		// placeholder row do nothing.
		mDictionaryAdapter.setOnItemClickLitener(new ApiManager.OnItemClickListener() {

			@Override
			public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
				if (!mDictionaryVocabs.get(position).equals(getString(R.string.dictionary_search_no_match))) {
					goSearch(mDictionaryVocabs.get(position));
				}			
			}

			@Override
			public void onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		 finish();
		
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A deny result sends the user back to the welcome screen and closes this one.
		if (resultCode == Constants.RESULT_CODE_DENY) {
			Intent intent = new Intent(this, WelcomeActivity.class);
			startActivity(intent);
			finish();
		}

        // After a successful return from the download screen, the main screen is opened carrying
        // the same custom flag; only a single-book download also passes on the book value under
        // "DOWNLOAD_BOOK".
        if (requestCode == Constants.DOWNLOAD_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(this, MainActivity.class);
			if (IntentKt.getCustomFlags(data) == Constants.FLAG_DOWNLOAD_BOOK) {
				IntentKt.putCustomFlags(intent, Constants.FLAG_DOWNLOAD_BOOK); // go download book
				intent.putExtra("DOWNLOAD_BOOK", data.getExtras().getString("DOWNLOAD_BOOK"));
			} else if (IntentKt.getCustomFlags(data) == Constants.FLAG_DOWNLOAD_SERIAL_BOOK) {
				IntentKt.putCustomFlags(intent, Constants.FLAG_DOWNLOAD_SERIAL_BOOK);
			}

			startActivity(intent);
			finish();
		}
    }
	
	private View.OnClickListener eventTabBarClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Book and menu tabs close this screen after opening theirs, the test tab keeps it
			// open underneath, and the add tab waits for a result handled in onActivityResult.
			case R.id.tab_book_group:					
				Intent i = new Intent(DictionaryActivity.this, MainActivity.class);
				startActivity(i);
				finish();
				break;
			case R.id.tab_test_group:
				startActivity(new Intent(DictionaryActivity.this, ExamBookSelectActivity.class));
				break;
			case R.id.tab_add_group:
                startActivityForResult(new Intent(DictionaryActivity.this, DownloadBooksActivity.class), Constants.DOWNLOAD_REQUEST_CODE);
                break;
			case R.id.tab_menu_group:
                startActivity(new Intent(DictionaryActivity.this, OthersActivity.class));
				finish();
				break;
			}
		}
	};

	private View.OnClickListener eventButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {				
			// clear search
			etxtSearch.getText().clear();
			etxtSearch.clearFocus();
			v.setVisibility(View.GONE);
			
			// clear search results display
			mDictionaryVocabs.clear();
			mDictionaryAdapter.notifyDataSetChanged();
		}
	};
	
	private TextWatcher eventTextChangedListener = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        	// The cancel button is visible only while the field has text, so clearing the field by
        	// any means hides it again.
        	if(s.length() == 0) {
        		btnCancel.setVisibility(View.GONE);
        	} else {
        		btnCancel.setVisibility(View.VISIBLE);
        	}
        }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// search autocomplete
			if (s.toString().trim().length() != 0) {
				// A fresh database query runs on every change, and its result replaces the list
				// rather than being added to it.
				List<String> dbSearchResponse = DBHelper.getInstance(DictionaryActivity.this).searchSimpleVocab(s.toString(), false);
				mDictionaryVocabs.clear();
				// An empty result becomes one placeholder row, for example typing a word absent
				// from the database shows the no-match string as the only item.
				if (dbSearchResponse.size() == 0) {
					mDictionaryVocabs.add(getString(R.string.dictionary_search_no_match));
	        	} else {
					mDictionaryVocabs.addAll(dbSearchResponse);
	        	}

				mDictionaryAdapter.notifyDataSetChanged();
			} else {
				// An empty or blank field lists no suggestion.
				mDictionaryVocabs.clear();
				mDictionaryAdapter.notifyDataSetChanged();
			}
		}
    };
    
	private void initNavigationBar() {
		((TextView) findViewById(R.id.navigation_title)).setText(getString(R.string.navigation_bar_title_dictionary));
	}
	
	private void initTabBar() {
		findViewById(R.id.tab_book_group).setVisibility(View.VISIBLE);
		findViewById(R.id.tab_test_group).setVisibility(View.VISIBLE);
		findViewById(R.id.tab_add_group).setVisibility(View.VISIBLE);
		findViewById(R.id.tab_dictionary_group).setVisibility(View.VISIBLE);
		findViewById(R.id.tab_menu_group).setVisibility(View.VISIBLE);
		// The dictionary tab is this screen, so it gets no click listener and is made not
		// clickable.
		findViewById(R.id.tab_dictionary_group).setClickable(false);
		((ViewGroup)findViewById(R.id.tab_dictionary_group)).getChildAt(1).setVisibility(View.VISIBLE);
		
		findViewById(R.id.tab_book_group).setOnClickListener(eventTabBarClickListener);
		findViewById(R.id.tab_test_group).setOnClickListener(eventTabBarClickListener);
		findViewById(R.id.tab_add_group).setOnClickListener(eventTabBarClickListener);
		findViewById(R.id.tab_menu_group).setOnClickListener(eventTabBarClickListener);
	}

	/**
	 * The chosen word travels under the "search_vocab" key, which DictionaryResultActivity reads
	 * in onResume.
	 */
	private void goSearch(String search_vocab) {
		Intent intent = new Intent(DictionaryActivity.this, DictionaryResultActivity.class);
		intent.putExtra("search_vocab", search_vocab);
		startActivity(intent);
		
	}
}
