/*
 * Looks up a search result row's cover image, title, issue number and hit text once per holder;
 * txtNumber's id comes from com.maven.mavenflip.R, the others from br.com.oliberal.R.
 */
package com.maven.mavenflip.view.adapter.neoflip2

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.oliberal.R

class NeoFlip2EditionSearchViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView){

    var imgCover: ImageView = itemView.findViewById(R.id.imgCover)
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    var txtNumber: TextView = itemView.findViewById(com.maven.mavenflip.R.id.txtNumber)

    var txtText: TextView = itemView.findViewById(R.id.txtText)

}
