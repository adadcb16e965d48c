/*
 * Looks up the title and page number views of one index row once; txtTitle's id comes from
 * br.com.oliberal.R, txtPage's from com.maven.mavenflip.R.
 */
package com.maven.mavenflip.view.adapter.neoflip2

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.oliberal.R

class NeoFlip2EditionBottomIndexHolder(itemView : View) : RecyclerView.ViewHolder(itemView){

    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    var txtPage: TextView = itemView.findViewById(com.maven.mavenflip.R.id.txtPage)

}
