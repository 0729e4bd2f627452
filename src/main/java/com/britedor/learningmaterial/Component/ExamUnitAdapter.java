/*
 * Lists exam units from one or more books as selectable rows, each showing a book name, a unit
 * name and a selected or normal icon. setItems flattens a list of BookModel into one SingleUnit
 * row per unit, in book order then unit order, and each row keeps its own selection flag. The
 * select methods change those flags and notify RecyclerView so onBindViewHolder redraws the icon.
 * Row clicks are passed to a static listener with the holder and its adapter position.
 */
package com.britedor.learningmaterial.Component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britedor.learningmaterial.ApiManager;
import com.britedor.learningmaterial.R;
import com.britedor.learningmaterial.model.BookModel;
import com.britedor.learningmaterial.model.UnitModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能說明：
 * 1. 單元列表中一個單元項目的 Adapter
 */
public class ExamUnitAdapter extends RecyclerView.Adapter<ExamUnitAdapter.ViewHolder> {

    /*--------------------------------------------------- variables ----------------------------------------------------*/

    private static ApiManager.OnItemClickListener mOnItemClickListener;                 // 單元列表的單元項目被點擊時，需要被其他類別使用的相關參數
    private Context mContext;
    /**
     * Each entry is one row; positions used by every method index straight into this list.
     */
    private List<SingleUnit> mSingleUnits;                                              // 所顯示的單元項目列表

    /*--------------------------------------------------- constructor ----------------------------------------------------*/

    public ExamUnitAdapter(Context context, List<SingleUnit> singleUnits) {
        // The caller's list is kept by reference, so setItems later clears and refills that same
        // object.
        mSingleUnits = singleUnits;
        mContext = context;
    }

    @Override
    public ExamUnitAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_exam_unit, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {

        // Book and unit names are read from the SingleUnit fields copied when the row was built,
        // not from the models.
        viewHolder.txtBookName.setText(mSingleUnits.get(i).book_name);
        viewHolder.txtUnitName.setText(mSingleUnits.get(i).unit_name);

        // 依選取狀態設定圖示
        if (mSingleUnits.get(i).isSelected)
            viewHolder.imgSelectedIcon.setImageResource(R.drawable.btn_survey_selected);
        else
            viewHolder.imgSelectedIcon.setImageResource(R.drawable.btn_list_item_normal);
    }

    @Override
    public int getItemCount() {
        return mSingleUnits.size();
    }

    /**
     * 單元項目被點擊時的監聽事件設定
     * @param onItemClickListener: 事件設置
     */
    public void setOnItemClickLitener(ApiManager.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * 設置所有項目的選取狀態
     */
    public void setAllItemSelected(boolean isSelected) {
        // Flags are set on every row, including rows off screen, and notifyDataSetChanged redraws
        // all visible icons.
        for (SingleUnit singleUnit : mSingleUnits) {
            singleUnit.isSelected = isSelected;
        }
        notifyDataSetChanged();
    }

    /**
     * 設置被選取的項目
     * @param index: 被選取項目的 index
     * @param isSelected: true or false
     */
    public void setItemSelected(int index, boolean isSelected) {
        mSingleUnits.get(index).isSelected = isSelected;
        // Only the changed row is rebound, so just its icon is redrawn; an index outside the list
        // throws before the notify.
        notifyItemChanged(index);
    }

    /**
     * 顯示取得項目是否有被選取
     * @param index: 被選取項目的 index
     * @return: true or false
     */
    public boolean getItemSelected(int index) {
        return mSingleUnits.get(index).isSelected;
    }

    /**
     * 改變待顯示單元項目的來源陣列
     */
    public void setItems(List<BookModel> books) {
        // When a list already exists it is cleared in place, so the object passed to the
        // constructor is emptied and refilled rather than replaced.
        if (mSingleUnits == null)
            mSingleUnits = new ArrayList<>();
        else
            mSingleUnits.clear();

        // Example: book A with 3 units and book B with 2 units give 5 rows, A's three first, each
        // starting unselected.
        for (BookModel bookModel : books) {
            for (UnitModel unitModel : bookModel.getUnits()) {
                mSingleUnits.add(new SingleUnit(bookModel.getBookName(), unitModel));
            }
        }
        // The old rows are replaced, so the whole list is announced as changed.
        notifyDataSetChanged();
    }

    public void addItems(BookModel book) {
        // Rows for the book's units are appended after the existing ones, each unselected;
        // RecyclerView is told of them only when a later notify call such as setItems or
        // setAllItemSelected runs.
        for (UnitModel unitModel : book.getUnits()) {
            mSingleUnits.add(new SingleUnit(book.getBookName(), unitModel));
        }
    }

    public SingleUnit getItem(int item) {
        return mSingleUnits.get(item);
    }

    /**
     * 單元項目所會具有的所有物件與屬性設置
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        /*--------------------------------------------------- variables ----------------------------------------------------*/

        private ViewHolder mHolder = this;
        protected TextView txtBookName, txtUnitName;
        protected ImageView imgSelectedIcon;

        /*---------------------------------------------------- constructor --------------------------------------------------*/

        public ViewHolder(View itemView) {
            super(itemView);
            // The whole row is the click target, so a tap anywhere on it reaches onClick.
            itemView.setOnClickListener(this);

            // 定義單元中各個物件
            txtBookName = itemView.findViewById(R.id.txt_exam_unit_book_name);
            txtUnitName = itemView.findViewById(R.id.txt_exam_unit_name);
            imgSelectedIcon = itemView.findViewById(R.id.exam_unit_select_icon);
        }

        /*------------------------------------------------------ actions ----------------------------------------------------*/

        @Override
        public void onClick(View v) {
            // The position lets the listener call setItemSelected or getItemSelected for the same
            // row; it can be RecyclerView.NO_POSITION while the row is being removed.
            mOnItemClickListener.onItemClick(v, mHolder, getAdapterPosition());             // 將點到的按鈕傳回去，讓其他方法可以取得此物件
        }

        @Override
        public boolean onLongClick(View v) {
            return true; // return true must be added
        }
    }

    /**
     * SingleUnit is an inner class, so each instance holds a reference to its adapter and is only
     * created by setItems and addItems; it copies the book name, unit name and unit database ID
     * from the models when built.
     */
    public class SingleUnit {
        String book_name, unit_name;
        int unit_id;
        /**
         * Starts false, so every newly built row shows the normal icon until selected.
         */
        boolean isSelected = false;

        SingleUnit(String bookName, UnitModel unitModel) {
            book_name = bookName;
            unit_name = unitModel.getUnitName();
            unit_id = unitModel.getDatabaseID();
        }

        public String getBookName() {
            return book_name;
        }

        public String getUnitName() {
            return unit_name;
        }

        public int getUnitID() {
            return unit_id;
        }
    }
}
