/*
 * Holds the download-books screen's RecyclerView and TabLayout as final fields. The subclass
 * constructor finds them once and passes them in, so screens reach these views without doing their
 * own lookups.
 */
package com.britedor.learningmaterial.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

/** The binding of layout/activity_download_books, written by hand (no annotation processor). */
public abstract class ActivityDownloadBooksBinding extends ViewDataBinding {
    public final RecyclerView recyclerView;
    public final TabLayout tabLayout;

    protected ActivityDownloadBooksBinding(Object bindingComponent, View root, int localFieldCount,
                                           RecyclerView recyclerView, TabLayout tabLayout) {
        super(bindingComponent, root, localFieldCount);
        this.recyclerView = recyclerView;
        this.tabLayout = tabLayout;
    }
}
