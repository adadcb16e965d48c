/*
 * Shows one subject in full. newInstance packs the Subject into the arguments, and once the view
 * exists the text is drawn at the host NeoFlipSubjectActivity's current sizePlus, so the host must
 * be that activity. The host can later call changeSize, which redraws through showSubject and
 * needs the view to exist, as requireView throws otherwise.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Subject
import com.maven.mavenflip.view.activity.neoflip.NeoFlipSubjectActivity

/** One subject, whole: its title and text. */
class NeoFlipSubjectFragment : Fragment() {

    companion object {
        fun newInstance(subject: Subject) = NeoFlipSubjectFragment().apply {
            arguments = Bundle().apply { putSerializable("subject", subject) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_neo_flip_subject, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        changeSize((requireActivity() as NeoFlipSubjectActivity).sizePlus)
    }

    /** Enlarges the texts by sizePlus sp over their base size. */
    fun changeSize(sizePlus: Int) {
        // getSerializable(String) is deprecated on newer platform levels; the suppression covers
        // this read.
        @Suppress("DEPRECATION")
        showSubject(requireView(), requireArguments().getSerializable("subject") as Subject, sizePlus)
    }
}
