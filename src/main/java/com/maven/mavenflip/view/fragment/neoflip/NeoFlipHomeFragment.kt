/*
 * Builds the home screen from the issues held by IssueViewModel. Special issues go into a
 * horizontal book row, the first remaining issue becomes the featured cover with its open,
 * favorite, club and text-mode buttons, and up to ten more fill a grid. createView runs when the
 * view is created, on swipe-to-refresh and on each EventUpdatedCompleted received through
 * EventBus, which is registered in onCreateView. A loading overlay stays up until loadCount
 * reaches 2. Opening an issue goes to the CPF login when the user is not logged in and the issue
 * is not free, and to the edition screen otherwise.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.text.TextPaint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.events.EventUpdatedCompleted
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipClubActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginCpfActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipSubjectActivity
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2EditionActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipHomeAdapter
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipHomeBookAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Date
import java.util.Locale

class NeoFlipHomeFragment : Fragment() {


    /**
     * Counts load signals toward hiding the overlay. If the app is not loading issues,
     * onViewCreated adds 1 and its verifyFinishLoad adds 1, so the count is 2 and the overlay
     * hides at once. If the app is loading, the count stops at 1 until an EventUpdatedCompleted
     * adds the second.
     */
    private var loadCount = 0
    /**
     * Scroll offset of the main scroll view, saved when the book row expands to a grid and
     * restored when it collapses.
     */
    private var lastTopScroll = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Phones are locked to portrait, and tablets are left free to rotate, which is why
        // spanCount has a landscape case only for tablets.
        requireActivity().requestedOrientation =
            if(DeviceUtil.isTablet(requireContext())) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        EventBus.getDefault().register(this)
        return inflater.inflate(R.layout.fragment_neo_flip_home, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Balances the register in onCreateView, so events reach the fragment only while its
        // view exists.
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        requireView().findViewById<RelativeLayout>(R.id.progressBar)?.visibility = View.VISIBLE

        // When no load is running, no completion event will come, so this stands in for it.
        if(!(requireActivity().application as MavenFlipApp).loadingIssues)
            ++loadCount

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeHome)?.apply {
            setOnRefreshListener {
                createView()
            }
        }

        if(DeviceUtil.isTablet(requireContext())){
            // These widths are in pixels because layout params take pixels.
            requireView().findViewById<Button>(R.id.btnOpenEdition).layoutParams.width = 500
            requireView().findViewById<Button>(R.id.btnCardClub).layoutParams.width = 500
        }else{
            // On phones the club button's text is fitted to its width, which is only known after
            // the first layout pass.
            requireView().findViewById<Button>(R.id.btnCardClub).also { btn ->
                btn.viewTreeObserver.addOnGlobalLayoutListener (
                    object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            // The listener removes itself first, so the fitting runs once and
                            // resizing the text does not trigger it again.
                            btn.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            val maxTextSize = stretchButton()
                            // stretchButton returns pixels, but the textSize setter takes sp, so
                            // the value is divided by scaledDensity. For example, 42 px at a
                            // scaledDensity of 3 gives 14 sp.
                            requireView().findViewById<Button>(R.id.btnCardClub).textSize =
                                maxTextSize / requireContext().resources.displayMetrics.scaledDensity
                        }
                    })
            }
        }

        createView()
        verifyFinishLoad()
    }

    /**
     * Measures the tight pixel bounds of the drawn glyphs in Roboto at the given size, not the
     * advance width, so it can come out slightly narrower than the space the text takes.
     */
    fun String.getWidth(context: Context, fontSize : Float): Float {
        with(TextPaint()) {
            textSize = fontSize
            typeface = ResourcesCompat.getFont(context, R.font.roboto)
            return Rect().also { bounds ->
                getTextBounds(this@getWidth, 0, this@getWidth.length, bounds)
            }.width().toFloat()
        }
    }

    /**
     * Lowers the club button's text size 1 px at a time until the text fits within 55% of the
     * button width. For example, on a 400 px button the limit is 220, so text 250 px wide at 42 px
     * steps down until it is 220 or less. If the text already fits, the starting size is returned
     * unchanged.
     */
    private fun stretchButton(): Float{
        var textSize =  requireView().findViewById<Button>(R.id.btnCardClub).textSize
        var textWidth = requireView().findViewById<Button>(R.id.btnCardClub).text.toString().getWidth(requireContext(), textSize)
        val maxWidth = (requireView().findViewById<Button>(R.id.btnCardClub).width * .55).toInt()
        while(textWidth > maxWidth) {
            textSize -= 1f
            textWidth = requireView().findViewById<Button>(R.id.btnCardClub).text.toString().getWidth(requireContext(), textSize)
        }
        return textSize
    }

    private fun verifyFinishLoad() {
        ++loadCount
        // The check is for exactly 2, so any later signals leave the overlay as it is.
        if (loadCount == 2) {
            requireView().findViewById<RelativeLayout>(R.id.progressBar)?.visibility = View.GONE
        }
    }

    private fun isFree(issue: Issue): Boolean{
        // The access value is lowercased before the comparison, so this matches only if the
        // free-access string resource is itself lowercase.
        return issue.acesso.lowercase(Locale.getDefault()) == getString(R.string.type_access_free)
    }

    /**
     * The event is delivered on the main thread, so createView can change views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(@Suppress("UNUSED_PARAMETER") event: EventUpdatedCompleted?) {
       Log.d("Debug", "EventUpdatedCompleted ")
       // The isAdded check skips the rebuild when the fragment is no longer attached to its
       // activity.
       if (isAdded) createView()
        // Counts toward loadCount; events come only while the view exists.
        verifyFinishLoad()
    }

    /**
     * ed is null when the login comes from the club or text-mode buttons, and pageId is put in the
     * extras only when one is given.
     */
    private fun openLogin(ed: String?, pageId: Int?){

        val intent = Intent(context, NeoFlipLoginCpfActivity::class.java)

        val b = Bundle()
        b.putString("ed", ed)
        pageId?.let {
            b.putInt("pageId", it)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtras(b)
        startActivity(intent)
    }

    private fun createView() {
        // Calling create on the factory builds a new IssueViewModel each time, not one kept by a
        // ViewModelStore.
        val viewModelIssue = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
            .create(IssueViewModel::class.java)
        // The copy lets the removals below leave the view model's list untouched.
        val lstIssue = ArrayList(viewModelIssue.issues)
        // With no issues only the empty grid is built, which also ends the refresh animation.
        if(lstIssue.isEmpty()) {
            createRecycler(lstIssue)
            return
        }
        //region Book
        val lstBook = lstIssue.filter { it.especial == "S" }
        createRecyclerBook(lstBook)
        //endregion


        lstIssue.removeAll(lstBook.toSet())
        // With only special issues there is no featured issue, and the grid is empty.
        if(lstIssue.isEmpty()) {
            createRecycler(lstIssue)
            return
        }

        // The first remaining one is the featured issue, and it is removed before the grid is
        // built.
        val issue = lstIssue[0]

        // The cover, the open button and the favorite icon are set up only while a context exists.
        context?.let { ctx ->
            val drawOpenEdition = ContextCompat.getDrawable(ctx, R.drawable.ic_neoflip_open_edition)
                ?.apply {
                    // setCompoundDrawables draws only within the bounds set here, a 50 by 40 px
                    // box starting 30 px in.
                    setBounds( 30, 0, 80, 40)
                }

            requireView().findViewById<Button>(R.id.btnOpenEdition)?.let { btn  ->
                btn.setCompoundDrawables(drawOpenEdition, null, null, null)
                btn.setOnClickListener {
                    // A login is required only when the user is not logged in and the issue is not
                    // free. Otherwise the edition opens.
                    if(!(requireActivity().application as MavenFlipApp).isLogin() && !isFree(issue))
                        openLogin(issue.ed, null)
                    else
                        openEdition(issue.ed, null)
                }
                requireView().findViewById<Button>(R.id.btnOpenEdition)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.neoFlipCorHintBotaoPadrao))
            }

            requireView().findViewById<ImageView>(R.id.imgCover)?.let { imgCover ->
                imgCover.setOnClickListener {
                    if(!(requireActivity().application as MavenFlipApp).isLogin() && !isFree(issue))
                        openLogin(issue.ed, null)
                    else
                        openEdition(issue.ed, null)
                }
                // Passing the fragment to Glide ties the image load to the fragment's lifecycle.
                Glide
                    .with(this)
                    .load(issue.capaedicao)
                    .into(imgCover)
            }

            // Keeps the favorite icon drawn above the cover image.
            requireView().findViewById<ImageView>(R.id.imgFavorite)?.bringToFront()

        }

        requireView().findViewById<TextView>(R.id.txtDate)?.let {
            // Date(Long) reads issue.data as epoch milliseconds.
            it.text = DateUtil.formatCoverDate(Date(issue.data))

        }

        // The underline flag is added with OR, so rebuilding the view on refresh does not change
        // it.
        requireView().findViewById<TextView>(R.id.lblSeeAll)?.let { lblSeeAll ->
            lblSeeAll.paintFlags = lblSeeAll.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            lblSeeAll.setOnClickListener {

                // A null tag means the book row is collapsed. Expanding turns the row into a grid
                // and remembers the scroll position, and collapsing makes it a horizontal list
                // again.
                if(lblSeeAll.tag == null) {

                    lblSeeAll.text = "Ver Menos"
                    lblSeeAll.tag = 1

                    requireView().findViewById<RecyclerView>(R.id.recyclerBooksEdition)?.let {
                        it.layoutManager = GridLayoutManager(requireContext(), spanCount)

                    }

                    requireView().findViewById<NestedScrollView>(R.id.scrollViewMain)?.let { svMain ->
                        lastTopScroll = svMain.scrollY
                    }


                }else{
                    lblSeeAll.text = "Ver Mais"
                    lblSeeAll.tag = null

                    requireView().findViewById<RecyclerView>(R.id.recyclerBooksEdition)?.run {
                        layoutManager = LinearLayoutManager(this@NeoFlipHomeFragment.context, LinearLayoutManager.HORIZONTAL, false)

                        // The scroll is posted so that it runs after the row has been laid out
                        // again with its collapsed height.
                        requireView().findViewById<NestedScrollView>(R.id.scrollViewMain)?.let { svMain ->
                            svMain.post { svMain.smoothScrollTo(0, lastTopScroll) }
                        }
                    }


                }

            }
        }



        val imgFavorite: ImageView? = requireView().findViewById(R.id.imgFavorite)

        if(imgFavorite != null) {
            val dataSource = (requireActivity().application as MavenFlipApp).datasourcereadonly

            // The double-bang operator throws if the featured issue has no idPublish.
            val publish = dataSource.getPublish(issue.idPublish!!)
            val isFavorite = dataSource.isFavorite(publish.cd, issue.ed)

            imgFavorite.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    if (isFavorite) R.drawable.ic_neoflip_favorite_imagem_selected
                    else R.drawable.ic_neoflip_favorite_imagem
                )
            )

            imgFavorite.setOnClickListener {
                // The state is read again at each click, not taken from isFavorite above, so
                // repeated clicks keep toggling.
                if (dataSource.isFavorite(publish.cd, issue.ed)) {
                    dataSource.deleteFavorite(publish.cd, issue.ed, -1)
                    imgFavorite.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_neoflip_favorite_imagem
                        )
                    )

                } else {
                    dataSource.insertFavorite(
                        publish.cd,
                        issue.ed,
                        -1,
                        issue.capaedicao,
                        issue.data,
                        issue.titulo
                    )
                    imgFavorite.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_neoflip_favorite_imagem_selected
                        )
                    )
                }
            }
        }

        requireView().findViewById<Button>(R.id.btnCardClub)?.let {
            val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_club_nd)
                ?.apply {
                    setBounds( 30, 0, 80, 40)
                }
            // DrawableCompat.wrap requires a drawable, so a missing icon resource throws here.
            val wrappedDrawable = DrawableCompat.wrap(drawable!!)
            DrawableCompat.setTint(wrappedDrawable, Color.WHITE)

            it.setCompoundDrawables(drawable, null, null, null)
            it.setOnClickListener {
                if ((requireActivity().application as MavenFlipApp).isLogin()) {
                    startActivity(Intent(requireActivity(), NeoFlipClubActivity::class.java))
                } else {
                    openLogin(null, null)
                }
            }

            // The club button is hidden when the login type resource is "NONE".
            if(resources.getString(R.string.neoFlipLoginTipo) == "NONE") it.visibility = View.GONE
        }




        requireView().findViewById<Button>(R.id.btnTextMode)?.let {
            val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_go_subject)
                ?.apply {
                    setBounds( 30, 0, 80, 40)
                }
            val wrappedDrawable = DrawableCompat.wrap(drawable!!)
            DrawableCompat.setTint(wrappedDrawable, Color.WHITE)

            it.setCompoundDrawables(drawable, null, null, null)
            it.setOnClickListener {
                if ((requireActivity().application as MavenFlipApp).isLogin()) {
                    val intent = Intent(requireActivity(), NeoFlipSubjectActivity::class.java)
                    // This putExtra overload needs Issue to be Serializable or Parcelable.
                    intent.putExtra("issue", issue)
                    startActivity(intent)

                } else {
                    openLogin(null, null)
                }
            }
        }
        // Removes the featured issue so the grid starts with the next one.
        lstIssue.removeAt(0)
        // The grid gets at most the first 10. For example, 15 gives 10, and 7 gives all 7.
        createRecycler(if (lstIssue.size > 10) lstIssue.subList(0, 10) else lstIssue)
    }


    /**
     * Tablets get 7 columns in landscape and 5 in portrait, and phones get 3. The value is
     * computed on each read, so it follows the current orientation.
     */
    private val spanCount: Int
        get() {
        return  if(DeviceUtil.isTablet(requireContext()))
            if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 7 else 5
        else
            3

    }

    /**
     * Each tap in the book row goes through the same login or free check as the featured cover.
     */
    private fun createRecyclerBook(listIssue: List<Issue>){
        requireView().findViewById<RecyclerView>(R.id.recyclerBooksEdition)?.apply {
            adapter = NeoFlipHomeBookAdapter(listIssue) {
                if(!(requireActivity().application as MavenFlipApp).isLogin() && !isFree(it))
                    openLogin(it.ed, null)
                else
                    openEdition(it.ed, null)
            }
            layoutManager = LinearLayoutManager(this@NeoFlipHomeFragment.context, LinearLayoutManager.HORIZONTAL, false)
        }
    }

    /**
     * Favorites are read once per build and given to the adapter. Changes made from the grid are
     * written through the callback below.
     */
    private fun createRecycler(lstIssue: List<Issue>) {

        val dataSource = (requireActivity().application as MavenFlipApp).datasourcereadonly
        val favoriteList = dataSource.getFavorites(true)
        val mAdapter = NeoFlipHomeAdapter(
            lstIssue,
            favoriteList,
            {
                if(!(requireActivity().application as MavenFlipApp).isLogin() && !isFree(it))
                    openLogin(it.ed, null)
                else
                    openEdition(it.ed, null)
            },
            { i, favorite ->
                // toggles the favorite state of an edition in the list
                val publish = dataSource.getPublish(i.idPublish!!)
                // favorite carries the new state chosen in the adapter, so true inserts the
                // favorite and false deletes it.
                if (favorite)
                    dataSource.insertFavorite(publish.cd, i.ed, -1, i.capaedicao, i.data, i.titulo)
                else
                    dataSource.deleteFavorite(publish.cd, i.ed, -1)
            },
            null
        )

        requireView().findViewById<RecyclerView>(R.id.recyclerLastEditions)?.apply {
            adapter = mAdapter
            layoutManager = GridLayoutManager(requireContext(), spanCount)
        }

        // Every return path of createView ends here, so the refresh spinner always stops after a
        // rebuild.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeHome)?.isRefreshing = false
    }

    /**
     * Besides ed, the extras carry the cd of the issue looked up by ed, which is null when the
     * lookup finds nothing.
     */
    private fun openEdition(ed: String, pageId: Int?) {
        val intent = Intent(requireActivity(), NeoFlip2EditionActivity::class.java)

        val b = Bundle()
        b.putString("ed", ed)
        b.putString("cd", (requireActivity().application as MavenFlipApp).datasourcereadonly.getIssueByEd(ed)?.cd)
        pageId?.let {
            b.putInt("pageId", it)
        }
        intent.putExtras(b)
        // The safe call skips the launch if the fragment has been detached by the time of the
        // click.
        activity?.startActivity(intent)
    }
}
