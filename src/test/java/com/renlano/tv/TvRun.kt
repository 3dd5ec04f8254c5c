/*
 * Runs the TV app as a JUnit test under Robolectric and drives it from standard input as a remote.
 * Each line becomes one press on the render thread. The loop ends on "quit" or at end of input,
 * and then the host's loop is shut down.
 */
package com.renlano.tv

import com.badlogic.gdx.Input
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start on this machine (README): the TV app under the headless loop, with the remote read
 * from standard input, one key a line ("Left 0.6" holds Left for 0.6 s), until "quit".
 */
@RunWith(RobolectricTestRunner::class)
class TvRun {
    @Test
    fun run() {
        val tv = TvHost(RuntimeEnvironment.getApplication())
        println("Phone page: http://localhost:8080/?k=" + tv.game.key)
        println("Remote keys: Left, Right, Up, Down, Center, Enter, Back, Menu [seconds held]; quit")
        val input = System.`in`.bufferedReader()
        while (true) {
            // "Left 0.6" splits into ["Left", "0.6"], and a blank line gives [""].
            val words = (input.readLine() ?: break).trim().split(Regex("\\s+"))
            if (words[0] == "quit") break
            // libGDX gives -1 for a name it does not know, and a blank line also fails here
            // without printing anything.
            val keycode = Input.Keys.valueOf(words[0])
            if (keycode < 0) { if (words[0].isNotEmpty()) println("No such key: " + words[0]); continue }
            // A missing or unreadable seconds word means a tap with no hold.
            tv.press(keycode, words.getOrNull(1)?.toFloatOrNull() ?: 0f)
            println(words[0] + " done")
        }
        tv.exit()
    }
}
