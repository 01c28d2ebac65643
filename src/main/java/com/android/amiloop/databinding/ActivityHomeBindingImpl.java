/*
 * The concrete home-screen binding: it tags the root and marks itself dirty. With no variables,
 * bind has nothing to apply.
 */
package com.android.amiloop.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class ActivityHomeBindingImpl extends ActivityHomeBinding {
    public ActivityHomeBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void bind() {
    }
}
