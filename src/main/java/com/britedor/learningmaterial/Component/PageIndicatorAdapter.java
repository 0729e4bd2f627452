/*
 * Feeds a ViewPager from a list of ready-made page views, using each view itself as its page key,
 * and reports page taps to an optional listener with the page index. setData replaces the pages
 * and attaches click handlers, and the pager then adds and removes those same views as pages come
 * and go.
 */
package com.britedor.learningmaterial.Component;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class PageIndicatorAdapter extends PagerAdapter {
    private List<View> viewList = new ArrayList<>();
    private OnPageItemClickListener listener;

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The stored view is added as it is, so destroyItem must have detached it before the pager
        // asks for this position again.
        View view = viewList.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return viewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as its
        // key.
        return view == object;
    }

    /**
     * Replaces the existing pages, and null clears all pages.
     */
    public void setData(List<View> viewList) {
        if (viewList == null) {
            this.viewList.clear();
        } else {
            for (View v : viewList) {
                // This replaces any click listener the view already had.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // The index is looked up in the list passed to this call, which is the
                            // whole page list, so it is the pager position.
                            listener.onPageItemClick(viewList.indexOf(v));
                        }
                    }
                });
            }
            this.viewList.clear();
            // The views are copied into the adapter's own list, so later changes to the caller's
            // list do not change the pages.
            this.viewList.addAll(viewList);
        }

        notifyDataSetChanged();
    }

    public List<View> getData() {
        if (viewList == null) {
            viewList = new ArrayList<>();
        }
        // This is the live internal list, so editing it changes the pages without
        // notifyDataSetChanged being called.
        return viewList;
    }

    public void setOnItemClickListener(OnPageItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnPageItemClickListener {
        void onPageItemClick(int pos);
    }
}
