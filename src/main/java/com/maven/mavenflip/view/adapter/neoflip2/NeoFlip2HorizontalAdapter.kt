/*
 * Binds the edition cards for the home rows. NeoFlip2HorizontalAdapter inflates the shared
 * horizontal card layout and hands each bind to bindEditionCard, which NeoFlip2ListEditionAdapter
 * reuses. bindEditionCard reads the app's datasourcereadonly store on each bind and on each tap,
 * so the favorite and download icons follow the store rather than any state kept on the card.
 * Downloads go through the app's downloaderController, which receives the card's icon refresh as
 * its callback.
 */
package com.maven.mavenflip.view.adapter.neoflip2

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue

class NeoFlip2HorizontalAdapter(
    private val items: List<Issue>,
    private val click: (Issue) -> Unit
) : RecyclerView.Adapter<NeoFlip2HorizontalHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = NeoFlip2HorizontalHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip2_horizontal, parent, false)
    )

    override fun onBindViewHolder(holder: NeoFlip2HorizontalHolder, position: Int) = holder.run {
        // Unpacks the holder's views so the same bindEditionCard serves both holder types.
        bindEditionCard(items[position], click, imgCover, txtTitle, imgOptions, layoutOptions, imgFavorite, imgShare, imgDownload)
    }

    override fun getItemCount() = items.size
}

/**
 * An edition card, in the home's rows and in the "see more" list: cover and title (a tap calls
 * click), and an options panel with the edition's favorite, share and download.
 */
internal fun bindEditionCard(
    issue: Issue, click: (Issue) -> Unit, imgCover: ImageView, txtTitle: TextView, imgOptions: ImageView,
    layoutOptions: ViewGroup, imgFavorite: ImageView, imgShare: ImageView, imgDownload: ImageView
) {
    val context = imgCover.context
    val app = context.applicationContext as MavenFlipApp
    val store = app.datasourcereadonly
    // An issue without cd returns here, before any view is set, because every store call below
    // needs it.
    val cd = issue.cd ?: return

    Glide.with(context).load(issue.capaedicao).into(imgCover)
    txtTitle.text = issue.titulo
    imgCover.setOnClickListener { click(issue) }

    // Each bind starts with the panel closed, so a recycled card does not keep another edition's
    // open panel.
    layoutOptions.visibility = View.GONE
    imgOptions.setOnClickListener {
        layoutOptions.visibility = if (layoutOptions.visibility == View.GONE) View.VISIBLE else View.GONE
    }

    // Reads the store every time it runs, so calling it again after a toggle shows the new state.
    val showFavorite = {
        imgFavorite.setImageResource(
            if (store.isFavorite(cd, issue.ed)) R.drawable.ic_neoflip_favorite_selected else R.drawable.ic_neoflip_star
        )
    }
    showFavorite()
    imgFavorite.setOnClickListener {
        if (store.isFavorite(cd, issue.ed)) store.deleteFavorite(cd, issue.ed)
        else store.insertFavorite(cd, issue.ed, -1, issue.capaedicao, issue.data, issue.titulo)
        showFavorite()
    }

    imgShare.setOnClickListener {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.otherMsg) + " " + issue.linkshare)
        context.startActivity(Intent.createChooser(intent, "Share using generico"))
    }

    // A downloadStatus of 100 counts as fully stored, and the card then offers removal instead of
    // download.
    val showDownload = {
        imgDownload.setImageResource(
            if (store.getIssue(issue.dbId).downloadStatus == 100) R.drawable.ic_neoflip2_remove_edition else R.drawable.ic_neoflip2_download
        )
    }
    showDownload()
    imgDownload.setOnClickListener {
        // isDownloading is asked of the controller as a whole, not of this issue, so while any
        // download runs, download taps on every card do nothing.
        if (!app.downloaderController.isDownloading()) {
            if (store.getIssue(issue.dbId).downloadStatus == 100) {
                AlertDialog.Builder(context)
                    .setTitle("Edição")
                    .setMessage("Deseja remover a edição?")
                    .setPositiveButton("Sim") { _, _ ->
                        app.deleteIssue(issue.dbId)
                        // Refreshing after deleteIssue turns the icon back to download.
                        showDownload()
                    }
                    .setNegativeButton("Não, vou manter", null)
                    .show()
            } else {
                // Queues the issue and hands over showDownload so the icon can be refreshed from
                // the controller. Until then the platform's system download icon shows.
                app.downloaderController.addIssueforDownload(issue.dbId, showDownload)
                imgDownload.setImageResource(android.R.drawable.stat_sys_download)
            }
        }
    }
}
