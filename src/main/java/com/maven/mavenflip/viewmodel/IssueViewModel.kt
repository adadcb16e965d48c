package com.maven.mavenflip.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.api.FlipApi
import com.maven.mavenflip.model.Issue
import kotlin.concurrent.thread

class IssueViewModel(application: Application) : AndroidViewModel(application) {

    /** Every edition in the local store, newest first. */
    val issues: List<Issue> get() = getApplication<MavenFlipApp>().datasourcereadonly.allIssue

    /** The edition with its pages and index entries, from the server; null when it can't be had. */
    fun getIssueFull(cd: String, ed: String): LiveData<Issue?> = MutableLiveData<Issue?>().also { live ->
        thread {
            live.postValue(try {
                FlipApi(getApplication()).edition(cd, ed)
            } catch (e: Exception) {
                Log.w("IssueViewModel", "edition $ed not loaded", e)
                null
            })
        }
    }

    fun getPages(cd: String, ed: String) = getIssueFull(cd, ed)
}
