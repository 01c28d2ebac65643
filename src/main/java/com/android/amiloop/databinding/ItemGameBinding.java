/*
 * Binds one game row to a Game value. setVariable sends only the BR.game id to setGame, which the
 * subclass defines; any other id returns false.
 */
package com.android.amiloop.databinding;

import android.view.View;

import androidx.databinding.Bindable;

import com.android.amiloop.BR;
import com.android.amiloop.db.Game;

public abstract class ItemGameBinding extends BaseBinding {
    @Bindable
    protected Game mGame;

    protected ItemGameBinding(Object bindingComponent, View root) {
        super(bindingComponent, root);
    }

    public abstract void setGame(Game game);

    public Game getGame() {
        return mGame;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId != BR.game) {
            return false;
        }
        // A value under BR.game that is not a Game throws ClassCastException here.
        setGame((Game) variable);
        return true;
    }
}
