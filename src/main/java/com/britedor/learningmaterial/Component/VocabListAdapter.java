/*
 * Binds each VocabModel of a list to a card row showing the word, its KK pronunciation, the
 * Chinese meaning with part of speech and a favourite icon. While the word plays, the row also
 * gets a highlight and a speaker icon, and in EXAM mode it shows whether the word was remembered.
 * Each list mutator changes the list and then sends the narrowest RecyclerView notification it
 * can, so only the affected rows rebind. Clicks on the row or either icon go, with the holder and
 * adapter position, to the one static listener.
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
import com.britedor.learningmaterial.Constants;
import com.britedor.learningmaterial.R;
import com.britedor.learningmaterial.model.VocabModel;

import java.util.List;

/**
 * 功能說明：
 * 1. 單字列表（VocabListActivity）與測驗結果列表（ExamResultActivity）中一個單字的 Adapter
 * 2. The list is held by reference: setItem swaps in the caller's list, and addItem, removeItem and
 *    removeAllItem change it in place, so the caller can keep reading its own list by position.
 */
public class VocabListAdapter extends RecyclerView.Adapter<VocabListAdapter.ViewHolder> {

    /*--------------------------------------------------- variables ----------------------------------------------------*/

    /**
     * Static so the static ViewHolder can reach it; the last call to setOnItemClickLitener wins.
     */
    private static ApiManager.OnVocabItemClickListener mOnVocabItemClickListener;
    private Context mContext;
    private List<VocabModel> mVocabs;                                                       // 所顯示出來的單字項目列表
    private Constants.VOCAB_MODE mMode = Constants.VOCAB_MODE.NORMAL;                       // EXAM 時顯示測驗結果
    /**
     * Created once in the constructor and reused by every bind, instead of being built per row.
     */
    private Typeface mKKTypeface;                                                           // KK 音字體

    /*--------------------------------------------------- constructor ----------------------------------------------------*/

    public VocabListAdapter(Context context, List<VocabModel> vocabs) {
        mContext = context;
        mVocabs = vocabs;
        mKKTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/ArialUnicode.ttf");
    }

    /*------------------------------------------------- About Vocab item ------------------------------------------------*/

    @Override
    public VocabListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_vocablist, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(VocabListAdapter.ViewHolder holder, int position) {
        // position comes from RecyclerView and stays below getItemCount, which reads this same
        // list, so the list must never change without a matching notify call.
        VocabModel vocabModel = mVocabs.get(position);

        holder.txtEnglishVocab.setText(vocabModel.getEnglishVocab());
        // 處理 KK 音：字體為 ArialUnicode，並去掉反斜線，例如 "\æpl\" 顯示為 "æpl"
        holder.txtVocabKK.setTypeface(mKKTypeface);
        // A null KK becomes empty so replace has a string to work on, and a recycled holder is
        // cleared instead of keeping the previous word's pronunciation.
        String kkString = vocabModel.getVocabKK() == null ? "" : vocabModel.getVocabKK();
        holder.txtVocabKK.setText(kkString.replace("\\", ""));
        holder.txtChineseVocab.setText(vocabModel.getChineseVocabWithPOS());

        holder.imgFavorite.setImageResource(vocabModel.getIsFavoriteVocab() ? R.drawable.ic_favorite_selected : R.drawable.ic_favorite_normal);

        // 播放中的單字：底色標示並顯示喇叭
        holder.itemView.setBackgroundResource(vocabModel.getIsHighLight() ? R.color.vocab_highlight : R.color.vocab_row);
        holder.imgSpeech.setVisibility(vocabModel.getIsHighLight() ? View.VISIBLE : View.INVISIBLE);

        // 測驗結果：與 ExamResultActivity 的計算相同，錯誤超過一次才算不記得
        if (mMode == Constants.VOCAB_MODE.EXAM) {
            // For example, a fail count of 0 or 1 shows remembered, and 2 or more shows not
            // remembered.
            boolean remembered = vocabModel.getExamFailCount() <= 1;
            holder.txtExamResult.setVisibility(View.VISIBLE);
            holder.txtExamResult.setText(remembered ? R.string.vocab_exam_remembered : R.string.vocab_exam_not_remembered);
            holder.txtExamResult.setTextColor(mContext.getResources().getColor(remembered ? R.color.vocab_exam_remembered : R.color.vocab_exam_not_remembered));
        } else {
            // GONE in other modes, so a holder recycled from an EXAM row drops its result and
            // takes no space.
            holder.txtExamResult.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mVocabs.size();
    }

    public void setMode(Constants.VOCAB_MODE mode) {
        mMode = mode;
        // Rebinds every row, since the mode decides each row's result line.
        notifyDataSetChanged();
    }

    /**
     * This swaps in the caller's list rather than copying it. Every row is rebound.
     */
    public void setItem(List<VocabModel> vocabs) {
        mVocabs = vocabs;
        notifyDataSetChanged();
    }

    public void addItem(List<VocabModel> vocabs) {
        // start is taken before addAll. Adding three words to a list of five notifies positions 5
        // to 7, and an empty list notifies a range of zero.
        int start = mVocabs.size();
        mVocabs.addAll(vocabs);
        notifyItemRangeInserted(start, vocabs.size());
    }

    public void removeAllItem() {
        // Empties the caller's list as well, since both hold the same object.
        mVocabs.clear();
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // remove(int) shifts the later words up by one, and notifyItemRemoved lets RecyclerView
        // move their rows instead of rebinding all of them; a position outside the list throws.
        mVocabs.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Clears the highlight of every word.
     */
    public void setDisableHighlight() {
        for (int i = 0; i < mVocabs.size(); i++) {
            // Only rows that were highlighted are notified, so clearing after one word has played
            // rebinds just that row.
            if (mVocabs.get(i).getIsHighLight()) {
                mVocabs.get(i).setIsHighLight(false);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Highlights the word at position; a position outside the list is ignored.
     */
    public void setHighLightWord(int position) {
        if (position < 0 || position >= mVocabs.size()) {
            return;
        }
        // Other words keep their highlight; setDisableHighlight is what clears them.
        mVocabs.get(position).setIsHighLight(true);
        notifyItemChanged(position);
    }

    /**
     * 單字項目被點擊時的監聽事件設定
     * @param onVocabItemClickListener: 事件設置
     */
    public void setOnItemClickLitener(ApiManager.OnVocabItemClickListener onVocabItemClickListener) {
        mOnVocabItemClickListener = onVocabItemClickListener;
    }

    /**
     * 單字項目的所有物件設置
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * The holder itself, handed to the listener so it can reach this row's views.
         */
        private ViewHolder mHolder = this;
        protected TextView txtEnglishVocab;
        protected TextView txtVocabKK;
        protected TextView txtChineseVocab;
        protected TextView txtExamResult;
        protected ImageView imgFavorite;
        protected ImageView imgSpeech;

        public ViewHolder(View itemView) {
            super(itemView);

            txtEnglishVocab = itemView.findViewById(R.id.txt_vocablist_en);
            txtVocabKK = itemView.findViewById(R.id.txt_vocablist_kk);
            txtChineseVocab = itemView.findViewById(R.id.txt_vocablist_ch);
            txtExamResult = itemView.findViewById(R.id.txt_vocablist_exam);
            imgFavorite = itemView.findViewById(R.id.img_vocablist_favorite);
            imgSpeech = itemView.findViewById(R.id.img_vocablist_speech);

            // The row and both icons share one onClick, which tells them apart by view id; a tap
            // on an icon reaches only that icon's case, not the row's.
            itemView.setOnClickListener(this);
            imgFavorite.setOnClickListener(this);
            imgSpeech.setOnClickListener(this);
        }

        /*------------------------------------------------------ Actions ----------------------------------------------------*/

        @Override
        public void onClick(View v) {
            // 將點到的按鈕傳回去，讓其他方法可以取得此物件
            switch (v.getId()) {
                case R.id.img_vocablist_favorite:
                    // Read at click time, so the position reflects any inserts or removals made
                    // since the row was bound.
                    mOnVocabItemClickListener.onFavoriteItemClick(v, mHolder, getAdapterPosition());
                    break;
                case R.id.img_vocablist_speech:
                    mOnVocabItemClickListener.onSpeechItemClick(v, mHolder, getAdapterPosition());
                    break;
                default:
                    mOnVocabItemClickListener.onItemClick(v, mHolder, getAdapterPosition());
                    break;
            }
        }
    }
}
