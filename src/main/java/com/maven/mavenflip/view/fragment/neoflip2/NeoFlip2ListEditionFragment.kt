/*
 * Shows every stored edition of the publication in the "cd" argument as a grid. The issues are
 * read from the local store synchronously when the view is created and bound with
 * NeoFlip2ListEditionAdapter. A tap opens that edition in NeoFlip2EditionActivity with the same cd
 * and the card's ed.
 */
package com.maven.mavenflip.view.fragment.neoflip2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.view.activity.neoflip2.NeoFlip2EditionActivity
import com.maven.mavenflip.view.adapter.neoflip2.NeoFlip2ListEditionAdapter

/** Every edition of the publication "cd", newest first. */
internal class NeoFlip2ListEditionFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_neo_flip2_list_edition, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a cd argument the grid gets no adapter and the screen stays empty.
        val cd = requireArguments().getString("cd") ?: return
        val issues = (requireActivity().application as MavenFlipApp).datasourcereadonly.getAllIssue(cd)
        view.findViewById<RecyclerView>(R.id.recycler).apply {
            adapter = NeoFlip2ListEditionAdapter(issues) { NeoFlip2EditionActivity.openEdition(requireContext(), cd, it.ed) }
            // Uses four columns on a tablet and two elsewhere, as DeviceUtil.isTablet decides.
            layoutManager = GridLayoutManager(requireContext(), if (DeviceUtil.isTablet(requireContext())) 4 else 2)
        }
    }
}
