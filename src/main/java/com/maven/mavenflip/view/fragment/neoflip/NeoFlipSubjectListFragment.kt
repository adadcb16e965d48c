/*
 * Lists the subjects for the "date" argument. The recycler is set up empty, a background thread
 * asks FlipApi for the subjects, and the adapter is installed back on the main thread through
 * post. The text size lives in sizePlus, copied from NeoFlipSubjectActivity when the view is
 * created and updated by changeSize, and the inner Adapter reads it at every bind. A tap asks the
 * activity to put a NeoFlipSubjectFragment in its container.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.api.FlipApi
import com.maven.mavenflip.model.Subject
import com.maven.mavenflip.view.activity.neoflip.NeoFlipSubjectActivity
import kotlin.concurrent.thread

/** The subjects of the edition of the date in "date", from the server; a tap shows one. */
class NeoFlipSubjectListFragment : Fragment() {

    private var sizePlus = 0
    /**
     * Set only between onCreateView and onDestroyView, and null outside that span.
     */
    private var recycler: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_neo_flip_subject_list, container, false)
        recycler = view.findViewById(R.id.recycler)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity() as NeoFlipSubjectActivity
        sizePlus = activity.sizePlus
        val date = requireArguments().getLong("date")
        val api = FlipApi(activity)
        // Without a recycler the method returns before starting the load.
        val list = recycler ?: return
        list.layoutManager = LinearLayoutManager(activity)
        thread {
            // A failed call is logged and shown as an empty list rather than an error.
            val subjects = try { api.subjects(date) } catch (e: Exception) {
                Log.w("NeoFlipSubjectList", "subjects not loaded", e)
                emptyList()
            }
            // post runs the assignment on the main thread, since views may not be touched from the
            // worker thread.
            list.post { list.adapter = Adapter(subjects) { activity.setContainer(NeoFlipSubjectFragment.newInstance(it)) } }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        recycler = null
    }

    /** Enlarges the texts by sizePlus sp over their base size. */
    fun changeSize(sizePlus: Int) {
        this.sizePlus = sizePlus
        // Rebinds every row so showSubject runs again at the new size. Before the load finishes
        // there is no adapter, and only the field changes.
        recycler?.adapter?.notifyDataSetChanged()
    }

    /**
     * Inner, so each bind reads the fragment's current sizePlus.
     */
    private inner class Adapter(val subjects: List<Subject>, val click: (Subject) -> Unit) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_subject, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val subject = subjects[position]
            showSubject(holder.itemView, subject, sizePlus)
            holder.itemView.setOnClickListener { click(subject) }
        }

        override fun getItemCount() = subjects.size
    }
}

/** A subject's title and text, enlarged by sizePlus sp over their base size. */
internal fun showSubject(view: View, subject: Subject, sizePlus: Int) {
    // With sizePlus 2, the title is 22 sp and the text 18 sp, since TextView.textSize is set in
    // sp.
    view.findViewById<TextView>(R.id.txtTitle).apply { text = subject.title; textSize = 20f + sizePlus }
    view.findViewById<TextView>(R.id.txtText).apply { text = subject.text; textSize = 16f + sizePlus }
}
