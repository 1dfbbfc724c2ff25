/*
 * Turns an animation state and a time value into one frame of dots and lines laid out in a 20×20
 * box. frame looks up a Preset built once per state from the mode's base options, scaled by that
 * mode's tuning, and then calls one of seven generators. The 3D generators place points on or
 * around a sphere and rotate them through a yaw/pitch Projection, keeping z as depth. Morph draws
 * a flat outline. Each generator ends in finalize, which drops nearly transparent items, floors
 * radii and sorts dots by z. Pseudo-random choices come from a sine hash of fixed inputs, so the
 * same state and t always yield the same frame.
 */
package com.mireto.companion.remote

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Procedural dot animations for the orb: 3D modes (Globe / Orbits / Rubik)
 * plus Web / Braid / Ring / Morph. Each mode returns a flat list of dots
 * ({x, y, z, r, white, a}) sized to a 20×20 box, z-sorted so front dots
 * paint last.
 */
object OrbEngine {
    /** Frames are laid out in a 20×20 box; center at 10. */
    const val SIZE = 20.0
    const val STILL_TIME = 0.6

    /** Render mode used for each [OrbState]. */
    enum class Mode { Orbits, Globe, Rubik, Web, Braid, Ring, Morph }

    /** A dot in the 20×20 box; [white] is its ink level and [a] its opacity. */
    data class Dot(val x: Double, val y: Double, val z: Double,
                   var r: Double, val white: Double, val a: Double = 1.0)

    /** Line segment in the 20×20 box (Web mode edges). */
    data class Line(val x1: Double, val y1: Double, val x2: Double, val y2: Double,
                    val white: Double, val a: Double, val w: Double)

    /**
     * dots are sorted by ascending z by finalize; lines keep the order in which web produced them.
     */
    class Frame(val dots: List<Dot>, val lines: List<Line>)

    /** Mode, speed and numeric options for one state. */
    class Preset(val mode: Mode, val speed: Double, val opts: Map<String, Double>) {
        /**
         * The fallback applies only when the key is absent, e.g. the Web preset has no "spread",
         * so web reads 1.0 and projects at scale 8.0.
         */
        operator fun get(key: String, fallback: Double) = opts[key] ?: fallback
    }

    /** Per-mode speed, count and size factors plus extra options. */
    private class Tuning(val speed: Double, val count: Double, val size: Double,
                         val extra: Map<String, Double> = emptyMap())

    /**
     * presets calls getValue on this map for every OrbState entry, so a state missing here throws
     * during object initialisation.
     */
    private val modes = mapOf(
        OrbState.Working to Mode.Orbits,
        OrbState.Searching to Mode.Globe,
        OrbState.Solving to Mode.Rubik,
        OrbState.Connecting to Mode.Web,
        OrbState.Weaving to Mode.Braid,
        OrbState.Breathing to Mode.Ring,
        OrbState.Shaping to Mode.Morph,
    )

    /**
     * Options before tuning; generators read them through Preset.get, and keys missing here take
     * the default given at each call site.
     */
    private val base: Map<Mode, Map<String, Double>> = mapOf(
        Mode.Globe to mapOf("latRings" to 17.0, "lonDensity" to 44.0, "rBase" to 0.6,
            "rDepth" to 1.7, "rBoost" to 1.0, "inkFar" to 0.62, "inkSpan" to 0.54,
            "rsPow" to 0.6, "rMin" to 0.3),
        Mode.Orbits to mapOf("orbitN" to 12.0, "ghostN" to 40.0, "ghostR" to 0.9,
            "ghostA" to 0.5, "particles" to 3.0, "partR" to 1.2, "partRDepth" to 1.6,
            "rsPow" to 0.6, "rMin" to 0.3),
        Mode.Rubik to mapOf("latRings" to 15.0, "lonDensity" to 40.0, "moveCount" to 14.0,
            "rBase" to 0.6, "rDepth" to 1.7, "rActive" to 0.3, "inkFar" to 0.62,
            "inkSpan" to 0.54, "rsPow" to 0.6, "rMin" to 0.3),
        Mode.Web to mapOf("nodeN" to 30.0, "thr" to 0.72, "signals" to 5.0, "nodeR" to 1.4,
            "nodeRDepth" to 1.8, "lineW" to 0.8, "rsPow" to 0.6, "rMin" to 0.3),
        Mode.Braid to mapOf("strandN" to 52.0, "turns" to 3.0, "ghostN" to 150.0,
            "rBase" to 1.2, "rDepth" to 1.8, "rsPow" to 0.6, "rMin" to 0.3),
        Mode.Ring to mapOf("lanes" to 5.0, "segs" to 88.0, "ghostN" to 0.0, "faceOn" to 1.0,
            "rBase" to 1.1, "rDepth" to 1.7, "rsPow" to 0.6, "rMin" to 0.3),
        Mode.Morph to mapOf("rDot" to 0.021, "iconD" to 1.0, "rMin" to 0.25),
    )

    /**
     * extra is merged last in presets, so its keys override base keys of the same name; e.g.
     * Ring's spin 0.0 freezes the yaw and the band's spin.
     */
    private val tuning = mapOf(
        Mode.Orbits to Tuning(3.90, 0.238, 2.4),
        Mode.Globe to Tuning(2.665, 0.105, 1.75, mapOf("scanMul" to 4.335, "dimBase" to 0.45)),
        Mode.Rubik to Tuning(1.95, 0.088, 1.9),
        Mode.Web to Tuning(6.63, 0.25, 1.52),
        Mode.Braid to Tuning(2.75, 0.1125, 1.36),
        Mode.Ring to Tuning(3.78, 0.028, 1.622, mapOf("spin" to 0.0, "bandMul" to 3.968, "wobMul" to 0.565)),
        Mode.Morph to Tuning(2.08, 0.530, 1.011, mapOf("spread" to 1.45)),
    )

    // Counts are scaled by the tuning's count factor, radii by its size
    // factor; lineW is not scaled.
    private val presets: Map<OrbState, Preset> = OrbState.entries.associateWith { s ->
        val mode = modes.getValue(s)
        val t = tuning.getValue(mode)
        var am = base.getValue(mode)
        // Example: Globe count 0.105 gives sqrt 0.324, so latRings 17→6 and lonDensity 44→14.
        if (t.count != 1.0) am = scaleCounts(am, t.count)
        // Example: Globe size 1.75 turns rBase 0.6 into 1.05 and rDepth 1.7 into 2.975.
        if (t.size != 1.0) am = scaleRadii(am, t.size)
        // Map plus map keeps the right-hand value on duplicate keys, so tuning extras win.
        Preset(mode, t.speed, am + t.extra)
    }

    fun preset(state: OrbState) = presets.getValue(state)

    /**
     * The generators keep no state between calls, so t can be asked for in any order. The preset's
     * speed is not read here; t reaches the generator as given.
     */
    fun frame(state: OrbState, t: Double): Frame {
        val p = preset(state)
        return when (p.mode) {
            Mode.Orbits -> orbits(t, p)
            Mode.Globe -> globe(t, p)
            Mode.Rubik -> rubik(t, p)
            Mode.Web -> web(t, p)
            Mode.Braid -> braid(t, p)
            Mode.Ring -> ring(t, p)
            Mode.Morph -> morph(t, p)
        }
    }

    // ── preset helpers ───────────────────────────────────────────────────

    /** Rounds half up, like JavaScript's Math.round. */
    fun jsRound(x: Double) = floor(x + 0.5)

    /**
     * Each key is scaled at most once, tracked by done. Paired grid counts have a floor of 2,
     * single counts a floor of 1, and a zero single count stays zero. Example: Ring count 0.028
     * has sqrt 0.167, so lanes 5→0.84→rounds to 1→floored to 2, segs 88→15, and ghostN stays 0.
     */
    private fun scaleCounts(o: Map<String, Double>, mul: Double): Map<String, Double> {
        val m = o.toMutableMap()
        val done = hashSetOf<String>()
        val sq = sqrt(mul)
        // Paired grid counts scale by sqrt so the total dot count scales by mul.
        for ((c, p) in listOf("latRings" to "lonDensity", "rings" to "lonDensity", "lanes" to "segs")) {
            // Needs both keys present and unclaimed, so when latRings has already taken
            // lonDensity, the rings pair is skipped.
            if (c in m && p in m && c !in done && p !in done) {
                m[c] = max(2.0, jsRound(m[c]!! * sq)); m[p] = max(2.0, jsRound(m[p]!! * sq))
                done += c; done += p
            }
        }
        // Example: Orbits count 0.238 gives orbitN 12→3 and ghostN 40→10; particles and moveCount
        // are not in this list and keep their base values.
        for (k in listOf("orbitN", "ghostN", "nodeN", "strandN", "signals")) {
            if (k in m && m[k] != 0.0 && k !in done) m[k] = max(1.0, jsRound(m[k]!! * mul))
        }
        // Example: Morph iconD 1.0×0.53 = 0.53, which morph turns into max(6, round(18.02)) = 18
        // dots.
        if ("iconD" in m) m["iconD"] = max(0.02, m["iconD"]!! * mul)
        return m
    }

    /**
     * Only the listed radius keys are multiplied; lineW, rMin and rsPow pass through unchanged.
     */
    private fun scaleRadii(o: Map<String, Double>, mul: Double): Map<String, Double> {
        val m = o.toMutableMap()
        for (k in listOf("rBase", "rDepth", "rActive", "rDot", "ghostR", "partR",
            "partRDepth", "nodeR", "nodeRDepth")) if (k in m) m[k] = m[k]!! * mul
        return m
    }

    // ── engines (dots are z-sorted at the end) ───────────────────────────

    private class Vec3(val x: Double, val y: Double, val z: Double)

    /**
     * Rotates a model point by yaw about the y axis, then by pitch about the x axis. It maps x
     * right and y up onto the box around its centre, and returns the rotated z, where a larger
     * value is nearer and is painted later.
     */
    private class Projection(yaw: Double, pitch: Double, val scale: Double) {
        val st = sin(pitch); val ct = cos(pitch)
        val sy = sin(yaw); val cy = cos(yaw)
        val center = SIZE / 2.0
        operator fun invoke(x: Double, y: Double, z: Double): Vec3 {
            val x1 = x * cy + z * sy
            val z1 = -x * sy + z * cy
            val y1 = y * ct - z1 * st
            val z2 = y * st + z1 * ct
            // Only x and y are scaled; z stays in model units. Generators using scale 1.0 with
            // radius-sized coordinates therefore divide z by their radius to get depth, while
            // those projecting a unit sphere use z directly.
            return Vec3(center + x1 * scale, center - y1 * scale, z2)
        }
    }

    /**
     * Always lands in [0,1), also for negatives: frac(-0.25) = 0.75.
     */
    fun frac(x: Double) = x - floor(x)
    /**
     * Deterministic value in [0,1) from two inputs; the same pair always gives the same number,
     * which keeps orbits, moves and signals fixed across frames.
     */
    fun hashD(a: Double, b: Double): Double = frac(sin(a * 12.9898 + b * 78.233) * 43758.5453)

    /**
     * Value noise: hashes the four integer corners around (x, y) and blends them bilinearly with
     * smoothed weights, so the result changes continuously as x or y moves.
     */
    private fun vnoise(x: Double, y: Double): Double {
        val ix = floor(x); val iy = floor(y)
        val fx = x - ix; val fy = y - iy
        // Smoothstep 3f²−2f³ has zero slope at the corners; fx 0.25 gives 0.156 and fx 0.5 gives
        // 0.5.
        val ux = fx * fx * (3 - 2 * fx); val uy = fy * fy * (3 - 2 * fy)
        val a = hashD(ix, iy); val b = hashD(ix + 1, iy)
        val c = hashD(ix, iy + 1); val d = hashD(ix + 1, iy + 1)
        return a + (b - a) * ux + (c - a) * uy + (a - b - c + d) * ux * uy
    }

    /** Direction [i] of [n] on a Fibonacci sphere. */
    private fun fibDir(i: Int, n: Int): Vec3 {
        // i runs 0..n−1, so y is spread evenly inside (−1, 1); for n = 2, y is 0.5 and −0.5.
        val y = 1 - 2 * (i + 0.5) / n
        val rr = sqrt(1 - y * y)
        // Each step advances by the golden angle (3−√5)π ≈ 2.40 rad, which spreads the points
        // evenly around the sphere.
        val th = i * ((3 - sqrt(5.0)) * PI)
        return Vec3(rr * cos(th), y, rr * sin(th))
    }

    private fun angleDelta(a: Double, b: Double): Double {
        val d = a - b
        // Wraps the difference into [−π, π]: a = 0.1 and b = 2π−0.1 give 0.2 rather than −6.08.
        return atan2(sin(d), cos(d))
    }

    /**
     * With the default rsPow of 0.6 this is about 0.197, and every generator multiplies its radii
     * by it.
     */
    private fun radiusScale(p: Preset) = (1.0 / 15.0).pow(p["rsPow", 0.6])

    private fun finalize(dots: List<Dot>, p: Preset, lines: List<Line> = emptyList()): Frame {
        val floor = p["rMin", 0.3]
        // Dots with opacity below 0.02 are dropped, radii are raised to rMin, and an ascending z
        // sort paints front dots last.
        val kept = dots.filter { it.a >= 0.02 }.map { it.copy(r = max(floor, it.r)) }.sortedBy { it.z }
        return Frame(kept, lines.filter { it.a >= 0.02 })
    }

    private fun globe(t: Double, p: Preset): Frame {
        // The globe turns at 0.5 rad per unit t; the pitch swings gently around 0.4.
        val yaw = t * 0.5
        val pt = Projection(yaw, 0.4 + sin(t * 0.35) * 0.06, 8.2)
        // The scan meridian moves faster than the yaw: with Globe's scanMul 4.335 its rate is
        // 1.2×4.335+0.5 ≈ 5.70 against 0.5.
        val scan = t * (1.2 * p["scanMul", 1.0] + 0.5)
        val rs = radiusScale(p)
        val dimBase = p["dimBase", 1.0]
        val rBase = p["rBase", 0.6]; val rDepth = p["rDepth", 1.7]; val rBoost = p["rBoost", 1.0]
        val inkFar = p["inkFar", 0.62]; val inkSpan = p["inkSpan", 0.54]
        val latRings = p["latRings", 17.0].toInt(); val lonDen = p["lonDensity", 44.0]
        val dots = mutableListOf<Dot>()
        // The range is inclusive, so there are latRings+1 rows including both poles; the tuned
        // latRings of 6 gives 7 rows.
        for (i in 0..latRings) {
            val lat = -PI / 2 + (i.toDouble() / latRings) * PI
            val rr = cos(lat); val yy = sin(lat)
            // The count per row follows cos(lat), keeping spacing even; at the poles the max gives
            // a single dot.
            val lonN = max(1, jsRound(abs(rr) * lonDen).toInt())
            for (j in 0 until lonN) {
                val lon = (j.toDouble() / lonN) * 2 * PI
                val q = pt(rr * cos(lon), yy, rr * sin(lon))
                // The unit sphere is projected at scale 8.2 but z is unscaled, so fade runs from 0
                // at the back to 1 at the front.
                val fade = (q.z + 1) / 2
                val ad = angleDelta(lon + yaw, scan)
                // Gaussian falloff around the scan, e.g. ad = 0.3 gives exp(−0.5) ≈ 0.61; it is
                // multiplied by max(0, z), so only the front half lights up.
                val boost = exp(-(ad * ad) / 0.18) * max(0.0, q.z)
                // Ink runs from 0.62 at the back to 0.08 at the front. Opacity starts at dimBase
                // (0.45 for Globe) and rises to 1 under the scan.
                dots += Dot(q.x, q.y, q.z, (rBase + rDepth * fade + rBoost * boost) * rs,
                    inkFar - fade * inkSpan, dimBase + (1 - dimBase) * min(1.0, boost))
            }
        }
        return finalize(dots, p)
    }

    // ── Rubik: a dot sphere twisted layer by layer, then untwisted ───────

    private class Move(val axis: Int, val lo: Double, val hi: Double, val angle: Double)

    /** Scramble-then-solve cycle: moves ease in one slot at a time, then ease
     *  back out in reverse order, followed by a rest. Returns per-move
     *  progress in [0,1] and the active move index (-1 while resting). */
    private fun solveCycle(t: Double, count: Int, slotDur: Double, holdDur: Double):
            Pair<DoubleArray, Int> {
        /**
         * Example: 14 moves × 2 × 0.42 gives 11.76 of twisting plus a 1.2 hold, so the cycle is
         * 12.96.
         */
        val total = count * 2 * slotDur
        val mt = t % (holdDur + total)
        val ds = DoubleArray(count)
        var sOut = -1
        /**
         * During the hold every progress value is 0 and the index stays −1.
         */
        if (mt < total) {
            val slot = floor(mt / slotDur).toInt()
            // A move finishes easing within the first 70% of its slot and then stays fully applied
            // until the next slot.
            val rawE = min(1.0, (mt - slot * slotDur) / slotDur / 0.7)
            // Cubic ease-out: fast at the start and slowing into the quarter turn.
            val ease = 1 - (1 - rawE).pow(3.0)
            if (slot < count) {
                for (k in 0 until slot) ds[k] = 1.0
                ds[slot] = ease; sOut = slot
            } else {
                // Mirrors the slot so the last move is undone first. Example with 14 moves: slot
                // 15 gives u = 12, moves 0–11 stay applied, 12 unwinds and 13 is already 0.
                val u = 2 * count - 1 - slot
                for (k in 0 until u) ds[k] = 1.0
                ds[u] = 1 - ease; sOut = u
            }
        }
        return ds to sOut
    }

    private fun rubik(t: Double, p: Preset): Frame {
        val pt = Projection(t * 0.55, 0.35 + sin(t * 0.9) * 0.1, 8.2)
        val rs = radiusScale(p)
        val moveCount = p["moveCount", 14.0].toInt()
        // Moves depend only on their index, so the same scramble replays in every cycle.
        val moves = (0 until moveCount).map { i ->
            val d = i.toDouble()
            // min keeps the axis within 0..2 even when the hash is very close to 1.
            val axis = min(2, floor(hashD(d, 2.3) * 3).toInt())
            val layer = min(3.0, floor(hashD(d, 5.9) * 4))
            // Layers 0–3 select the slabs [−1,−0.5), [−0.5,0), [0,0.5) and [0.5,1) along the
            // chosen axis.
            val a3 = -1 + layer * 0.5
            val dir = if (hashD(d, 7.7) < 0.5) 1 else -1
            Move(axis, a3, a3 + 0.5, dir * PI / 2)
        }
        // moveCount is not count-scaled, so the tuned Rubik preset still uses 14 moves, while its
        // grid shrinks to 4 rings × 12.
        val (ds, sOut) = solveCycle(t, moveCount, 0.42, 1.2)
        val rBase = p["rBase", 0.6]; val rDepth = p["rDepth", 1.7]; val rActive = p["rActive", 0.3]
        val inkFar = p["inkFar", 0.62]; val inkSpan = p["inkSpan", 0.54]
        val latRings = p["latRings", 15.0].toInt(); val lonDen = p["lonDensity", 40.0]
        val dots = mutableListOf<Dot>()
        for (i in 0..latRings) {
            val lat = -PI / 2 + (i.toDouble() / latRings) * PI
            val rr = cos(lat); val yy = sin(lat)
            val lonN = max(1, jsRound(abs(rr) * lonDen).toInt())
            for (j in 0 until lonN) {
                val lon = (j.toDouble() / lonN) * 2 * PI
                var x = rr * cos(lon); var y = yy; var z = rr * sin(lon)
                var hot = false
                // Moves are applied in index order to coordinates already moved by earlier moves,
                // so slab membership is tested on the twisted position, as on a real cube.
                for (mIdx in moves.indices) {
                    if (ds[mIdx] <= 0.0) continue
                    val mm = moves[mIdx]
                    val v = when (mm.axis) { 0 -> x; 1 -> y; else -> z }
                    // Slabs are half-open, so a point on a shared boundary belongs only to the
                    // upper slab.
                    if (v < mm.lo || v >= mm.hi) continue
                    // Only the move that is currently easing marks dots as hot; finished moves do
                    // not.
                    if (mIdx == sOut) hot = true
                    // The quarter-turn angle is scaled by the move's progress, so a move at 0.5
                    // turns its slab 45°.
                    val c = cos(mm.angle * ds[mIdx]); val s = sin(mm.angle * ds[mIdx])
                    when (mm.axis) {
                        0 -> { val y2 = y * c - z * s; val z2 = y * s + z * c; y = y2; z = z2 }
                        1 -> { val x2 = x * c + z * s; val z2 = -x * s + z * c; x = x2; z = z2 }
                        else -> { val x2 = x * c - y * s; val y2 = x * s + y * c; x = x2; y = y2 }
                    }
                }
                val q = pt(x, y, z)
                val fade = (q.z + 1) / 2
                // Hot dots grow by rActive and get 0.14 darker ink.
                dots += Dot(q.x, q.y, q.z, (rBase + rDepth * fade + if (hot) rActive else 0.0) * rs,
                    inkFar - fade * inkSpan - if (hot) 0.14 else 0.0)
            }
        }
        return finalize(dots, p)
    }

    // ── Orbits: particles on tilted circular orbits with ghost trails ─────

    private fun orbits(t: Double, p: Preset): Frame {
        // Scale 1.0 because the orbit radii are already in box units.
        val pt = Projection(t * 0.12, 0.3, 1.0)
        val rs = radiusScale(p)
        val orbitN = p["orbitN", 12.0].toInt(); val ghostN = p["ghostN", 40.0].toInt()
        val particles = p["particles", 3.0].toInt()
        val ghostR = p["ghostR", 0.9]; val ghostA = p["ghostA", 0.5]
        val partR = p["partR", 1.2]; val partRDepth = p["partRDepth", 1.6]
        val dots = mutableListOf<Dot>()
        for (o in 0 until orbitN) {
            val s = o.toDouble()
            // Three hashes per orbit index fix its size, tilt and speed for all frames.
            val a = hashD(s, 1.7); val b = hashD(s, 5.2); val c = hashD(s, 8.9)
            val az = a * 2 * PI
            // Radius ranges over 8.2×[0.45, 0.97), about 3.7 to 8.0.
            val rad = 8.2 * (0.45 + 0.52 * a)
            // acos(2b−1) with b uniform spreads the orbit normals evenly over the sphere.
            val incl = acos(2 * b - 1)
            val px = sin(incl) * cos(az); val pz = sin(incl) * sin(az)
            val py = cos(incl)
            // Orbit plane basis: m = normalised z × p, n = p × m.
            val len = max(1e-6, sqrt(py * py + px * px))
            val mx = -py / len; val my = px / len; val mz = 0.0
            val nx = py * mz - pz * my
            val ny = pz * mx - px * mz
            val nz = px * my - py * mx
            // Angular speed is 0.25–0.80 rad per unit t, and c above 0.5 reverses the direction.
            val mag = 0.25 + 0.55 * c
            val dir = if (c > 0.5) 1 else -1
            // The ghost trail consists of evenly spaced static dots around the whole orbit.
            for (gi in 0 until ghostN) {
                val ang = gi.toDouble() / ghostN * 2 * PI
                val ax = (mx * cos(ang) + nx * sin(ang)) * rad
                val ay = (my * cos(ang) + ny * sin(ang)) * rad
                val az2 = (mz * cos(ang) + nz * sin(ang)) * rad
                val q = pt(ax, ay, az2)
                val depth = (q.z / rad + 1) / 2
                // Opacity is ghostA×(0.4…1.0), i.e. 0.2–0.5 for Orbits.
                dots += Dot(q.x, q.y, q.z, ghostR * rs, 0.72, ghostA * (0.4 + 0.6 * depth))
            }
            for (k in 0 until particles) {
                // Particles are evenly spaced around their orbit and start from a per-orbit phase
                // of 6b.
                val ang = (t * dir * mag) + (k.toDouble() / particles) * 2 * PI + 6 * b
                val ax = (mx * cos(ang) + nx * sin(ang)) * rad
                val ay = (my * cos(ang) + ny * sin(ang)) * rad
                val az2 = (mz * cos(ang) + nz * sin(ang)) * rad
                val q = pt(ax, ay, az2)
                val depth = (q.z / rad + 1) / 2
                dots += Dot(q.x, q.y, q.z, (partR + partRDepth * depth) * rs, 0.3 - depth * 0.22)
            }
        }
        return finalize(dots, p)
    }

    // ── shared ghost-sphere backdrop (Braid/Ring) ─────────────────────────

    private fun ghostSphere(n: Int, rad: Double, pt: Projection, rs: Double, out: MutableList<Dot>) {
        // Places n Fibonacci points at radius rad as a faint backdrop with opacity 0.1–0.32; an n
        // of 0 (the Ring preset) adds nothing.
        for (i in 0 until n) {
            val d = fibDir(i, n)
            val q = pt(d.x * rad, d.y * rad, d.z * rad)
            val depth = (q.z / rad + 1) / 2
            out += Dot(q.x, q.y, q.z, 0.8 * rs, 0.78, 0.1 + depth * 0.22)
        }
    }

    // ── Braid: three strands spiralling around a sphere ──────────────────

    private fun braid(t: Double, p: Preset): Frame {
        val pt = Projection(t * 0.4, 0.3, 1.0)
        val rs = radiusScale(p)
        val dots = mutableListOf<Dot>()
        ghostSphere(p["ghostN", 150.0].toInt(), 7.6, pt, rs, dots)
        val strandN = p["strandN", 52.0].toInt(); val turns = p["turns", 3.0]
        val rBase = p["rBase", 1.2]; val rDepth = p["rDepth", 1.8]
        for (s in 0 until 3) {
            val phaseOff = (s.toDouble() / 3) * 2 * PI
            for (i in 0 until strandN) {
                // u sweeps 0..2 over time and wraps, so dots flow from pole to pole and restart at
                // the other end.
                val u = frac(i.toDouble() / strandN + t * 0.045) * 2
                // b, the height on the sphere, stays within ±0.96, so the strand never touches the
                // poles.
                val b = (u - 1) * 0.96
                val ring = sqrt(max(0.0, 1 - b * b))
                // Opacity fades near the ends: at |b| = 0.96 eg is 0.4, and from |b| = 0.9 inwards
                // it is 1.
                val eg = min(1.0, (1 - abs(b)) / 0.1)
                // Across the full height the strand turns 1.92π×turns radians.
                val twist = b * PI * turns
                val ang = twist + phaseOff
                // The wobble changes the radius by up to ±7.5%, so depth can step slightly outside
                // [0,1].
                val wob = 1 + 0.075 * sin(twist * 2 + phaseOff * 2 + t * 0.8)
                val rw = ring * 7.6 * wob
                val px = cos(ang) * rw
                val pz = sin(ang) * rw
                val pyn = b * 7.6 * wob
                val q = pt(px, pyn, pz)
                val depth = (q.z / 7.6 + 1) / 2
                dots += Dot(q.x, q.y, q.z, (rBase + rDepth * depth) * rs,
                    0.55 - depth * 0.45, eg * (0.45 + 0.55 * depth))
            }
        }
        return finalize(dots, p)
    }

    // ── Ring: a wobbling band of lanes around a sphere ───────────────────

    private fun ring(t: Double, p: Preset): Frame {
        // The Ring preset sets spin to 0 and faceOn to 1, so its yaw, spin and tilt stay fixed and
        // only the wobble animates.
        val sp = p["spin", 1.0]
        val pt = Projection(t * 0.1 * sp, 0.3, 1.0)
        val rs = radiusScale(p)
        val dots = mutableListOf<Dot>()
        // The backdrop uses the same radius as radBase.
        ghostSphere(p["ghostN", 150.0].toInt(), 7.800000000000001, pt, rs, dots)
        val faceOn = p["faceOn", 0.0] != 0.0
        val spinA = 0.24 * t * sp
        val cs = cos(spinA); val ss = sin(spinA)
        val tt = if (faceOn) -0.3 else 0.55 + sin(t * 0.18) * 0.3 * sp
        val stl = sin(tt); val ctl = cos(tt)
        // Ring plane basis u, v and its normal n = u × v.
        val ux = cs; val uy = 0.0; val uz = ss
        val vx = stl * -ss; val vy = ctl; val vz = cs * stl
        val nx = vz * uy - uz * vy
        val ny = uz * vx - ux * vz
        val nz = ux * vy - vx * uy
        val wobMul = p["wobMul", 1.0]
        val radBase = 7.800000000000001
        // Face-on divides the radius by 1+0.1955×wobMul; with Ring's wobMul 0.565 that is
        // 7.8/1.110 ≈ 7.02.
        val rad = if (faceOn) radBase / (1 + 0.1955 * wobMul) else radBase
        val segs = p["segs", 88.0].toInt()
        // Example: the tuned lanes value of 2 × bandMul 3.968 = 7.94, which rounds to 8 lanes.
        val lanes = max(1, jsRound(p["lanes", 5.0] * p["bandMul", 1.0]).toInt())
        val rBase = p["rBase", 1.1]; val rDepth = p["rDepth", 1.7]
        val mid = (lanes - 1) / 2.0
        for (l in 0 until lanes) {
            // Lanes are offset 0.075 apart along the normal; with 8 lanes, mid is 3.5 and the
            // offsets run from −0.2625 to 0.2625.
            val offN = 0.075 * (l - mid)
            // edge is 0 at the centre lane and 1 at the outer lanes; max(1, mid) keeps this finite
            // when there is only one lane.
            val edge = abs(l - mid) / max(1.0, mid)
            for (seg in 0 until segs) {
                val a = (seg.toDouble() / segs) * 2 * PI
                val mfreq = 3 * a - t * 1.7 + 0.22 * l
                val disp = (0.16 * sin(mfreq) + 0.07 * sin(5 * a + t * 1.1)) * wobMul
                // Face-on, the wobble scales the distance from the centre; otherwise it shifts the
                // lane along the normal.
                val off = if (faceOn) offN else offN + disp
                val tgScale = if (faceOn) 1 + disp else 1.0
                val rx = cos(a) * ux + sin(a) * vx + nx * off
                val ry = cos(a) * uy + sin(a) * vy + ny * off
                val rz = cos(a) * uz + sin(a) * vz + off * nz
                // Normalising puts every dot on a sphere of radius tgScale×rad, whatever its
                // offset.
                val len = sqrt(rx * rx + ry * ry + rz * rz)
                val v = tgScale * rad
                val q = pt(rx / len * v, ry / len * v, rz / len * v)
                val depth = (q.z / radBase + 1) / 2
                // Outer lanes get radii up to 25% smaller and ink 0.18 lighter.
                dots += Dot(q.x, q.y, q.z, (rBase + rDepth * depth) * (1 - 0.25 * edge) * rs,
                    0.52 - depth * 0.44 + edge * 0.18, 0.4 + depth * 0.6)
            }
        }
        return finalize(dots, p)
    }

    // ── Web: a constellation of nodes with travelling signals ─────────────

    private fun web(t: Double, p: Preset): Frame {
        // Nodes lie on the unit sphere and are projected at scale 8.0, so z stays in [−1,1].
        val pt = Projection(t * 0.12, 0.32, 8.0 * p["spread", 1.0])
        val rs = radiusScale(p)
        val nodeN = p["nodeN", 30.0].toInt(); val thr = p["thr", 0.72]
        val nodeR = p["nodeR", 1.4]; val nodeRDepth = p["nodeRDepth", 1.8]
        // Nodes drift around their fibDir positions with value noise and are
        // put back on the unit sphere.
        val nodes = (0 until nodeN).map { i ->
            val b = fibDir(i, nodeN)
            val j = 0.3
            // Jitter is up to ±0.3 per axis, and noise that is smooth in t makes the nodes drift
            // without jumps.
            val jx = (vnoise(0.31 * i + 9, t * 0.24) - 0.5) * j * 2
            val jy = (vnoise(0.53 * i + 27, t * 0.21) - 0.5) * j * 2
            val jz = (vnoise(0.77 * i + 55, t * 0.27) - 0.5) * j * 2
            val nx = b.x + jx; val ny = b.y + jy; val nz = b.z + jz
            val len = sqrt(nx * nx + ny * ny + nz * nz)
            Vec3(nx / len, ny / len, nz / len)
        }
        val proj = nodes.map { pt(it.x, it.y, it.z) }
        val lines = mutableListOf<Line>()
        // Each unordered pair is tested once, and an edge is drawn when the 3D chord is shorter
        // than thr. The tuned nodeN is 30×0.25 → 8.
        for (i in 0 until nodeN) for (j in i + 1 until nodeN) {
            val dx = nodes[i].x - nodes[j].x; val dy = nodes[i].y - nodes[j].y
            val dz = nodes[i].z - nodes[j].z
            val d = sqrt(dx * dx + dy * dy + dz * dz)
            if (d >= thr) continue
            val a = proj[i]; val b = proj[j]
            val depth = ((a.z + b.z) / 2 + 1) / 2
            // Opacity falls to 0 as the distance approaches thr, and finalize drops the faintest
            // lines. lineW 0.8×0.197 is below the floor, so the width is 0.6.
            lines += Line(a.x, a.y, b.x, b.y, 0.42,
                (0.3 + 0.55 * depth) * (1 - d / thr), max(0.6, p["lineW", 0.8] * rs))
        }
        val dots = mutableListOf<Dot>()
        for (n in proj.indices) {
            val q = proj[n]
            val depth = (q.z + 1) / 2
            // Each node pulses ±25%, with phases 2.7 rad apart.
            val pulse = 1 + sin(t * 1.4 + n * 2.7) * 0.25
            dots += Dot(q.x, q.y, q.z, (nodeR + nodeRDepth * depth) * pulse * rs, 0.55 - depth * 0.45)
        }
        // The tuned value is 5×0.25 = 1.25 → 1 signal.
        val signals = p["signals", 5.0].toInt()
        for (s in 0 until signals) {
            val sd = s.toDouble()
            // Each time tt crosses an integer, a signal picks new endpoints; the 7.31 offset keeps
            // signals out of step with one another.
            val tt = t * 0.55 + sd * 7.31
            val ti = floor(tt)
            // hashD is below 1, so both indices fall in 0..nodeN−1.
            val ia = floor(hashD(ti, sd * 3.1 + 1.7) * nodeN).toInt()
            val ib = floor(hashD(ti, sd * 5.7 + 4.2) * nodeN).toInt()
            // When both picks land on the same node, that signal is not drawn for this step.
            if (ia == ib) continue
            val u = frac(tt)
            // The signal moves straight along the chord and is then renormalised onto the sphere,
            // so it travels over the surface.
            val sx = nodes[ia].x + (nodes[ib].x - nodes[ia].x) * u
            val sy = nodes[ia].y + (nodes[ib].y - nodes[ia].y) * u
            val sz = nodes[ia].z + (nodes[ib].z - nodes[ia].z) * u
            // The floor guards the case where the chord passes through the centre.
            val len = max(1e-6, sqrt(sx * sx + sy * sy + sz * sz))
            val q = pt(sx / len, sy / len, sz / len)
            val depth = (q.z + 1) / 2
            dots += Dot(q.x, q.y, q.z, (nodeR * 1.5 + nodeRDepth * depth) * rs, 0.05, 0.5 + depth * 0.5)
        }
        return finalize(dots, p, lines)
    }

    // ── Morph: dots trace one outline, then morph into the next ──────────

    private val shapes: List<(Double) -> Pair<Double, Double>> = listOf(
        { u -> val a = -PI / 2 + 2 * PI * u; cos(a) * 0.24 to sin(a) * 0.24 },
        polygon(listOf(0.0 to -0.26, 0.24 to 0.16, -0.24 to 0.16)),
        polygon(listOf(0.0 to -0.2, 0.2 to -0.2, 0.2 to 0.2, -0.2 to 0.2, -0.2 to -0.2)),
    )

    /** Maps u in [0,1] to the point at that fraction of the closed outline's length. */
    private fun polygon(v: List<Pair<Double, Double>>): (Double) -> Pair<Double, Double> {
        // lens[i] is the edge from vertex i to the next, and the modulo adds the closing edge back
        // to the first vertex.
        val lens = v.indices.map { i ->
            hypot(v[(i + 1) % v.size].first - v[i].first, v[(i + 1) % v.size].second - v[i].second)
        }
        val total = lens.sum()
        return { u ->
            var dist = u * total; var i = 0
            // Walks the edges, subtracting their lengths. i is capped at the last edge, so u = 1
            // ends on the closing edge back at the first vertex.
            while (dist > lens[i] && i < v.size - 1) { dist -= lens[i]; i++ }
            val a = v[i]; val b = v[(i + 1) % v.size]
            // Zero-length edges get a fraction of 0 instead of dividing by zero.
            val f = if (lens[i] == 0.0) 0.0 else min(1.0, dist / lens[i])
            (a.first + (b.first - a.first) * f) to (a.second + (b.second - a.second) * f)
        }
    }

    private fun morph(t: Double, p: Preset): Frame {
        val morphT = 2.3
        val total = morphT * shapes.size
        val mt = t % total
        // min keeps idx in range if rounding lands mt on the cycle's end.
        val idx = min(shapes.size - 1, floor(mt / morphT).toInt())
        val local = mt - idx * morphT
        // Hold each shape for 1.4 s, then ease into the next over 0.9 s.
        val f = if (local > 1.4) {
            val q = (local - 1.4) / 0.9
            // Smoothstep over the last 0.9 of the slot; for example local 1.85 gives q 0.5 and f
            // 0.5.
            q * q * (3 - 2 * q)
        } else 0.0
        val spread = p["spread", 1.0]
        val A = shapes[idx]; val B = shapes[(idx + 1) % shapes.size]
        val ng = 160
        // 160 samples blend shapes A and B at the same u. Every shape starts at the top centre, so
        // matching u values line up during the morph.
        val outline = (0 until ng).map { i ->
            val u = i.toDouble() / ng
            val a = A(u); val b = B(u)
            ((a.first + (b.first - a.first) * f) * spread) to ((a.second + (b.second - a.second) * f) * spread)
        }
        // segLen[i] includes the closing segment from the last sample back to the first.
        val segLen = (0 until ng).map { i ->
            val a = outline[i]; val b = outline[(i + 1) % ng]
            hypot(b.first - a.first, b.second - a.second)
        }
        val total2 = segLen.sum()
        val count = max(6, jsRound(34 * p["iconD", 1.0]).toInt())
        // Example: the tuned rDot 0.021×1.011 then ×1.35 gives a drawn radius of about 0.57 once
        // multiplied by SIZE.
        val rr = p["rDot", 0.021] * 1.35 * spread
        // A ±2% breathing scale, driven by the time within the current slot.
        val ps = 1 + sin(local * 3.1) * 0.02
        val dots = mutableListOf<Dot>()
        var travelled = 0.0; var si = 0
        // Targets increase, so segment walking only moves forward and places dots at equal arc
        // length along the blended outline.
        for (i in 0 until count) {
            val target = (i.toDouble() / count) * total2
            while (segLen[si] + travelled < target && si < ng - 1) { travelled += segLen[si]; si++ }
            val a = outline[si]; val b = outline[(si + 1) % ng]
            val fr = if (segLen[si] == 0.0) 0.0 else min(1.0, (target - travelled) / segLen[si])
            val ux = (a.first + (b.first - a.first) * fr) * ps
            val uy = (a.second + (b.second - a.second) * fr) * ps
            // Outline units map onto the box around its centre with y downwards; z is 0, so the
            // sort leaves the order unchanged.
            dots += Dot(SIZE / 2 + ux * SIZE, SIZE / 2 + uy * SIZE, 0.0, max(0.35, SIZE * rr), 0.1)
        }
        return finalize(dots, p)
    }
}
