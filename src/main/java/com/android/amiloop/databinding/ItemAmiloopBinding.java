/*
 * Binds one tag row to an Amiloop value. setVariable sends the BR.ami id to setAmi, which the
 * subclass defines, and refuses any other id.
 */
package com.android.amiloop.databinding;

import android.view.View;

import androidx.databinding.Bindable;

import com.android.amiloop.BR;
import com.android.amiloop.db.Amiloop;

public abstract class ItemAmiloopBinding extends BaseBinding {
    @Bindable
    protected Amiloop mAmi;

    protected ItemAmiloopBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
    }

    public abstract void setAmi(Amiloop ami);

    public Amiloop getAmi() {
        return mAmi;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returning false tells a caller that sets variables by id that this layout has no such
        // variable.
        if (variableId != BR.ami) {
            return false;
        }
        setAmi((Amiloop) variable);
        return true;
    }
}
