/*
 * Displays dictionary lookup results as cards, one per VocabModel, showing part of speech, KK
 * pronunciation and Chinese meaning. Each bind also loads the ArialUnicode font from assets for
 * the KK text and asks DBHelper and Singleton whether the word's MP3 exists, showing the speaker
 * icon only when it does. setItem swaps in a whole new result list and redraws everything. Only
 * the speaker icon is clickable, and its clicks go to one static listener shared by all instances
 * of this adapter.
 */
package com.britedor.learningmaterial.Component;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britedor.learningmaterial.ApiManager;
import com.britedor.learningmaterial.DBHelper;
import com.britedor.learningmaterial.R;
import com.britedor.learningmaterial.Singleton;
import com.britedor.learningmaterial.model.VocabModel;

import java.util.List;

/**
 * 功能說明：
 * 1. 單字查詢結果列表中一個單字的 Adapter
 */
public class DictionaryResultAdapter extends RecyclerView.Adapter<DictionaryResultAdapter.ViewHolder> {

    /*--------------------------------------------------- variables ----------------------------------------------------*/

    private static ApiManager.OnItemClickListener mOnVocabItemClickListener;                // 單字列表的單字被點擊時，需要被其他類別使用的相關參數
    private Context mContext;
    /**
     * Set by the constructor and replaced wholesale by setItem; row positions index straight into
     * it.
     */
    private List<VocabModel> mVocabs;                                                       // 所顯示出來的單字項目列表

    /*--------------------------------------------------- constructor ----------------------------------------------------*/

    public DictionaryResultAdapter(Context context, List<VocabModel> mVocabs) {
        mContext = context;
        this.mVocabs = mVocabs;
    }

    /*------------------------------------------------- About Vocab item ------------------------------------------------*/

    @Override
    public DictionaryResultAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 所欲顯示的單字項目物件
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_dictionary_result, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        mContext = parent.getContext();

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final DictionaryResultAdapter.ViewHolder viewHolder, final int i) {
        Singleton.Logcat.e("adapter");
        // 取得單字相關資料
        VocabModel vocabModel = mVocabs.get(i);
        viewHolder.txtVocabType.setText(vocabModel.getPartOfSpeech());                       // 將 view item 的詞性文字內容更新成新的單字的詞性

        Singleton.Logcat.e("KK Font: " + vocabModel.getVocabKKFont());
        // 處理 KK 音的字體
        Typeface type = Typeface.createFromAsset(mContext.getAssets(), "fonts/ArialUnicode.ttf");
        viewHolder.txtVocabKK.setTypeface(type);                                                // 將 view item 的 KK 音字體設定為 ArialUnicode
        String kkString = vocabModel.getVocabKK();
        // Every backslash is stripped, e.g. "ab\c" becomes "abc"; the contains check only skips
        // the replace when there is none.
        if (kkString.contains("\\")) kkString = kkString.replace("\\", "");
        viewHolder.txtVocabKK.setText(kkString);                                                // 將 view item 的 KK 音文字內容更新成新的單字的 KK 音

        viewHolder.txtChineseVocab.setText(vocabModel.getChineseVocab());                       // 將 view item 的顯示中文單字文字內容更新成新的單字的顯示中文單字

        // 有音檔才可以 play
        int bookID = DBHelper.getInstance(mContext).getBookIDbyVocabID(vocabModel.getDatabaseID());
        // Audio counts as present if its MP3 file name is found either among that book's files or
        // among the dictionary audio files; INVISIBLE keeps the icon's space so rows stay aligned,
        // and both branches set visibility because recycled holders keep the last row's state.
        if (Singleton.getInstance(mContext).isFileExist(bookID, vocabModel.getEnglishVocabMP3().getName())
                || Singleton.getInstance(mContext).isDictionaryAudioExist(vocabModel.getEnglishVocabMP3().getName()))
            viewHolder.imgSpeech.setVisibility(View.VISIBLE);
        else
            viewHolder.imgSpeech.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return mVocabs.size();
    }

    /**
     * The reference is replaced, not copied, and notifyDataSetChanged rebinds every visible row
     * because no per-row change is known.
     */
    public void setItem(List<VocabModel> vocabs) {
        Singleton.Logcat.e("notify");
        mVocabs = vocabs;
        notifyDataSetChanged();
    }

    /**
     * 單字項目被點擊時的監聽事件設定
     * @param onVocabItemClickListener: 事件設置
     */
    public void setOnItemClickLitener(ApiManager.OnItemClickListener onVocabItemClickListener) {
        // The field is static, so the listener set here applies to every DictionaryResultAdapter
        // and is replaced by the latest call.
        mOnVocabItemClickListener = onVocabItemClickListener;
    }

    /**
     * 單字項目的所有物件設置
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        // 變數
        private ViewHolder mHolder = this;
        protected TextView txtVocabType;
        protected TextView txtVocabKK;
        protected TextView txtChineseVocab;
        protected ImageView imgSpeech;

        /**
         * These four example-sentence views are looked up but never given text by this adapter.
         */
        protected TextView txtEnglishSentence;
        protected TextView txtChineseSentence;
        protected TextView txtEnglishSentence2;
        protected TextView txtChineseSentence2;

        /**
         * 單字項目的所有物件設置
         * @param itemView: 綁定的單字項目 view
         */
        public ViewHolder(View itemView) {
            super(itemView);

            // 取得物件
            txtVocabType = itemView.findViewById(R.id.txt_dictionary_result_type);
            txtVocabKK = itemView.findViewById(R.id.txt_dictionary_result_kk);        // 需要顯示 KK 音的單字物件
            txtChineseVocab = itemView.findViewById(R.id.txt_dictionary_result_chinese);    // 需要顯示中文意思的單字物件
            txtEnglishSentence = itemView.findViewById(R.id.txt_dictionary_result_en_sentence);            // 需要顯示英文例句的單字物件
            txtChineseSentence = itemView.findViewById(R.id.txt_dictionary_result_tw_sentence);            // 需要顯示中文例句的單字物件
            txtEnglishSentence2 = itemView.findViewById(R.id.txt_dictionary_result_en_sentence2);            // 需要顯示英文例句的單字物件
            txtChineseSentence2 = itemView.findViewById(R.id.txt_dictionary_result_tw_sentence2);            // 需要顯示中文例句的單字物件
            imgSpeech = itemView.findViewById(R.id.img_dictionary_result_speech);           // 播放單字音檔的物件
            // Only the speaker icon gets a click listener, so tapping elsewhere on the card does
            // not reach onClick.
            imgSpeech.setOnClickListener(this);

            // 按需求處理例句的顯示內容
            txtEnglishSentence.setVisibility(View.GONE);
            txtChineseSentence.setVisibility(View.GONE);
            txtEnglishSentence2.setVisibility(View.GONE);
            txtChineseSentence2.setVisibility(View.GONE);
        }

        /*------------------------------------------------------ Actions ----------------------------------------------------*/

        @Override
        public void onClick(View v) {
            // Here v is the speaker icon; the position can be RecyclerView.NO_POSITION while the
            // row is being removed.
            mOnVocabItemClickListener.onItemClick(v, mHolder, getAdapterPosition());        // 將點到的按鈕傳回去，讓其他方法可以取得此物件
        }
    }
}
