/*
 * Stand-in for the publisher's content server, which can't be had here: a small HTTP server on
 * this machine that reads its publications, editions, pages, subjects and subscribers from
 * stubs/data.json and answers what the app asks. Page images are plain generated PNGs. Its
 * sign-in is a plain stand-in for the publisher's sign-in service: it accepts only the CPFs that
 * data.json lists. Started by the tests and by the README's start command.
 */
package contentserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneOffset
import javax.imageio.ImageIO

object ContentServer {

    /** The port of the app's flip_server_url. */
    const val PORT = 8089

    private var server: HttpServer? = null
    private val data = JSONObject(File("stubs/data.json").readText())
    private val publications = data.getJSONArray("publications").objects()

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0).apply {
            createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val base = "http://${ex.requestHeaders.getFirst("Host")}/"
        val path = ex.requestURI.path.trim('/').split("/")
        val answer: Any? = when (path[0]) {
            "publications" -> JSONArray(publications.map { p ->
                JSONObject(p, arrayOf("id", "cd", "titulo", "sobre"))
                    .put("editions", JSONArray(p.getJSONArray("editions").objects().map { edition(base, p, it, false) }))
            })
            "edition" -> findEdition(query["cd"], query["ed"])?.let { (p, e) -> edition(base, p, e, true) }
            "search" -> search(query)
            "subjects" -> JSONArray(publications.flatMap { p -> p.getJSONArray("editions").objects() }
                .filter { millis(it) == query["date"]?.toLongOrNull() }
                .flatMap { it.getJSONArray("subjects").objects() })
            "login" -> data.getJSONArray("subscribers").objects().firstOrNull { it.getString("cpf") == query["cpf"] }
            "page" -> if (path.size == 4) page(path[3].removeSuffix(".png").toInt(), "thumb" in query) else null
            else -> null
        }
        val (status, bytes) = when (answer) {
            null -> if (path[0] == "login") 403 to ByteArray(0) else 404 to ByteArray(0)
            is ByteArray -> 200 to answer
            else -> 200 to answer.toString().toByteArray()
        }
        ex.responseHeaders.add("Content-Type", if (answer is ByteArray) "image/png" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun millis(edition: JSONObject) =
        LocalDate.parse(edition.getString("data")).atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli()

    private fun findEdition(cd: String?, ed: String?) = publications.filter { it.getString("cd") == cd }
        .flatMap { p -> p.getJSONArray("editions").objects().map { p to it } }
        .firstOrNull { it.second.getString("ed") == ed }

    private fun pageUrl(base: String, cd: String, ed: String, pageId: Int) = "${base}page/$cd/$ed/$pageId.png"

    /** An edition as the app reads it; with its pages and index entries when full. */
    private fun edition(base: String, p: JSONObject, e: JSONObject, full: Boolean): JSONObject {
        val cd = p.getString("cd")
        val ed = e.getString("ed")
        val pages = e.getJSONArray("pages").objects()
        val json = JSONObject(e, arrayOf("ed", "titulo", "numero", "acesso", "especial"))
            .put("data", millis(e))
            .put("capaedicao", pageUrl(base, cd, ed, pages[0].getInt("pageId")))
            .put("linkshare", "${base}edicao/$cd/$ed")
        if (full) {
            json.put("pages", JSONArray(pages.map {
                JSONObject().put("pageId", it.getInt("pageId")).put("image", pageUrl(base, cd, ed, it.getInt("pageId")))
            }))
            json.put("indexes", e.getJSONArray("indexes"))
        }
        return json
    }

    /** The pages of the edition ed (or of every edition of cd) whose text holds q, ignoring case, with <em></em> around each match. */
    private fun search(query: Map<String, String>): JSONObject {
        val word = query["q"] ?: ""
        val regex = Regex(Regex.escape(word), RegexOption.IGNORE_CASE)
        val size = query["size"]?.toIntOrNull() ?: 20
        val page = query["page"]?.toIntOrNull() ?: 1
        val found = publications.filter { it.getString("cd") == query["cd"] }
            .flatMap { it.getJSONArray("editions").objects() }
            .filter { query["ed"] == null || it.getString("ed") == query["ed"] }
            .flatMap { e -> e.getJSONArray("pages").objects().map { e.getString("ed") to it } }
            .filter { word.isNotEmpty() && regex.containsMatchIn(it.second.getString("text")) }
            .drop((page - 1) * size).take(size)
            .map { (ed, p) ->
                JSONObject().put("ed", ed).put("pageId", p.getInt("pageId")).put("title", p.getString("title"))
                    .put("text", regex.replace(p.getString("text")) { "<em>${it.value}</em>" })
            }
        return JSONObject().put("listIssue", JSONArray(found))
    }

    /** A plain page image in a colour of its own; a smaller one for the thumbnail. */
    private fun page(pageId: Int, thumb: Boolean): ByteArray {
        val image = if (thumb) BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB) else BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.getHSBColor(pageId * 0.13f % 1f, 0.5f, 0.9f)
            fillRect(0, 0, image.width, image.height)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
