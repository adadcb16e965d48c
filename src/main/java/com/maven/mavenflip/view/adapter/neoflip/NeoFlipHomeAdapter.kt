/*
 * Binds each edition in lstIssue to a card. Favorite state lives in a local set of (cd, ed) pairs
 * seeded from favoriteList, so the star follows taps at once. Storing the change is left to
 * favoriteToggle, and taps never reload favoriteList.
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
import com.maven.mavenflip.util.DateUtil
import java.util.Date

/**
 * The v1 home's grid: cover, date and a star lit for the editions in favoriteList. A tap on the
 * star flips it and calls favoriteToggle with the new state; a tap on the card calls click.
 */
class NeoFlipHomeAdapter(
    private val lstIssue: List<Issue>,
    favoriteList: List<Issue>,
    private val click: (Issue) -> Unit,
    private val favoriteToggle: (Issue, Boolean) -> Unit,
    @Suppress("UNUSED_PARAMETER") extra: Any?
) : RecyclerView.Adapter<NeoFlipHomeAdapter.Holder>() {

    /**
     * Issue has no equals of its own, so cd and ed pairs let a favorite match an edition object
     * from a different query by value.
     */
    private val favorites = favoriteList.map { it.cd to it.ed }.toMutableSet()

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgCover: ImageView = itemView.findViewById(R.id.imgCover)
        val txtDate: TextView = itemView.findViewById(R.id.txtDate)
        val imgFavorite: ImageView = itemView.findViewById(R.id.imgFavorite)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_home, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val issue = lstIssue[position]
        Glide.with(holder.itemView).load(issue.capaedicao).into(holder.imgCover)
        holder.txtDate.text = DateUtil.formatCoverDate(Date(issue.data))
        holder.itemView.setOnClickListener { click(issue) }
        val key = issue.cd to issue.ed
        // Reads the set each time it runs, so one lambda serves the first bind and every later
        // tap.
        val showFavorite = {
            holder.imgFavorite.setImageResource(
                if (key in favorites) R.drawable.ic_neoflip_favorite_imagem_selected
                else R.drawable.ic_neoflip_favorite_imagem
            )
        }
        showFavorite()
        holder.imgFavorite.setOnClickListener {
            // The set changes before the callback. On an unmarked edition, a tap adds the pair,
            // calls favoriteToggle(issue, true) and lights the star; a second tap removes the pair
            // and calls it with false.
            val favorite = key !in favorites
            if (favorite) favorites.add(key) else favorites.remove(key)
            favoriteToggle(issue, favorite)
            showFavorite()
        }
    }

    override fun getItemCount() = lstIssue.size
}
