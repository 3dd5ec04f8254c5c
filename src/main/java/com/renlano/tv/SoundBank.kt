/*
 * Loads named effects and two looping music streams through libGDX, then gates playback with two
 * switches. Call load first; before it, play finds no sounds and the music calls have nothing to
 * act on. The musicOn setter, load and resume all go through applyMusic. pause stops both streams
 * without changing musicOn, so a later resume follows whatever the switch says.
 */
package com.renlano.tv

import android.util.Log
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.audio.Sound

/**
 * Global effect + music mixer. Effects are plain Sound; music is two
 * looping streams, a soft ambience pad plus the melody. Missing audio
 * files are logged and skipped.
 */
class SoundBank {
    private val sfx = HashMap<String, Sound>()
    private var ambience: Music? = null
    private var music: Music? = null
    var sfxOn = true
    var musicOn = true
        set(v) { field = v ; applyMusic() }

    fun load() {
        val names = listOf("plop", "eat", "heart", "whoosh", "grab", "release", "taken",
            "arrive", "collect", "grow", "special", "tick", "mode")
        for (n in names) {
            try { sfx[n] = Gdx.audio.newSound(Gdx.files.internal("audio/$n.wav")) }
            catch (e: Exception) { Log.w("SoundBank", "no sfx $n", e) }
        }
        try {
            // If the ambience loads but the melody fails, ambience stays assigned and still plays.
            ambience = Gdx.audio.newMusic(Gdx.files.internal("audio/ambience.wav")).apply {
                isLooping = true; volume = 0.30f
            }
            music = Gdx.audio.newMusic(Gdx.files.internal("audio/music.wav")).apply {
                isLooping = true; volume = 0.50f
            }
        } catch (e: Exception) { Log.w("SoundBank", "no music", e) }
        applyMusic()
    }

    private fun applyMusic() {
        for (m in listOfNotNull(ambience, music)) {
            // play is called only on a stream that is not already playing.
            if (musicOn) { if (!m.isPlaying) m.play() } else m.pause()
        }
    }

    fun play(name: String, volume: Float = 1f, pitch: Float = 1f) {
        if (!sfxOn) return
        // Unknown or unloaded names play nothing; volume is scaled, so 1f plays at 0.8, with pan
        // centred.
        sfx[name]?.play(volume * 0.8f, pitch, 0f)
    }

    fun pause() { ambience?.pause(); music?.pause() }
    fun resume() { applyMusic() }
    fun dispose() {
        sfx.values.forEach { it.dispose() }
        ambience?.dispose(); music?.dispose()
    }
}
