/*
 * Builds the home screen from MavenFlipApp's read-only data source. The first publication gets a
 * featured latest issue with its cover, texts, an options toggle and up to four older issues; each
 * further publication gets an inflated row of up to four issues. setup runs from onViewCreated and
 * again on every sticky EventUpdatedCompleted, and the EventBus registration lasts from onCreate
 * to onDestroy. See-more links open NeoFlip2ListEditionFragment through NeoFlip2MainActivity, and
 * tapping an issue opens NeoFlip2EditionActivity.
 */
package com.maven.mavenflip.view.fragment.neoflip2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.facebook.FacebookSdk
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.events.EventUpdatedCompleted
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2EditionActivity
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2MainActivity
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2HorizontalAdapter

import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

internal class NeoFlip2HomeFragment : Fragment() {

    private var txtHomeLastEdition: TextView? = null
    private var txtHomeLastEditionTitleMagazine: TextView? = null
    private var txtHomeLastEditionTitleEdition: TextView? = null
    private var txtHomeLastEditionTitleEditionNumber: TextView? = null
    private var txtLastEditionMagazineDescription: TextView? = null
    private var recyclerLastEditions: RecyclerView? = null
    private var btnOpen: Button? = null
    private var layoutMain: ViewGroup? = null
    private var layoutOptions: ViewGroup? = null
    private var imgCoverOptions: ImageButton? = null
    private var txtSeeMore: TextView? = null

    /**
     * Caches child views of the inflated layout. Any id that is missing from the layout leaves its
     * field null, and setup checks each one for null before using it.
     */
    private fun setObjects(view: View) {
        txtHomeLastEdition = view.findViewById(R.id.txtLastEdition)
        txtHomeLastEditionTitleMagazine = view.findViewById(R.id.txtLastEditionTitleMagazine)
        txtHomeLastEditionTitleEdition = view.findViewById(R.id.txtLastEditionTitleEdition)
        txtHomeLastEditionTitleEditionNumber = view.findViewById(R.id.txtLastEditionTitleEditionNumber)
        txtLastEditionMagazineDescription = view.findViewById(R.id.txtLastEditionMagazineDescription)
        btnOpen = view.findViewById(R.id.btnOpen)
        recyclerLastEditions = view.findViewById(R.id.recyclerLastEditions)
        layoutMain = view.findViewById(R.id.layoutMain)
        imgCoverOptions = view.findViewById(R.id.imgOptions)
        layoutOptions = view.findViewById(R.id.layoutOptions)
        txtSeeMore = view.findViewById(R.id.txtSeeMore)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        txtSeeMore = null
        layoutOptions = null
        imgCoverOptions = null
        layoutMain = null
        recyclerLastEditions = null
        txtHomeLastEdition = null
        txtHomeLastEditionTitleMagazine = null
        txtHomeLastEditionTitleEdition = null
        txtHomeLastEditionTitleEditionNumber = null
        txtLastEditionMagazineDescription = null
        btnOpen = null
    }

    /**
     * Registering this early means an already posted sticky event is delivered at once, possibly
     * before onCreateView. That is why setup checks that a view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_neo_flip2_home, container, false)
        setObjects(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    /**
     * Because the subscription is sticky, the last EventUpdatedCompleted is replayed on
     * registration. Each new one re-runs setup on the main thread to refresh the screen after a
     * data update.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventUpdatedCompleted?) = setup()

    /**
     * The first entry of allPublish drives the featured section, and the remaining entries drive
     * the extra rows. allPublish must not be empty, because element 0 is read unconditionally.
     */
    private fun setup() {
        val application = requireActivity().applicationContext as MavenFlipApp
        val lstPublish = application.datasourcereadonly.allPublish
        val publish = lstPublish[0]
        val lstEditions = application.datasourcereadonly.getAllIssue(publish.cd)
        // a sticky event can arrive before the view is created
        if (view != null && view!!.findViewById<ImageView?>(R.id.imgCover) != null && lstEditions.size > 0) {
            // The first issue returned by getAllIssue is treated as the latest one. Glide loads
            // its cover, and its fields fill the header texts.
            val issue = lstEditions[0]
            val imgCapa = requireView().findViewById<ImageView>(R.id.imgCover)
            Glide.with(requireContext()).asBitmap().load(issue.capaedicao).into(imgCapa)

            if (txtHomeLastEdition != null)
                txtHomeLastEdition!!.text = issue.titulo
            val txtLastEditionTitle = requireView().findViewById<TextView>(R.id.txtLastEditionTitleMagazine)
            txtLastEditionTitle.text = publish.titulo
            if (txtHomeLastEditionTitleEdition != null)
                // issue.data is passed to Date(long), so it is read as epoch milliseconds.
                txtHomeLastEditionTitleEdition!!.text = DateUtil.formatMonthExtendedYear(Date(issue.data))
            if (txtHomeLastEditionTitleEditionNumber != null)
                txtHomeLastEditionTitleEditionNumber!!.text = "N°: ${issue.numero}"
            if (txtLastEditionMagazineDescription != null)
                txtLastEditionMagazineDescription!!.text = publish.sobre

            // Tapping the options icon toggles layoutOptions between GONE and VISIBLE, while
            // tapping the options layout itself only hides it.
            if (imgCoverOptions != null)
                imgCoverOptions!!.setOnClickListener {
                    if (layoutOptions != null)
                        layoutOptions!!.visibility = if (layoutOptions!!.visibility == View.GONE) View.VISIBLE else View.GONE
                }

            val options = layoutOptions
            if (options != null)
                options.setOnClickListener {
                    if (options.visibility == View.VISIBLE)
                        options.visibility = View.GONE
                }
            if (txtSeeMore != null)
                txtSeeMore!!.setOnClickListener { showSeeMore(publish.cd) }

            if (btnOpen != null)
                btnOpen!!.setOnClickListener { NeoFlip2EditionActivity.openEdition(requireContext(), publish.cd, issue.ed) }

            //removendo a última edição
            lstEditions.removeAt(0)

            //pegando primeiras 4 edições
            val lastEditions = lstEditions.subList(0, if (lstEditions.size >= 4) 4 else lstEditions.size)
            // The featured issue has already been removed, so at most four of the remaining issues
            // go to the horizontal list. For example, 6 issues leave 5, of which the first 4 are
            // shown, and 1 issue leaves an empty list. subList is a view of lstEditions, not a
            // copy.
            if (recyclerLastEditions != null)
                recyclerLastEditions!!.adapter = NeoFlip2HorizontalAdapter(lastEditions) { goToEdition(publish.cd, it.ed) }
            if (recyclerLastEditions != null)
                recyclerLastEditions!!.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        }

        val inflater = FacebookSdk.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Rows of an earlier setup are removed first, so each publication shows once.
        layoutMain?.let { main -> main.children.filter { it.id == R.id.layoutEditions }.toList().forEach(main::removeView) }
        // Each publication from index 1 onward gets one inflated row. With a single publication,
        // 1..<1 is empty and no rows are added. Each row's see-more link is tagged with its
        // publication cd, and the listener reads the cd back from the tag.
        for (i in 1..<lstPublish.size) {
            val publishLocal = lstPublish[i]
            val issuesLocal = application.datasourcereadonly.getAllIssue(publishLocal.cd)

            val layout = inflater.inflate(R.layout.view_neoflip2_home_editions, null)
            val txtMagazineName: TextView = layout.findViewById<TextView>(R.id.txtTitleLastedEditions)
            val recyclerLastEditions: RecyclerView = layout.findViewById(R.id.recyclerLastEditions)
            val seeMore: TextView = layout.findViewById<TextView>(R.id.txtSeeMore)

            txtMagazineName.text = publishLocal.titulo
            seeMore.tag = publishLocal.cd
            seeMore.setOnClickListener { showSeeMore(it.tag as String) }
            // No issue is dropped for these publications, so the first issues are shown, up to
            // four; for example, 2 issues show 2.
            val items = issuesLocal.subList(0, if (issuesLocal.size >= 4) 4 else issuesLocal.size)
            recyclerLastEditions.adapter = NeoFlip2HorizontalAdapter(items) {
                goToEdition(publishLocal.cd, it.ed)
            }
            recyclerLastEditions.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
            // If setup ran before the view existed, layoutMain is null and the inflated rows are
            // discarded.
            if (layoutMain != null) layoutMain!!.addView(layout)
        }
    }

    /**
     * Opens the full issue list of publication cd inside the host activity, with cd stored under
     * the "cd" argument key. The cast requires the host to be NeoFlip2MainActivity.
     */
    private fun showSeeMore(cd: String) {
        val activity = requireActivity() as NeoFlip2MainActivity
        val fragment = NeoFlip2ListEditionFragment()
        val b = Bundle()
        b.putSerializable("cd", cd)
        fragment.arguments = b
        activity.showFragment(fragment)
        activity.setNavigationBack()
    }

    /**
     * Used by the horizontal lists; it does the same thing as the featured Open button, for any cd
     * and ed pair.
     */
    private fun goToEdition(cd: String, ed: String) = NeoFlip2EditionActivity.openEdition(requireContext(), cd, ed)
}
