/*
 * One settings row. The title is a bindable variable, while the value text view is public so
 * callers write to it directly. setVariable accepts only BR.title.
 */
package com.android.amiloop.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.Bindable;

import com.android.amiloop.BR;
import com.android.amiloop.R;

public abstract class ItemSettingBinding extends BaseBinding {
    public final TextView tvValue;
    @Bindable
    protected String mTitle;

    protected ItemSettingBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
        tvValue = root.findViewById(R.id.tv_value);
    }

    public abstract void setTitle(String title);

    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId != BR.title) {
            return false;
        }
        // A non-String value under BR.title throws ClassCastException.
        setTitle((String) variable);
        return true;
    }
}
