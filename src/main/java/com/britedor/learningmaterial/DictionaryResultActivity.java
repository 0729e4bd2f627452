/*
 * Shows everything known about one searched word: the book units it appears in, its level and a
 * playable list of its entries. On each resume the word from the intent is looked up in the
 * database; entries from book units and from the dictionary are merged into one map so that
 * repeated entries appear once. The merged entries feed the result list, whose item clicks play
 * the word's audio through a single media player. That player is released when the screen goes
 * back or is destroyed.
 */
package com.britedor.learningmaterial;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britedor.learningmaterial.Component.DictionaryResultAdapter;
import com.britedor.learningmaterial.model.BookModel;
import com.britedor.learningmaterial.model.DictionarySearchResultModel;
import com.britedor.learningmaterial.model.VocabModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.grantland.widget.AutofitTextView;

public class DictionaryResultActivity extends BaseActivity {

	private RelativeLayout layoutVocabFromParent;	
	
	private TextView txtLevel;
	private ListView lvVocabFrom;
	private ArrayAdapter<String> listAdapter;

	private RelativeLayout btnBack;
	/**
	 * Refilled on every resume from the merged map and given to the adapter as its items.
	 */
	private List<VocabModel> mSearchVocab = new ArrayList();
	private RecyclerView vSearchResult;
	private DictionaryResultAdapter mDictionaryResultAdapter;
	/**
	 * One player is reused for every click and is set to null once released by beforeFinish.
	 */
	private MediaPlayer mPlayer = new MediaPlayer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dictionary_result);
		initNavigationBar();
		
		txtLevel = findViewById(R.id.txt_vocab_level);
		layoutVocabFromParent = findViewById(R.id.layout_vocab_from);
		lvVocabFrom = findViewById(R.id.lv_vocab_from);
		vSearchResult = findViewById(R.id.dictionary_result_recycleview);
		vSearchResult.setLayoutManager(new LinearLayoutManager(this));

		mDictionaryResultAdapter = new DictionaryResultAdapter(getApplicationContext(), mSearchVocab);
		vSearchResult.setAdapter(mDictionaryResultAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mDictionaryResultAdapter.setOnItemClickLitener(new ApiManager.OnItemClickListener() {

			@Override
			public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
				playAudio(mSearchVocab.get(position));

			}

			@Override
			public void onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {

			}
		});

		// A missing or empty "search_vocab" value skips the whole lookup and leaves the screen as
		// it was.
		String search_vocab = getIntent().getExtras().getString("search_vocab", "");
		if (!search_vocab.equals("")) {
			AutofitTextView txtTitle = findViewById(R.id.txt_dictionary_result_title);
			txtTitle.setText(search_vocab);
			txtTitle.setPrecision(0.1f);

			DictionarySearchResultModel dbSearchResponse = DBHelper.getInstance(this).searchVocab(search_vocab);

			List<BookModel> searchVocabBook = dbSearchResponse.getBook();
			List<String> dataListVocabFrom = new ArrayList<String>();
			List<VocabModel> searchVocabDictionary = dbSearchResponse.getDictionaryVocab();

			// Keyed by part of speech joined directly to the English word, so an entry seen in
			// several units, or again in the dictionary, is kept once; a later put with the same
			// key replaces the earlier value.
			HashMap<String, VocabModel> temp = new HashMap<>();

			if (searchVocabBook.size() != 0) {
				for (int book_count = 0; book_count < searchVocabBook.size(); book_count++) {
					for (int unit_count = 0; unit_count < searchVocabBook.get(book_count).getUnits().size(); unit_count++) {
						// One source line is added per unit, in the form of a bullet, the book
						// name and the unit name.
						dataListVocabFrom.add("\u2022 " + searchVocabBook.get(book_count).getBookName() + " " + searchVocabBook.get(book_count).getUnits().get(unit_count).getUnitName());
						List<VocabModel> vocabs = searchVocabBook.get(book_count).getUnits().get(unit_count).getVocabs();
						for (int vocab_count = 0; vocab_count < vocabs.size(); vocab_count++) {
							VocabModel vocabModel = vocabs.get(vocab_count);
							temp.put(vocabModel.getPartOfSpeech() + vocabModel.getEnglishVocab(), vocabModel);
						}
					}
				}

				// The source panel is changed only when the search returned books; with no books
				// its visibility stays as the layout left it.
				if (dataListVocabFrom.size() != 0) {
					layoutVocabFromParent.setVisibility(View.VISIBLE);
					// Each source row uses the stock single-line item with its text forced to
					// white at 12sp.
					listAdapter = new ArrayAdapter<String>(DictionaryResultActivity.this, android.R.layout.simple_list_item_1, dataListVocabFrom) {

				        @Override
				        public View getView(int position, View convertView, ViewGroup parent) {
				            View view = super.getView(position, convertView, parent);

				            TextView textView=view.findViewById(android.R.id.text1);

				            textView.setTextColor(Color.WHITE);
				            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

				            return view;
				        }
				    };
					lvVocabFrom.setAdapter(listAdapter);
				} else {
					layoutVocabFromParent.setVisibility(View.GONE);			
				}
			}

			if (searchVocabDictionary.size() != 0) {
				String vocabLevel = "";
				for (int dictionary_count = 0; dictionary_count < searchVocabDictionary.size(); dictionary_count++) {
					VocabModel vocabModel = searchVocabDictionary.get(dictionary_count);
					temp.put(vocabModel.getPartOfSpeech() + vocabModel.getEnglishVocab(), vocabModel);

					// The level shown is the first non-empty level among the dictionary entries,
					// in list order.
					if (vocabLevel.equals("")) {
						vocabLevel = searchVocabDictionary.get(dictionary_count).getVocabLevel();
					}
				}

				if (!vocabLevel.equals("")) {
					txtLevel.setText("Level " + vocabLevel);
					txtLevel.setVisibility(View.VISIBLE);
				} else {
					txtLevel.setVisibility(View.GONE);
				}
			}

			// onResume runs again after returning to the screen, so rebuild the list instead of appending
			mSearchVocab.clear();
			// HashMap key order is not insertion order, so the list does not follow book or
			// dictionary order.
			Iterator iterator = temp.keySet().iterator();
			while (iterator.hasNext() ) {
				mSearchVocab.add(temp.get(iterator.next()));
			}

			mDictionaryResultAdapter.setItem(mSearchVocab);
		}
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
		finish();
		
	}
	
	private void initNavigationBar() {
		((TextView) findViewById(R.id.navigation_title)).setText(getString(R.string.navigation_bar_title_dictionary));
		
		// 往前頁的按鈕
		btnBack = findViewById(R.id.ic_navigation_back_parent);
		btnBack.setVisibility(View.VISIBLE);
		
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				onBackPressed();
				
			} 
		});
	}

	private void playAudio(VocabModel data) {
		// The book that owns the entry decides which folder is tried first.
		int bookID = DBHelper.getInstance(this).getBookIDbyVocabID(data.getDatabaseID());

			try {
				// The owning book's folder is tried before the dictionary audio folder that
				// DictionaryDownloadService fills; if neither holds the file a toast is shown
				// instead.
				if (Singleton.getInstance(this).isFileExist(bookID, data.getEnglishVocabMP3().getName())) {
					// Reset returns the player to its idle state so that a new data source can be
					// set after an earlier clip.
					mPlayer.reset();
					mPlayer.setDataSource(
							getFilesDir() + "/" + bookID + "/" + data.getEnglishVocabMP3().getName());
					mPlayer.prepare();
					mPlayer.start();
				} else if (Singleton.getInstance(this).isDictionaryAudioExist(data.getEnglishVocabMP3().getName())) {
					mPlayer.reset();
					mPlayer.setDataSource(getFilesDir() + "/493/" + data.getEnglishVocabMP3().getName());
					mPlayer.prepare();
					mPlayer.start();
				} else {
					showToast(getString(R.string.alert_audio_no_file));
				}
			} catch (IOException e) {
				// A file that exists but cannot be prepared shows the same toast as a missing file
				// and also logs the error.
				showToast(getString(R.string.alert_audio_no_file));
				Singleton.Logcat.e(getString(R.string.alert_audio_play_fail) + ": " + e.getMessage());
			}
	}

	private void beforeFinish() {
		// After release the player cannot be used again, so it is dropped: this runs on back, just
		// before finish, and again on destroy, where it then has nothing left to do. Errors are
		// ignored so leaving the screen is never blocked.
		try {
			if (mPlayer != null) {
				mPlayer.reset();
				mPlayer.release();
				mPlayer = null;
			}
		} catch (Exception e) {
			// Empty
		}
	}
}
