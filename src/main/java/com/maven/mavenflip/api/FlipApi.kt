package com.maven.mavenflip.api

import android.content.Context
import android.net.Uri
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.model.Publish
import com.maven.mavenflip.model.Subject
import com.maven.mavenflip.model.neoflip.LibrarySearch
import com.maven.mavenflip.model.neoflip.LibrarySearchItem
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The publisher's content server, at the base URL of the string resource flip_server_url. Every
 * call blocks: run it off the main thread. An error or an answer other than 200 throws IOException.
 */
class FlipApi(context: Context) {

    private val base = context.getString(R.string.flip_server_url)

    private fun open(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        if (connection.responseCode != 200) throw IOException("${connection.responseCode} from $url")
        return connection
    }

    /** The path with the parameters that are set, as a query. */
    private fun get(path: String, vararg params: Pair<String, Any?>): String {
        val uri = Uri.parse(base + path).buildUpon()
        params.forEach { (key, value) -> if (value != null) uri.appendQueryParameter(key, value.toString()) }
        return open(uri.build().toString()).inputStream.use { it.readBytes().decodeToString() }
    }

    fun download(url: String, file: File) = open(url).inputStream.use { input ->
        file.outputStream().use { input.copyTo(it) }
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun issue(json: JSONObject, cd: String) = Issue().apply {
        ed = json.getString("ed")
        this.cd = cd
        data = json.getLong("data")
        titulo = json.getString("titulo")
        capaedicao = json.getString("capaedicao")
        linkshare = json.getString("linkshare")
        numero = json.getString("numero")
        acesso = json.getString("acesso")
        especial = json.getString("especial")
        pages = json.optJSONArray("pages")?.objects()?.map { Page(it.getInt("pageId"), it.getString("image")) } ?: ArrayList()
        indexes = json.optJSONArray("indexes")?.objects()?.map { Index(it.getInt("numberPage"), it.getString("title")) } ?: ArrayList()
    }

    /** Every publication with its editions. */
    fun publications(): List<Pair<Publish, List<Issue>>> = JSONArray(get("publications")).objects().map { p ->
        val publish = Publish(p.getInt("id"), p.getString("cd"), p.getString("titulo"), p.getString("sobre"))
        publish to p.getJSONArray("editions").objects().map { issue(it, publish.cd).apply { idPublish = publish.id } }
    }

    /** One edition with its pages and index entries. */
    fun edition(cd: String, ed: String) = issue(JSONObject(get("edition", "cd" to cd, "ed" to ed)), cd)

    fun search(vararg params: Pair<String, Any?>) =
        LibrarySearch(JSONObject(get("search", *params)).getJSONArray("listIssue").objects().map {
            LibrarySearchItem(it.getString("ed"), it.getInt("pageId"), it.getString("title"), it.getString("text"))
        })

    /** The subjects of the edition of that date. */
    fun subjects(date: Long) = JSONArray(get("subjects", "date" to date)).objects().map {
        Subject(it.getString("title"), it.getString("text"))
    }

    /** The subscriber with that CPF (name and cpf); IOException when the server refuses it. */
    fun login(cpf: String) = JSONObject(get("login", "cpf" to cpf))
}
