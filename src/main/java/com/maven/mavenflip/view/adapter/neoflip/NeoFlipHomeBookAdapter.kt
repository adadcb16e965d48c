/*
 * Binds each edition in list to a card showing its cover and title, and passes the tapped edition
 * to click. The list is shown as given, with no sorting or filtering here.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue

/** The v1 home's row of special editions: cover and title; a tap calls click. */
class NeoFlipHomeBookAdapter(
    private val list: List<Issue>,
    private val click: (Issue) -> Unit
) : RecyclerView.Adapter<NeoFlipHomeBookAdapter.Holder>() {

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgCover: ImageView = itemView.findViewById(R.id.imgCover)
        val txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_home_book, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val issue = list[position]
        // Glide loads capaedicao into the cover. Binding a recycled holder starts a new request
        // for that ImageView, which replaces the previous one.
        Glide.with(holder.itemView).load(issue.capaedicao).into(holder.imgCover)
        holder.txtTitle.text = issue.titulo
        holder.itemView.setOnClickListener { click(issue) }
    }

    override fun getItemCount() = list.size
}
