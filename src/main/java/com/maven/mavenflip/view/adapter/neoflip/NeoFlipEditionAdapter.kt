package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.maven.mavenflip.model.Page
import kotlin.math.min

/**
 * The reader's pages. Single mode shows a page an item; double mode shows page 0 alone, then the
 * pairs 1-2, 3-4, ... Each page shows its image: the server's URL, or the local file of a
 * downloaded edition. A tap calls onTap.
 */
class NeoFlipEditionAdapter(
    @Suppress("UNUSED_PARAMETER") fragmentManager: FragmentManager,
    private val pages: List<Page>,
    var isDoublePage: Boolean,
    @Suppress("UNUSED_PARAMETER") isPreview: Boolean,
    @Suppress("UNUSED_PARAMETER") isOnline: Boolean,
    private val onTap: () -> Unit
) : PagerAdapter() {

    override fun getCount() = if (isDoublePage) 1 + pages.size / 2 else pages.size

    /** The pages that the item at position shows. */
    fun pagesAt(position: Int): List<Page> =
        if (!isDoublePage || position == 0) listOf(pages[position])
        else pages.subList(2 * position - 1, min(2 * position + 1, pages.size))

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layout = LinearLayout(container.context)
        for (page in pagesAt(position)) {
            val image = ImageView(container.context)
            image.scaleType = ImageView.ScaleType.FIT_CENTER
            image.setOnClickListener { onTap() }
            Glide.with(image).load(page.image).into(image)
            layout.addView(image, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        container.addView(layout)
        return layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)

    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun getItemPosition(item: Any) = POSITION_NONE
}
