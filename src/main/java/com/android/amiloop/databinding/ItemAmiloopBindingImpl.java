/*
 * Shows one tag's image and name. setAmi stores the value and marks the binding dirty. The next
 * executePendingBindings then passes the image URL to setImageUrl and puts the name in the text
 * view.
 */
package com.android.amiloop.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.android.amiloop.R;
import com.android.amiloop.adapter.BindingAdapterKt;
import com.android.amiloop.db.Amiloop;

public class ItemAmiloopBindingImpl extends ItemAmiloopBinding {
    private final ImageView ivImage;
    private final TextView tvName;

    public ItemAmiloopBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        ivImage = root.findViewById(R.id.iv_image);
        tvName = root.findViewById(R.id.tv_name);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void setAmi(Amiloop ami) {
        mAmi = ami;
        invalidateAll();
    }

    @Override
    protected void bind() {
        // Read once into a local so that both views use the same value. A null tag passes a null
        // URL to the image adapter and clears the name.
        Amiloop ami = mAmi;
        BindingAdapterKt.setImageUrl(ivImage, ami == null ? null : ami.getImageUrl());
        tvName.setText(ami == null ? null : ami.getShowName());
    }
}
