/*
 * Hands the two views to the base binding by id and tracks a single dirty flag. invalidateAll sets
 * the flag and schedules a rebind, and executeBindings clears it. With no variables or observed
 * fields, the other overrides report that nothing changed.
 */
package com.britedor.learningmaterial.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.britedor.learningmaterial.R;

/** The binding of layout/activity_download_books, written by hand: the layout has no variables. */
public class ActivityDownloadBooksBindingImpl extends ActivityDownloadBooksBinding {
    private boolean dirty;

    public ActivityDownloadBooksBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0, root.findViewById(R.id.recyclerView), root.findViewById(R.id.tabLayout));
        // The root's plain tag is cleared before setRootTag ties this binding to the root.
        root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override protected void executeBindings() { dirty = false; }
    @Override public boolean hasPendingBindings() { return dirty; }
    @Override public void invalidateAll() { dirty = true; requestRebind(); }
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override public boolean setVariable(int variableId, Object value) { return false; }
}
