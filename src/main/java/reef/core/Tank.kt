/*
 * Runs a single aquarium step by step: each update() ticks the hand and timers, drops timed
 * special food, moves and expires food, lets the hand pick up specials, then moves each creature
 * and pushes overlapping bodies apart. Creatures share one food list and one hand, and every
 * handler appends to the events list for callers to read. Y grows upward, so food sinks by
 * decreasing y and lands on surfaceY(). Satiety is stored as a base value plus a clock stamp and
 * recomputed from the clock on each update, so feeding has to rewrite both.
 */
package reef.core

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** The tank simulation: creatures, food, the hand and the events they produce. */
class Tank(
    val scene: Scene,
    seed: Long,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // One seeded generator drives all randomness (placement, targets, pauses, drift), so the same
    // seed and inputs repeat the same run.
    private val rng = Rng(seed)
    val creatures = ArrayList<Creature>()
    private var nextId = 1
    val hand = Hand()
    val food = ArrayList<Food>()
    // Appended by feed, spawn, collect and eat handlers and never cleared here, so the caller has
    // to drain it.
    val events = ArrayList<TankEvent>()

    // Seconds left before feed() may drop another pinch; it counts down in update().
    private var feedCooldown = 0f
    private var shooPulse = 0f // brief stronger scare, started by shooPulse()
    // Seconds until the next special food; it starts between 90 and 240, and later cycles use 120
    // to 300.
    private var specialTimer = rng.float(90f, 240f)

    // ── specials ──

    fun spawnSpecial(x: Float = rng.float(160f, 1760f), y: Float = 1100f) {
        food.add(Food(x, y, rng.float(0f, 6.28f), true))
        // The event y is capped at 1040 while the food itself starts at 1100 by default, so the
        // arrival is reported inside the visible water even though the item appears above it.
        events.add(TankEvent(TankEventKind.ARRIVE_SPECIAL, x, y.coerceAtMost(1040f)))
    }

    // ── care ──

    /** Drops a pinch of food at the hand, plus a carried special if any. */
    fun feed(): Boolean {
        // Refuses while cooling down or when more than 60 food items exist, which limits how fast
        // food can pile up.
        if (feedCooldown > 0f || food.size > 60) return false
        feedCooldown = 0.35f
        // Four plain pellets scatter up to 28 units sideways and slightly below or above the hand.
        repeat(4) {
            val fx = hand.x + rng.float(-28f, 28f)
            val fy = hand.y + rng.float(-10f, 14f)
            food.add(Food(fx, fy, rng.float(0f, 6.28f)))
        }
        // A carried special is dropped along with every pinch, one per call, until the hand's
        // stock runs out.
        if (hand.specials > 0) {
            hand.specials--
            food.add(Food(hand.x, hand.y - 6f, rng.float(0f, 6.28f), true))
            events.add(TankEvent(TankEventKind.SPECIAL_DROP, hand.x, hand.y))
        }
        events.add(TankEvent(TankEventKind.SPLASH, hand.x, hand.y))
        return true
    }

    // Sets 0.7 s during which shooRadius() is 1.7 times wider; update() counts it down.
    fun shooPulse() { shooPulse = 0.7f }

    // ── population ──

    fun add(type: CreatureType, width: Float, height: Float, name: String = ""): Creature {
        // Every creature gets a random speed factor of 0.8 to 1.25 and its own boldness, greed and
        // animation phase, so creatures of one type still behave differently.
        val c = Creature(
            id = nextId++, type = type, width = width, height = height,
            speedFactor = rng.float(0.8f, 1.25f),
            bold = rng.float(), greed = rng.float(),
            phase = rng.float(0f, 6.28f),
        )
        c.name = name
        c.baseWidth = width; c.baseHeight = height; c.born = clock()
        // Starts the creature at its base satiety with the stamp set to its birth time, so decay
        // is measured from creation.
        c.satietyStamp = c.born; c.satiety = c.satietyBase
        // place() runs before the creature is added to the list, so its own position never counts
        // when spacing floor creatures.
        place(c)
        creatures.add(c)
        return c
    }

    fun remove(c: Creature) { creatures.remove(c) }

    /** Creature whose body ellipse contains the point; the one whose centre
     *  is relatively closest wins. */
    fun creatureAt(x: Float, y: Float): Creature? {
        var best: Creature? = null
        var bestD = Float.MAX_VALUE
        for (c in creatures) {
            // Normalises the offset by half-axes of 0.55 × size, so d <= 1 means inside the
            // ellipse; e.g. for width 100 a point 40 to the right gives nx ≈ 0.73 and d ≈ 0.53.
            val nx = (x - c.x) / (c.width * 0.55f)
            val ny = (y - c.y) / (c.height * 0.55f)
            val d = nx * nx + ny * ny
            if (d <= 1f && d < bestD) { bestD = d; best = c }
        }
        return best
    }

    private fun feedOne(c: Creature) {
        val t = clock()
        val current = Satiety.at(c.satietyBase, c.satietyStamp, t)
        // The part of the elapsed time that falls past a whole DECAY_MS interval; moving the stamp
        // back by it keeps the progress toward the next decay step instead of restarting it.
        val leftover = (t - c.satietyStamp).coerceAtLeast(0) % Satiety.DECAY_MS
        // One unit is added to the current decayed value, capped at Satiety.MAX, and that becomes
        // the new base.
        c.satietyBase = (current + 1).coerceAtMost(Satiety.MAX)
        c.satietyStamp = t - leftover
        c.satiety = c.satietyBase
    }

    private fun place(c: Creature) {
        when (c.type) {
            CreatureType.SHELL, CreatureType.STARFISH, CreatureType.URCHIN, CreatureType.CRAB -> {
                // Spread statics/crab along the floor, away from each other.
                var bestX = rng.float(margin(c), WORLD_W - margin(c)); var bestGap = -1f
                // Best-of-14 sampling: each candidate x scores its distance to the nearest
                // existing floor dweller or crab, and the largest gap wins. The initial pick
                // always loses to the first candidate, whose gap is at least 0 against -1. With
                // nothing on the floor every gap is 9999, so the first candidate is kept.
                repeat(14) {
                    val tx = rng.float(margin(c), WORLD_W - margin(c))
                    val gap = creatures.filter { it.type.isStatic() || it.type == CreatureType.CRAB }
                        .minOfOrNull { abs(it.x - tx) } ?: 9999f
                    if (gap > bestGap) { bestGap = gap; bestX = tx }
                }
                c.x = bestX
                // Sinks the body 0.4 of its height above the surface line, the same resting height
                // stepCrab() eases toward.
                c.y = surfaceY(c.x) + c.height * 0.4f
                // A crab starts with its target at its own x, so its first steps count as arrival
                // and it pauses before wandering.
                if (c.type == CreatureType.CRAB) c.targetX = c.x
            }
            else -> {
                c.x = rng.float(margin(c), WORLD_W - margin(c))
                val (yMin, yMax) = yRange(c)
                c.y = rng.float(yMin, yMax)
                pickTarget(c)
            }
        }
    }

    // Half the body width plus 20, so the whole body stays inside the world horizontally.
    private fun margin(c: Creature) = c.width * 0.5f + 20f

    /** Floor height at x, raised over rock formations. */
    fun surfaceY(x: Float): Float {
        var ground = scene.floorY(x)
        for (r in scene.rocks) {
            // Rocks are treated as half-ellipses; u runs from -1 to 1 across the rock's width.
            val u = (x - r.x) / (r.w / 2f)
            if (u > -1f && u < 1f) {
                // The top sits at r.y + h at the centre and r.y + h/2 at the edges; e.g. h = 100
                // and u = 0.6 gives r.y + 50 + 50 × 0.8 = r.y + 90.
                val top = r.y + r.h * 0.5f + r.h * 0.5f * sqrt(1f - u * u)
                if (top > ground) ground = top
            }
        }
        return ground
    }

    fun yRange(c: Creature): Pair<Float, Float> {
        // Uses only the plain floor height, not rocks, so swimmers' lower limits ignore rock
        // formations.
        val floor = scene.floorY(c.x)
        return when (c.type) {
            CreatureType.FISH, CreatureType.OTHER, CreatureType.PUFFER ->
                Pair(floor + c.height * 0.6f + 40f, WORLD_H - c.height * 0.6f - 30f)
            CreatureType.TURTLE -> Pair(floor + c.height * 0.5f + 60f, WORLD_H * 0.72f)
            CreatureType.SEAHORSE -> Pair(floor + c.height * 0.5f + 40f, WORLD_H * 0.7f)
            CreatureType.WHALE -> Pair(WORLD_H * 0.4f, WORLD_H - c.height * 0.55f - 30f)
            CreatureType.JELLY -> Pair(WORLD_H * 0.42f, WORLD_H - c.height * 0.6f - 30f)
            CreatureType.OCTOPUS -> Pair(floor + c.height * 0.5f + 30f, WORLD_H * 0.55f)
            else -> Pair(floor, floor)
        }
    }

    private fun baseSpeed(c: Creature): Float {
        // Hunger slows you.
        val hunger = c.speedFactor * Satiety.activity(c.satiety)
        val base = when (c.type) {
            CreatureType.FISH -> 150f
            CreatureType.TURTLE -> 62f
            CreatureType.SEAHORSE -> 42f
            CreatureType.JELLY -> 38f
            CreatureType.OCTOPUS -> 55f
            CreatureType.WHALE -> 80f
            CreatureType.CRAB -> 70f
            CreatureType.OTHER -> 90f
            CreatureType.PUFFER -> 100f
            // Zero for the types that do not move, which also makes their food range unused.
            CreatureType.SHELL, CreatureType.STARFISH, CreatureType.URCHIN -> 0f
        }
        return hunger * base
    }

    private fun pickTarget(c: Creature) {
        c.targetX = rng.float(margin(c), WORLD_W - margin(c))
        val (yMin, yMax) = yRange(c)
        c.targetY = rng.float(yMin, yMax)
    }

    // ── simulation ──

    fun update(dt: Float, inputX: Float = 0f, inputY: Float = 0f) {
        // The order matters: timers first, then food movement before pickup, and creature steps
        // before separation, so separation sees this frame's final positions.
        hand.update(dt, inputX, inputY)
        feedCooldown = (feedCooldown - dt).coerceAtLeast(0f)
        shooPulse = (shooPulse - dt).coerceAtLeast(0f)

        specialTimer -= dt
        if (specialTimer <= 0f) {
            specialTimer = rng.float(120f, 300f)
            // A new special appears only if none is left in the water; otherwise that cycle is
            // skipped and the timer restarts.
            if (food.none { it.special }) spawnSpecial()
        }

        updateFood(dt)
        collectSpecials()

        val now = clock()
        for (c in creatures) {
            // Satiety is refreshed for every creature, held ones included, before the held ones
            // skip movement.
            c.satiety = Satiety.at(c.satietyBase, c.satietyStamp, now)
            if (c.held) continue
            step(c, dt)
        }
        separate(dt)
    }

    // Used only for separation, and smaller than the 0.38 eating radius in tryEat().
    private fun bodyRadius(c: Creature): Float = max(c.width, c.height) * 0.30f

    /** Gentle soft-body separation so bodies cannot occupy the same water. */
    private fun separate(dt: Float) {
        val n = creatures.size
        // Each unordered pair is checked once. Static and held bodies are never moved, and crabs
        // are pushed only by other crabs.
        for (i in 0 until n) {
            val a = creatures[i]
            if (a.type.isStatic() || a.held) continue
            for (j in i + 1 until n) {
                val b = creatures[j]
                if (b.type.isStatic() || b.held) continue
                val aCrab = a.type == CreatureType.CRAB; val bCrab = b.type == CreatureType.CRAB
                if (aCrab != bCrab) continue // crab only resolved against crab
                var dx = a.x - b.x
                var dy = if (aCrab) 0f else a.y - b.y // crabs only resolve horizontally
                val minD = bodyRadius(a) + bodyRadius(b)
                val dsq = dx * dx + dy * dy
                if (dsq >= minD * minD) continue
                var d = sqrt(dsq)
                // For nearly coincident bodies the direction would be undefined, so a fixed one is
                // chosen from the id order and the pair still splits apart.
                if (d < 0.5f) { dx = if (a.id < b.id) 1f else -1f; dy = if (aCrab) 0f else 0.3f; d = 1f }
                val overlap = minD - d
                // Each frame removes 6 × dt of the overlap, at most 60 percent, so overlaps close
                // over several frames instead of in one jump.
                val push = (overlap * (6f * dt).coerceAtMost(0.6f))
                val nx = dx / d; val ny = dy / d
                // Each body's share of the push is the other's radius over the sum, so the smaller
                // one moves more; radii 30 and 10 move a by 25 percent and b by 75 percent of the
                // push.
                val ra = bodyRadius(b) / (bodyRadius(a) + bodyRadius(b))
                a.x += nx * push * ra; a.y += ny * push * ra
                b.x -= nx * push * (1f - ra); b.y -= ny * push * (1f - ra)
                // Soft bounce so they don't stack as a queueing line.
                a.vx += nx * overlap * 2f * dt; a.vy += ny * overlap * 2f * dt
                b.vx -= nx * overlap * 2f * dt; b.vy -= ny * overlap * 2f * dt
            }
        }
        // Re-clamp after separation. Crabs are ground-locked: keep them on the
        // floor even if a sideways separation nudge wandered them off it.
        for (c in creatures) {
            if (c.type.isStatic()) continue
            val m = margin(c)
            c.x = c.x.coerceIn(m, WORLD_W - m)
            if (c.type != CreatureType.CRAB) {
                val (yMin, yMax) = yRange(c)
                c.y = c.y.coerceIn(yMin, yMax)
            } else {
                // Only an upper cap, 30 above the crab's resting height; stepCrab() does the
                // actual easing back to the floor.
                c.y = min(c.y, surfaceY(c.x) + c.height * 0.4f + 30f)
            }
        }
    }

    /** In feed mode the hand gathers nearby special food, carrying up to three. */
    private fun collectSpecials() {
        // Nothing is collected unless the hand is in feed mode with fewer than three specials; the
        // loop also stops as soon as three are held.
        if (hand.mode != HandMode.FEED || hand.specials >= 3) return
        val it = food.iterator()
        while (it.hasNext()) {
            val f = it.next()
            val d = hypot(f.x - hand.x, f.y - hand.y)
            // The y < 1090 test means a special spawned at 1100 is collectable only after sinking
            // about 0.3 s at 34 units/s.
            if (f.special && d < 80f && f.y < 1090f) {
                it.remove()
                hand.specials++
                events.add(TankEvent(TankEventKind.COLLECT, hand.x, hand.y))
                if (hand.specials >= 3) break
            }
        }
    }

    private fun updateFood(dt: Float) {
        val it = food.iterator()
        while (it.hasNext()) {
            val f = it.next()
            f.age += dt
            if (!f.landed) {
                // Specials sink at 34 units/s and plain pellets at 46; the sine term adds a
                // sideways sway of up to 14 units/s, offset per item by its drift.
                f.y -= (if (f.special) 34f else 46f) * dt
                f.x += sin(f.age * 1.6f + f.drift) * 14f * dt
                val floor = surfaceY(f.x) + 6f
                // The item lands 6 units above the surface and stops moving; from then on only
                // landedAge grows.
                if (f.y <= floor) { f.y = floor; f.landed = true }
            } else f.landedAge += dt
            val grace = if (f.special) 25f else 7f
            // An item is removed after 7 s on the ground (25 s for specials) or 40 s total age (90
            // s), whichever comes first.
            if (f.landedAge > grace || f.age > if (f.special) 90f else 40f) it.remove()
        }
    }

    private fun foodRange(c: Creature): Float {
        // The range grows 4 percent per missing satiety unit; e.g. a fish with greed 0.5 has base
        // 640, and five units below MAX makes it 640 × 1.2 = 768.
        val hunger = 1f + (Satiety.MAX - c.satiety) * 0.04f
        val base = when (c.type) {
            CreatureType.FISH -> 380f + c.greed * 520f
            CreatureType.PUFFER -> 380f + c.greed * 420f
            CreatureType.OCTOPUS -> 320f + c.greed * 250f
            CreatureType.WHALE -> 520f
            CreatureType.CRAB -> 620f
            CreatureType.TURTLE -> 340f
            CreatureType.SEAHORSE, CreatureType.JELLY -> 260f
            CreatureType.OTHER -> 380f + c.greed * 520f
            CreatureType.SHELL, CreatureType.STARFISH, CreatureType.URCHIN -> 0f
        }
        return base * hunger
    }

    private fun nearestFood(c: Creature): Food? {
        // A creature at MAX never seeks food, so it can't gain more satiety by eating.
        if (c.satiety >= Satiety.MAX) return null // full tummies don't chase food
        // The search radius starts at the food range and shrinks to each closer find, so only
        // items inside range can be returned.
        var best: Food? = null; var bestD = foodRange(c)
        if (bestD <= 0f) return null
        for (f in food) {
            if (f.special && !c.type.isFishClass()) continue // special food: fish class only
            // Crabs only take food that has landed, and octopuses ignore food above 62 percent of
            // the world height.
            if (c.type == CreatureType.CRAB && !f.landed) continue
            if (c.type == CreatureType.OCTOPUS && f.y > WORLD_H * 0.62f) continue
            val d = hypot(f.x - c.x, f.y - c.y)
            if (d < bestD) { bestD = d; best = f }
        }
        return best
    }

    private fun tryEat(c: Creature, f: Food): Boolean {
        // Food has to be within 0.38 of the larger body dimension; otherwise the caller steers
        // toward it instead.
        val eatR = max(c.width, c.height) * 0.38f
        val d = hypot(f.x - c.x, f.y - c.y)
        if (d > eatR) return false
        food.remove(f)
        feedOne(c)
        if (f.special) {
            // A special gives two satiety units and, until the growth cap, one growth step with a
            // GROW event.
            feedOne(c) // special food counts twice
            if (c.grow < Creature.MAX_GROW) {
                c.applyGrow(c.grow + Creature.GROW_STEP)
                events.add(TankEvent(TankEventKind.GROW, c.x, c.y, c))
            }
        }
        c.happy = 1f
        if (c.type == CreatureType.OCTOPUS) c.burst = 0f // reset sprint
        // The heart appears half the body height up and shifted toward the side the creature
        // faces.
        events.add(TankEvent(TankEventKind.HEART, c.x + c.facing * c.width * 0.2f, c.y + c.height * 0.5f, c))
        return true
    }

    private fun shooRadius(c: Creature): Float {
        // The radius runs from 240 for the boldest to 440 for the timidest, and 1.7 times that
        // during a pulse; e.g. bold 0 gives 748.
        val r = 240f + (1f - c.bold) * 200f
        return if (shooPulse > 0f) r * 1.7f else r
    }

    private fun step(c: Creature, dt: Float) {
        c.time += dt
        c.happy = (c.happy - 1.4f * dt).coerceAtLeast(0f)

        val dx = c.x - hand.x; val dy = c.y - hand.y
        val shoo = hand.mode == HandMode.SHOO && hypot(dx, dy) < shooRadius(c)
        // Scare eases toward 1 while in range and back toward 0 otherwise at 7 per second, capped
        // so one large dt cannot overshoot; the movers treat it as fleeing above 0.5.
        c.scare += ((if (shoo) 1f else 0f) - c.scare) * (7f * dt).coerceAtMost(1f)

        when (c.type) {
            CreatureType.SHELL, CreatureType.STARFISH, CreatureType.URCHIN -> {
                // The early return skips the effort, facing and pitch updates, which stay as they
                // were apart from effort.
                c.effort = 0f; return // statics don't move
            }
            CreatureType.CRAB -> stepCrab(c, dt)
            else -> stepSwimmer(c, dt)
        }

        // Visual effort from actual velocity, and heading that follows the
        // horizontal motion.
        val speed = hypot(c.vx, c.vy)
        // The +1 keeps the divisor above zero when the base speed is 0.
        c.effort = (speed / (baseSpeed(c) * 1.6f + 1f)).coerceIn(0f, 1f)
        // Facing only flips above 8 units/s of horizontal speed, so slow drift doesn't make the
        // sprite flicker.
        if (abs(c.vx) > 8f) c.facing = if (c.vx > 0f) 1 else -1
        c.facingSmooth += (c.facing - c.facingSmooth) * (8f * dt).coerceAtMost(1f)

        // Body pitch: eased, clamped, toward the true travel direction.
        val targetAngle = when {
            c.type.isFishClass() || c.type == CreatureType.TURTLE ->
                0.8f * atan2(c.vy, abs(c.vx) + 20f).coerceIn(-0.5f, 0.5f)
            else -> 0f
        }
        c.angle += (targetAngle - c.angle) * (dt * 5f).coerceAtMost(1f)
    }

    private fun stepSwimmer(c: Creature, dt: Float) {
        val scared = c.scare > 0.5f
        if (scared) {
            // Flee from the hand: steer a target well beyond it.
            var fx = c.x - hand.x; var fy = c.y - hand.y
            val fl = hypot(fx, fy).coerceAtLeast(1f)
            fx /= fl; fy /= fl
            val m = margin(c)
            // The flee target is 320 units from the creature directly away from the hand, clamped
            // to the allowed area.
            c.targetX = (c.x + fx * 320f).coerceIn(m, WORLD_W - m)
            val (yMin, yMax) = yRange(c)
            c.targetY = (c.y + fy * 320f).coerceIn(yMin, yMax)
            c.pause = 0f
        } else {
            // Go for the nearest food in range; otherwise bold fish circle
            // a hand that rests in feed mode.
            val f = nearestFood(c)
            if (f != null) {
                if (tryEat(c, f)) {
                    pickTarget(c); c.pause = 0.4f
                } else {
                    c.targetX = f.x; c.targetY = f.y; c.pause = 0f
                }
            } else if (c.type.isFishClass() &&
                hand.mode == HandMode.FEED && hand.idleTime > 1f && c.bold > 0.55f &&
                hypot(hand.x - c.x, hand.y - c.y) < 750f) {
                // Multiples of 2.399 rad spread creatures of consecutive ids around the hand, and
                // id % 3 picks a ring of 190, 270 or 350 units.
                val ang = (c.id * 2.399f) % 6.2832f
                val dist = 190f + (c.id % 3) * 80f
                c.targetX = (hand.x + cos(ang) * dist).coerceIn(margin(c), WORLD_W - margin(c))
                // Only x is clamped here; the bounds check below keeps y in range.
                c.targetY = hand.y + sin(ang) * dist
                c.pause = 0f
            }
        }

        if (c.pause > 0f) { c.pause -= dt }
        else {
            val near = hypot(c.targetX - c.x, c.targetY - c.y) < 40f
            // On arrival a calm creature picks a new target, and a quarter of the time it first
            // pauses 0.5 to 2 s.
            if (near && !scared) {
                // Sometimes idle for a moment before heading to a new target.
                if (rng.float() < 0.25f) c.pause = rng.float(0.5f, 2f)
                pickTarget(c)
            }
        }

        var speed = baseSpeed(c)
        if (scared) speed *= if (c.type == CreatureType.JELLY) 2f else 2.8f
        if (c.type == CreatureType.OCTOPUS) {
            c.burst -= dt
            // About four seconds after the last sprint, an octopus starts a new 0.6 s sprint at a
            // chance of 0.5 per second.
            if (c.burst < -4f && rng.float() < dt * 0.5f) c.burst = 0.6f // occasional sprint
            if (c.burst > 0f) speed *= 3.2f
        }
        if (c.type == CreatureType.JELLY) {
            // Pulsing rhythm: bursts of thrust then coasting.
            val pulse = 0.5f + 0.5f * sin(c.time * 2.2f + c.phase)
            // The pulse goes from 0 to 1, so a jelly's speed varies between 0.55 and 1.45 times
            // its base.
            speed *= 0.55f + 0.9f * pulse
        }

        // Steer toward target with inertia.
        var tx = c.targetX - c.x; var ty = c.targetY - c.y
        val td = hypot(tx, ty).coerceAtLeast(1f)
        tx /= td; ty /= td
        val want = if (c.pause > 0f) 0f else speed
        val k = when (c.type) {
            CreatureType.FISH, CreatureType.PUFFER -> 2.2f
            CreatureType.WHALE -> 0.9f
            CreatureType.TURTLE -> 1.1f
            else -> 1.4f
        }
        // Velocity moves toward the wanted velocity at k per second; a lower k (whale 0.9) turns
        // more slowly than fish and puffers (2.2).
        val blend = (k * dt).coerceAtMost(1f)
        c.vx += (tx * want - c.vx) * blend
        c.vy += (ty * want - c.vy) * blend
        c.x += c.vx * dt
        c.y += c.vy * dt

        // Soft bounds: bounce.
        val m = margin(c); val (yMin, yMax) = yRange(c)
        // Hitting a side wall reflects the horizontal speed and chooses a new target so the
        // creature doesn't push back into the wall.
        if (c.x < m) { c.x = m; c.vx = abs(c.vx); pickTarget(c) }
        if (c.x > WORLD_W - m) { c.x = WORLD_W - m; c.vx = -abs(c.vx); pickTarget(c) }
        // The vertical limits reflect the speed at half strength, a softer bounce than the walls.
        if (c.y < yMin) { c.y = yMin; c.vy = abs(c.vy) * 0.5f }
        if (c.y > yMax) { c.y = yMax; c.vy = -abs(c.vy) * 0.5f }
    }

    private fun stepCrab(c: Creature, dt: Float) {
        val scared = c.scare > 0.5f
        val f = if (scared) null else nearestFood(c)
        if (scared) {
            val m = margin(c)
            // A scared crab runs 300 units along the floor away from the hand's side, and it
            // doesn't look for food that frame.
            c.targetX = (c.x + (if (c.x >= hand.x) 1f else -1f) * 300f).coerceIn(m, WORLD_W - m)
            c.pause = 0f
        } else if (f != null) {
            if (tryEat(c, f)) c.pause = 0.6f else { c.targetX = f.x; c.pause = 0f }
        }

        // While paused the crab brakes toward zero at 6 per second instead of stopping instantly.
        if (c.pause > 0f) { c.pause -= dt; c.vx += (0f - c.vx) * (6f * dt).coerceAtMost(1f) }
        else {
            val tdx = c.targetX - c.x
            // Within 12 units the crab counts as arrived: it pauses 1 to 4 s and picks a new
            // target up to 420 units either way.
            if (abs(tdx) < 12f) {
                c.pause = rng.float(1f, 4f)
                val m = margin(c); c.targetX = (c.x + rng.float(-420f, 420f)).coerceIn(m, WORLD_W - m)
            } else {
                val dir = if (tdx > 0) 1f else -1f
                val sp = baseSpeed(c) * (if (scared) 3f else 1f) * dir
                c.vx += (sp - c.vx) * (3f * dt).coerceAtMost(1f)
            }
        }
        c.x = (c.x + c.vx * dt).coerceIn(margin(c), WORLD_W - margin(c))
        // Ground-lock: the floor moves under the crab, and it follows.
        val target = surfaceY(c.x) + c.height * 0.4f
        // y eases toward the resting height at 10 per second, so a crab follows slopes and rocks
        // smoothly, and its vertical speed is zeroed.
        c.y += (target - c.y) * (dt * 10f).coerceAtMost(1f)
        c.vy = 0f
    }
}
