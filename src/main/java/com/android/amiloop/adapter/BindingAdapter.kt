/*
 * Lets layouts set imageUrl on an ImageView, loading that URL into it through Glide.
 */
package com.android.amiloop.adapter

import android.widget.ImageView
import androidx.databinding.BindingAdapter
import com.bumptech.glide.Glide

@BindingAdapter("imageUrl")
fun setImageUrl(view: ImageView, url: String?) {
    Glide.with(view)
        .load(url)
        .into(view)
}
