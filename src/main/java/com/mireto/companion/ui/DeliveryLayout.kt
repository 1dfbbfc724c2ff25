package com.mireto.companion.ui

import androidx.compose.ui.graphics.Color
import com.mireto.companion.remote.DeliveryCard
import com.mireto.companion.remote.DeliveryCard.Block
import com.mireto.companion.theme.palette
import kotlin.math.floor

/** Pure layout and label logic for a delivered surface, kept apart from the composables. */
object DeliveryLayout {

    /** Vertical air between blocks: tight below a heading, more room above one, list
     *  items kept together, and the prose rhythm for everything else. */
    fun gap(previous: Block, next: Block): Int = when {
        // Order matters: a heading followed by a heading gets the tight 6, since the previous
        // block is checked first.
        previous is Block.Heading -> 6
        next is Block.Heading -> 14
        previous is Block.Item && next is Block.Item -> 4
        else -> 10
    }

    /** How many metric tiles fit a row, and the shared width each gets with 10 between them. */
    fun statTiles(width: Float, columns: Int, count: Int): Pair<Int, Float> {
        val cells = when {
            // Each tile takes at least 100 plus a 10 gap; adding one gap to the width covers the
            // last tile, which has none. Width 330 gives 340 / 110 = 3.
            columns > 0 -> minOf(columns, ((10 + width) / 110).toInt())
            else -> ((10 + width) / 160).toInt()
        }
        // At least one tile, even when count is 0 or the width fits none.
        val tiles = maxOf(1, minOf(cells, count))
        // Width 330 with 3 tiles: (330 - 20) / 3 floors to 103.
        return tiles to floor((width - (tiles - 1) * 10) / tiles)
    }

    /** What a screen reader is told about a metric: the direction travels as words
     *  rather than only as an arrow. */
    fun statLabel(stat: DeliveryCard.Stat): String {
        val direction = when (stat.arrow) {
            "\u2191" -> "up "
            "\u2193" -> "down "
            else -> ""
        }
        // Empty parts are dropped so no stray ", " appears.
        return listOf(stat.label, direction + stat.value, stat.hint)
            .filter { it.isNotEmpty() }
            .joinToString(", ")
    }

    /** Resolves a named tone to its colour, light value in light mode, dark in dark;
     *  an unknown or missing tone gives null. */
    fun tone(tone: String?, dark: Boolean): Color? = when (tone) {
        "primary" -> palette(dark).primary
        "neutral" -> palette(dark).secondary
        "positive" -> if (dark) Color(0xFF35C26D) else Color(0xFF25984D)
        "warning" -> if (dark) Color(0xFFF7B828) else Color(0xFFDA8D0E)
        "negative" -> if (dark) Color(0xFFFF6467) else Color(0xFFE12527)
        "info" -> if (dark) Color(0xFF42A3FD) else Color(0xFF0074CA)
        "chart-1" -> if (dark) Color(0xFF1447E6) else Color(0xFFF54900)
        "chart-2" -> if (dark) Color(0xFF00BC7D) else Color(0xFF009689)
        "chart-3" -> if (dark) Color(0xFFFE9A00) else Color(0xFF104E64)
        "chart-4" -> if (dark) Color(0xFFAD46FF) else Color(0xFFFFB900)
        "chart-5" -> if (dark) Color(0xFFFF2056) else Color(0xFFFE9A00)
        else -> null
    }

    /** Every image URL in a surface, flattened and in order; nested panels count too. */
    fun images(blocks: List<Block>): List<String> = buildList {
        for (block in blocks) when (block) {
            is Block.Image -> add(block.url)
            is Block.Panel -> addAll(images(block.blocks))
            else -> Unit
        }
    }
}
