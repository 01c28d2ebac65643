/*
 * Holds the amiloop screen's list and write button, each looked up by id once when the binding is
 * built. It declares no variables, so the subclass's bind has nothing to set.
 */
package com.android.amiloop.databinding;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.android.amiloop.R;

public abstract class ActivityAmiloopBinding extends BaseBinding {
    public final RecyclerView recyclerView;
    public final Button btnWrite;

    protected ActivityAmiloopBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        recyclerView = root.findViewById(R.id.recycler_view);
        btnWrite = root.findViewById(R.id.btn_write);
    }
}
