package com.mireto.companion.data

import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * StickFigure — maps a pose label to a stick-figure SVG path, resolves an
 * animation `variant` of that pose, and parses and bounds SVG paths.
 *
 * A pose is picked from the [label] (or its asset id) by an ordered regex pass.
 * Everything here is pure arithmetic over numbers and strings, with no I/O and
 * no Android types, so the path parser and the bounds walk are hand-written.
 */
object StickFigure {

    /** A placed pose: the SVG path `d`, and whether it reads mirrored. */
    data class Variant(val d: String, val flip: Boolean)

    val figures: Map<String, String> = mapOf(
        "stand" to "M10 6v5.6M10 11.6 8.4 16.8M10 11.6l1.6 5.2M10 7.6 7.6 9.8M10 7.6l2.4 2.2",
        "wave" to "M10 6v5.6M10 11.6 8.4 16.8M10 11.6l1.6 5.2M10 7.6 7.4 9.8M10 7.6l2.6-1.6 1-2.2",
        "bigwave" to "M10 6.4v5.2M10 11.6 8.4 16.8M10 11.6l1.6 5.2M10 7.8 7.2 5.4M10 7.8l2.8-2.4",
        "walk" to "M10 6v4.9M10 10.9 7 16.6M10 10.9l2.9 3.1.7 2.6M10 7.5 7.2 9.8M10 7.5l2.9 1.5",
        "dance" to "M10 6.2v5.2M10 11.4 6.9 16.7M10 11.4l3.1 5.3M10 7.6 6.7 5.7M10 7.6l3.3-1.9",
        "nod" to "M10 6.3v5.3M10 11.6 8.4 16.8M10 11.6l1.6 5.2M10 7.8 7.6 9.6M10 7.8l2.4 1.8",
        "heart" to "M10 7.6v4.4M10 12 8.5 16.9M10 12l1.5 4.9M10 8.8 7.4 7M10 8.8l2.6-1.8",
        "confuse" to "M10 6.4v5.2M10 11.6 8.4 16.8M10 11.6l1.6 5.2M10 7.8 7.6 9.8M10 7.8l2.3-1.1 1.1-2",
        "talk" to "M10 6.2v5.4M10 11.6 8.4 16.8M10 11.6l1.6 5.2M10 7.6 7.5 8.6M10 7.6l2.5 1",
        "think" to "M10 6.4v5.2M10 11.6 8.4 16.8M10 11.6l1.6 5.2M10 7.8 7.6 9.8M10 7.8l1.9.6.7-2.1",
        "bow" to "M10.6 8.2 8 11.4M8 11.4l-.6 5.4M8 11.4l2.6 5.2M10.2 9 7.4 8.2M10.2 9l2.4-1.6",
        "clap" to "M10 6.2v5.4M10 11.6 8.4 16.8M10 11.6l1.6 5.2M10 7.8 8.4 9.6M10 7.8l1.6 1.8",
        "point" to "M10 6.2v5.4M10 11.6 8.4 16.8M10 11.6l1.6 5.2M10 7.6 7.8 9.6M10 7.6l4.6.7",
        "sit" to "M10 6.2v4.4M10 10.6h3.4M13.4 10.6v4.4M10 10.6l-2.6.2M10 7.6 8 9.4M10 7.6l2.4 1.4",
        "jump" to "M10 6.6v4.6M10 11.2 7.6 15.2M10 11.2l2.4 4M10 7.8 7.2 5.6M10 7.8l2.8-2.2M5.4 17h9.2",
        "flip" to "M10 8.6v4.4M10 13 8.2 16.4M10 13l1.8 3.4M10 9.6 7.6 8.2M10 9.6l2.4-1.4",
        "punch" to "M10 6.2v5.4M10 11.6 8.4 16.8M10 11.6l1.6 5.2M10 7.6 7.8 9.4M10 7.6h4.4",
        "sing" to "M10 6.2v5.4M10 11.6 8.4 16.8M10 11.6l1.6 5.2M10 7.6 7.6 9.6M10 7.6l2.2-1.2",
        "still" to "M10 6v5.6M10 11.6V16.8M10 11.6 9.4 16.8M10 7.6 8.2 9.8M10 7.6l1.8 2.2",
        "lie" to "M6.4 13.2h6.4M12.8 13.2l3.8-1.4M12.8 13.2l3.8 1.2M8.4 13.2l1.4-2.4M8.4 13.2l1.8 1.6M3 16.4h14",
    )

    private val MARKS: Map<String, String> = mapOf(
        "wave" to "M14.6 2.6q1.2.5 1.6 1.7",
        "bigwave" to "M14.6 3.4q1.3.4 1.8 1.6M4.4 4.6q-1.2.5-1.6 1.6",
        "heart" to "M10 2.1c.7-1 2.5-.5 2.5.7 0 1-1.5 1.9-2.5 2.5C9 4.7 7.5 3.8 7.5 2.8c0-1.2 1.8-1.7 2.5-.7z",
        "nod" to "M13.6 3.2l1.3 1.3 2.5-2.5",
        "confuse" to "M14.6 2.3a1.3 1.3 0 0 1 1.5 1.5c-.3.6-.9.6-.9 1.3M15.2 6.8h.01",
        "talk" to "M13.4 3.2h4.4v3.1h-2.6l-1.8 1.4z",
        "think" to "M14.4 5.6h.01M15.9 4.2h.01M17.4 2.6h.01",
        "clap" to "M12.4 8.4q1.4-.2 2 .8M14.8 6.8q.4-1.2-.4-2",
        "point" to "M15.2 7.6h2.4M16.6 6.6l1.4 1-1.4 1",
        "sing" to "M12.6 5.2a1.2 1.2 0 1 0 2.4 0V3a1.2 1.2 0 0 0-2.4 0zM11.8 5a2 2 0 0 0 4 0M13.8 7v1.4",
        "flip" to "M5.6 6.8A5 5 0 1 1 5.4 12M5.6 6.8 4.6 4.2M5.6 6.8l2.6-.6",
        "jump" to "M6.6 12.4 5.2 13.8M13.4 12.4l1.4 1.4",
        "punch" to "M14.4 6.6h2.2v2h-2.2zM17.2 7.6h1.2",
        "still" to "M13.6 6.6h1.4v6.8h-1.4zM16 6.6h1.4v6.8H16z",
        "walk" to "M4.6 13.4h1.8M3.8 15.6h1.8",
        "dance" to "M15.6 3.6v3.6M15.6 3.6l1.8.5M15.6 7.2a1 1 0 1 1-.7-1",
    )

    private fun headPath(x: Double = 10.0, y: Double = 4.1, r: Double = 1.85): String {
        val d = 2 * r
        // A closed circle is drawn as two half arcs because one arc with coincident endpoints
        // becomes a plain line in arc(). With the defaults this gives "M11.85 4.1a1.85 1.85 0 1
        // 1-3.7 0 1.85 1.85 0 0 1 3.7 0"; the minus sign also separates the flag from -3.7.
        return "M${num(x + r)} ${num(y)}a${num(r)} ${num(r)} 0 1 1-${num(d)} 0 ${num(r)} ${num(r)} 0 0 1 ${num(d)} 0"
    }

    private val HEADS: Map<String, String> = mapOf(
        "bow" to headPath(11.0, 6.6, 1.7),
        "sit" to headPath(10.0, 4.2),
        "jump" to headPath(10.0, 4.6),
        "flip" to headPath(10.0, 6.6, 1.7),
        "heart" to headPath(10.0, 5.7, 1.7),
        "lie" to headPath(4.6, 12.6, 1.7),
    )

    /** Dance frames, cycled by `n`; a non-null first element replaces the head. */
    private val DANCES: List<Pair<String?, String>> = listOf(
        null to figures.getValue("dance"),
        null to "M10 6.2v5.2M10 11.4 8 16.8M10 11.4l3.4 2.2-.4 2.9M10 7.6 6.8 5.2M10 7.6l3 2.2",
        null to "M10 6.2v5.2M10 11.4l2 2.6-3.4 2.8M10 11.4l-2 2.6 3.4 2.8M10 7.6 7.4 9.2 9 10.8M10 7.6l2.6 1.6-1.6 1.6",
        null to "M10.4 6.2 9 11.4M9 11.4 6.4 16.6M9 11.4l2.6 5.4M10.1 7.6l3.5-.7M10.1 7.6l3.1 1.7",
        null to "M10 6.2v5.2M10 11.4 9 16.8M10 11.4l2.6 1.4-1 2.7M10 7.6H5.8M10 7.6h4.2",
        null to "M10 6.2v5.2M10 11.4 7.2 16.7M10 11.4l2.8 5.3M10 7.6l4.1-3.5M10 7.6 6.6 10.4",
        headPath(10.0, 4.9) to "M10 6.9v4M10 10.9 7.3 13.1l.9 3.7M10 10.9l2.7 2.2-.9 3.7M10 8.2 6.7 7.5M10 8.2l3.3-.7",
        null to "M10 6.2v5.2M10 11.4v5.4M10 11.4l4.2 4.4M10 7.6 7 8.6 6.4 6.2M10 7.6l3 1 .6-2.4",
    )

    private val UNDERFOOT: List<String> = listOf(
        "", "M6.8 18.6h6.4",
        "M7.4 18.7h.01M10 18.7h.01M12.6 18.7h.01", "M5.6 18.6h3.2M11.2 18.6h3.2", "M8.4 18.7h.01M11.6 18.7h.01",
        "M6.8 18.2h6.4M8.2 19.4h3.6", "M10 18.7h.01", "M5.4 18.6q4.6 1.6 9.2 0",
    )

    /**
     * Patterns match substrings in order and the first hit wins, so "hello" or "big wave" reaches
     * bigwave before the plain wave rule, and "backflip" hits flip before anything else. The \b on
     * "ok" and "go" stops matches inside longer words.
     */
    private val RULES: List<Pair<Regex, String>> = listOf(
        "stay|still|idle|rest" to "still",
        "backflip|flip|cartwheel|somersault|tumble" to "flip",
        "punch|kick|kung|fight|martial|combat|box" to "punch",
        "jump|leap|hop" to "jump",
        "dance|sway|groove|boogie|shuffle" to "dance",
        "sing|song|mic|karaoke" to "sing",
        "heart|love|kiss|hug|adore" to "heart",
        "big wave|wave hello|hello|greet|goodbye|bye" to "bigwave",
        "wave" to "wave",
        "clap|applau|cheer" to "clap",
        "bow|curtsey|kneel|thank" to "bow",
        "point|show|indicate|present" to "point",
        "think|ponder|wonder|idea|consider" to "think",
        "confus|scratch|shrug|puzzl|unsure|doubt" to "confuse",
        "agree|nod|yes|approve|thumbs|\\bok\\b" to "nod",
        "talk|discuss|speak|explain|chat|tell" to "talk",
        "walk|stroll|step|pace|come|\\bgo\\b|move|run" to "walk",
        "sit|chair|seat" to "sit",
        "stand|pose|natural" to "stand",
    ).map { (source, name) -> Regex(source) to name }

    /** Decide the named pose for a model pose label + asset id; the first matching rule wins. */
    fun name(label: String, id: String): String {
        // The space keeps a label word from running into the id, which \b depends on. lowercase()
        // is locale-independent and matches the lower-case patterns.
        val hay = ("$label $id").lowercase()
        for ((rx, v) in RULES) if (rx.containsMatchIn(hay)) return v
        return "stand"
    }

    /**
     * The concrete path for a pose + animation step `n`, plus whether it reads
     * mirrored. `n <= 0` is the base pose (plus any attribute mark); `n >= 1`
     * steps through the pose's animation loop, adding an underfoot mark and
     * mirroring on odd beats.
     */
    fun variant(name: String, n: Int = 0): Variant {
        // An unknown name falls back to stand, so the getValue calls below cannot throw.
        val key = if (figures.containsKey(name)) name else "stand"
        val head = HEADS[key] ?: headPath()
        val mark = MARKS[key] ?: ""
        // Returning for n <= 0 here means the modulo below never sees a negative n and so never
        // gives a negative index.
        if (n <= 0) return Variant(head + figures.getValue(key) + mark, false)
        val frames: List<Pair<String?, String>> = if (key == "dance") DANCES else listOf(null to figures.getValue(key))
        // For dance there are 8 frames, so n = 9 gives frame 1 on beat 1, which is mirrored. Every
        // other pose has one frame, so its beat equals n.
        val frame = frames[n % frames.size]
        val beat = n / frames.size
        val headP = frame.first ?: head
        val body = frame.second
        // Each underfoot mark holds for two beats, one plain and one mirrored, before the next one
        // in the list.
        val foot = UNDERFOOT[(beat / 2) % UNDERFOOT.size]
        return Variant(headP + body + mark + foot, beat % 2 == 1)
    }

    /** One command of a parsed path, with every coordinate already absolute. */
    sealed interface Op {
        data class Move(val x: Double, val y: Double) : Op
        data class Line(val x: Double, val y: Double) : Op
        data class Cubic(val x1: Double, val y1: Double, val x2: Double, val y2: Double, val x: Double, val y: Double) : Op
        data class Quad(val x1: Double, val y1: Double, val x: Double, val y: Double) : Op
        /** An SVG arc as centre, radius, start angle and sweep angle. */
        data class Arc(val cx: Double, val cy: Double, val r: Double, val start: Double, val sweep: Double) : Op
        data object Close : Op
    }

    /**
     * Parse an SVG path `d` into absolute-coordinate [Op]s. Covers M L H V C Q A Z
     * in both cases; parsing stops at the first unsupported command or malformed argument.
     */
    fun path(d: String): List<Op> {
        val ops = mutableListOf<Op>()
        val s = Scanner(d)
        var cmd = 0
        var cx = 0.0; var cy = 0.0   // current point
        var sx = 0.0; var sy = 0.0   // subpath start, for Z

        loop@ while (true) {
            val c = s.command()
            when {
                c != null -> cmd = c
                // Z resets cmd to 0, so a bare number after a close ends the parse instead of
                // repeating a command.
                cmd == 0 || !s.atNumber() -> break@loop   // no command to repeat, or nothing left to read
                // else: a bare number continues the implicit repeat of the last command
            }
            // Lower-case letters have codes from 'a' up and upper-case ones below it, so this
            // separates relative commands from absolute ones.
            val rel = cmd >= 'a'.code
            val ox = if (rel) cx else 0.0
            val oy = if (rel) cy else 0.0
            when (cmd or 0x20) {   // fold to lower case
                'm'.code -> {
                    val (x, y) = s.pair(ox, oy) ?: break@loop
                    ops += Op.Move(x, y); cx = x; cy = y; sx = x; sy = y
                    // As in SVG, extra coordinate pairs after a moveto are linetos that keep its
                    // relative or absolute case.
                    cmd = if (rel) 'l'.code else 'L'.code   // further pairs are implicit lineto
                }
                'l'.code -> {
                    val (x, y) = s.pair(ox, oy) ?: break@loop
                    ops += Op.Line(x, y); cx = x; cy = y
                }
                'h'.code -> {
                    val x = s.number() ?: break@loop
                    cx = x + ox; ops += Op.Line(cx, cy)
                }
                'v'.code -> {
                    val y = s.number() ?: break@loop
                    cy = y + oy; ops += Op.Line(cx, cy)
                }
                'c'.code -> {
                    // The offset is taken once before the command, so all three points of a
                    // relative c are measured from the same start point.
                    val (x1, y1) = s.pair(ox, oy) ?: break@loop
                    val (x2, y2) = s.pair(ox, oy) ?: break@loop
                    val (x, y) = s.pair(ox, oy) ?: break@loop
                    ops += Op.Cubic(x1, y1, x2, y2, x, y); cx = x; cy = y
                }
                'q'.code -> {
                    val (x1, y1) = s.pair(ox, oy) ?: break@loop
                    val (x, y) = s.pair(ox, oy) ?: break@loop
                    ops += Op.Quad(x1, y1, x, y); cx = x; cy = y
                }
                'a'.code -> {
                    val rx = s.number() ?: break@loop
                    val ry = s.number() ?: break@loop
                    s.number() ?: break@loop                       // x axis rotation — unused downstream
                    val large = s.flag() ?: break@loop
                    val sweep = s.flag() ?: break@loop
                    val (x, y) = s.pair(ox, oy) ?: break@loop
                    // The two radii are averaged into one circle radius and the rotation is
                    // dropped, so elliptical arcs come out circular.
                    arc(ops, cx, cy, x, y, (abs(rx) + abs(ry)) / 2, large, sweep)
                    cx = x; cy = y
                }
                'z'.code -> { ops += Op.Close; cx = sx; cy = sy; cmd = 0 }
                else -> break@loop
            }
        }
        return ops
    }

    private fun Scanner.pair(ox: Double, oy: Double): Pair<Double, Double>? {
        val x = number() ?: return null
        val y = number() ?: return null
        return (x + ox) to (y + oy)
    }

    /** Endpoint-to-centre conversion of a circular arc with the given radius. */
    private fun arc(ops: MutableList<Op>, ax: Double, ay: Double, bx: Double, by: Double, radius: Double, large: Boolean, sweep: Boolean) {
        val x1p = (ax - bx) / 2
        val y1p = (ay - by) / 2
        val q = x1p * x1p + y1p * y1p
        if (radius <= 0.0 || q <= 0.0) { // zero radius or coincident endpoints — a straight line
            ops += Op.Line(bx, by); return
        }
        // Scale the radii up so the chord fits, else there is no solution at all.
        val r = max(radius, sqrt(q))
        // This is the centre formula for equal radii: coef = sqrt((r² - q) / q), with its sign
        // chosen by whether the large-arc and sweep flags agree. The max(0.0, ...) absorbs
        // rounding when r was just raised to sqrt(q).
        val coef = sqrt(max(0.0, r * r - q) / q) * (if (large == sweep) -1 else 1)
        val cxp = coef * y1p
        val cyp = -coef * x1p
        val cx = cxp + (ax + bx) / 2
        val cy = cyp + (ay + by) / 2
        val a0 = atan2(ay - cy, ax - cx)
        // The atan2 difference lies in (-2π, 2π); the loops below make it positive when the sweep
        // flag is set and negative otherwise. For the default head's first half from (11.85, 4.1)
        // to (8.15, 4.1), the centre is (10, 4.1), the start angle 0 and the sweep π.
        var sweepAngle = atan2(by - cy, bx - cx) - a0
        if (sweep) {
            while (sweepAngle < 0) sweepAngle += 2 * Math.PI
        } else {
            while (sweepAngle > 0) sweepAngle -= 2 * Math.PI
        }
        ops += Op.Arc(cx, cy, r, a0, sweepAngle)
    }

    /** Axis-aligned bounds of a path. */
    data class Box(val minX: Double, val minY: Double, val maxX: Double, val maxY: Double) {
        val width get() = maxX - minX
        val height get() = maxY - minY
    }

    /**
     * Bounds of a parsed path, or `null` for an empty one. Curves are bounded by
     * their real extrema rather than their control points.
     */
    fun bounds(ops: List<Op>): Box? {
        if (ops.isEmpty()) return null
        var minX = Double.POSITIVE_INFINITY; var minY = Double.POSITIVE_INFINITY
        var maxX = Double.NEGATIVE_INFINITY; var maxY = Double.NEGATIVE_INFINITY
        fun add(x: Double, y: Double) {
            minX = min(minX, x); minY = min(minY, y); maxX = max(maxX, x); maxY = max(maxY, y)
        }
        // Ops store only endpoints, so the start of each curve is carried here from the previous
        // op.
        var cx = 0.0; var cy = 0.0; var sx = 0.0; var sy = 0.0
        for (op in ops) {
            when (op) {
                is Op.Move -> { cx = op.x; cy = op.y; sx = op.x; sy = op.y; add(cx, cy) }
                is Op.Line -> { cx = op.x; cy = op.y; add(cx, cy) }
                is Op.Cubic -> {
                    for (t in extremes(cx, op.x1, op.x2, op.x) + extremes(cy, op.y1, op.y2, op.y)) {
                        if (t > 0.0 && t < 1.0) add(cubic(t, cx, op.x1, op.x2, op.x), cubic(t, cy, op.y1, op.y2, op.y))
                    }
                    cx = op.x; cy = op.y; add(cx, cy)
                }
                is Op.Quad -> {
                    add(op.x, op.y)
                    for ((p0, p1, p2) in listOf(Triple(cx, op.x1, op.x), Triple(cy, op.y1, op.y))) {
                        // The quadratic's derivative is zero at t = (p0 - p1) / (p0 - 2·p1 + p2);
                        // a zero denominator means that axis moves linearly.
                        val denom = p0 - 2 * p1 + p2
                        if (abs(denom) < 1e-12) continue
                        val t = (p0 - p1) / denom
                        if (t > 0.0 && t < 1.0) {
                            val mt = 1 - t
                            add(mt * mt * cx + 2 * mt * t * op.x1 + t * t * op.x, mt * mt * cy + 2 * mt * t * op.y1 + t * t * op.y)
                        }
                    }
                    cx = op.x; cy = op.y
                }
                is Op.Arc -> {
                    // An arc's extremes lie on the circle at 0, π/2, π, 3π/2 inside the sweep.
                    val end = op.start + op.sweep
                    add(op.cx + op.r * cos(op.start), op.cy + op.r * sin(op.start))
                    add(op.cx + op.r * cos(end), op.cy + op.r * sin(end))
                    val lo = min(op.start, end); val hi = max(op.start, end)
                    var k = ceil(lo / (Math.PI / 2)).toInt()
                    while (k <= floor(hi / (Math.PI / 2))) {
                        val a = k * (Math.PI / 2)
                        add(op.cx + op.r * cos(a), op.cy + op.r * sin(a)); k++
                    }
                    // Arc keeps no endpoint, so the current point is recomputed from the end
                    // angle.
                    cx = op.cx + op.r * cos(end); cy = op.cy + op.r * sin(end)
                }
                Op.Close -> { cx = sx; cy = sy }
            }
        }
        return Box(minX, minY, maxX, maxY)
    }

    /** Roots of the cubic's derivative on one axis, giving its interior extrema. */
    private fun extremes(p0: Double, p1: Double, p2: Double, p3: Double): List<Double> {
        // The derivative of the cubic divided by 3 is a·t² + b·t + c with these coefficients;
        // roots outside (0, 1) are filtered by the caller.
        val a = -p0 + 3 * p1 - 3 * p2 + p3
        val b = 2 * (p0 - 2 * p1 + p2)
        val c = p1 - p0
        // A near-zero a makes the derivative linear; if b is also near zero, this axis has no
        // interior extreme.
        if (abs(a) < 1e-12) return if (abs(b) < 1e-12) emptyList() else listOf(-c / b)
        val disc = b * b - 4 * a * c
        if (disc < 0) return emptyList()
        val root = sqrt(disc)
        return listOf((-b + root) / (2 * a), (-b - root) / (2 * a))
    }

    private fun cubic(t: Double, p0: Double, p1: Double, p2: Double, p3: Double): Double {
        val mt = 1 - t
        return mt * mt * mt * p0 + 3 * mt * mt * t * p1 + 3 * mt * t * t * p2 + t * t * t * p3
    }

    private class Scanner(d: String) {
        /**
         * Non-ASCII bytes are negative as Int, so they match no letter, digit or separator and
         * parsing stops there.
         */
        private val text: ByteArray = d.toByteArray(Charsets.UTF_8)
        private var i = 0

        private fun skip() {
            while (i < text.size && text[i].toInt() in listOf(' '.code, ','.code, '\t'.code, '\n'.code, '\r'.code)) i++
        }

        /** A command letter, if next; never the `e`/`E` that might open an exponent. */
        fun command(): Int? {
            skip()
            if (i >= text.size) return null
            val c = text[i].toInt() or 0x20
            // Excluding `e` keeps "1e-3" from being split into a number and a command; the byte is
            // returned with its case intact so relative and absolute stay distinct.
            if (c !in 'a'.code..'z'.code || c == 'e'.code) return null
            i++
            return text[i - 1].toInt()
        }

        /** Whether a number reads next, which is how a `d` elides its repeated command. */
        fun atNumber(): Boolean {
            skip()
            if (i >= text.size) return false
            val c = text[i].toInt()
            return isDigit(c) || c == '.'.code || c == '-'.code || c == '+'.code
        }

        fun number(): Double? {
            skip()
            val start = i
            // Only one point is taken per number, so a run like "3.1.7" in the walk pose reads as
            // 3.1 and then .7, which SVG allows and these paths rely on.
            if (i < text.size && (text[i].toInt() == '-'.code || text[i].toInt() == '+'.code)) i++
            var digits = false
            var dot = false
            while (i < text.size) {
                val c = text[i].toInt()
                when {
                    isDigit(c) -> digits = true
                    c == '.'.code && !dot -> dot = true
                    else -> break
                }
                i++
            }
            // The exponent is taken only if a digit follows the optional sign; in "2e" the number
            // is 2 and the `e` is left unread.
            if (digits && i < text.size && (text[i].toInt() or 0x20) == 'e'.code) {
                var j = i + 1
                if (j < text.size && (text[j].toInt() == '-'.code || text[j].toInt() == '+'.code)) j++
                if (j < text.size && isDigit(text[j].toInt())) {
                    i = j
                    while (i < text.size && isDigit(text[i].toInt())) i++
                }
            }
            val value = if (digits) text.decodeToString(start, i).toDoubleOrNull() else null
            // A lone sign or point has no digits and yields null; rewinding here leaves the
            // scanner where it was, so the caller's break sees an unconsumed position.
            if (value == null) i = start
            return value
        }

        fun flag(): Boolean? {
            skip()
            // A flag is exactly one character with no separator needed, so "11" reads as two
            // flags, as SVG's compact arc syntax expects.
            if (i >= text.size || (text[i] != '0'.code.toByte() && text[i] != '1'.code.toByte())) return null
            i++
            return text[i - 1] == '1'.code.toByte()
        }

        private fun isDigit(c: Int): Boolean = c in '0'.code..'9'.code
    }

    /** A double as an SVG number: whole values without a point, others to six decimals with trailing zeros trimmed. */
    private fun num(value: Double): String {
        if (value % 1.0 == 0.0) return value.toLong().toString()
        // Locale.ROOT keeps the decimal point a '.', which the scanner needs because it treats ','
        // as a separator. For example, 2.5 formats as "2.500000" and is trimmed to "2.5".
        return String.format(Locale.ROOT, "%.6f", value).trimEnd('0').trimEnd('.')
    }
}
