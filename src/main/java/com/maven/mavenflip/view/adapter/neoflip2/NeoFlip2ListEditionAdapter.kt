/*
 * Shows the "see more" list's edition cards with NeoFlip2ListEditionHolder over the same
 * horizontal card layout the home rows use. Each card binds through bindEditionCard, so favorite,
 * share and download act as they do on the home.
 */
package com.maven.mavenflip.view.adapter.neoflip2

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue

/** The "see more" list's edition cards. */
class NeoFlip2ListEditionAdapter(
    private val items: List<Issue>,
    private val click: (Issue) -> Unit
) : RecyclerView.Adapter<NeoFlip2ListEditionHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = NeoFlip2ListEditionHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip2_horizontal, parent, false)
    )

    override fun onBindViewHolder(holder: NeoFlip2ListEditionHolder, position: Int) = holder.run {
        // Passes the holder's views one by one, as bindEditionCard takes views rather than a
        // holder.
        bindEditionCard(items[position], click, imgCover, txtTitle, imgOptions, layoutOptions, imgFavorite, imgShare, imgDownload)
    }

    override fun getItemCount() = items.size
}
