/*
 * Shows one game's icon, name and description. setGame stores the value and marks the binding
 * dirty, and the next executePendingBindings copies the game's fields into the three views.
 */
package com.android.amiloop.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.android.amiloop.R;
import com.android.amiloop.adapter.BindingAdapterKt;
import com.android.amiloop.db.Game;

public class ItemGameBindingImpl extends ItemGameBinding {
    private final ImageView ivIcon;
    private final TextView tvName;
    private final TextView tvDesc;

    public ItemGameBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        ivIcon = root.findViewById(R.id.iv_icon);
        tvName = root.findViewById(R.id.tv_name);
        tvDesc = root.findViewById(R.id.tv_desc);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void setGame(Game game) {
        mGame = game;
        invalidateAll();
    }

    @Override
    protected void bind() {
        // Read once into a local so that all three views use the same game. With a null game the
        // icon adapter gets a null path and both texts are cleared.
        Game game = mGame;
        BindingAdapterKt.setImageUrl(ivIcon, game == null ? null : game.getImagePath());
        tvName.setText(game == null ? null : game.getShowName());
        tvDesc.setText(game == null ? null : game.getDesc());
    }
}
