/*
 * Shows Game records in a RecyclerView through BaseQuickAdapter: each new row inflates item_game
 * into a data-binding holder, and each bind sets the layout's game variable, so the layout XML
 * decides which fields appear.
 */
package com.android.amiloop.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.android.amiloop.R
import com.android.amiloop.databinding.ItemGameBinding
import com.android.amiloop.db.Game
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.DataBindingHolder

class GameAdapter : BaseQuickAdapter<Game, DataBindingHolder<ItemGameBinding>>() {
    override fun onBindViewHolder(
        holder: DataBindingHolder<ItemGameBinding>,
        position: Int,
        item: Game?
    ) {
        // A null item is handed to the binding unchanged.
        holder.binding.game = item
        // Forces the binding to apply at once, so a reused row never shows its previous game for a
        // frame.
        holder.binding.executePendingBindings()
    }

    override fun onCreateViewHolder(
        context: Context,
        parent: ViewGroup,
        viewType: Int
    ): DataBindingHolder<ItemGameBinding> {
        // The row is not attached here; the RecyclerView attaches it, and parent only provides
        // layout params.
        val binding: ItemGameBinding =
            DataBindingUtil.inflate(
                LayoutInflater.from(context),
                R.layout.item_game,
                parent,
                false
            )
        return DataBindingHolder(binding)
    }

}
