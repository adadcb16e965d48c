/*
 * Binds a list of Index entries to horizontal rows inflated from it_neoflip2_horizontal, each
 * showing the entry's page number and title; the row count follows the list size and no click
 * handling is set.
 */
package com.maven.mavenflip.view.adapter.neoflip2

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R
import com.maven.mavenflip.model.Index

class NeoFlip2EditionBottomIndexAdapter(
    private val lstIndex: List<Index>
) :
    RecyclerView.Adapter<NeoFlip2EditionBottomIndexHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): NeoFlip2EditionBottomIndexHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.it_neoflip2_horizontal, parent, false)
        return NeoFlip2EditionBottomIndexHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlip2EditionBottomIndexHolder, position: Int) {

        val item = lstIndex[position]

        // toString hands the text view a CharSequence whatever type numberPage has.
        holder.txtPage.text = item.numberPage.toString()
        holder.txtTitle.text = item.title

    }

    override fun getItemCount(): Int {
        return lstIndex.size
    }

}
