/*
 * Fills the index sheet's page grid from lstPage using the edition-card layout. Each row loads its
 * page image with Glide and is labelled with a page number that counts from one. The options
 * button is hidden because this grid never uses it.
 */
package com.maven.mavenflip.view.adapter.neoflip2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Page

/** The index sheet's page grid; a tap passes that page's position. */
class NeoFlip2EditionBottomPageAdapter(
    private val lstPage: List<Page>,
    private val click: (Int) -> Unit
) : RecyclerView.Adapter<NeoFlip2HorizontalHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = NeoFlip2HorizontalHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip2_horizontal, parent, false)
    )

    override fun onBindViewHolder(holder: NeoFlip2HorizontalHolder, position: Int) {
        Glide.with(holder.itemView.context).load(lstPage[position].image).into(holder.imgCover)
        // Position 0 reads "Página 1". The label counts from one, while click still receives the
        // zero-based position.
        holder.txtTitle.text = "Página ${position + 1}"
        holder.imgOptions.visibility = View.GONE
        // bindingAdapterPosition is read when the tap happens rather than captured at bind, so the
        // index stays right if rows move after binding.
        holder.imgCover.setOnClickListener { click(holder.bindingAdapterPosition) }
    }

    override fun getItemCount() = lstPage.size
}
