/*
 * The concrete amiloop-screen binding: it tags the root and marks itself dirty. With no variables,
 * each later rebind runs an empty bind.
 */
package com.android.amiloop.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class ActivityAmiloopBindingImpl extends ActivityAmiloopBinding {
    public ActivityAmiloopBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void bind() {
    }
}
