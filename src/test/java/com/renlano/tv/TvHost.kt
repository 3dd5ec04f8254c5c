/*
 * Starts ReefGame under libGDX's headless loop at 30 updates a second, with a proxy GL20 installed
 * first, and lets test code reach the game only through FutureTasks posted to the loop's thread.
 * press, waitFor and exit build on onRender or the loop, so game state is only touched between
 * frames on that one thread. The top-level helpers send HTTP calls to localhost:8080 and build PNG
 * drawings to upload.
 */
package com.renlano.tv

import android.content.Context
import com.badlogic.gdx.ApplicationListener
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.headless.HeadlessApplication
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.json.JSONObject

/**
 * The host's part of the start, for the start and the tests: Robolectric supplies the Android
 * Context, libGDX's headless loop runs ReefGame, and the GPU is the GL stand-in from stubs/.
 */
class TvHost(context: Context) {
    val game = ReefGame(context)
    private val app: Loop

    init {
        // Gdx.gl has to be set before Loop is built, because the HeadlessApplication constructor
        // starts the loop thread, and that thread calls the game's create.
        Gdx.gl = GlStandIn.create()
        Gdx.gl20 = Gdx.gl
        app = Loop(game)
        // The loop runs posted runnables only after create, so waiting for this empty block makes
        // the constructor return only once the game is created.
        onRender { }
    }

    /** Runs [block] on the render thread, between two frames, and hands back its result. */
    fun <T> onRender(block: () -> T): T {
        val task = FutureTask(block)
        app.postRunnable(task)
        // If the block throws, the error comes back wrapped in an ExecutionException. If the loop
        // does not run the task within 60 s, a TimeoutException is thrown.
        return task.get(60, TimeUnit.SECONDS)
    }

    /** A remote key: pressed, held for [seconds], let go. */
    fun press(keycode: Int, seconds: Float = 0f) {
        onRender { game.keyDown(keycode) }
        // The sleep happens on the caller's thread, so frames keep running while the key is held;
        // 0.6 s is about 18 frames at 30 per second.
        if (seconds > 0f) Thread.sleep((seconds * 1000).toLong())
        onRender { game.keyUp(keycode) }
    }

    /** Asks [probe] on the render thread every tenth of a second until it answers, for up to 15 s. */
    fun <T> waitFor(probe: () -> T?): T {
        // A non-null answer returns from waitFor at once. 150 polls with 100 ms sleeps add up to
        // at least 15 s before the error.
        repeat(150) { onRender(probe)?.let { return it }; Thread.sleep(100) }
        throw AssertionError("the TV never got there")
    }

    /** Ends the loop, which pauses and disposes the game. */
    fun exit() {
        app.exit()
        // The wait is capped at 60 s, and join returns quietly if the thread is still running
        // then.
        app.join()
    }

    private class Loop(game: ApplicationListener) :
        HeadlessApplication(game, HeadlessApplicationConfiguration().apply { updatesPerSecond = 30 }) {
        fun join() = mainLoopThread.join(60_000)
    }
}

/** A phone's call to the TV on this machine: the answer's status and body. */
fun http(path: String, method: String = "GET", body: String? = null): Pair<Int, ByteArray> {
    val conn = URL("http://localhost:8080$path").openConnection() as HttpURLConnection
    conn.requestMethod = method
    if (body != null) {
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toByteArray()) }
    }
    // HttpURLConnection throws on inputStream for status 400 and above, so the body of an error is
    // read from errorStream.
    val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
    return conn.responseCode to stream.use { it.readBytes() }
}

/** A drawing: a [w]×[h] block of ink with [margin] of transparent ground around it, as PNG. */
fun drawing(w: Int, h: Int, margin: Int = 0): ByteArray {
    // For example, drawing(10, 5, 2) is a 14×9 ARGB image with ink from (2,2) to (12,7). The
    // margin stays at zero, which means fully transparent.
    val img = BufferedImage(w + 2 * margin, h + 2 * margin, BufferedImage.TYPE_INT_ARGB)
    img.createGraphics().apply { color = java.awt.Color(255, 111, 97); fillRect(margin, margin, w, h); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

/**
 * The body is parsed whatever the status, so a body that is not JSON makes JSONObject throw.
 */
fun json(path: String, method: String = "GET", body: JSONObject? = null): JSONObject =
    JSONObject(String(http(path, method, body?.toString()).second))
