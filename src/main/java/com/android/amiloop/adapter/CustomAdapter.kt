/*
 * Lists string options as rows with a radio button and keeps at most one row checked. A tap on a
 * row stores its position and redraws the whole list, so each row's button is checked only when
 * its position equals the stored one.
 */
package com.android.amiloop.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.TextView
import com.android.amiloop.R

class CustomAdapter(context: Context, private val options: List<String>) :
    ArrayAdapter<String>(context, R.layout.custom_item_layout, R.id.title_text_view, options) {

    /**
     * -1 means nothing is selected, so no button starts checked.
     */
    var selectedPosition = -1

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)

        val radioButton = view.findViewById<RadioButton>(R.id.radio_button)
        val titleTextView = view.findViewById<TextView>(R.id.title_text_view)
        val descriptionTextView = view.findViewById<TextView>(R.id.description_text_view)

        titleTextView.text = options[position]
        descriptionTextView.text = options[position]
        radioButton.isChecked = position == selectedPosition

        // The listener is set again on every getView because recycled views arrive carrying the
        // listener of an earlier position.
        view.setOnClickListener {
            selectedPosition = position
            notifyDataSetChanged()
        }

        return view
    }
}
