/*
 * Looks up the main screen's banner, download-status text, page indicator and pager by id when
 * constructed. A subclass gets all four just by calling this constructor with the inflated root.
 */
package com.britedor.learningmaterial.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.britedor.learningmaterial.R;
import com.rd.PageIndicatorView;

/** Binding of layout/activity_main, written by hand (no data binding compiler here). */
public abstract class ActivityMainBinding extends ViewDataBinding {
    public final View banner;
    public final TextView downloadingStatusTextView;
    public final PageIndicatorView pageIndicatorView;
    public final ViewPager viewPager;

    protected ActivityMainBinding(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
        // findViewById returns null for an id the root does not contain, and the final field would
        // then stay null for the binding's whole life.
        banner = root.findViewById(R.id.banner);
        downloadingStatusTextView = root.findViewById(R.id.downloadingStatusTextView);
        pageIndicatorView = root.findViewById(R.id.pageIndicatorView);
        viewPager = root.findViewById(R.id.viewPager);
    }
}
