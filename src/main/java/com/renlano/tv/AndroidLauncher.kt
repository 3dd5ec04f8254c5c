/*
 * Android entry activity that hands libGDX a ReefGame built on this context, with default
 * configuration, and lets it run.
 */
package com.renlano.tv

import android.os.Bundle
import com.badlogic.gdx.backends.android.AndroidApplication
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration

/** The TV's launcher activity: runs the reef full screen. */
class AndroidLauncher : AndroidApplication() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialize(ReefGame(this), AndroidApplicationConfiguration())
    }
}
