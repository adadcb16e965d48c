/*
 * Shows a vertical list of Index entries taken from the fragment arguments. onCreateView inflates
 * the layout and caches the RecyclerView. onViewCreated then reads the list and attaches the
 * adapter and a vertical LinearLayoutManager, and onDestroy clears the cached reference.
 */
package com.maven.mavenflip.view.fragment.neoflip2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2EditionBottomIndexAdapter

internal class NeoFlip2EditionIndexesFragment : Fragment() {

    private var recycler: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_neo_flip2_edition_indexes, container, false)
        loadObjects(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        recycler = null
    }

    /**
     * Depends on loadObjects having run in onCreateView. The creator must have stored the list as
     * a Serializable under the "lstIndex" argument key.
     */
    private fun loadData() {
        val bundle = arguments
        val lstIndex = bundle?.getSerializable("lstIndex") as List<Index>
        if (recycler != null) {
            recycler!!.adapter = NeoFlip2EditionBottomIndexAdapter(lstIndex)
        }
        if (recycler != null) {
            recycler!!.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        }
    }

    private fun loadObjects(view: View) {
        recycler = view.findViewById(R.id.recycler)
    }
}
