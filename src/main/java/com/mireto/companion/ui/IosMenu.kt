package com.mireto.companion.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.mireto.companion.theme.LocalCrystal

/**
 * The iOS-style dropdown menu:
 *
 *   • corners: 24 dp radius,
 *   • width:   250 dp by default, height capped at 520 dp — ONE panel that scrolls within,
 *   • entrance: spring-damped scale 0.6 → 1 from the transform origin reported by the
 *              position provider + 120 ms fade; dismiss: scale 0.85 + 140 ms fade,
 *   • rows: 8 dp horizontal inset, 44 dp minimum height, 17 sp label, 13 sp muted
 *           subtitle, destructive = red, disabled = 0.35 alpha,
 *   • pressed tint: text @ 5 % (dark 8 %),
 *   • separator: 1 dp stroke hairline.
 *
 * Usage: drop an [IosMenu] (a Popup) where the menu should appear.
 */
@Composable
fun IosMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = 250.dp,
    maxHeight: Dp = 520.dp,
    scroll: ScrollState = rememberScrollState(),
    /** Forwarded to [IosMenuPosition]; places the panel beside its anchor. */
    beside: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Keeps the Popup mounted until the exit animation has finished.
    val transitionState = remember { MutableTransitionState(false) }
    // Updated on every recomposition, so the panel runs its exit animation when expanded turns
    // false instead of vanishing.
    transitionState.targetState = expanded
    // Nothing is composed, not even the Popup, once the menu is hidden and no animation is
    // running. While closing, the Popup stays until the exit animation reaches idle.
    if (!transitionState.currentState && !transitionState.targetState && transitionState.isIdle) return

    val density = LocalDensity.current
    // Scale origin for the enter/exit animation, updated by the position provider.
    val transformOrigin = remember { mutableStateOf(TransformOrigin(1f, 0f)) }

    // Remembered per density and beside. The callback writes transformOrigin, so both animations
    // scale from the corner the provider reports. Until it reports, the origin is the top-right
    // corner (1f, 0f).
    val positionProvider = remember(density, beside) {
        // The 8 dp argument is passed as whole pixels at the current density, for example 21 px at
        // density 2.625.
        IosMenuPosition(with(density) { 8.dp.roundToPx() }, beside) {
            transformOrigin.value = it
        }
    }

    // A focusable popup receives back presses and outside taps, and both are routed to
    // onDismissRequest.
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismissRequest,
        properties = PopupProperties(focusable = true),
    ) {
        AnimatedVisibility(
            visibleState = transitionState,
            enter = scaleIn(
                animationSpec = spring(dampingRatio = 0.82f, stiffness = 400f),
                initialScale = 0.6f,
                transformOrigin = transformOrigin.value,
            ) + fadeIn(animationSpec = tween(120)),
            exit = scaleOut(
                animationSpec = tween(140),
                targetScale = 0.85f,
                transformOrigin = transformOrigin.value,
            ) + fadeOut(animationSpec = tween(140)),
        ) {
            // Dark mode is inferred from the background's red channel being below 0.5. IosMenuItem
            // uses the same test for its pressed tint.
            val cr = LocalCrystal.current
            // Literal white (light) / #222 (dark) surface — no tint.
            val isDark = cr.background.red < 0.5f
            val shape = RoundedCornerShape(24.dp)
            // Modifier order matters here. Shadow is drawn unclipped, then the surface is clipped
            // to the 24 dp shape. The scroll sits inside the clip, so scrolled rows stay within
            // the rounded corners. The 8 dp vertical padding sits inside the scroll, so it scrolls
            // away with the rows.
            Column(
                modifier = modifier
                    .width(width)
                    .heightIn(max = maxHeight)
                    // Shadow first, then clip the surface.
                    .shadow(
                        elevation = 28.dp,
                        shape = shape,
                        clip = false,
                        ambientColor = Color.Black.copy(alpha = if (isDark) 0.5f else 0.12f),
                        spotColor = Color.Black.copy(alpha = if (isDark) 0.6f else 0.16f),
                    )
                    .clip(shape)
                    .background(if (isDark) Color(0xFF222222) else Color.White)
                    // Content scrolls inside the capped panel.
                    .verticalScroll(scroll)
                    .padding(vertical = 8.dp),
                content = content,
            )
        }
    }
}

/** Action row. Destructive = red label; checked = leading check mark, with [icon] moved to the trailing edge. */
@Composable
fun IosMenuItem(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    // Tint for [icon]; the check mark always uses the label color.
    iconTint: Color? = null,
    subtitle: String? = null,
    checked: Boolean = false,
    // Reserves the leading mark column even without an icon so labels line up.
    reservesCheck: Boolean = false,
    destructive: Boolean = false,
    enabled: Boolean = true,
    /** Shows a trailing chevron for rows that open a submenu. */
    submenu: Boolean = false,
) {
    val cr = LocalCrystal.current
    val labelColor = if (destructive) cr.red else cr.text
    // Shared with clickable. Because indication is null, this pressed state and its background
    // tint are the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Marks the row as selected for accessibility when checked.
    val selectedSemantics: SemanticsPropertyReceiver.() -> Unit = remember(checked) {
        { if (checked) selected = true }
    }
    // The 8 dp inset comes before clip, so the 14 dp rounded highlight is narrower than the panel.
    // The 44 dp minimum includes the 8 dp inner vertical padding. A disabled row ignores input, so
    // it never shows the pressed tint.
    Row(
        modifier = modifier
            .fillMaxWidth()
            // Inset from the sheet edge.
            .padding(horizontal = 8.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(
                if (pressed) cr.text.copy(alpha = if (cr.background.red < 0.5f) 0.08f else 0.05f)
                else Color.Transparent,
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics(mergeDescendants = false, properties = selectedSemantics)
            // Minimum touch target.
            .heightIn(min = 44.dp)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .alpha(if (enabled) 1f else 0.35f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A checked row shows the check mark in place of icon. The icon moves to the trailing
        // edge, handled below.
        val leadingIcon = if (checked) Icons.Outlined.Check else icon
        // The leading column is 24 dp plus a 12 dp gap, so 36 dp in all. With reservesCheck it is
        // kept even when there is no icon, so labels line up across rows.
        if (leadingIcon != null || reservesCheck) {
            Box(Modifier.width(24.dp), contentAlignment = Alignment.Center) {
                if (leadingIcon != null) {
                    Icon(
                        imageVector = leadingIcon,
                        contentDescription = null,
                        modifier = Modifier.size(if (checked) 18.dp else 20.dp),
                        tint = if (checked || iconTint == null) labelColor else iconTint,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
        }
        // Takes the remaining width, which pushes the trailing icon and chevron to the end and
        // lets the labels wrap or ellipsize.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                // Capped at two lines, ellipsized beyond that.
                color = labelColor,
                fontSize = 17.sp,
                lineHeight = 22.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = cr.secondary,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                    // Capped at three lines, ellipsized beyond that.
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                )
            }
        }
        // Only reached when checked. When unchecked, the icon is already drawn in the leading
        // column.
        if (checked && icon != null) {
            // When checked, the icon moves to the trailing edge.
            Spacer(Modifier.width(10.dp))
            Icon(
                icon,
                contentDescription = null,
                Modifier.size(20.dp),
                tint = iconTint ?: labelColor,
            )
        }
        if (submenu) {
            Spacer(Modifier.width(10.dp))
            // Auto-mirrored, so it flips in RTL layouts.
            Icon(
                Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                Modifier.size(20.dp),
                tint = cr.secondary,
            )
        }
    }
}

/** 1 dp hairline separating menu sections. */
@Composable
fun IosMenuSeparator() {
    val cr = LocalCrystal.current
    // The 20 dp side inset equals the row's 8 dp outer plus 12 dp inner padding, so the hairline
    // lines up with row content. Its total height is 6 + 1 + 6 = 13 dp.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 6.dp)
            .height(1.dp)
            .background(cr.stroke),
    )
}

/** Small muted section label. */
@Composable
fun IosMenuHeader(title: String) {
    val cr = LocalCrystal.current
    // The 20 dp start inset lines up with row content, the same as the separator.
    Text(
        text = title,
        modifier = Modifier.padding(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 4.dp),
        color = cr.secondary,
        fontSize = 13.sp,
    )
}

/**
 * A level header with a back affordance: tap it to return to the previous list.
 */
@Composable
fun IosMenuBack(title: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val cr = LocalCrystal.current
    // Unlike IosMenuItem, this row keeps clickable's default indication and has no vertical
    // padding, so its height is at least 44 dp.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .heightIn(min = 44.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
            contentDescription = null,
            Modifier.size(22.dp),
            tint = cr.secondary,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = title,
            color = cr.text,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
    // Emitted after the Row as a sibling in the caller's column, so the back header is always
    // followed by a hairline.
    IosMenuSeparator()
}
