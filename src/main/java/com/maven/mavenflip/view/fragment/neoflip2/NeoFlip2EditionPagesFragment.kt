/*
 * Shows an edition's pages as a two-column grid built from the List<Page> stored under "lstPage"
 * in the arguments. The RecyclerView is cached in onCreateView, and the adapter and
 * GridLayoutManager are attached in onViewCreated. A tap on a page is passed as an Int to the
 * fncClick callback set by the host.
 */
package com.maven.mavenflip.view.fragment.neoflip2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2EditionBottomPageAdapter

internal class NeoFlip2EditionPagesFragment : Fragment() {

    private var recyclerPages: RecyclerView? = null

    /**
     * Set by the host. It is read only at click time, so it can be assigned before or after the
     * view exists; while it is null, taps do nothing.
     */
    var fncClick: ((Int) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_neo_flip2_edition_pages, container, false)
        loadObjects(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        recyclerPages = null
    }

    private fun loadData() {
        // The view lookup can leave the field null, and in that case no adapter is installed and
        // the arguments are not read.
        if (recyclerPages == null) return

        val bundle = requireArguments()
        val lstPage = bundle.getSerializable("lstPage") as List<Page>

        recyclerPages!!.adapter = NeoFlip2EditionBottomPageAdapter(lstPage) { page: Int ->
            fncClick?.invoke(page)
        }
        recyclerPages!!.layoutManager = GridLayoutManager(requireContext(), 2)
    }

    private fun loadObjects(view: View) {
        recyclerPages = view.findViewById(R.id.recyclerPages)
    }

}
