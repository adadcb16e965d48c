/*
 * Runs a library search off the main thread. Each call makes its own LiveData and its own thread,
 * sends every filter to FlipApi.search as a name-value pair, and posts one answer.
 */
package com.maven.mavenflip.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.api.FlipApi
import com.maven.mavenflip.model.neoflip.LibrarySearch
import kotlin.concurrent.thread

class LibraryViewModel(application: Application) : AndroidViewModel(application) {

    /** Searches the server's editions; the filters that are null are left out. Null when the server can't be had. */
    fun getLibraryFreeSearch(
        cd: String, text: String, startDate: String?, endDate: String?, order: String?, page: Int,
        size: Int?, section: String?, title: String?, idPublish: Int?, ed: String?
    ): LiveData<LibrarySearch?> = MutableLiveData<LibrarySearch?>().also { live ->
        thread {
            // postValue rather than setValue, because this runs on the worker thread.
            live.postValue(try {
                FlipApi(getApplication()).search(
                    "cd" to cd, "q" to text, "startDate" to startDate, "endDate" to endDate, "order" to order,
                    "page" to page, "size" to size, "section" to section, "title" to title,
                    "idPublish" to idPublish, "ed" to ed
                )
            } catch (e: Exception) {
                // Any exception is logged and posted as null, so observers get exactly one value
                // either way.
                Log.w("LibraryViewModel", "search not answered", e)
                null
            })
        }
    }
}
