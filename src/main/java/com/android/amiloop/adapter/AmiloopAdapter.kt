/*
 * Shows Amiloop records in a RecyclerView through BaseQuickAdapter: onCreateViewHolder inflates
 * item_amiloop into a data-binding holder, and onBindViewHolder hands each row's record to the
 * layout's ami variable, so the layout XML decides what is displayed.
 */
package com.android.amiloop.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.android.amiloop.R
import com.android.amiloop.databinding.ItemAmiloopBinding
import com.android.amiloop.db.Amiloop
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.DataBindingHolder

class AmiloopAdapter : BaseQuickAdapter<Amiloop, DataBindingHolder<ItemAmiloopBinding>>() {
    override fun onBindViewHolder(
        holder: DataBindingHolder<ItemAmiloopBinding>,
        position: Int,
        item: Amiloop?
    ) {
        // A null item is passed to the binding as is.
        holder.binding.ami = item
        // Applies the binding now, so the row shows this record before it is measured or reused
        // rather than on the next frame.
        holder.binding.executePendingBindings()
    }

    override fun onCreateViewHolder(
        context: Context,
        parent: ViewGroup,
        viewType: Int
    ): DataBindingHolder<ItemAmiloopBinding> {
        // attachToParent is false because the RecyclerView adds the row itself; parent only
        // supplies layout params.
        val binding: ItemAmiloopBinding =
            DataBindingUtil.inflate(
                LayoutInflater.from(context),
                R.layout.item_amiloop,
                parent,
                false
            )
        return DataBindingHolder(binding)
    }

}
