/*
 * Looks up the views of a horizontal item once, at construction: a cover image, a title, an
 * options icon with its options container, and favorite, share and download icons. Each id must
 * exist in the inflated layout, because a null result cannot be assigned to these non-null
 * properties.
 */
package com.maven.mavenflip.view.adapter.neoflip2

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.oliberal.R

class NeoFlip2HorizontalHolder(itemView : View) : RecyclerView.ViewHolder(itemView){

    var imgCover: ImageView = itemView.findViewById(R.id.imgCover)
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)

    var imgOptions: ImageView = itemView.findViewById(com.maven.mavenflip.R.id.imgOptions)
    /**
     * Typed as ViewGroup, so any container class in the layout fits.
     */
    var layoutOptions: ViewGroup = itemView.findViewById(com.maven.mavenflip.R.id.layoutOptions)
    var imgFavorite: ImageView = itemView.findViewById(R.id.imgFavorite)
    var imgShare: ImageView = itemView.findViewById(R.id.imgShare)
    var imgDownload: ImageView = itemView.findViewById(R.id.imgDownload)

}
