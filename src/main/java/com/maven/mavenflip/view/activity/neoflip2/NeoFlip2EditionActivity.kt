/*
 * Shows one edition as a swipeable page reader. A custom toolbar lets the user favorite the
 * current page, share the edition, and download or remove it, and a bottom bar opens an index
 * sheet or a search screen. onCreate binds views and wires listeners, then loadData fills model
 * from the local data source or from IssueViewModel LiveData, and completeLoad installs the page
 * adapter and refreshes the toolbar icons. The "ed" and "cd" extras set by openEdition are read
 * again by several handlers. Sticky EventBus download events update model's downloadStatus, and
 * rotation switches the adapter between single- and double-page mode and remaps the current
 * position.
 */
package com.maven.mavenflip.view.activity.neoflip2

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2

import br.com.oliberal.R as AppR
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.CustomViewPager
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipEditionAdapter
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2EditionBottomAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NeoFlip2EditionActivity: AppCompatActivity() {

    /**
     * The edition being read. It stays null until a loadData path delivers it, and every handler
     * checks it first, so taps before then do nothing.
     */
    private var model: Issue? = null
    /**
     * True only when pages came through IssueViewModel instead of the local store; it is passed to
     * the page adapter in completeLoad.
     */
    private var isOnline: Boolean = false
    /**
     * Last search term and vertical position returned by the search screen, sent back with the
     * next search launch.
     */
    private var searchWord: String? = null
    private var searchY: Int? = null
    private var viewPager: CustomViewPager? = null
    private var imgBannerTop: ImageView? = null
    private var imgBannerBottom: ImageView? = null
    private var imgBack: ImageView? = null
    private var txtTitle: TextView? = null
    private var bottomBar: BottomNavigationView? = null
    /**
     * Replaced with a new sheet on every openBottomDialog call.
     */
    private var bottomDialog: BottomSheetDialog? = null
    private var btnClose: ImageButton? = null
    private var imgFavorite: ImageButton? = null
    private var imgShare: ImageButton? = null
    private var imgDownload: ImageButton? = null
    /**
     * Registered in setListeners during onCreate, because activity result launchers must be
     * registered before the activity is started.
     */
    private var startForResult: ActivityResultLauncher<Intent>? = null

    companion object {
        /**
         * Puts both values in extras; loadData returns early and leaves the reader empty if either
         * is missing.
         */
        fun openEdition(context: Context, cd: String, ed: String) {
            val intent = Intent(context, NeoFlip2EditionActivity::class.java)
            val bundle = Bundle()
            bundle.putString("ed", ed)
            bundle.putString("cd", cd)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip2_edition)

        // Unregistered in onDestroy. Because the subscription is sticky, the last
        // EventDownloadUpdated posted before creation is delivered right after registering.
        EventBus.getDefault().register(this)

        // Shows only the custom toolbar layout, whose back, title and action buttons loadObjects
        // looks up.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.view_neoflip2_edition_toolbar)
        supportActionBar?.setBackgroundDrawable(ColorDrawable(
            ContextCompat.getColor(this, android.R.color.white)
        ))

        // Order matters: views must be bound before setListeners attaches to them, and loadData
        // may call completeLoad synchronously for a downloaded edition.
        loadObjects()
        setListeners()
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        viewPager = null
        imgBannerTop = null
        imgBannerBottom = null
        imgBack = null
        txtTitle = null
        bottomBar = null
        btnClose = null
        bottomDialog = null
        imgFavorite = null
        imgShare = null
        imgDownload = null
        startForResult = null
    }

    private fun loadObjects() {
        // Some ids come from AppR and others from R; using the wrong class makes findViewById
        // return null, and the null-checked fields then silently skip their work.
        viewPager = findViewById(AppR.id.viewPager)
        imgBannerTop = findViewById(R.id.imgBannerTop)
        imgBannerBottom = findViewById(R.id.imgBannerBottom)
        imgBack = findViewById(AppR.id.imgBack)
        txtTitle = findViewById(AppR.id.txtTitle)
        bottomBar = findViewById(R.id.bottomBar)
        btnClose = findViewById(R.id.btnClose)
        imgFavorite = findViewById(AppR.id.imgFavorite)
        imgShare = findViewById(AppR.id.imgShare)
        imgDownload = findViewById(AppR.id.imgDownload)
    }

    private fun loadData() {
        val ed: String = this.intent.extras?.getString("ed") ?: return
        val cd: String = this.intent.extras?.getString("cd") ?: return
        val datasourcereadonly = (application as MavenFlipApp).datasourcereadonly
        // The issue stored locally, or null. The branches below use local pages, fetch pages for a
        // known issue, or fetch the whole issue.
        val edition = datasourcereadonly.getIssueByEd(ed)
        if (edition != null) {
            // 100 marks a finished download (the percent carried by EventDownloadUpdated), so
            // pages and indexes are read from the local store by dbId.
            if (edition.downloadStatus == 100) {
                edition.apply {
                    pages = datasourcereadonly.getAllPage(dbId, false)
                    indexes = datasourcereadonly.getAllIndex(dbId)
                }
                model = edition
                completeLoad()
            } else {
                // The issue is known locally but not fully downloaded, so its metadata is kept and
                // only pages and indexes are fetched by cd and ed.
                val viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(this.application).create(IssueViewModel::class.java)
                // The observer is bound to this activity's lifecycle. A null result is ignored,
                // leaving model unset and the pager empty.
                viewModel.getPages(cd, ed).observe(this,  {
                    if (it != null) {
                        // Must be set before completeLoad, since the adapter constructor reads it.
                        isOnline = true
                        edition.apply {
                            pages = it.pages
                            indexes = it.indexes
                        }
                        model = edition
                        completeLoad()
                    }
                })
            }
        } else {
            // Nothing is stored locally, so the whole issue comes from the view model.
            val viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(this.application).create(IssueViewModel::class.java)
            viewModel.getIssueFull(cd, ed).observe(this, {
                if (it != null) {
                    isOnline = true
                    model = it
                    completeLoad()
                }
            })
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        viewPager?.apply {
            // The NeoFlipEditionAdapter installed by completeLoad; before it, completeLoad reads the
            // new orientation itself. Its mode follows orientation, so landscape means double-page.
            val adapter = (this.adapter as? NeoFlipEditionAdapter ?: return).apply {
                isDoublePage = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
            }

            // Position in the old mode's numbering; it is converted below.
            var currentIndex = this.currentItem

            // When entering landscape, this steps back past pages whose image ends in ".zip". For
            // example, if pages[4] is such a page and pages[3] is not, currentIndex becomes 3.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                model?.pages?.let {
                    var page = it[currentIndex]
                    while (page.image.endsWith(".zip")) {
                        page = it[--currentIndex]
                    }
                }
            }

            // Positions 0 and 1 keep the same number in both modes. Going to double mode, single 4
            // gives 2+0=2 and 5 gives 2+1=3. Going back to single, double 3 gives 5 and 2 gives 3.
            // So 5 round-trips to 5, but 4 returns as 3.
            if (currentIndex > 1) {
                currentIndex = if (adapter.isDoublePage) {
                    (currentIndex / 2) + (currentIndex % 2)
                } else {
                    (currentIndex * 2) - 1
                }
            }

            // Double-page mode always hides both banners, and single mode shows them again,
            // overriding any earlier tap toggle.
            imgBannerTop?.visibility = if (adapter.isDoublePage) View.GONE else View.VISIBLE
            imgBannerBottom?.visibility = if (adapter.isDoublePage) View.GONE else View.VISIBLE

            // Setting the adapter again makes the pager rebuild its pages for the new mode before
            // the remapped position is applied.
            this.adapter = adapter
            this.currentItem = currentIndex
        }
    }

    /**
     * Sets the mode only at first load; after that, onConfigurationChanged keeps the adapter's
     * flag in step.
     */
    private fun isDoublePage() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    private fun completeLoad() {
        model?.let {
            // In single-page mode a tap on a page toggles both banners
            viewPager?.adapter = NeoFlipEditionAdapter(supportFragmentManager, it.pages, isDoublePage(), false, isOnline) {
                viewPager?.let { pager ->
                    val isDoublePage = (pager.adapter as NeoFlipEditionAdapter).isDoublePage
                    // In double-page mode the tap does nothing, so the banners stay hidden.
                    if (!isDoublePage) {
                        imgBannerTop?.let { imgTop ->
                            imgBannerBottom?.let { imgBottom ->
                                val isHidden = imgTop.visibility == View.VISIBLE

                                // isHidden is true when the banners are currently visible, so
                                // VISIBLE becomes GONE and GONE becomes VISIBLE.
                                imgTop.visibility = if (isHidden) View.GONE else View.VISIBLE
                                imgBottom.visibility = if (isHidden) View.GONE else View.VISIBLE
                            }
                        }
                    }
                }
            }
            txtTitle?.text = it.titulo
        }

        // Sets the star for the pager's current position once the adapter exists; onPageSelected
        // updates it on later swipes.
        viewPager?.currentItem?.let {
            setImageFavorite(it)
        }
        setImageDownload()
    }

    private fun setImageDownload() {
        imgDownload?.let { img ->
            model?.let {
                (img.drawable as? AnimationDrawable)?.stop()
                // Stops the animation the download click may have started. Status 100 shows the
                // remove icon and anything else shows the download icon.
                img.setImageDrawable(
                    ContextCompat.getDrawable(this, if (it.downloadStatus == 100) R.drawable.ic_neoflip2_remove_edition else R.drawable.ic_neoflip2_download)
                )
            }
        }
    }

    /**
     * Runs on the main thread. Every event stores its percent in model, but the icon changes only
     * at 100. If model is still null, the percent is dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEvent(event: EventDownloadUpdated?) {
        if (event != null) {
            model?.downloadStatus = event.percent
            if (event.percent == 100) {
                setImageDownload()
            }
        }
    }

    /**
     * Indexes model.pages with pos and shows the filled star if that page is a stored favorite for
     * this cd and edition, or the plain star otherwise.
     */
    private fun setImageFavorite(pos: Int) {
        val cd = this.intent.extras?.getString("cd") ?: return
        model?.let {
            imgFavorite?.apply {
                val page = it.pages[pos]
                val datasourcereadonly = (application as MavenFlipApp).datasourcereadonly
                setImageDrawable(
                    ContextCompat.getDrawable(this@NeoFlip2EditionActivity,
                        if (datasourcereadonly.isFavorite(cd, it.ed, page.pageId)) R.drawable.ic_neoflip_favorite_selected
                        else R.drawable.ic_neoflip_star
                    )
                )
            }
        }
    }

    private fun setListeners() {

        // Only onPageSelected acts, keeping the star in step with the visible page.
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                setImageFavorite(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        imgDownload?.setOnClickListener {
            this.model?.let { edition ->
                val app = application as MavenFlipApp
                // Taps are ignored while the download controller reports a download in progress.
                if (!app.downloaderController.isDownloading()) {
                    // For a finished download, asks for confirmation, then deletes by dbId and
                    // resets the status to 0, so the icon and the next tap switch back to
                    // downloading.
                    if (edition.downloadStatus == 100) {
                        AlertDialog.Builder(this)
                            .setTitle("Edição")
                            .setMessage("Deseja remover a edição?")
                            .setPositiveButton("Sim") { _, _ ->
                                app.deleteIssue(edition.dbId)
                                edition.downloadStatus = 0
                                setImageDownload()
                            }
                            .setNegativeButton("Não, vou manter") { _, _ ->

                            }
                            .setCancelable(false)
                            .show()
                    } else {
                        // Queues the download. The button then shows the animated system download
                        // drawable until an event with percent 100 makes setImageDownload stop it.
                        app.downloaderController.addIssueforDownload(edition.dbId)

                        (it as ImageButton).setImageDrawable(ContextCompat.getDrawable(this, android.R.drawable.stat_sys_download))
                        (it.drawable as AnimationDrawable).start()
                    }
                }
            }
        }

        // Toggles the favorite for the pager's current position, writing through the data source
        // and swapping the icon directly instead of calling setImageFavorite.
        imgFavorite?.setOnClickListener { btnFav ->
            this.model?.let { edition ->
                this.intent.extras?.getString("cd")?.let { cd ->
                    viewPager?.let { pager ->
                        val page = edition.pages[pager.currentItem]

                        val datasourcereadonly = (application as MavenFlipApp).datasourcereadonly
                        if (datasourcereadonly.isFavorite(cd, edition.ed, page.pageId)) {
                            datasourcereadonly.deleteFavorite(cd, edition.ed, page.pageId)
                            (btnFav as ImageButton).setImageDrawable(
                                ContextCompat.getDrawable(
                                    this@NeoFlip2EditionActivity,
                                    R.drawable.ic_neoflip_star
                                )
                            )
                        } else {
                            // Stores the edition's cover, date and title along with the page id.
                            datasourcereadonly.insertFavorite(cd, edition.ed, page.pageId, edition.capaedicao, edition.data, edition.titulo)
                            (btnFav as ImageButton).setImageDrawable(
                                ContextCompat.getDrawable(
                                    this@NeoFlip2EditionActivity,
                                    R.drawable.ic_neoflip_favorite_selected
                                )
                            )
                        }
                    }
                }
            }
        }

        imgShare?.setOnClickListener {
            this.model?.let {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                // Text is the otherMsg string resource, a space, then the edition's share link.
                intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.otherMsg) + " " + it.linkshare)
                startActivity(Intent.createChooser(intent, "Share using generico"))
            }
        }

        // Glide loads both banner images with requests bound to this activity's lifecycle.
        imgBannerTop?.let {
            Glide.with(this)
                .load("https://tpc.googlesyndication.com/simgad/2018872802798487433")
                .into(it)
        }

        imgBannerBottom?.let {
            Glide.with(this)
                .load("https://s0.2mdn.net/simgad/12070369646084702332")
                .into(it)
        }

        imgBack?.setOnClickListener {
            // Going through the dispatcher lets any registered back callbacks run before the
            // activity finishes.
            onBackPressedDispatcher.onBackPressed()
        }

        // Acts only on RESULT_OK carrying a search word. It remembers the word and position, then
        // moves the pager to the page with the returned pageId.
        this.startForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.let { data ->
                    val pageId = data.getIntExtra("pageId", -1)
                    val searchWord = data.getStringExtra("searchWord")

                    if (searchWord != null) {
                        val searchY = data.getIntExtra("searchY", -1)
                        this.searchWord = searchWord
                        this.searchY = searchY

                        model?.let {
                            var index = -1

                            // Linear search for the first page whose pageId matches.
                            for ((i, page) in it.pages.withIndex()) {
                                if (page.pageId == pageId) {
                                    index = i
                                    break
                                }
                            }

                            viewPager?.currentItem = index
                        }
                    }
                }
            }
        }

        // Returning true marks the tapped item as selected.
        bottomBar?.setOnNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.nav_edition_index -> openBottomDialog()
                // Launches search for this edition through the result launcher, so the chosen hit
                // comes back to the handler registered above.
                R.id.nav_edition_search -> {
                    this.intent.extras?.getString("ed")?.let { ed ->
                        this.intent.extras?.getString("cd")?.let { cd ->
                            val intent = Intent(this, NeoFlip2EditionSearchActivity::class.java)
                            intent.putExtras(Bundle().apply {
                                putString("ed", ed)
                                putString("cd", cd)
                                // Added only after an earlier search returned them, so the first
                                // search starts without a term.
                                searchWord?.let { putString("searchWord", it) }
                                searchY?.let { putInt("searchY", it) }
                            })
                            startForResult?.launch(intent)
                        }
                    }
                }
            }
            true
        }
    }

    /**
     * Builds a fresh sheet on each call. It has two tabs, 0 for the index and 1 for the pages,
     * both backed by copies of the edition's lists.
     */
    private fun openBottomDialog() {
        bottomDialog = BottomSheetDialog(this).apply {
            setContentView(R.layout.view_neoflip2_edition_index)
            show()
        }

        bottomDialog?.findViewById<ImageButton>(R.id.btnClose)?.setOnClickListener {
            bottomDialog?.dismiss()
        }

        val tabLayout = bottomDialog?.findViewById<TabLayout>(R.id.tabLayout)
        val viewPager = bottomDialog?.findViewById<ViewPager2>(R.id.viewPagerIndex)

        tabLayout?.let { tabs ->
            viewPager?.let { pagerIndex ->
                this.model?.let { edition ->
                    val listPages = ArrayList(edition.pages)
                    // The copies are handed to the sheet adapter, so it does not share model's
                    // lists.
                    val listIndex = ArrayList(edition.indexes)
                    pagerIndex.adapter = NeoFlip2EditionBottomAdapter(
                        this.supportFragmentManager,
                        this.lifecycle,
                        listPages,
                        listIndex
                    ) { page ->
                        this.viewPager?.let { pager ->
                            pager.currentItem = page
                            // The chosen page number is used directly as the main pager position,
                            // and the sheet then closes.
                            bottomDialog?.dismiss()
                        }
                    }

                    TabLayoutMediator(tabs, pagerIndex) { tab, i ->
                        tab.text = if (i == 0) "Índice" else "Páginas"
                    }.attach()
                }
            }
        }
    }
}
