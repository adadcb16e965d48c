/*
 * Searches the text of one edition and returns the result the user picks to the caller. onCreate
 * looks up the views first, because setListeners, loadToolbar and reloadIf all read the view
 * fields. It then fills the title from the local data source and, when the intent carries a
 * "searchWord", runs that search again. search needs the "cd" and "ed" extras; it asks
 * LibraryViewModel for a LiveData of results, fills the list and turns the search button into a
 * clear button. A tapped result sets RESULT_OK with the page id, the word and the list's scroll
 * offset, and closes the screen.
 */
package com.maven.mavenflip.view.activity.neoflip2

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflip.LibrarySearch
import com.maven.mavenflip.model.neoflip.LibrarySearchItem
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2EditionSearchAdapter
import com.maven.mavenflip.viewmodel.LibraryViewModel

class NeoFlip2EditionSearchActivity : AppCompatActivity() {

    private var txtSearch: EditText? = null
    private var imgSearch: ImageButton? = null
    private var imgVoice: ImageButton? = null
    private var recycler: RecyclerView? = null
    private var txtMessage: TextView? = null
    private var progressBar: RelativeLayout? = null
    private var txtTitle: TextView? = null
    private var imgBack: ImageView? = null
    /**
     * Pixel offset the list scrolls to once results arrive. It is 0 for a typed search, or the
     * "searchY" extra when a search is run again from the intent.
     */
    private var scrollY: Int = 0
    // The running search's result; a new search stops observing the one before it.
    private var searchResult: LiveData<LibrarySearch?>? = null

    /**
     * Drops the view references once the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        txtSearch = null
        imgSearch = null
        imgVoice = null
        recycler = null
        txtMessage = null
        progressBar = null
        txtTitle = null
        imgBack = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip2_editon_search)

        supportActionBar?.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        supportActionBar?.setCustomView(R.layout.view_neoflip2_edition_search_toolbar)
        supportActionBar?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    this,
                    android.R.color.white
                )
            )
        )

        loadObjects()
        setListeners()
        loadToolbar()
        reloadIf()
    }

    private fun loadToolbar() {
        val extras = intent.extras
        if (extras != null) {
            val editionED = extras.getString("ed")
            if (editionED != null) {
                val datasource = (application as MavenFlipApp).datasourcereadonly
                // With no matching local issue, the title keeps the text from the layout.
                val issueEdition = datasource.getIssueByEd(editionED)
                if (issueEdition != null) {
                    txtTitle?.text = issueEdition.titulo
                }
            }
        }
    }

    private fun reloadIf() {
        val extras = intent.extras
        if (extras != null) {
            val searchWord = extras.getString("searchWord")
            if (searchWord != null) {
                // scrollY is set before search runs, so the observer scrolls back to the offset
                // that came with the word.
                scrollY = extras.getInt("searchY", 0)
                search(searchWord)
                txtSearch?.setText(searchWord)
            }
        }
    }

    private fun setListeners() {
        val searchButton = imgSearch
        if (searchButton != null) {
            // Tag 1 means results are shown and the button clears the search
            searchButton.tag = 0
            searchButton.setOnClickListener {
                val searchField = txtSearch
                if (searchField == null) {
                    return@setOnClickListener
                }

                // In clear mode the field is emptied and the button goes back to search mode,
                // while the results already shown stay on screen.
                if (searchButton.tag as Int == 1) {
                    searchField.text.clear()
                    searchButton.setImageResource(R.drawable.neoflip_search)
                    searchButton.tag = 0
                } else {
                    val searchWord = searchField.text.toString().trim()
                    // The trimmed word must have at least two characters: "a" only shows the
                    // toast, while "ab" searches.
                    if (searchWord.length > 1) {
                        scrollY = 0
                        search(searchWord)
                        searchField.clearFocus()
                    } else {
                        Toast.makeText(
                            this,
                            getString(R.string.neoflip2_at_least_search_letters),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }

        imgBack?.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    private fun loadObjects() {
        txtSearch = findViewById(br.com.oliberal.R.id.txtSearch)
        imgSearch = findViewById(br.com.oliberal.R.id.imgSearch)
        imgVoice = findViewById(R.id.imgVoice)
        recycler = findViewById(br.com.oliberal.R.id.recyclerSearch)
        txtMessage = findViewById(br.com.oliberal.R.id.txtMessage)
        progressBar = findViewById(br.com.oliberal.R.id.progressBar)
        txtTitle = findViewById(br.com.oliberal.R.id.txtTitle)
        imgBack = findViewById(br.com.oliberal.R.id.imgBack)
    }

    private fun search(searchWord: String) {
        val extras = intent.extras
        if (extras != null) {
            val cd = extras.getString("cd")
            if (cd != null) {
                val ed = extras.getString("ed")
                if (ed != null) {
                    // AndroidViewModelFactory.create builds a fresh LibraryViewModel on each
                    // search rather than taking one from the activity's ViewModelStore.
                    val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
                    val libraryViewModel = factory.create(LibraryViewModel::class.java)
                    // The progress view stays visible until a result reaches the observer, which
                    // hides it whether or not anything was found.
                    progressBar?.visibility = View.VISIBLE
                    libraryViewModel.getLibraryFreeSearch(
                        cd,
                        searchWord,
                        null,
                        null,
                        null,
                        1,
                        null,
                        null,
                        null,
                        null,
                        ed
                    ).also { searchResult?.removeObservers(this); searchResult = it }.observe(
                        this
                    ) { librarySearch: LibrarySearch? ->
                        val hasData = librarySearch != null && librarySearch.listIssue.isNotEmpty()
                        // For a null or empty result, the message is shown, the list is hidden,
                        // and the search button keeps its current mode.
                        txtMessage?.visibility = if (hasData) View.GONE else View.VISIBLE
                        recycler?.visibility = if (hasData) View.VISIBLE else View.GONE

                        if (hasData) {
                            val datasource = (application as MavenFlipApp).datasourcereadonly
                            // An edition missing from the local data source still lists its results.
                            val editionIssue = datasource.getIssueByEd(ed) ?: Issue()
                            // The cd from the intent overrides whatever the stored or blank issue
                            // held, so the adapter always gets the cd that was searched.
                            editionIssue.cd = cd

                            recycler?.let {
                                // Each result gets a new adapter and layout manager, so the list
                                // starts at the top and is then scrolled down by scrollY, for
                                // example 0 after a typed search.
                                it.adapter = NeoFlip2EditionSearchAdapter(
                                    searchWord,
                                    editionIssue,
                                    librarySearch!!.listIssue,
                                    searchResultCallback(
                                        searchWord,
                                        it,
                                        this
                                    )
                                )
                                it.layoutManager = LinearLayoutManager(this)
                                it.smoothScrollBy(0, scrollY)
                            }

                            // Tag 1 puts the button into clearing mode, matching the close icon.
                            imgSearch?.let {
                                it.tag = 1
                                it.setImageResource(R.drawable.ic_neoflip2_close)
                            }
                        }

                        progressBar?.visibility = View.GONE
                    }

                    // The keyboard is hidden as soon as the request starts, not when results come
                    // in.
                    currentFocus?.let {
                        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(it.windowToken, 0)
                    }
                }
            }
        }
    }

    /**
     * A tapped result finishes the screen with its page, the word and the list's scroll offset,
     * which the reader keeps for the next search.
     */
    private fun searchResultCallback(
        searchWord: String,
        recycler: RecyclerView,
        activity: AppCompatActivity
    ): (LibrarySearchItem) -> Unit = { item ->
        activity.setResult(RESULT_OK, Intent().apply {
            putExtra("pageId", item.pageId)
            putExtra("searchWord", searchWord)
            // This key is the one reloadIf reads into scrollY, so an intent that carries it back
            // opens the list at this same offset.
            putExtra("searchY", recycler.computeVerticalScrollOffset())
        })
        activity.finish()
    }

}
