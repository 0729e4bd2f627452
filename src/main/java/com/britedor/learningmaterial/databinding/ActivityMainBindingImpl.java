/*
 * Keeps ViewDataBinding's rebind cycle going with one dirty flag held under the binding's lock.
 * invalidateAll sets the flag and asks for a rebind, hasPendingBindings reads it, and
 * executeBindings clears it without touching any view.
 */
package com.britedor.learningmaterial.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** activity_main has no variables or expressions: nothing to execute on rebind. */
public class ActivityMainBindingImpl extends ActivityMainBinding {
    private long mDirtyFlags = 0;

    public ActivityMainBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // The lock keeps each set, read and clear of the flag atomic with respect to the others.
        synchronized (this) {
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
