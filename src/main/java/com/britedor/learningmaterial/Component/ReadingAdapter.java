/*
 * Lists reading sentences in a RecyclerView, showing title rows larger and white, and body rows in
 * a focus colour when their highlight flag is set. The flags live on the ReadingModel items; the
 * two setHighLightWord methods change them and notify the affected rows, so onBindViewHolder
 * restyles those rows. Row taps go to a static listener shared by all instances.
 */
package com.britedor.learningmaterial.Component;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britedor.learningmaterial.ApiManager;
import com.britedor.learningmaterial.R;
import com.britedor.learningmaterial.model.ReadingModel;

import java.util.List;

public class ReadingAdapter extends RecyclerView.Adapter<ReadingAdapter.ViewHolder> {
    /**
     * Index of the row last highlighted by setHighLightWord(int), or -1 before the first such
     * call.
     */
    private int last_highlight_position = -1;

    private List<ReadingModel> mReading;
    private static ApiManager.OnItemClickListener mOnVocabItemClickListener;

    private Context mContext;

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ViewHolder mHolder = this;

        protected TextView txtEnReading;
        protected RelativeLayout vEnReadingParent;
        protected View border;

        public ViewHolder(View itemView) {
            super(itemView);
            txtEnReading  = itemView.findViewById(R.id.txt_reading_en);
            vEnReadingParent = itemView.findViewById(R.id.reading_en_parent);
            border = itemView.findViewById(R.id.reading_border);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            mOnVocabItemClickListener.onItemClick(v, mHolder, getAdapterPosition());
        }
    }

    public ReadingAdapter(List<ReadingModel> mReading) {
        this.mReading = mReading;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mReadingList = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_reading, parent, false);

        ViewHolder viewHolder = new ViewHolder(mReadingList);

        // Taken from the parent here because RecyclerView creates a holder before it binds it, so
        // the context is set by the time onBindViewHolder reads resources.
        mContext = parent.getContext();

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ReadingModel mCurrentReadingDetail = mReading.get(position);

        // Title rows ignore the highlight flag and are always white.
        if (mCurrentReadingDetail.getIsTitle()) {
            holder.txtEnReading.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.reading_title));
            holder.txtEnReading.setTextColor(Color.WHITE);
        } else {
            holder.txtEnReading.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.reading_en));

            if (mCurrentReadingDetail.getIsHighLight()) {
                holder.txtEnReading.setTextColor(mContext.getResources().getColor(R.color.reading_focus_text_color));
            } else {
                holder.txtEnReading.setTextColor(Color.WHITE);
            }
        }

        // Every "[c]" marker is removed from the sentence before it is shown.
        holder.txtEnReading.setText(mCurrentReadingDetail.getEnglishSentence().replace("[c]", ""));

        // Only the last row hides its divider.
        if (position == mReading.size() - 1) {
            holder.border.setVisibility(View.INVISIBLE);
        } else {
            holder.border.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mReading.size();
    }

    public void setOnItemClickListener(ApiManager.OnItemClickListener listener) {
        this.mOnVocabItemClickListener = listener;
    }

    public void setHighLightWord(int position) {
        if (position < 0 || position >= mReading.size() || mReading.get(position).getIsTitle()) {
            return;
        }

        // At position 0 the previous row is taken to be the last one, so highlighting wraps from
        // the end back to the start.
        if (position == 0) {
            mReading.get(position).setIsHighLight(true);
            notifyItemChanged(position);

            mReading.get(mReading.size() - 1).setIsHighLight(false);
            notifyItemChanged(mReading.size() - 1);
        } else {
            mReading.get(position).setIsHighLight(true);
            mReading.get(position - 1).setIsHighLight(false);
            // One call refreshes both the previous row and the newly highlighted one.
            notifyItemRangeChanged(position - 1, 2);
        }

        // This also clears an earlier highlight that is not next to the new one; e.g. last = 2 and
        // position = 5 highlights 5, clears 4, then clears 2.
        if (last_highlight_position != -1 && last_highlight_position != position) {
            mReading.get(last_highlight_position).setIsHighLight(false);
            notifyItemChanged(last_highlight_position);

            last_highlight_position = position;
        }

        last_highlight_position = position;
    }

    /**
     * This version sets the flag on one row only and leaves last_highlight_position unchanged.
     */
    public void setHighLightWord(int position, boolean isFocusText) {
        try {
            // An index past the end is clamped to the last row, e.g. 10 on a 4-item list becomes
            // 3; a negative index or an empty list throws inside the try, and the call then does
            // nothing.
            if (position >= mReading.size()) {
                position = mReading.size() - 1;
            }

            mReading.get(position).setIsHighLight(isFocusText);
            notifyItemChanged(position);
        } catch (Exception e) {
            // no-impl
        }
    }
}
