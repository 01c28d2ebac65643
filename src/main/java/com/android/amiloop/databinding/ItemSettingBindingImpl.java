/*
 * Writes the stored title into the row's title view. setTitle only marks the binding dirty, so a
 * caller that needs the text at once must run the pending bindings, as ActivitySettingsBindingImpl
 * does.
 */
package com.android.amiloop.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.android.amiloop.R;

public class ItemSettingBindingImpl extends ItemSettingBinding {
    private final TextView tvTitle;

    public ItemSettingBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        tvTitle = root.findViewById(R.id.tv_title);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void setTitle(String title) {
        mTitle = title;
        invalidateAll();
    }

    @Override
    protected void bind() {
        tvTitle.setText(mTitle);
    }
}
