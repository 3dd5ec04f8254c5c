/*
 * Serves a phone-facing web app over HTTP: a single HTML page plus a JSON and image API keyed by a
 * shared secret `key`. Doodles sent from phones, whether drawn or rendered here from a template,
 * are validated, normalised by ImageProcessor and queued in `inbox`. Archive, restore and delete
 * requests are queued in `commands`. Neither queue changes anything in this class itself.
 * Browsing, viewing and zip export read the CreatureStore given to `attachStore`, which must be
 * called before those routes are hit. Any exception raised while serving becomes a JSON 500 reply.
 */
package com.renlano.tv

import android.content.Context
import android.util.Base64
import android.util.Log
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.PixmapIO
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import reef.core.CreatureType
import reef.core.Rng
import reef.core.Submissions

/** The phone-facing web app. */
class ReefServer(
    private val context: Context,
    port: Int,
    val key: String,
    private val tvName: String,
    private val creatureCount: () -> Int,
) : NanoHTTPD(port) {

    /** A submitted doodle waiting to be picked up from the inbox. */
    class Pending(val type: CreatureType, val name: String, val png: ByteArray, val width: Int, val height: Int)

    /**
     * A queued collection action. `kind` is one of archive, restore or delete, and `id` is a
     * 12-hex-digit creature id, as mineAction checks before adding it.
     */
    class Command(val kind: String, val id: String)

    /**
     * These queues are concurrent because requests may be handled on several server threads while
     * their contents are polled from outside. Each add is preceded by a size check against
     * MAX_PENDING.
     */
    val inbox = ConcurrentLinkedQueue<Pending>()
    val commands = ConcurrentLinkedQueue<Command>()

    /**
     * Set only through attachStore. Until then, any route that reads it throws, and serve turns
     * that into a 500 reply.
     */
    private lateinit var storeRef: CreatureStore
    fun attachStore(store: CreatureStore) { storeRef = store }

    /**
     * Shared by submit and submitTemplate and keyed by client IP, so drawn doodles and templates
     * count against the same per-address allowance.
     */
    private val limiter = Submissions.RateLimiter(8_000L)
    /**
     * The asset is read on the first page request and then served from memory. A failed read
     * surfaces inside serve as a 500.
     */
    private val page: ByteArray by lazy { context.assets.open("index.html").use { it.readBytes() } }

    /**
     * Routes on method plus an exact URI or a prefix. POST /api/template is exact, while GET
     * /api/template/<type>.png matches by prefix, so the two do not collide.
     */
    override fun serve(session: IHTTPSession): Response = try {
        when {
            session.method == Method.GET &&
                (session.uri == "/" || session.uri == "/index.html") ->
                newFixedLengthResponse(
                    Response.Status.OK, "text/html; charset=utf-8",
                    ByteArrayInputStream(page), page.size.toLong()
                ).apply { addHeader("Cache-Control", "no-store") }

            session.method == Method.GET && session.uri == "/api/status" -> status(session)
            session.method == Method.POST && session.uri == "/api/creature" -> submit(session)
            session.method == Method.POST && session.uri == "/api/template" -> submitTemplate(session)
            session.method == Method.GET && session.uri.startsWith("/api/template/") -> templateImage(session)
            session.method == Method.GET && session.uri == "/api/mine" -> mine(session)
            session.method == Method.GET && session.uri.startsWith("/api/img/") -> image(session, download = false)
            session.method == Method.GET && session.uri.startsWith("/api/export/") -> image(session, download = true)
            session.method == Method.GET && session.uri == "/api/export.zip" -> exportZip(session)
            session.method == Method.POST && session.uri == "/api/mine/action" -> mineAction(session)
            else -> json(Response.Status.NOT_FOUND, JSONObject().put("ok", false).put("error", "找不到"))
        }
    } catch (e: Exception) {
        Log.w(TAG, "serve failed", e)
        json(Response.Status.INTERNAL_ERROR, JSONObject().put("ok", false).put("error", "電視這邊出了點問題"))
    }

    /**
     * Reports whether the query key `k` matches but never refuses the request, so the page can
     * check its key before the user starts drawing.
     */
    private fun status(s: IHTTPSession): Response {
        val supplied = s.parms["k"]
        val json = JSONObject()
            .put("ok", true)
            .put("keyOk", Submissions.keyMatches(key, supplied))
            .put("tv", tvName)
            .put("count", creatureCount())
        return json(Response.Status.OK, json)
    }

    private fun submit(s: IHTTPSession): Response {
        // The header is checked here, before readJson reads the body, so an oversized upload gets
        // the size-specific message. A missing or non-numeric header becomes -1 and is refused.
        val length = s.headers["content-length"]?.toLongOrNull() ?: -1
        if (length <= 0 || length > Submissions.MAX_BODY_BYTES)
            return err(Response.Status.BAD_REQUEST, "圖片太大或內容不正確")

        val body = readJson(s) ?: return err(Response.Status.BAD_REQUEST, "沒有收到完整內容")

        if (!Submissions.keyMatches(key, body.optString("k")))
            return json(Response.Status.FORBIDDEN, JSONObject().put("ok", false)
                .put("error", "金鑰不對，請重新掃描電視上的 QR code"))

        val type = Submissions.parseType(body.optString("type"))
            ?: return json(Response.Status.BAD_REQUEST,
                JSONObject().put("ok", false).put("error", "請先選一種生物"))

        if (inbox.size >= MAX_PENDING)
            return json(Response.Status.SERVICE_UNAVAILABLE,
                JSONObject().put("ok", false).put("error", "電視還在處理前面的作品，等一下再送"))

        // The limiter is consulted only after the key, type and inbox checks pass, so requests
        // refused for those reasons never reach it. A null address shares the single "?" bucket.
        if (!limiter.allow(s.remoteIpAddress ?: "?", System.currentTimeMillis()))
            return json(Response.Status.TOO_MANY_REQUESTS,
                JSONObject().put("ok", false).put("error", "太快了，休息幾秒再送一隻"))

        val dataUri = body.optString("png")
        // substringAfter returns the whole string when the delimiter is absent. Both
        // "data:image/png;base64,AAAA" and a bare "AAAA" therefore yield "AAAA".
        val b64 = dataUri.substringAfter("base64,", dataUri)
        val rawBytes = try {
            Base64.decode(b64, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return json(Response.Status.BAD_REQUEST,
                JSONObject().put("ok", false).put("error", "圖片內容不正確"))
        }

        val result = try {
            // Rejected carries a reason that is sent straight back to the phone. The queued image
            // is the processor's output with its width and height, not the raw upload.
            ImageProcessor.process(rawBytes)
        } catch (r: ImageProcessor.Rejected) {
            return json(Response.Status.BAD_REQUEST,
                JSONObject().put("ok", false).put("error", r.reason))
        }

        inbox.add(Pending(type, Submissions.cleanName(body.optString("name")),
            result.png, result.width, result.height))
        return json(Response.Status.OK, JSONObject().put("ok", true))
    }

    /** An error response carrying the given message. */
    private fun err(status: Response.IStatus, msg: String): Response =
        json(status, JSONObject().put("ok", false).put("error", msg))

    /**
     * Used by the GET routes, which carry the key as query parameter `k`. The POST routes read `k`
     * from the JSON body instead.
     */
    private fun keyOk(s: IHTTPSession): Boolean =
        Submissions.keyMatches(key, s.parms["k"])

    /** Parses the request body as JSON, capped at the creature size limit. */
    private fun readJson(s: IHTTPSession): JSONObject? {
        // Returns null for a missing header, a non-positive or over-limit length, a body that ends
        // early, or text that is not a JSON object.
        val len = s.headers["content-length"]?.toLongOrNull() ?: -1
        if (len <= 0 || len > Submissions.MAX_BODY_BYTES) return null
        // The MAX_BODY_BYTES cap keeps this toInt conversion in range.
        val buf = ByteArray(len.toInt())
        var read = 0
        // A single read may return fewer bytes than asked, so the loop continues until the buffer
        // is full or the stream ends.
        while (read < buf.size) {
            val n = s.inputStream.read(buf, read, buf.size - read)
            if (n < 0) break
            read += n
        }
        if (read != buf.size) return null
        return try { JSONObject(String(buf, Charsets.UTF_8)) } catch (e: Exception) { null }
    }

    // ── mine: browse the collection ───────────────────────────────────────

    private fun mine(s: IHTTPSession): Response {
        if (!keyOk(s)) return err(Response.Status.FORBIDDEN, "金鑰不對")
        val entries = storeRef.load()
        val list = JSONArray()
        // Newest first by `born`. Archived creatures are included, and the page tells them apart
        // by the `archived` flag.
        for (c in entries.sortedByDescending { it.born })
            list.put(JSONObject().put("id", c.id).put("type", c.type)
                .put("name", c.name).put("born", c.born)
                .put("archived", c.archived).put("archivedAt", c.archivedAt)
                .put("w", c.width).put("h", c.height))
        return json(Response.Status.OK, JSONObject().put("ok", true).put("items", list))
    }

    /** The 12-hex-digit creature id after the prefix, or null if the URI holds none. */
    private fun idFrom(uri: String, prefix: String): String? {
        // The suffix is optional. "/api/img/0123456789ab.png" and "/api/img/0123456789ab" both
        // give "0123456789ab", while uppercase hex or any other length gives null and a 404.
        val id = uri.removePrefix(prefix).removeSuffix(".png")
        return id.takeIf { it.matches(Regex("[0-9a-f]{12}")) }
    }

    /** The creature PNG itself. `/api/export/` adds a download header; a plain view doesn't. */
    private fun image(s: IHTTPSession, download: Boolean): Response {
        if (!keyOk(s)) return err(Response.Status.FORBIDDEN, "金鑰不對")
        val id = idFrom(s.uri, if (download) "/api/export/" else "/api/img/")
            ?: return err(Response.Status.NOT_FOUND, "找不到")
        val store = storeRef
        // Looking up the entry first returns a 404 for an unknown id before pngOf is called. The
        // entry also supplies the download name.
        val entry = store.get(id)
            ?: return err(Response.Status.NOT_FOUND, "找不到")
        val png = store.pngOf(id)
        return newFixedLengthResponse(Response.Status.OK, "image/png",
            ByteArrayInputStream(png), png.size.toLong()).apply {
            if (download) {
                // A blank name falls back to the type, so an unnamed "fish" downloads as
                // "fish.png".
                val filename = (entry.name.ifBlank { entry.type } + ".png")
                // URLEncoder encodes a space as "+", but the RFC 5987 filename* form needs
                // percent-encoding. "my fish.png" therefore becomes "my%20fish.png", and non-ASCII
                // characters become percent-encoded UTF-8.
                val encoded = URLEncoder.encode(filename, "UTF-8").replace("+", "%20")
                addHeader("Content-Disposition", "attachment; filename*=UTF-8''$encoded")
            } else {
                addHeader("Cache-Control", "max-age=3600")
            }
        }
    }

    /** The whole collection as one zip: a PNG per creature plus an index.json of labels. */
    private fun exportZip(s: IHTTPSession): Response {
        if (!keyOk(s)) return err(Response.Status.FORBIDDEN, "金鑰不對")
        val store = storeRef
        val buf = ByteArrayOutputStream()
        // The whole archive is built in memory, so the fixed-length response below knows its size.
        ZipOutputStream(buf).use { zip ->
            val used = HashSet<String>()
            val index = JSONArray()
            for (c in store.load()) {
                // Avoid name collisions inside a zip.
                val base = (c.name.ifBlank { c.type }).replace(Regex("[\\\\/:*?\"<>|]"), "_")
                var file = "$base.png"
                var n = 2
                // With two creatures named "Nemo", the first takes "Nemo.png". For the second, add
                // fails, so it becomes "Nemo_2.png" and n rises to 3, and a third would become
                // "Nemo_3.png".
                while (!used.add(file)) file = "${base}_$n.png".also { n++ }
                zip.putNextEntry(ZipEntry(file))
                zip.write(store.pngOf(c.id))
                zip.closeEntry()
                index.put(JSONObject().put("file", file).put("type", c.type)
                    .put("name", c.name).put("born", c.born).put("archived", c.archived))
            }
            // Written after the loop, since the index needs each final deduplicated file name.
            zip.putNextEntry(ZipEntry("index.json"))
            zip.write(index.toString(2).toByteArray(Charsets.UTF_8))
            zip.closeEntry()
        }
        val bytes = buf.toByteArray()
        return newFixedLengthResponse(Response.Status.OK, "application/zip",
            ByteArrayInputStream(bytes), bytes.size.toLong()).apply {
            addHeader("Content-Disposition", "attachment; filename=\"doodle-reef.zip\"")
        }
    }

    /** Acting on your own creatures: archive, restore, or remove for good. */
    private fun mineAction(s: IHTTPSession): Response {
        // The key is read from the body, not the query. Id format, action name and the creature's
        // existence are all checked here, so only plausible commands are queued.
        val body = readJson(s) ?: return err(Response.Status.BAD_REQUEST, "內容不正確")
        if (!Submissions.keyMatches(key, body.optString("k")))
            return err(Response.Status.FORBIDDEN, "金鑰不對")
        val id = body.optString("id")
        val action = body.optString("action")
        if (!id.matches(Regex("[0-9a-f]{12}")) ||
            action !in setOf("archive", "restore", "delete"))
            return err(Response.Status.BAD_REQUEST, "指令不正確")
        val store = storeRef
        store.get(id) ?: return err(Response.Status.NOT_FOUND, "找不到這隻生物")
        if (commands.size >= MAX_PENDING)
            return err(Response.Status.SERVICE_UNAVAILABLE, "電視還在處理前面的指令，等一下再試")
        // Only queues the request. The store is not changed by this method.
        commands.add(Command(action, id))
        return json(Response.Status.OK, JSONObject().put("ok", true))
    }

    // ── doodle without drawing: a generated template of any species ───────

    private fun templateImage(s: IHTTPSession): Response {
        if (!keyOk(s)) return err(Response.Status.FORBIDDEN, "金鑰不對")
        val typeName = s.uri.removePrefix("/api/template/").removeSuffix(".png")
        val type = Submissions.parseType(typeName)
            ?: return err(Response.Status.NOT_FOUND, "沒有這種生物")
        // A missing or non-numeric `s` falls back to seed 1.
        val seed = s.parms["s"]?.toLongOrNull() ?: 1L
        val png = templatePng(type, seed)
        return newFixedLengthResponse(Response.Status.OK, "image/png",
            ByteArrayInputStream(png), png.size.toLong())
            .apply { addHeader("Cache-Control", "max-age=3600") }
    }

    private fun templatePng(type: CreatureType, seed: Long): ByteArray {
        // Pixmap holds native memory, so the outer finally disposes it even if encoding throws,
        // and the inner finally does the same for the writer.
        val pix: Pixmap = CreatureArt.make(type, Rng(seed))
        return try {
            val out = ByteArrayOutputStream()
            // This is the writer's starting buffer size. For a 256×256 pixmap it is 256·256·4·1.5
            // = 393216, plus 1024, giving 394240. setFlipY(false) keeps rows in Pixmap order.
            val writer = PixmapIO.PNG((pix.width * pix.height * 4 * 1.5f).toInt() + 1024).apply {
                setFlipY(false)
            }
            try {
                writer.write(out, pix)
            } finally {
                writer.dispose()
            }
            out.toByteArray()
        } finally {
            pix.dispose()
        }
    }

    /**
     * Queues a generated template the same way a drawn doodle is queued. The size check lives only
     * in readJson here, so an oversized or missing body gets the generic content error.
     */
    private fun submitTemplate(s: IHTTPSession): Response {
        val body = readJson(s) ?: return err(Response.Status.BAD_REQUEST, "內容不正確")
        if (!Submissions.keyMatches(key, body.optString("k")))
            return err(Response.Status.FORBIDDEN, "金鑰不對，請重新掃描電視上的 QR code")
        val type = Submissions.parseType(body.optString("type"))
            ?: return err(Response.Status.BAD_REQUEST, "沒有這種生物")
        if (inbox.size >= MAX_PENDING)
            return err(Response.Status.SERVICE_UNAVAILABLE, "電視還在處理前面的作品，等一下再送")
        if (!limiter.allow(s.remoteIpAddress ?: "?", System.currentTimeMillis()))
            return err(Response.Status.TOO_MANY_REQUESTS, "太快了，休息幾秒再放一隻")

        val png = templatePng(type, body.optLong("seed", 1))
        val result = try {
            // The generated PNG goes through the same processing as an upload, so every queued
            // Pending has the same form whatever its source.
            ImageProcessor.process(png)
        } catch (r: ImageProcessor.Rejected) {
            return err(Response.Status.BAD_REQUEST, r.reason)
        }
        inbox.add(Pending(type, Submissions.cleanName(body.optString("name")),
            result.png, result.width, result.height))
        return json(Response.Status.OK, JSONObject().put("ok", true))
    }

    /**
     * Every JSON reply, error or success, is marked no-store, so status and collection listings
     * are never served from a cache.
     */
    private fun json(status: Response.IStatus, obj: JSONObject): Response =
        newFixedLengthResponse(status, "application/json; charset=utf-8", obj.toString())
            .apply { addHeader("Cache-Control", "no-store") }

    companion object {
        const val TAG = "ReefServer"
        /** Cap on how many doodles or commands can wait in their queues. */
        const val MAX_PENDING = 10
    }
}
