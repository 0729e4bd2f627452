/*
 * Passes the root and the field count to ViewDataBinding and adds no view fields of its own.
 */
package com.britedor.learningmaterial.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/** The binding of layout/activity_units, written by hand (no annotation processor): no field of it is used. */
public abstract class ActivityUnitsBinding extends ViewDataBinding {

    protected ActivityUnitsBinding(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }
}
