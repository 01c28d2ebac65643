package com.android.amiloop.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * The dirty flag and rebind requests that a data-binding build generates into every binding of
 * this package, written once: setting a variable or invalidateAll marks the binding dirty, and
 * the next executePendingBindings runs bind().
 */
public abstract class BaseBinding extends ViewDataBinding {
    private boolean dirty;

    protected BaseBinding(Object bindingComponent, View root) {
        super(bindingComponent, root, 0);
    }

    protected abstract void bind();

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirty = true;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirty;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            dirty = false;
        }
        bind();
    }
}
