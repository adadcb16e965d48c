/*
 * Lists search results for one issue, each row showing the page thumbnail stored on the device,
 * the hit text with the keyword emphasized, the title and the issue number, and passing the tapped
 * item to fncClick. onCreateViewHolder saves the parent's context, and onBindViewHolder reads it,
 * so binding needs at least one holder created first.
 */
package com.maven.mavenflip.view.adapter.neoflip2

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflip.LibrarySearchItem

class NeoFlip2EditionSearchAdapter(
    private val keyWord: String,
    private val issue: Issue,
    private val lstText: List<LibrarySearchItem>,
    private val fncClick: (LibrarySearchItem) -> (Unit)

) :
    RecyclerView.Adapter<NeoFlip2EditionSearchViewHolder>() {

    /**
     * Null until the first onCreateViewHolder; while it is null, onBindViewHolder sets only the
     * click listener.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): NeoFlip2EditionSearchViewHolder {
        context = parent.context
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.it_neoflip2_editon_search, parent, false)
        return NeoFlip2EditionSearchViewHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlip2EditionSearchViewHolder, position: Int) {

        val item = lstText[position]

        // The position goes into the view tag and is read back when clicked, so a tap resolves the
        // item from the position of the row's latest bind.
        holder.itemView.tag = position
        holder.itemView.setOnClickListener {
            val item = lstText[it.tag as Int]
            fncClick(item)
        }

        context?.let {

            // Thumbnail of the page stored locally for this issue and edition
            val thumbPath =
                "${it.filesDir}/${issue.cd}/${item.ed}/${item.pageId}THUMB"

            Glide
                .with(it)
                .load(thumbPath)
                .into(holder.imgCover)

            holder.txtText.text = getTextSpannable(item.text)

            holder.txtTitle.text = item.title
            holder.txtNumber.text = "Nr°:${issue.numero}"

        }

    }

    override fun getItemCount(): Int {
        return lstText.size
    }

    // Strips the search markup and highlights every case-insensitive occurrence of the keyword
    private fun getTextSpannable(textSearch: String): SpannableString {

        val text = textSearch.replace("\n", " ").replace("<em>","").replace("</em>","")
        val wordtoSpan = SpannableString(text)

        // Without this check the loop could not end: searching for an empty string succeeds at
        // every index, including past the end of the text.
        if (keyWord.isEmpty()) return wordtoSpan

        var startIndex = -1

        // Each search starts one past the previous match start, so overlapping hits count; for
        // "Bola e bola" and keyword "bola" it finds 0, then 7, then -1, giving spans [0,4) and
        // [7,11).
        while (text.uppercase().indexOf(keyWord.uppercase(), startIndex + 1).also {
                startIndex = it
            } > -1 ) {

            wordtoSpan.setSpan(RelativeSizeSpan(1.1f), startIndex, startIndex + keyWord.length, 0)

            val boldSpan = StyleSpan(Typeface.BOLD)
            wordtoSpan.setSpan(boldSpan, startIndex, startIndex + keyWord.length, 0)
        }

        return wordtoSpan

    }

}
