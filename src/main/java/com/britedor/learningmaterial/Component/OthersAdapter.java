/*
 * Shows a list of strings in a RecyclerView, one inflated card row per string, and forwards row
 * taps to an ApiManager.OnItemClickListener with the tapped holder and its adapter position, while
 * long presses are consumed and do nothing.
 */
package com.britedor.learningmaterial.Component;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britedor.learningmaterial.ApiManager;
import com.britedor.learningmaterial.R;

import java.util.List;

public class OthersAdapter extends RecyclerView.Adapter<OthersAdapter.ViewHolder> {
    /**
     * Static, so one listener is shared by every OthersAdapter and all their holders; calling the
     * setter on any instance replaces it for all of them.
     */
    private static ApiManager.OnItemClickListener mOnItemClickListener;
    private List<String> arrOthersItem;

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ViewHolder mHolder = this;

        protected TextView txtItemText;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            txtItemText = itemView.findViewById(R.id.txt_others_item_text);
        }

        @Override
        public void onClick(View v) {
            // The listener is called with no null check, so it must be set before rows are tapped;
            // getAdapterPosition can be RecyclerView.NO_POSITION while the layout is changing.
            mOnItemClickListener.onItemClick(v, mHolder, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true marks the long press as handled, so no click is fired after it.
            return true;
        }
    }

    public OthersAdapter(List<String> mOthersItem) {
        this.arrOthersItem = mOthersItem;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View vOthersList = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_others, parent, false);

        return new ViewHolder(vOthersList);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.txtItemText.setText(arrOthersItem.get(position));
    }

    @Override
    public int getItemCount() {
        return arrOthersItem.size();
    }

    public void setOnItemClickLitener(ApiManager.OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }
}
