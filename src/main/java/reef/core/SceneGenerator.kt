/*
 * Builds a Scene from a seed and theme by drawing every random value from one Rng in a fixed
 * order: palette, three dune layers, landmark props, rocks, then plants. Props, rocks and plants
 * are all positioned against the front dune via duneY. Props and rocks reject candidate x
 * positions that crowd earlier ones. Because every draw shares one sequence, inserting, removing
 * or reordering any draw shifts all later values and changes the scene a given seed produces.
 */
package reef.core

import kotlin.math.abs

/** 確定性場景產生器:相同 (seed, theme) → 位元級相同場景。 */
object SceneGenerator {

    fun generate(seed: Long, theme: Theme = Theme.REEF): Scene {
        val rng = Rng(seed)
        // 整組配色在主題內依隨機值平滑漸變
        val hue = rng.float()
        // The top and bottom water colours blend between two endpoints by the same hue draw; for
        // example, hue 0.5 in REEF gives top rgb(102, 202, 232). The sand colour is fixed per
        // theme.
        val (top, bottom, duneColor) = when (theme) {
            Theme.REEF -> Triple(
                mix(rgb(95, 215, 225), rgb(110, 190, 240), hue),
                mix(rgb(15, 90, 150), rgb(25, 60, 130), hue),
                rgb(238, 214, 150), // 暖米沙
            )
            Theme.KELP -> Triple(
                mix(rgb(120, 220, 170), rgb(90, 200, 200), hue),
                mix(rgb(14, 86, 92), rgb(20, 70, 100), hue),
                rgb(196, 190, 140), // 灰沙
            )
            Theme.DEEP -> Triple(
                mix(rgb(40, 84, 150), rgb(60, 70, 150), hue),
                mix(rgb(6, 14, 52), rgb(10, 10, 46), hue),
                rgb(86, 98, 140),  // 冷藍灰石沙
            )
            Theme.WRECK -> Triple(
                mix(rgb(110, 210, 220), rgb(130, 200, 235), hue),
                mix(rgb(16, 72, 112), rgb(20, 80, 120), hue),
                rgb(246, 228, 178), // 亮米沙
            )
        }
        // Tints the bottom water toward a pale blue-grey, 15% in DEEP and 35% otherwise. Because t
        // is 0 for layer 0, this is exactly the back dune's colour.
        val bgFar = mix(bottom, rgb(150, 190, 200), if (theme == Theme.DEEP) 0.15f else 0.35f)

        // 三層沙丘。後(深)→前(淺):baseY 由高而低
        val dunes = (0 until 3).map { i ->
            val t = i / 2f
            // t runs 0, 0.5 and 1 across the layers. Before random offsets, baseY falls from 150
            // to 95 and amplitude rises from 26 to 38, while the colour moves from bgFar to the
            // sand colour.
            Dune(
                layer = i,
                baseY = 150f - 55f * t + rng.float(-10f, 10f),
                amplitude = 26f + 12f * t + rng.float(0f, 10f),
                frequency = 0.0035f + rng.float(0f, 0.002f),
                phase = rng.float(0f, 6.28f),
                color = mix(bgFar, duneColor, t),
            )
        }
        // The last layer is the same dune Scene.floorY reads, so props, rocks and plants share
        // that surface.
        val foreDune = dunes.last()

        // 地標建築(生態位):位置與既有地標不重疊
        val props = mutableListOf<Prop>()
        val placed = mutableListOf<Pair<Float, Float>>() // (x, 半寬)
        fun addProp(k: PropKind, size: Float, color: Int, minX: Float, maxX: Float): Boolean {
            // Makes up to 30 tries, and a colliding try moves on to the next one. If every try
            // collides, the prop is dropped and false is returned, a result all callers ignore.
            repeat(30) {
                val px = rng.float(minX, maxX)
                // Rejects a candidate closer to a placed prop than that prop's reach plus 0.6 of
                // the new size. A 300-size prop at x 800 has reach 180, so a new 200-size prop is
                // blocked within 180 + 120 = 300, from 500 to 1100.
                if (placed.any { abs(it.first - px) < it.second + size * 0.6f }) return@repeat
                // y is offset from the front-dune height by 8% of the size and floored at 20.
                props += Prop(k, px, (duneY(foreDune, px) - size * 0.08f).coerceAtLeast(20f), size, color)
                placed += px to size * 0.6f
                return true
            }
            return false
        }
        // Props gated by a probability consume that draw even when skipped, but their size and
        // colour draws happen only when the prop is attempted.
        when (theme) {
            Theme.REEF -> {
                if (rng.float() < 0.6f) addProp(
                    PropKind.ARCH, rng.float(300f, 400f), rgb(120, 112, 104),
                    minX = 400f, maxX = WORLD_W - 400f)
                if (rng.float() < 0.7f) addProp(
                    PropKind.CORAL_TOWER, rng.float(220f, 320f),
                    rgb(rng.int(230, 255), rng.int(100, 170), rng.int(120, 200)),
                    minX = 200f, maxX = WORLD_W - 200f)
            }
            Theme.KELP -> {
                if (rng.float() < 0.4f) addProp(
                    PropKind.ARCH, rng.float(280f, 360f), rgb(96, 110, 100),
                    minX = 400f, maxX = WORLD_W - 400f)
            }
            Theme.DEEP -> {
                addProp(PropKind.CORAL_TOWER, rng.float(260f, 360f),
                    rgb(80, rng.int(200, 255), rng.int(200, 255)),
                    minX = 260f, maxX = WORLD_W - 260f)
                if (rng.float() < 0.5f) addProp(
                    PropKind.CORAL_TOWER, rng.float(200f, 280f),
                    rgb(rng.int(200, 255), 90, rng.int(200, 255)),
                    minX = 200f, maxX = WORLD_W - 200f)
            }
            Theme.WRECK -> {
                // Nothing is placed yet, so the ship lands on its first try at an x between 600
                // and 1320; later props must clear its reach.
                addProp(PropKind.SHIP, rng.float(520f, 640f), rgb(112, 84, 58),
                    minX = 600f, maxX = WORLD_W - 600f)  // 沉船為主角地標
                if (rng.float() < 0.6f) addProp(PropKind.CHEST, rng.float(110f, 150f),
                    rgb(150, 100, 50), minX = 150f, maxX = WORLD_W - 150f)
                if (rng.float() < 0.4f) addProp(PropKind.ARCH, rng.float(260f, 340f),
                    rgb(150, 140, 120), minX = 300f, maxX = WORLD_W - 300f)
            }
        }

        // 岩塊:主題調整密度與明暗(深海最暗)
        val rocks = mutableListOf<Rock>()
        val rockTarget = when (theme) {
            Theme.KELP -> rng.int(3, 6)
            Theme.DEEP -> rng.int(4, 8)
            else -> rng.int(5, 9)
        }
        // guard caps the loop at 200 attempts, so crowded placements can leave fewer rocks than
        // rockTarget.
        var guard = 0
        while (rocks.size < rockTarget && guard++ < 200) {
            val w = rng.float(90f, 260f)
            val h = w * rng.float(0.45f, 0.8f)
            val x = rng.float(w / 2, WORLD_W - w / 2)
            // Rocks must sit at least 45% of their combined widths apart; two 200-wide rocks need
            // 180. A rejected candidate has already used its w, h and x draws.
            if (rocks.any { abs(it.x - x) < (it.w + w) * 0.45f }) continue // 不重疊
            // DEEP rocks use a darker shade range and gain 25 extra blue. tint pushes red and blue
            // in opposite directions.
            val shade = if (theme == Theme.DEEP) rng.int(50, 90) else rng.int(95, 150)
            val tint = rng.int(-18, 18)
            rocks += Rock(
                x, (duneY(foreDune, x) - h * 0.25f).coerceAtLeast(24f), w, h,
                rgb(shade + tint, shade, shade - tint + if (theme == Theme.DEEP) 25 else 0),
            )
        }

        // 植物:品種配比由主題決定
        val plants = mutableListOf<Plant>()
        // Listing a kind twice gives it two of the three index slots.
        val plantKinds = when (theme) {
            Theme.REEF -> listOf(PlantKind.SEAWEED, PlantKind.CORAL_FAN, PlantKind.TUBE)
            Theme.KELP -> listOf(PlantKind.KELP, PlantKind.KELP, PlantKind.SEAWEED)
            Theme.DEEP -> listOf(PlantKind.GLOW_CORAL, PlantKind.GLOW_CORAL, PlantKind.TUBE)
            Theme.WRECK -> listOf(PlantKind.SEAWEED, PlantKind.CORAL_FAN, PlantKind.TUBE)
        }
        val plantTarget = when (theme) {
            Theme.REEF -> rng.int(10, 16)
            Theme.KELP -> rng.int(20, 28)
            Theme.DEEP -> rng.int(8, 13)
            Theme.WRECK -> rng.int(7, 11)
        }
        // Plants have no overlap check. Every kind uses the same number of draws for colour and
        // height, so each plant consumes seven draws.
        repeat(plantTarget) {
            val kind = plantKinds[rng.int(0, plantKinds.size)]
            val x = rng.float(40f, WORLD_W - 40f)
            val c = when (kind) {
                PlantKind.SEAWEED -> rgb(
                    rng.int(40, 110), rng.int(150, 210), rng.int(80, 130))
                PlantKind.KELP -> rgb(
                    rng.int(60, 130), rng.int(150, 200), rng.int(40, 90))
                PlantKind.CORAL_FAN -> rgb(
                    rng.int(220, 255), rng.int(90, 150), rng.int(120, 190))
                PlantKind.TUBE -> rgb(
                    rng.int(230, 255), rng.int(170, 210), rng.int(60, 110))
                PlantKind.GLOW_CORAL -> rgb(  // 深海:冷螢光珊瑚
                    rng.int(60, 255), rng.int(120, 255), rng.int(200, 255))
            }
            val h = when (kind) {
                PlantKind.SEAWEED -> rng.float(160f, 340f)
                PlantKind.KELP -> rng.float(300f, 560f)
                PlantKind.CORAL_FAN -> rng.float(90f, 180f)
                PlantKind.TUBE -> rng.float(60f, 130f)
                PlantKind.GLOW_CORAL -> rng.float(100f, 220f)
            }
            // The base is offset 6 units from the front-dune height. The next argument is a random
            // value between 0 and 6.28, the same range as the dune phase.
            plants += Plant(kind, x, duneY(foreDune, x) - 6f, h, rng.float(0f, 6.28f), c)
        }

        // The particle count is fixed per theme and uses no draw, so it does not affect the
        // sequence.
        return Scene(seed, theme, top, bottom, dunes, rocks, plants, props, particles = when (theme) {
            Theme.KELP -> 30
            Theme.DEEP -> 70   // 深海生物發光:多粒子
            else -> 24
        })
    }
}
