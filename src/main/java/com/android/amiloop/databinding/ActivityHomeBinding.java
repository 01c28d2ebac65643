/*
 * Holds the home screen's list, found by id once when the binding is built. It adds no variables
 * to BaseBinding.
 */
package com.android.amiloop.databinding;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.amiloop.R;

public abstract class ActivityHomeBinding extends BaseBinding {
    public final RecyclerView recyclerView;

    protected ActivityHomeBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        recyclerView = root.findViewById(R.id.recycler_view);
    }
}
