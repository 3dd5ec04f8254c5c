/*
 * Runs the reef as a libGDX application. create() opens the stores, the phone server and the first
 * tank. Each render() then takes the server's inbox and command queue, advances the tank by the
 * held arrow keys, plays its events, saves state every few seconds and draws. Every live creature
 * has a CreatureView for its picture and an entry in keys naming its store key, and addCreature
 * and removeFromTank keep views, keys, tags and carried in step. keyDown and keyUp either steer
 * the settings menu or set the held keys and act through the hand.
 */
package com.renlano.tv

import android.content.Context
import android.os.Build
import com.badlogic.gdx.ApplicationListener
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input.Keys
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import java.time.LocalTime
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random
import reef.core.Creature
import reef.core.CreatureType
import reef.core.DayNight
import reef.core.HandMode
import reef.core.Plant
import reef.core.PlantKind
import reef.core.Rng
import reef.core.Satiety
import reef.core.SceneGenerator
import reef.core.Submissions
import reef.core.Tank
import reef.core.TankEventKind
import reef.core.Theme
import reef.core.WORLD_H
import reef.core.WORLD_W
import reef.core.duneY

/**
 * The TV app: the reef tank on screen, the remote as its input, and the phone server feeding it.
 * Every creature keeps its state in the StateStore under its key: a drawing's CreatureStore id,
 * or "r0", "r1", … for the built-in residents.
 */
class ReefGame(private val context: Context) : InputAdapter(), ApplicationListener {

    /** A creature's name shown above it until [ttl] seconds run out. */
    class NameTag(val creature: Creature, var ttl: Float)

    lateinit var creatureStore: CreatureStore
        private set
    lateinit var stateStore: StateStore
        private set
    lateinit var soundBank: SoundBank
        private set
    /**
     * Made in create() before the server, so the server and the QR code share it.
     */
    lateinit var key: String
        private set
    lateinit var tank: Tank
        private set
    /**
     * Changed only from the menu; newTank builds its scene from it.
     */
    var theme = Theme.REEF
        private set
    /**
     * Cycled by the first menu line and passed to DayNight.light when drawing.
     */
    var dayMode = DayNight.Mode.AUTO
        private set
    /**
     * Tags on screen, at most one per creature, since showTag reuses an existing one.
     */
    val tags = ArrayList<NameTag>()

    private lateinit var server: ReefServer
    /**
     * Fixed at construction and reused by every newTank, so all scenes of one run share it.
     */
    private val seed = System.currentTimeMillis()
    private val views = ArrayList<CreatureView>()
    /**
     * Creature to its state key; only creatures listed here are saved, and creatureOf searches its
     * values.
     */
    private val keys = HashMap<Creature, String>()
    /**
     * Arrow keys now down; axis() reads them every frame.
     */
    private val heldKeys = HashSet<Int>()
    /**
     * The creature the hand holds. It is moved to the hand each frame until release().
     */
    private var carried: Creature? = null
    private var menuOpen = false
    private var menuCursor = 0
    private var time = 0f
    private var saveTimer = 0f

    private lateinit var camera: OrthographicCamera
    private lateinit var batch: SpriteBatch
    private lateinit var shapes: ShapeRenderer
    private lateinit var qr: Texture
    private lateinit var openHand: Texture
    private lateinit var fist: Texture

    override fun create() {
        creatureStore = CreatureStore(context)
        stateStore = StateStore(context)
        soundBank = SoundBank().apply { load() }
        key = Submissions.newKey()
        // The count callback reads tank lazily; newTank runs before server.start, so tank is set
        // before the server can ask.
        server = ReefServer(context, 8080, key, Build.MODEL) { tank.creatures.size }
        server.attachStore(creatureStore)
        newTank()
        server.start()

        camera = OrthographicCamera().apply { setToOrtho(false, WORLD_W, WORLD_H) }
        batch = SpriteBatch()
        shapes = ShapeRenderer()
        // The QR code carries this device's local address and the key, falling back to the
        // loopback name when no address is found.
        qr = texture(QrArt.make("http://" + (NetUtil.localIp() ?: "localhost") + ":8080/?k=" + key))
        openHand = texture(HandArt.openHand())
        fist = texture(HandArt.fist())
        Gdx.input.inputProcessor = this
        // Catching BACK keeps the system from acting on it, so it can open the menu instead.
        Gdx.input.setCatchKey(Keys.BACK, true)
    }

    // ── who lives in the tank ──

    /** A new scene and tank for [theme], filled with the residents and the kept drawings. */
    private fun newTank() {
        // Old views own textures, so they are disposed before the lists are cleared; carried is
        // dropped because its creature is gone.
        views.forEach { it.dispose() }
        views.clear(); keys.clear(); tags.clear(); carried = null
        tank = Tank(SceneGenerator.generate(seed, theme), seed)
        // Residents get art seeded by their index plus one and an empty name, and their keys r0,
        // r1, … follow the list order.
        RESIDENTS.forEachIndexed { i, type -> addCreature("r$i", type, CreatureArt.make(type, Rng(i + 1L)), "") }
        // Archived drawings stay in the store but out of the tank.
        for (e in creatureStore.load()) if (!e.archived) addDrawing(e)
    }

    private fun addDrawing(e: CreatureStore.Entry): Creature? {
        // An unknown type string skips the entry.
        val type = Submissions.parseType(e.type) ?: return null
        val png = creatureStore.pngOf(e.id)
        return addCreature(e.id, type, Pixmap(png, 0, png.size), e.name, e.born)
    }

    /** Adds a creature drawn by [pixmap] (disposed here) with its saved state, unless that says removed. */
    private fun addCreature(key: String, type: CreatureType, pixmap: Pixmap, name: String, born: Long? = null): Creature? {
        val saved = stateStore.get(key)
        // A saved state marked removed wins over the store: the pixmap is still disposed and
        // nothing is added.
        if (saved?.removed == true) { pixmap.dispose(); return null }
        val size = Submissions.displaySize(type)
        // The longer side gets the display size. A 60×120 seahorse drawing has aspect 0.5, so with
        // size 190 it is added 95 wide and 190 high, as ScreenTest expects.
        val aspect = pixmap.width / pixmap.height.toFloat()
        val c = if (aspect >= 1f) tank.add(type, size, size / aspect, name) else tank.add(type, size * aspect, size, name)
        views += CreatureView(pixmap, c)
        // The pixmap is disposed only after CreatureView has been built from it.
        pixmap.dispose()
        // The given birth time holds only when no state was saved, since saved.born overrides it
        // below.
        if (born != null) c.born = born
        if (saved != null) {
            c.satietyBase = saved.satietyBase; c.satietyStamp = saved.stamp; c.born = saved.born
            // Growth goes through applyGrow, so the size follows it as well.
            c.applyGrow(saved.grow)
        }
        keys[c] = key
        return c
    }

    private fun removeFromTank(c: Creature) {
        if (carried === c) carried = null
        tank.remove(c)
        tags.removeAll(NameTagMatchesCreature(c))
        // Each creature has exactly one view, found by identity, and its texture is freed with it.
        views.first { it.creature === c }.let { it.dispose(); views.remove(it) }
        keys.remove(c)
    }

    /** The creature kept under [key], if it swims in the tank. */
    fun creatureOf(key: String): Creature? = keys.entries.firstOrNull { it.value == key }?.key

    /**
     * Snapshot of what survives a relaunch; removed stays false here, and a caller sets it when
     * needed.
     */
    private fun stateOf(c: Creature) = StateStore.Entry(c.satietyBase, c.satietyStamp, c.born, c.name, grow = c.grow)

    private fun saveState() {
        // Only creatures now in the tank are written; saveIfDirty touches the disk only after a
        // change.
        for ((c, key) in keys) stateStore.put(key, stateOf(c))
        stateStore.saveIfDirty()
    }

    private fun showTag(c: Creature, ttl: Float) {
        val tag = tags.firstOrNull(NameTagMatchesCreature(c))
        // An existing tag keeps the longer lifetime, so pointing at a newcomer does not cut its 6
        // s arrival tag to 0.5 s.
        if (tag == null) tags += NameTag(c, ttl) else tag.ttl = maxOf(tag.ttl, ttl)
    }

    // ── what the phones send ──

    private fun takeInbox() {
        // Drains everything queued since the last frame, so several phones' sends all land in one
        // frame.
        while (true) {
            val p = server.inbox.poll() ?: return
            // A random 48-bit id printed as 12 hex digits, the same form as the other store ids.
            val id = "%012x".format(Random.nextLong() and 0xFFFFFFFFFFFFL)
            val now = System.currentTimeMillis()
            // The drawing is stored before it is added, so it is kept even when the tank refuses
            // it.
            creatureStore.add(CreatureStore.Entry(id, p.type.name.lowercase(), p.name, p.width, p.height, born = now), p.png)
            // Null only when a saved removed state exists under the new id; then no tag or sound
            // follows.
            val c = addCreature(id, p.type, Pixmap(p.png, 0, p.png.size), p.name, now) ?: continue
            showTag(c, ARRIVAL_TAG_TTL)
            soundBank.play("arrive")
        }
    }

    private fun takeCommands() {
        while (true) {
            val cmd = server.commands.poll() ?: return
            // Looked up before acting; null when the creature is archived, deleted or was never
            // loaded.
            val c = creatureOf(cmd.id)
            when (cmd.kind) {
                "archive" -> {
                    // The state is stored with removed set before the creature leaves, so satiety
                    // and growth come back on restore.
                    if (c != null) { stateStore.put(cmd.id, stateOf(c).apply { removed = true }); removeFromTank(c) }
                    creatureStore.setArchived(cmd.id, true)
                    soundBank.play("taken")
                }
                "restore" -> {
                    creatureStore.setArchived(cmd.id, false)
                    // Removed must be cleared before addDrawing, because addCreature refuses keys
                    // whose state says removed.
                    stateStore.get(cmd.id)?.let { it.removed = false; stateStore.put(cmd.id, it) }
                    // Added only when it is not already swimming, so a repeated restore does not
                    // double it.
                    if (c == null) creatureStore.get(cmd.id)?.let { addDrawing(it) }
                    soundBank.play("arrive")
                }
                "delete" -> {
                    // Delete drops the tank creature, the picture and its state, so nothing can
                    // come back.
                    c?.let { removeFromTank(it) }
                    creatureStore.remove(cmd.id)
                    stateStore.remove(cmd.id)
                    soundBank.play("taken")
                }
            }
        }
    }

    // ── the remote ──

    override fun keyDown(keycode: Int): Boolean {
        // While the menu is open, arrows move the cursor and never reach the hand; other keys
        // return false and pass on.
        if (menuOpen) {
            when (keycode) {
                // Adding MENU_LINES − 1 wraps upward without a negative remainder: from 0 it gives
                // (0 + 4) % 5 = 4, the last line.
                Keys.UP -> { menuCursor = (menuCursor + MENU_LINES - 1) % MENU_LINES; soundBank.play("tick") }
                Keys.DOWN -> { menuCursor = (menuCursor + 1) % MENU_LINES; soundBank.play("tick") }
                Keys.CENTER, Keys.ENTER -> { applyMenuLine(); soundBank.play("mode") }
                Keys.BACK -> menuOpen = false
                else -> return false
            }
            return true
        }
        when (keycode) {
            // Arrows only mark keys as held; render moves the hand through axis().
            Keys.LEFT, Keys.RIGHT, Keys.UP, Keys.DOWN -> heldKeys += keycode
            Keys.CENTER, Keys.ENTER -> ok()
            // The carried creature is put down before the mode changes, so nothing stays held in
            // shoo mode.
            Keys.MENU -> { release(); tank.hand.toggleMode(); soundBank.play("mode") }
            // Opening the menu always starts on the first line.
            Keys.BACK -> { menuOpen = true; menuCursor = 0 }
            else -> return false
        }
        return true
    }

    /**
     * True only for a key that was held, so other keys report as unhandled.
     */
    override fun keyUp(keycode: Int): Boolean = heldKeys.remove(keycode)

    /**
     * Gives −1, 0 or 1 from the held pair; both held cancel to 0, and an open menu keeps the hand
     * still.
     */
    private fun axis(minus: Int, plus: Int): Float =
        if (menuOpen) 0f else (if (plus in heldKeys) 1f else 0f) - (if (minus in heldKeys) 1f else 0f)

    private fun ok() {
        val hand = tank.hand
        // Shoo mode only pulses. Feed mode first drops a carried creature, else grabs the creature
        // under the hand, else feeds.
        if (hand.mode == HandMode.SHOO) { tank.shooPulse(); soundBank.play("whoosh"); return }
        if (carried != null) { release(); return }
        val c = tank.creatureAt(hand.x, hand.y)
        if (c != null) { carried = c; c.held = true; soundBank.play("grab") } else tank.feed()
    }

    /** Puts a carried creature down: swimmers within their depth, floor dwellers on the floor. */
    private fun release() {
        val c = carried ?: return
        carried = null
        c.held = false
        // Static types and crabs settle on the floor with 40% of their height above it; swimmers
        // keep their height, clamped to their band.
        if (c.type.isStatic() || c.type == CreatureType.CRAB) c.y = tank.surfaceY(c.x) + c.height * 0.4f
        else { val (yMin, yMax) = tank.yRange(c); c.y = c.y.coerceIn(yMin, yMax) }
        soundBank.play("release")
    }

    /**
     * The line order must match the cursor cases in applyMenuLine and MENU_LINES.
     */
    private fun menuLines() = listOf(
        dayMode.label,
        "場景：" + theme.label,
        "音樂：" + if (soundBank.musicOn) "開" else "關",
        "音效：" + if (soundBank.sfxOn) "開" else "關",
        "清除所有畫作",
    )

    private fun applyMenuLine() {
        when (menuCursor) {
            0 -> dayMode = dayMode.next()
            1 -> {
                // State is saved and resident state wiped before the new tank, so drawings keep
                // theirs while residents start fresh in the new scene.
                saveState()
                stateStore.clearResidents()
                theme = theme.next()
                newTank()
            }
            2 -> soundBank.musicOn = !soundBank.musicOn
            3 -> soundBank.sfxOn = !soundBank.sfxOn
            4 -> {
                // Every stored drawing leaves the tank and its state before the store is emptied;
                // residents are untouched.
                for (e in creatureStore.load()) {
                    creatureOf(e.id)?.let { removeFromTank(it) }
                    stateStore.remove(e.id)
                }
                creatureStore.clear()
            }
        }
    }

    // ── every frame ──

    override fun render() {
        // Capping the step at 0.1 s means a 2 s stall advances the tank by only 0.1 s.
        val dt = Gdx.graphics.deltaTime.coerceAtMost(0.1f)
        time += dt
        // Arrivals and commands are handled before update, so new creatures move in the same
        // frame.
        takeInbox()
        takeCommands()
        tank.update(dt, axis(Keys.LEFT, Keys.RIGHT), axis(Keys.DOWN, Keys.UP))
        val hand = tank.hand
        // The carried creature follows the hand after the tank's update.
        carried?.let { it.x = hand.x; it.y = hand.y }
        // Renewed every frame, this 0.5 s tag stays up while the hand points and fades half a
        // second after it leaves.
        tank.creatureAt(hand.x, hand.y)?.let { showTag(it, POINT_TAG_TTL) }
        tags.forEach { it.ttl -= dt }
        tags.removeAll(ExpiredNameTag)
        for (e in tank.events) soundBank.play(when (e.kind) {
            // A heart from a creature now at full satiety gets its own sound; other hearts sound
            // as eating.
            TankEventKind.HEART -> if (e.creature?.satiety == Satiety.MAX) "heart" else "eat"
            TankEventKind.SPLASH -> "plop"
            TankEventKind.GROW -> "grow"
            TankEventKind.COLLECT -> "collect"
            TankEventKind.SPECIAL_DROP, TankEventKind.ARRIVE_SPECIAL -> "special"
        })
        // Events are played once here and then cleared.
        tank.events.clear()
        saveTimer += dt
        // Resetting to 0 rather than subtracting means at most one save per frame.
        if (saveTimer >= SAVE_EVERY) { saveTimer = 0f; saveState() }
        draw()
    }

    private fun draw() {
        val clock = LocalTime.now()
        // The hour as a fraction, so 18:30 gives 18.5; night runs from 0 in full light to 1 in
        // full dark.
        val night = 1f - DayNight.light(dayMode, clock.hour + clock.minute / 60f)
        val scene = tank.scene
        val hand = tank.hand
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        camera.update()
        shapes.projectionMatrix = camera.combined
        batch.projectionMatrix = camera.combined

        shapes {
            val top = SceneProps.c(scene.waterTop); val bottom = SceneProps.c(scene.waterBottom)
            // Water gradient: the bottom colour at the lower corners and the top colour at the
            // upper ones.
            rect(0f, 0f, WORLD_W, WORLD_H, bottom, bottom, top, top)
            setColor(1f, 1f, 1f, 0.3f)
            for (i in 0 until scene.particles) {
                // Adding WORLD_W keeps the sum positive so % stays on screen; the sin term drifts
                // each particle up to 30 units sideways.
                val x = (i * 733f + sin(time * 0.3f + i) * 30f + WORLD_W) % WORLD_W
                // Particles rise at 10 to 26 units a second, set by index modulo 5, and wrap at
                // the top.
                val y = (i * 389f + time * (10f + i % 5 * 4f)) % WORLD_H
                circle(x, y, 2f + i % 3)
            }
            for (d in scene.dunes) {
                rgb(d.color)
                var x = 0f
                // Each 24-unit strip is filled from the floor up to the dune curve by two
                // triangles.
                while (x < WORLD_W) {
                    val x2 = x + 24f
                    triangle(x, 0f, x2, 0f, x2, duneY(d, x2))
                    triangle(x, 0f, x2, duneY(d, x2), x, duneY(d, x))
                    x = x2
                }
            }
            for (r in scene.rocks) { rgb(r.color); ellipse(r.x - r.w / 2f, r.y, r.w, r.h) }
            for (p in scene.plants) plant(p, night)
            for (p in scene.props) SceneProps.draw(this, p, time, night)
            for (f in tank.food) {
                if (f.special) { setColor(1f, 0.85f, 0.2f, 1f); circle(f.x, f.y, 10f) }
                else { setColor(0.85f, 0.55f, 0.3f, 1f); circle(f.x, f.y, 5f) }
            }
        }
        batch.begin()
        views.forEach { it.draw(batch) }
        // The hand sprite is 128 square and centred on the hand position.
        batch.draw(if (hand.mode == HandMode.FEED) openHand else fist, hand.x - 64f, hand.y - 64f, 128f, 128f)
        batch.end()
        shapes {
            setColor(1f, 0.85f, 0.2f, 1f)
            // One gold dot for each special held, in a row 20 apart at the hand's upper right.
            repeat(hand.specials) { circle(hand.x + 72f + it * 20f, hand.y + 56f, 8f) }
            // The night overlay darkens everything drawn so far; tags, the QR code and menu text
            // come after it and stay bright.
            setColor(0f, 0f, 0f, night * DayNight.NIGHT_DARKNESS)
            rect(0f, 0f, WORLD_W, WORLD_H)
            // The menu panel is drawn in this pass, beneath the menu text.
            if (menuOpen) { setColor(0.05f, 0.1f, 0.2f, 0.85f); rect(660f, 300f, 600f, 480f) }
        }

        batch.begin()
        val now = System.currentTimeMillis()
        for (tag in tags) {
            val c = tag.creature
            var text = c.displayName + " · " + Satiety.ageText(c.born, now)
            if (Satiety.isHungry(c.satiety)) text += " · 肚子餓了"
            val t = TextArt.get(text, 30f)
            // Centred above the creature, at 55% of its height over its position.
            batch.draw(t, c.x - t.width / 2f, c.y + c.height * 0.55f)
        }
        batch.draw(qr, WORLD_W - 300f, WORLD_H - 300f, 270f, 270f)
        val hint = TextArt.get("用手機掃描，畫一隻海洋生物！", 26f)
        batch.draw(hint, WORLD_W - 165f - hint.width / 2f, WORLD_H - 300f - hint.height)
        if (menuOpen) menuLines().forEachIndexed { i, line ->
            val t = TextArt.get((if (i == menuCursor) "▶ " else "　") + line, 40f)
            // Lines are 84 units apart, counting down from 720.
            batch.draw(t, 700f, 720f - i * 84f - t.height)
        }
        batch.end()
    }

    /** The plainest form of each plant kind, swaying by its phase. */
    private fun ShapeRenderer.plant(p: Plant, night: Float) {
        val sway = sin(time * 1.3f + p.phase)
        rgb(p.color)
        when (p.kind) {
            PlantKind.SEAWEED -> stalk(p, 0f, sway * 0.25f, 10f)
            PlantKind.KELP -> stalk(p, 0f, sway * 0.15f, 18f)
            // Five stalks leaning from −0.6 to 0.6.
            PlantKind.CORAL_FAN, PlantKind.GLOW_CORAL -> for (k in -2..2) stalk(p, k * 0.3f, sway * 0.05f, 7f)
            PlantKind.TUBE -> for (k in -1..1) {
                // Three tubes 16 apart; the outer two are 80% of the full height.
                val h = p.height * (1f - 0.2f * abs(k))
                rect(p.x + k * 16f - 6f, p.y, 12f, h)
                circle(p.x + k * 16f, p.y + h, 8f)
            }
        }
        if (p.kind == PlantKind.GLOW_CORAL) {
            // The halo's alpha goes from 0.15 in full light to 0.45 in full dark.
            rgb(p.color, 0.15f + 0.3f * night)
            circle(p.x, p.y + p.height * 0.6f, p.height * 0.5f)
        }
    }

    /** A tapering stalk from the plant's foot, leaning by [lean] and bending by [bend]. */
    private fun ShapeRenderer.stalk(p: Plant, lean: Float, bend: Float, width: Float) {
        var x = p.x; var y = p.y
        // Six segments; at the top (t = 1) the offset is height × (lean + bend) and the width is
        // half the base.
        for (i in 1..6) {
            val t = i / 6f
            val nx = p.x + p.height * (lean + bend * t) * t
            val ny = p.y + p.height * t
            rectLine(x, y, nx, ny, width * (1f - 0.5f * t))
            x = nx; y = ny
        }
    }

    private inline fun shapes(block: ShapeRenderer.() -> Unit) {
        // Blending is enabled for each pass, so the alpha colours show through.
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shapes.block()
        shapes.end()
    }

    private fun ShapeRenderer.rgb(rgb: Int, alpha: Float = 1f) = setColor(SceneProps.c(rgb).apply { a = alpha })

    private fun texture(p: Pixmap) = Texture(p).also { p.dispose() }

    override fun resize(width: Int, height: Int) {}

    override fun pause() {
        // State is saved on pause, since the app may not be resumed.
        soundBank.pause()
        saveState()
    }

    override fun resume() = soundBank.resume()

    override fun dispose() {
        // The server stops first so no submission arrives during shutdown, then state is saved
        // before the textures go.
        server.stop()
        saveState()
        soundBank.dispose()
        TextArt.disposeAll()
        views.forEach { it.dispose() }
        listOf(qr, openHand, fist).forEach { it.dispose() }
        batch.dispose()
        shapes.dispose()
    }

    companion object {
        /** The built-in residents, keyed "r0", "r1", … by their place here. */
        private val RESIDENTS = listOf(
            CreatureType.FISH, CreatureType.FISH, CreatureType.JELLY,
            CreatureType.CRAB, CreatureType.STARFISH, CreatureType.PUFFER,
        )
        /**
         * Must equal the number of lines in menuLines().
         */
        private const val MENU_LINES = 5
        private const val SAVE_EVERY = 5f
        private const val ARRIVAL_TAG_TTL = 6f
        private const val POINT_TAG_TTL = 0.5f
    }
}
