/*
 * Defines four icon vectors as top-level properties, each built by passing a name, a width, a
 * height and a block of path commands to glyph. Each property is lazy, so its path is built on
 * first read and the same instance is returned afterwards, using Kotlin's default synchronized
 * initialisation. Each shape is a run of moveTo…close subpaths whose points all lie between 1 and
 * the size minus 1 on each axis, leaving a margin of at least one unit around every drawing; keep
 * new points inside that band to match.
 */
package com.mireto.companion.ui

import androidx.compose.ui.graphics.vector.ImageVector

// Sparkles glyph, viewbox 13×15.
internal val Sparkles: ImageVector by lazy {
    // Three four-pointed stars, each traced as twelve curves from its bottom tip round the four
    // points and back, so the last curve ends exactly on the start point before close.
    glyph("Sparkles", 13f, 15f) {
        // Smallest star: tips at (6.08, 3.79) and (6.08, 1.0) vertically and at x 4.65 and 7.51 on
        // y 2.39, a span of 2.86 by 2.79.
        moveTo(6.08f, 3.79f)
            .curveTo(6.16f, 3.79f, 6.22f, 3.73f, 6.23f, 3.66f)
            .curveTo(6.39f, 2.75f, 6.38f, 2.72f, 7.37f, 2.54f)
            .curveTo(7.46f, 2.53f, 7.51f, 2.48f, 7.51f, 2.39f)
            .curveTo(7.51f, 2.31f, 7.45f, 2.26f, 7.37f, 2.25f)
            .curveTo(6.38f, 2.08f, 6.39f, 2.05f, 6.23f, 1.14f)
            .curveTo(6.22f, 1.06f, 6.16f, 1.0f, 6.08f, 1.0f)
            .curveTo(6.0f, 1.0f, 5.94f, 1.06f, 5.93f, 1.14f)
            .curveTo(5.77f, 2.04f, 5.78f, 2.07f, 4.79f, 2.25f)
            .curveTo(4.7f, 2.26f, 4.65f, 2.31f, 4.65f, 2.39f)
            .curveTo(4.65f, 2.48f, 4.7f, 2.53f, 4.79f, 2.54f)
            .curveTo(5.78f, 2.71f, 5.77f, 2.74f, 5.93f, 3.65f)
            .curveTo(5.94f, 3.73f, 6.0f, 3.79f, 6.08f, 3.79f)
            .close()
        // Middle star centred near (3.28, 5.55), spanning x 1.0 to 5.56 and y 3.34 to 7.76, so it
        // touches the one-unit left margin.
        moveTo(3.28f, 7.76f)
            .curveTo(3.4f, 7.76f, 3.5f, 7.67f, 3.51f, 7.55f)
            .curveTo(3.72f, 6.07f, 3.75f, 6.07f, 5.35f, 5.78f)
            .curveTo(5.47f, 5.76f, 5.56f, 5.67f, 5.56f, 5.55f)
            .curveTo(5.56f, 5.42f, 5.46f, 5.34f, 5.34f, 5.32f)
            .curveTo(3.76f, 5.11f, 3.71f, 5.06f, 3.51f, 3.55f)
            .curveTo(3.5f, 3.42f, 3.41f, 3.34f, 3.28f, 3.34f)
            .curveTo(3.15f, 3.34f, 3.06f, 3.42f, 3.04f, 3.55f)
            .curveTo(2.86f, 5.03f, 2.79f, 5.03f, 1.21f, 5.32f)
            .curveTo(1.09f, 5.34f, 1.0f, 5.42f, 1.0f, 5.55f)
            .curveTo(1.0f, 5.68f, 1.09f, 5.76f, 1.24f, 5.78f)
            .curveTo(2.8f, 6.01f, 2.86f, 6.06f, 3.04f, 7.54f)
            .curveTo(3.06f, 7.67f, 3.15f, 7.76f, 3.28f, 7.76f)
            .close()
        // Large star spanning x 2.69 to 11.97 and y 4.97 to 14.0; its bottom tip on y 14.0 is the
        // lowest point the 15-high box allows under the margin.
        moveTo(7.33f, 14.0f)
            .curveTo(7.53f, 14.0f, 7.68f, 13.86f, 7.72f, 13.66f)
            .curveTo(8.13f, 10.65f, 8.57f, 10.19f, 11.61f, 9.86f)
            .curveTo(11.82f, 9.84f, 11.97f, 9.68f, 11.97f, 9.48f)
            .curveTo(11.97f, 9.29f, 11.83f, 9.14f, 11.61f, 9.11f)
            .curveTo(8.57f, 8.75f, 8.16f, 8.32f, 7.72f, 5.31f)
            .curveTo(7.68f, 5.1f, 7.53f, 4.97f, 7.33f, 4.97f)
            .curveTo(7.13f, 4.97f, 6.98f, 5.1f, 6.95f, 5.31f)
            .curveTo(6.53f, 8.32f, 6.09f, 8.77f, 3.05f, 9.11f)
            .curveTo(2.84f, 9.13f, 2.69f, 9.28f, 2.69f, 9.48f)
            .curveTo(2.69f, 9.68f, 2.84f, 9.84f, 3.05f, 9.86f)
            .curveTo(6.08f, 10.26f, 6.49f, 10.65f, 6.95f, 13.66f)
            .curveTo(6.98f, 13.86f, 7.13f, 14.0f, 7.33f, 14.0f)
            .close()
    }
}

// Shield with an exclamation mark, viewbox 14×15.
internal val Shield: ImageVector by lazy {
    // Four subpaths: outer outline, inset outline, then the stem and dot of the exclamation mark,
    // all centred on x 7.0.
    glyph("Shield", 14f, 15f) {
        // Outer outline spanning x 1.88 to 12.12 and y 1.02 to 14.0, with straight sides between y
        // 3.81 and 8.63 and a point at the bottom (7.0, 14.0).
        moveTo(7.0f, 14.0f)
            .curveTo(7.1f, 14.0f, 7.27f, 13.95f, 7.43f, 13.86f)
            .curveTo(10.91f, 11.87f, 12.12f, 10.95f, 12.12f, 8.63f)
            .lineTo(12.12f, 3.81f)
            .curveTo(12.12f, 3.05f, 11.84f, 2.78f, 11.24f, 2.51f)
            .curveTo(10.57f, 2.22f, 8.29f, 1.38f, 7.63f, 1.14f)
            .curveTo(7.43f, 1.07f, 7.21f, 1.02f, 7.0f, 1.02f)
            .curveTo(6.79f, 1.02f, 6.56f, 1.08f, 6.37f, 1.14f)
            .curveTo(5.71f, 1.33f, 3.43f, 2.22f, 2.75f, 2.51f)
            .curveTo(2.16f, 2.77f, 1.88f, 3.05f, 1.88f, 3.81f)
            .lineTo(1.88f, 8.63f)
            .curveTo(1.88f, 10.95f, 3.09f, 11.86f, 6.57f, 13.86f)
            .curveTo(6.73f, 13.95f, 6.9f, 14.0f, 7.0f, 14.0f)
            .close()
        // Inset outline of the same shape spanning x 3.01 to 10.98 and y 2.23 to 12.66, leaving a
        // rim about 1.1 to 1.3 units wide.
        moveTo(7.0f, 12.66f)
            .curveTo(6.91f, 12.66f, 6.83f, 12.63f, 6.65f, 12.52f)
            .curveTo(3.87f, 10.74f, 3.01f, 10.26f, 3.01f, 8.39f)
            .lineTo(3.01f, 4.0f)
            .curveTo(3.01f, 3.78f, 3.06f, 3.69f, 3.23f, 3.62f)
            .curveTo(4.12f, 3.25f, 5.87f, 2.63f, 6.69f, 2.3f)
            .curveTo(6.82f, 2.25f, 6.91f, 2.23f, 7.0f, 2.23f)
            .curveTo(7.09f, 2.23f, 7.18f, 2.25f, 7.31f, 2.3f)
            .curveTo(8.13f, 2.63f, 9.86f, 3.28f, 10.77f, 3.62f)
            .curveTo(10.94f, 3.69f, 10.98f, 3.78f, 10.98f, 4.0f)
            .lineTo(10.98f, 8.39f)
            .curveTo(10.98f, 10.27f, 10.09f, 10.78f, 7.35f, 12.52f)
            .curveTo(7.17f, 12.63f, 7.09f, 12.66f, 7.0f, 12.66f)
            .close()
        // Stem tapering from 1.25 wide at its top (x 6.37 to 7.62) to 1.07 at its bottom (x 6.46
        // to 7.53), over y 3.94 to 8.24.
        moveTo(7.0f, 8.24f)
            .curveTo(7.33f, 8.24f, 7.52f, 8.04f, 7.53f, 7.68f)
            .lineTo(7.62f, 4.58f)
            .curveTo(7.63f, 4.21f, 7.36f, 3.94f, 6.99f, 3.94f)
            .curveTo(6.62f, 3.94f, 6.36f, 4.2f, 6.37f, 4.57f)
            .lineTo(6.46f, 7.68f)
            .curveTo(6.47f, 8.04f, 6.66f, 8.24f, 7.0f, 8.24f)
            .close()
        // Dot of radius 0.71 centred at (7.0, 9.65) from four curves; its top at 8.96 leaves a
        // 0.72 gap below the stem end at 8.24.
        moveTo(7.0f, 10.35f)
            .curveTo(7.39f, 10.35f, 7.71f, 10.05f, 7.71f, 9.65f)
            .curveTo(7.71f, 9.25f, 7.39f, 8.96f, 7.0f, 8.96f)
            .curveTo(6.61f, 8.96f, 6.29f, 9.25f, 6.29f, 9.65f)
            .curveTo(6.29f, 10.05f, 6.61f, 10.35f, 7.0f, 10.35f)
            .close()
    }
}

// Photo glyph, viewbox 22×16.
internal val Photo: ImageVector by lazy {
    // Four subpaths: landscape, outer frame, inner frame edge and a round sun.
    glyph("Photo", 22f, 16f) {
        // Landscape with a flat base on y 14.47 and two peaks, the higher at (13.53, 7.54) and the
        // lower at (6.49, 9.36).
        moveTo(4.34f, 14.47f)
            .lineTo(17.14f, 14.47f)
            .curveTo(18.52f, 14.47f, 19.21f, 13.7f, 19.21f, 12.24f)
            .lineTo(14.68f, 8.01f)
            .curveTo(14.34f, 7.7f, 13.94f, 7.54f, 13.53f, 7.54f)
            .curveTo(13.11f, 7.54f, 12.73f, 7.68f, 12.38f, 7.99f)
            .lineTo(8.93f, 11.06f)
            .lineTo(7.52f, 9.79f)
            .curveTo(7.2f, 9.5f, 6.85f, 9.36f, 6.49f, 9.36f)
            .curveTo(6.15f, 9.36f, 5.82f, 9.5f, 5.5f, 9.78f)
            .lineTo(2.6f, 12.4f)
            .curveTo(2.64f, 13.77f, 3.21f, 14.47f, 4.34f, 14.47f)
            .close()
        // Outer frame x 2 to 20, y 1.02 to 15, with corners rounded over about 2.4 units.
        moveTo(4.4f, 15f)
            .lineTo(17.6f, 15f)
            .curveTo(19.21f, 15f, 20f, 14.22f, 20f, 12.65f)
            .lineTo(20f, 3.38f)
            .curveTo(20f, 1.81f, 19.21f, 1.02f, 17.6f, 1.02f)
            .lineTo(4.4f, 1.02f)
            .curveTo(2.8f, 1.02f, 2f, 1.81f, 2f, 3.38f)
            .lineTo(2f, 12.65f)
            .curveTo(2f, 14.22f, 2.8f, 15f, 4.4f, 15f)
            .close()
        // Inner frame edge x 3.23 to 18.77, y 2.25 to 13.78, giving a border about 1.23 units
        // wide.
        moveTo(4.41f, 13.78f)
            .curveTo(3.65f, 13.78f, 3.23f, 13.38f, 3.23f, 12.59f)
            .lineTo(3.23f, 3.45f)
            .curveTo(3.23f, 2.66f, 3.65f, 2.25f, 4.41f, 2.25f)
            .lineTo(17.59f, 2.25f)
            .curveTo(18.34f, 2.25f, 18.77f, 2.66f, 18.77f, 3.45f)
            .lineTo(18.77f, 12.59f)
            .curveTo(18.77f, 13.38f, 18.34f, 13.78f, 17.59f, 13.78f)
            .close()
        // Sun circle centred at (7.69, 6.29) with radius about 1.79, from four curves.
        moveTo(7.69f, 8.08f)
            .curveTo(8.67f, 8.08f, 9.48f, 7.28f, 9.48f, 6.29f)
            .curveTo(9.48f, 5.31f, 8.67f, 4.5f, 7.69f, 4.5f)
            .curveTo(6.69f, 4.5f, 5.89f, 5.31f, 5.89f, 6.29f)
            .curveTo(5.89f, 7.28f, 6.69f, 8.08f, 7.69f, 8.08f)
            .close()
    }
}

// Upward chevron, viewbox 13×8.
internal val ChevronUp: ImageVector by lazy {
    // Single closed outline of an upward chevron with rounded arm ends.
    glyph("ChevronUp", 13f, 8f) {
        // Starts at the left arm's inner corner (1.31, 5.68), rounds the left cap through (1.89,
        // 7.0), crosses to the right cap at (11.12, 7.0), and returns over the outer apex at (6.5,
        // 1.0).
        moveTo(1.31f, 5.68f)
            .curveTo(1.16f, 5.83f, 1.07f, 6.01f, 1.07f, 6.22f)
            .curveTo(1.07f, 6.65f, 1.44f, 7.0f, 1.89f, 7.0f)
            .curveTo(2.12f, 7.0f, 2.32f, 6.91f, 2.48f, 6.76f)
            .lineTo(6.78f, 2.57f)
            .lineTo(6.23f, 2.57f)
            .lineTo(10.52f, 6.76f)
            .curveTo(10.68f, 6.92f, 10.9f, 7.0f, 11.12f, 7.0f)
            .curveTo(11.57f, 7.0f, 11.93f, 6.65f, 11.93f, 6.22f)
            .curveTo(11.93f, 6.01f, 11.85f, 5.83f, 11.69f, 5.69f)
            .lineTo(7.15f, 1.28f)
            .curveTo(6.96f, 1.09f, 6.75f, 1.0f, 6.5f, 1.0f)
            .curveTo(6.25f, 1.0f, 6.04f, 1.09f, 5.85f, 1.28f)
            .close()
    }
}
