package reef.core

import kotlin.math.hypot

class Hand {
    /**
     * Starts centred in the 1920x1080 field that update clamps to.
     */
    var x = WORLD_W / 2f
    var y = WORLD_H / 2f
    var vx = 0f
    var vy = 0f
    var idleTime = 0f
    var specials = 0
    var mode = HandMode.FEED

    fun toggleMode() {
        mode = if (mode == HandMode.FEED) HandMode.SHOO else HandMode.FEED
    }

    val speed: Float get() = hypot(vx, vy)
    private var heldTime = 0f

    fun update(dt: Float, ix: Float, iy: Float) {
        val active = ix != 0f || iy != 0f
        if (active) heldTime += dt else heldTime = 0f
        // Acceleration: top speed ramps from 380 to 900 over 0.8s of held input.
        val power = (heldTime / 0.8f).coerceAtMost(1f)
        val maxSp = 380f + 520f * power
        // Velocity eases toward the target; easing is slower once input is released.
        val rate = if (active) 10f else 5f
        // rate*dt is capped at 1, so a long frame lands on the target instead of overshooting. For
        // example, dt 0.2 at rate 10 gives 2, capped to 1.
        vx += (ix * maxSp - vx) * (rate * dt).coerceAtMost(1f)
        vy += (iy * maxSp - vy) * (rate * dt).coerceAtMost(1f)
        x = (x + vx * dt).coerceIn(0f, WORLD_W)
        y = (y + vy * dt).coerceIn(0f, WORLD_H)
        // Any held input or speed of 25 or more resets the idle timer.
        idleTime = if (speed < 25f && !active) idleTime + dt else 0f
    }
}
