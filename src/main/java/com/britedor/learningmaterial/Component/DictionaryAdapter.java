/*
 * Shows a list of vocabulary strings in a RecyclerView, inflating one cardview_dictionary card per
 * word and writing the word into its text view. The adapter keeps the caller's list object and
 * edits it in place through removeItem and addItem, notifying RecyclerView of each single-row
 * change and returning that same list. Row clicks go from each ViewHolder to one listener held in
 * a static field, so setOnItemClickLitener must be called before the first click.
 */
package com.britedor.learningmaterial.Component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britedor.learningmaterial.ApiManager;
import com.britedor.learningmaterial.R;

import java.util.List;

/**
 * 功能說明：
 * 1. 單字列表中一個單字的 Adapter
 */
public class DictionaryAdapter extends RecyclerView.Adapter<DictionaryAdapter.ViewHolder> {

    /*--------------------------------------------------- variables ----------------------------------------------------*/

    private static ApiManager.OnItemClickListener mOnVocabItemClickListener;                // 單字列表的單字被點擊時，需要被其他類別使用的相關參數
    private Context mContext;
    private List<String> mVocabs;                                                           // 所顯示出來的單字字串列表

    /*--------------------------------------------------- constructor ----------------------------------------------------*/

    public DictionaryAdapter(Context context, List<String> mVocabs) {
        mContext = context;
        // The list is stored by reference, not copied, so changes made through this adapter are
        // seen by the caller, and the list must support add and remove.
        this.mVocabs = mVocabs;
    }

    /*------------------------------------------------- About Vocab item ------------------------------------------------*/

    @Override
    public DictionaryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 所欲顯示的單字項目物件
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_dictionary, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        mContext = parent.getContext();

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final DictionaryAdapter.ViewHolder viewHolder, final int i) {
        // The position i indexes straight into mVocabs, so the list and the notify calls below
        // must stay in step for rows to show the right word.
        viewHolder.txtVocab.setText(mVocabs.get(i));                                    // 將類別中的 view item 項目中的各項物件，依據所抓到的資料給予相關資料內容
    }

    @Override
    public int getItemCount() {
        return mVocabs.size();
    }

    /**
     * 將單字項目給移除
     *
     * @param index: 所要清除的單字項目在列表中的 index
     */
    public List<String> removeItem(int index) {
        // Removal shifts every later word up by one, and notifyItemRemoved lets RecyclerView
        // update just that row; an index outside 0 to size-1 throws from List.remove before any
        // notification.
        mVocabs.remove(index);
        notifyItemRemoved(index);
        return mVocabs;
    }

    /**
     * 添加指定位置上的某單字項目
     * @param index: 指定的位置
     * @param vocab: 某單字項目
     */
    public List<String> addItem(int index, final String vocab) {
        mVocabs.add(index, vocab);
        // Valid indexes run from 0 to size, where inserting at size appends; later words shift
        // down by one.
        notifyItemInserted(index);
        return mVocabs;
    }

    /**
     * 添加某單字項目在列表的末端
     * @param vocab: 某單字項目
     */
    public List<String> addItem(final String vocab) {
        mVocabs.add(vocab);
        // After the add the new word sits at the last index, e.g. a list of 4 words grows to 5 and
        // row 4 is announced as inserted.
        notifyItemInserted(mVocabs.size()-1);
        return mVocabs;
    }

    public String getItem(int index) {
        return mVocabs.get(index);
    }

    /**
     * 單字項目被點擊時的監聽事件設定
     * @param onVocabItemClickListener: 事件設置
     */
    public void setOnItemClickLitener(ApiManager.OnItemClickListener onVocabItemClickListener) {
        // The field is static, so the listener set here is shared by every DictionaryAdapter and
        // replaced by the most recent call on any of them.
        mOnVocabItemClickListener = onVocabItemClickListener;
    }

    /**
     * 單字項目的所有物件設置
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        // 變數
        private ViewHolder mHolder = this;
        protected TextView txtVocab;                                                            // 做為抓取顯示單字的物件

        /**
         * 單字項目的所有物件設置
         * @param itemView: 綁定的單字項目 view
         */
        public ViewHolder(View itemView) {
            super(itemView);

            // 取得物件
            txtVocab = itemView.findViewById(R.id.txt_dictionary_vocab);     // 需要顯示的單字物件
            // The whole card is the click target, so a tap anywhere on the row reaches onClick.
            itemView.setOnClickListener(this);
        }

        /*------------------------------------------------------ Actions ----------------------------------------------------*/

        @Override
        public void onClick(View v) {
            // The holder itself is passed so the listener can reach its views; getAdapterPosition
            // returns RecyclerView.NO_POSITION (-1) while a row is being removed, so a listener
            // should check it before calling getItem.
            mOnVocabItemClickListener.onItemClick(v, mHolder, getAdapterPosition());        // 將點到的按鈕傳回去，讓其他方法可以取得此物件
        }
    }
}
