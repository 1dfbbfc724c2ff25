package com.mireto.companion.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.EaseIn
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.mireto.companion.theme.LocalCrystal
import kotlin.math.roundToInt

/**
 * Create and remember an [ActionSheetSource] for an anchored sheet.
 *
 * Attach it to the owner with [actionSheetSource] so [IosActionSheet] can anchor a
 * popover to the owner's bounds.
 */
@Composable
fun rememberActionSheetSource(centerPoint: Boolean = false): ActionSheetSource =
    remember { ActionSheetSource(centerPoint) }

/** Records this element's layout coordinates into [source] for an anchored [IosActionSheet]. */
fun Modifier.actionSheetSource(source: ActionSheetSource): Modifier = onGloballyPositioned { coords ->
    source.coordinates = coords
}

/**
 * Split a set of presented `actions` into the grouped rows and the cancel action.
 *
 * The grouped rows are every action that is not `.cancel`-styled; the cancel action is
 * the last `.cancel`-styled one, or null when there is none.
 */
internal fun actionSheetGroups(actions: List<IosAlertAction>): Pair<List<IosAlertAction>, IosAlertAction?> {
    // When several cancel-styled actions are present, only the last is used. The filter drops all
    // of them, so the earlier ones appear nowhere.
    val cancelAction = actions.lastOrNull { it.style == IosAlertAction.Style.Cancel }
    return actions.filter { it.style != IosAlertAction.Style.Cancel } to cancelAction
}

/**
 * iOS-style action sheet: a bottom sheet, or — when `source` is set with resolved
 * bounds — a popover anchored at that source's bounds.
 */
@Composable
fun IosActionSheet(
    title: String?,
    message: String?,
    actions: List<IosAlertAction>,
    onDismissRequest: () -> Unit,
    source: ActionSheetSource? = null,
) {
    // The action to run once the sheet has animated out; null while it is shown.
    var pendingAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    val visibleState = remember { MutableTransitionState(false) }
    // The state starts at false, so on the first frame the target flips to true and the enter
    // animation plays. Setting any pendingAction flips the target back to false and starts the
    // exit animation.
    visibleState.targetState = pendingAction == null

    // Once the dismiss exit transition has finished, run the chosen action.
    val then = pendingAction
    // Wait until the exit transition has fully settled at hidden before running the action. isIdle
    // alone is also true while the sheet is shown, so currentState must be false too. Returning
    // here drops the Dialog or Popup from composition. The LaunchedEffect is keyed on the chosen
    // lambda, so it runs once per choice. then() does not suspend, so it runs to completion once
    // started.
    if (then != null && visibleState.isIdle && !visibleState.currentState) {
        LaunchedEffect(then) { then() }
        return
    }

    val (groupedActions, cancelAction) = actionSheetGroups(actions)

    // Only the first chosen action is kept.
    val startClosing: (() -> Unit) -> Unit = remember {
        { next ->
            if (pendingAction == null) {
                // Later taps during the exit animation are ignored, so at most one callback ever
                // runs. Choosing a row runs only that row's onClick. onDismissRequest runs only
                // when cancelling while no cancel action is presented.
                pendingAction = next
            }
        }
    }
    // Cancel fires the .cancel action, or just dismisses when none is presented.
    val onCancel: () -> Unit = remember(cancelAction, onDismissRequest) {
        { startClosing(cancelAction?.onClick ?: onDismissRequest) }
    }

    // Bounds are read once per source instance. If the owner moves later, the popover does not
    // follow.
    val anchor = remember(source) { source?.bounds() }
    if (anchor != null) {
        // The popover has no cancel row. Cancelling happens through a tap outside the card, the
        // popup's dismiss request, or the card's accessibility dismiss action.
        AnchoredSheet(anchor, visibleState, onCancel) {
            PopoverContent(title, message, groupedActions, startClosing)
        }
    } else {
        BottomSheet(visibleState, onCancel) {
            SheetContent(title, message, groupedActions, cancelAction, startClosing)
        }
    }
}

// region Bottom sheet -------------------------------------------------------------------

@Composable
private fun BottomSheet(
    visibleState: MutableTransitionState<Boolean>,
    onCancel: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The dialog is not limited to the platform width, so the scrim can cover the whole window.
    // Drawing behind the system bars is why the navigation inset is applied by hand below.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        val dialogView = LocalView.current
        val dialogWindow = (dialogView.parent as? DialogWindowProvider)?.window
        // Remove the platform dim and window animation; the content draws its own
        // animated scrim.
        SideEffect {
            dialogWindow?.apply {
                // A zero dim and no window animation leave the animated scrim as the only visible
                // transition. If the parent is not a DialogWindowProvider, this step does nothing.
                setDimAmount(0f)
                setWindowAnimations(0)
            }
        }

        // Float the sheet just above the gesture bar / nav bar.
        val density = LocalDensity.current
        // The sheet is padded by whichever is larger: the navigation bar height or bottomInset. It
        // never sits closer to the bottom edge than bottomInset.
        val navBottom = with(density) { WindowInsets.navigationBars.getBottom(this).toDp() }
        val sheetBottomPadding = maxOf(navBottom, ActionSheetMetrics.BottomInset)

        val c = LocalCrystal.current
        // Dark mode is inferred from the theme background's red channel being below one half.
        val isDark = c.background.red < 0.5f

        // The sheet slides and the scrim fades; both follow the same visibleState.
        AnimatedVisibility(
            visibleState = visibleState,
            enter = EnterTransition.None,
            exit = ExitTransition.None,
        ) {
            // The outer AnimatedVisibility has no transition of its own. The scrim and the sheet
            // each animate through animateEnterExit, and the content is removed only after both
            // have finished. The sheet's slide offset is twice its height so that it clears the
            // window even with its bottom padding.
            Box(Modifier.fillMaxSize()) {
                // Scrim: fades in and out with the content; a tap on it cancels.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .animateEnterExit(
                            enter = fadeIn(tween(250)),
                            exit = fadeOut(tween(250)),
                        )
                        .background(Color.Black.copy(alpha = ActionSheetMetrics.BottomDim))
                        .pointerInput(Unit) { detectTapGestures { onCancel() } },
                )

                // Sheet: slides off the bottom of the window.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(start = ActionSheetMetrics.BottomInset, end = ActionSheetMetrics.BottomInset, bottom = sheetBottomPadding)
                        .animateEnterExit(
                            enter = slideInVertically(
                                animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = ActionSheetMetrics.BottomStiffness),
                                initialOffsetY = { it * 2 },
                            ),
                            exit = slideOutVertically(
                                animationSpec = tween(ActionSheetMetrics.BottomOutMs, easing = EaseIn),
                                targetOffsetY = { it * 2 },
                            ),
                        )
                        .clip(RoundedCornerShape(ActionSheetMetrics.BottomRadius))
                        .background(if (isDark) ActionSheetMetrics.FillDark else ActionSheetMetrics.FillLight)
                        .pointerInput(Unit) { detectTapGestures { } }, // consume so taps don't reach the scrim
                ) {
                    content()
                }
            }
        }
    }
}

// endregion

// region Anchored sheet (popover arrow to a source) -------------------------------------

@Composable
private fun AnchoredSheet(
    anchor: Rect,
    visibleState: MutableTransitionState<Boolean>,
    onCancel: () -> Unit,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    // Transform origin reported by the placement; drives the scale animation and the
    // arrow's position and direction.
    var transformOrigin by remember { mutableStateOf(TransformOrigin(0.5f, 0f)) }
    // The provider is rebuilt only when the anchor or density changes. Its callback writes
    // transformOrigin, which recomposes the scale origin and the arrow. Until the first placement
    // reports, the origin is the top-center default.
    val positionProvider = remember(anchor, density) {
        with(density) {
            ActionSheetPosition(
                anchor.toIntRect(),
                ActionSheetMetrics.Margin.roundToPx(),
                ActionSheetMetrics.SourceGap.roundToPx(),
                ActionSheetMetrics.ShadowPad.roundToPx(),
            ) { transformOrigin = it }
        }
    }
    // Being focusable lets back presses and outside touches reach onDismissRequest. With clipping
    // disabled, the shadow margin may extend past the window edge.
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onCancel,
        properties = PopupProperties(focusable = true, clippingEnabled = false),
    ) {
        // Transparent margin around the card that leaves room for its shadow; a tap
        // there cancels.
        Box(
            modifier = Modifier
                .pointerInput(Unit) { detectTapGestures { onCancel() } }
                .padding(ActionSheetMetrics.ShadowPad),
        ) {
            // The card and its arrow scale and fade from the placement's transform origin.
            AnimatedVisibility(
                visibleState = visibleState,
                enter = scaleIn(
                    animationSpec = spring(dampingRatio = ActionSheetMetrics.EnterDamping, stiffness = ActionSheetMetrics.EnterStiffness),
                    initialScale = ActionSheetMetrics.EnterScale,
                    transformOrigin = transformOrigin,
                ) + fadeIn(tween(ActionSheetMetrics.FadeInMs)),
                exit = scaleOut(tween(ActionSheetMetrics.ExitMs), targetScale = ActionSheetMetrics.ExitScale, transformOrigin = transformOrigin) + fadeOut(tween(ActionSheetMetrics.ExitMs)),
            ) {
                val c = LocalCrystal.current
                val isDark = c.background.red < 0.5f
                val cardFill = if (isDark) ActionSheetMetrics.FillDark else ActionSheetMetrics.FillLight
                val cardShape = RoundedCornerShape(ActionSheetMetrics.CardRadius)

                Box(
                    modifier = Modifier
                        .width(ActionSheetMetrics.CardWidth)
                        .heightIn(max = ActionSheetMetrics.CardMaxHeight)
                        // The arrow is drawn over the card's edge, outside its clip.
                        .drawWithContent {
                            drawContent()
                            // The arrow uses the card fill so it reads as part of the card. The
                            // shadow follows cardShape only, so the arrow casts none.
                            drawPath(sheetArrow(size, transformOrigin), cardFill)
                        }
                        .shadow(
                            elevation = ActionSheetMetrics.Shadow,
                            shape = cardShape,
                            ambientColor = Color.Black.copy(alpha = if (isDark) ActionSheetMetrics.ShadowDark else ActionSheetMetrics.ShadowLight),
                            spotColor = Color.Black.copy(alpha = if (isDark) ActionSheetMetrics.SpotDark else ActionSheetMetrics.SpotLight),
                        )
                        .clip(cardShape)
                        .background(cardFill)
                        .pointerInput(Unit) { detectTapGestures { } }
                        .semantics { dismiss { onCancel(); true } },
                ) {
                    content()
                }
            }
        }
    }
}

/**
 * A filled pointer at the card's edge, pointing to the source. The base spans
 * [ActionSheetMetrics.ArrowBase] centered on the tip; it sits on the top edge when the
 * origin's vertical pivot is above the middle, otherwise on the bottom edge. Built in
 * the card's coordinate space.
 */
fun Density.sheetArrow(size: Size, origin: TransformOrigin): Path {
    val base = ActionSheetMetrics.ArrowBase.toPx()
    val half = base / 2f
    val tip = sheetArrowTip(size, origin)
    // The base rectangle extends one pixel into the card, in the opposite direction from the tip.
    // This overlaps the card edge so no seam shows between the card and the arrow.
    val baseY = if (origin.pivotFractionY < 0.5f) -1f else 1f // reaches one pixel into the card
    val outerY = if (baseY < 0f) 0f else size.height
    return Path().apply {
        moveTo(tip.x - half, outerY - baseY)
        lineTo(tip.x - half, outerY)
        // Curved sides that meet at the tip.
        val bendOut = half * 0.45f
        val bendIn = half * 0.30f
        cubicTo(tip.x - bendOut, outerY, tip.x - bendIn, tip.y, tip.x, tip.y)
        cubicTo(tip.x + bendIn, tip.y, tip.x + bendOut, outerY, tip.x + half, outerY)
        lineTo(tip.x + half, outerY - baseY)
        close()
    }
}

/**
 * Where the pointer's tip sits, in the card's coordinate space.
 *
 * Horizontally it follows the origin's `pivotFractionX` along the card's width, kept
 * clear of the rounded corners. It sits [ActionSheetMetrics.ArrowHeight] above the top
 * edge when presenting downward from the source, or below the bottom edge otherwise.
 */
fun Density.sheetArrowTip(size: Size, origin: TransformOrigin): Offset {
    val cornerInsetPx = (ActionSheetMetrics.CardRadius + ActionSheetMetrics.ArrowCornerGap).toPx()
    // The upper bound is kept at least cornerInsetPx so coerceIn cannot throw on a card narrower
    // than two insets. In that case the tip pins at cornerInsetPx. For example, with width 300 px,
    // inset 40 px and pivot 0.05, the tip would be at 15 px and is clamped to 40.
    val tipX = (origin.pivotFractionX * size.width)
        .coerceIn(cornerInsetPx, (size.width - cornerInsetPx).coerceAtLeast(cornerInsetPx))
    val tipY = if (origin.pivotFractionY < 0.5f) {
        -ActionSheetMetrics.ArrowHeight.toPx()
    } else {
        ActionSheetMetrics.ArrowHeight.toPx() + size.height
    }
    return Offset(tipX, tipY)
}

/**
 * Positions the popover card horizontally centered on the source and vertically just
 * below it (above when it doesn't fit below), clamped to the window margins, with the
 * transform origin at the point of the card's edge nearest the source.
 */
internal fun actionSheetPlacement(
    source: IntRect,
    window: IntSize,
    card: IntSize,
    margin: Int,
    gap: Int,
): ActionSheetPlacement {
    val cx = source.center.x
    // Horizontally centered on the source, clamped to the screen margins.
    val x = (cx - card.width / 2).coerceIn(margin, (window.width - card.width - margin).coerceAtLeast(margin))

    // Below unless it doesn't fit there and above either fits or has more room.
    val spaceBelow = window.height - margin - (source.bottom + gap)
    val spaceAbove = source.top - gap - margin
    // The sheet goes below when it fits there. Otherwise it goes above if above fits or has
    // strictly more room. With card height 300, spaceBelow 200 and spaceAbove 150, neither fits
    // and below has more room, so it stays below. When both spaces are equal, it also stays below.
    val isBelow = !(spaceBelow < card.height && (spaceAbove >= card.height || spaceBelow < spaceAbove))
    // Clamp the vertical as well, to the screen margins.
    val y = (if (isBelow) source.bottom + gap else source.top - gap - card.height)
        .coerceIn(margin, (window.height - card.height - margin).coerceAtLeast(margin))

    // The fraction of the card's width under the source's center, clamped to the card.
    val pivotFractionX = if (card.width > 0) ((cx - x).toFloat() / card.width.toFloat()).coerceIn(0f, 1f) else 0.5f

    // pivotY is 0 when presenting below and 1 when above. sheetArrow and sheetArrowTip test
    // pivotFractionY < 0.5, so the arrow sits on the card edge facing the source. In the example
    // above, pivotX is (1000 - 448) / 600 ≈ 0.92, so the tip moves toward the right edge.
    return ActionSheetPlacement(
        IntOffset(x, y),
        isBelow,
        TransformOrigin(pivotFractionX, if (isBelow) 0f else 1f),
    )
}

/**
 * Each edge is rounded on its own, so the width can differ by one pixel from the rounded float
 * width.
 */
private fun Rect.toIntRect(): IntRect = IntRect(
    left = left.roundToInt(),
    top = top.roundToInt(),
    right = right.roundToInt(),
    bottom = bottom.roundToInt(),
)

// endregion

// region Shared sheet content -----------------------------------------------------------

/**
 * The popover card's content: the header and the actions as capsule buttons
 * ([SheetButton]), scrolling internally if it ever outgrows the card.
 */
@Composable
private fun PopoverContent(
    title: String?,
    message: String?,
    groupedActions: List<IosAlertAction>,
    handleAction: (() -> Unit) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            // Name the pane by its title, message or first action.
            .semantics {
                paneTitle = title ?: message ?: groupedActions.firstOrNull()?.title ?: ""
            },
    ) {
        if (title != null || message != null) {
            SheetHeader(title, message)
        }
        if (groupedActions.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(ActionSheetMetrics.ActionsInset),
                verticalArrangement = Arrangement.spacedBy(ActionSheetMetrics.ActionGap),
            ) {
                groupedActions.forEach { action ->
                    SheetButton(
                        action = action,
                        isBold = action.preferred,
                        onClick = { handleAction(action.onClick) },
                    )
                }
            }
        }
    }
}

@Composable
private fun SheetContent(
    title: String?,
    message: String?,
    groupedActions: List<IosAlertAction>,
    cancelAction: IosAlertAction?,
    handleAction: (() -> Unit) -> Unit,
) {
    val c = LocalCrystal.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(vertical = ActionSheetMetrics.BottomPadding)
            // Name the pane by its title, message or first action.
            .semantics {
                paneTitle = title ?: message ?: groupedActions.firstOrNull()?.title ?: ""
            },
    ) {
        // Header (title + message).
        if (title != null || message != null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = ActionSheetMetrics.BottomHeaderInset,
                        top = ActionSheetMetrics.BottomHeaderTop,
                        end = ActionSheetMetrics.BottomHeaderInset,
                        bottom = ActionSheetMetrics.BottomHeaderBottom,
                    ),
                verticalArrangement = Arrangement.spacedBy(ActionSheetMetrics.BottomHeaderGap),
            ) {
                if (title != null) {
                    Text(
                        text = title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics { heading() },
                        color = c.secondary,
                        fontSize = ActionSheetMetrics.BottomHeaderFont,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        lineHeight = ActionSheetMetrics.BottomHeaderLine,
                    )
                }
                if (message != null) {
                    Text(
                        text = message,
                        modifier = Modifier.fillMaxWidth(),
                        color = c.secondary,
                        fontSize = ActionSheetMetrics.BottomHeaderFont,
                        textAlign = TextAlign.Center,
                        lineHeight = ActionSheetMetrics.BottomHeaderLine,
                    )
                }
            }
            // The header separator is drawn only when rows follow the header.
            if (groupedActions.isNotEmpty() || cancelAction != null) {
                SheetSeparator()
            }
        }

        groupedActions.forEach { action ->
            SheetRow(
                action = action,
                isBold = action.preferred,
                onClick = { handleAction(action.onClick) },
            )
        }

        if (cancelAction != null) {
            // The separator before the cancel row is drawn only when grouped rows precede it.
            if (groupedActions.isNotEmpty()) {
                SheetSeparator()
            }
            // The cancel row is always bold, whatever its preferred flag says.
            SheetRow(
                action = cancelAction,
                isBold = true,
                onClick = { handleAction(cancelAction.onClick) },
            )
        }
    }
}

/** A hairline between the header, the action rows and the cancel row. */
@Composable
private fun SheetSeparator() {
    val c = LocalCrystal.current
    // One device pixel tall.
    val dividerHeight = with(LocalDensity.current) { 1.toDp() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ActionSheetMetrics.SeparatorInset, vertical = ActionSheetMetrics.SeparatorPadding)
            .height(dividerHeight)
            .background(c.stroke)
            // Decorative; hidden from accessibility services.
            .clearAndSetSemantics { },
    )
}

@Composable
private fun SheetRow(
    action: IosAlertAction,
    isBold: Boolean,
    onClick: () -> Unit,
) {
    val c = LocalCrystal.current
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    val isDark = c.background.red < 0.5f
    val titleColor = when (action.style) {
        IosAlertAction.Style.Destructive -> if (isDark) SystemRedDark else SystemRed
        else -> c.text
    }

    // The tag is built from the style name, such as "actionSheet.destructive". Rows that share a
    // style share a tag.
    val rowTag = "actionSheet." + action.style.name.lowercase()

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ActionSheetMetrics.RowInset)
            .clip(RoundedCornerShape(ActionSheetMetrics.RowRadius))
            .background(if (isPressed) c.text.copy(alpha = if (isDark) ActionSheetMetrics.PressedDark else ActionSheetMetrics.PressedLight) else Color.Transparent)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = action.enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .testTag(rowTag)
            .heightIn(min = ActionSheetMetrics.RowHeight)
            .padding(horizontal = ActionSheetMetrics.RowPaddingH, vertical = ActionSheetMetrics.RowPaddingV)
            .alpha(if (action.enabled) 1f else ActionSheetMetrics.RowDisabledAlpha),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = action.title,
            color = titleColor,
            fontSize = ActionSheetMetrics.RowFont,
            fontWeight = if (isBold) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            lineHeight = ActionSheetMetrics.RowLine,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

@Composable
private fun SheetHeader(title: String?, message: String?) {
    val c = LocalCrystal.current
    // Start-aligned when both title and message show or the lead text wraps;
    // centered otherwise.
    var titleLineCount by remember { mutableIntStateOf(1) }
    // Wrapping does not depend on alignment, so switching to Start alignment after a multi-line
    // layout does not change the line count back.
    val isMultiLine = (title != null && message != null) || titleLineCount > 1
    val headerTextAlign = if (isMultiLine) TextAlign.Start else TextAlign.Center
    val onTitleLayout: (TextLayoutResult) -> Unit = { titleLineCount = it.lineCount }
    // Title and message stacked top to bottom.
    Layout(
        content = {
            if (title != null) {
                Text(
                    text = title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { heading() },
                    color = c.text,
                    fontSize = ActionSheetMetrics.TitleFont,
                    fontWeight = if (message != null) FontWeight.SemiBold else FontWeight.Normal,
                    textAlign = headerTextAlign,
                    lineHeight = ActionSheetMetrics.TitleLine,
                    onTextLayout = onTitleLayout,
                )
            }
            if (message != null) {
                if (title != null) {
                    // Header mode: secondary color.
                    Text(
                        text = message,
                        modifier = Modifier.fillMaxWidth(),
                        color = c.secondary,
                        fontSize = ActionSheetMetrics.MessageFont,
                        textAlign = headerTextAlign,
                        lineHeight = ActionSheetMetrics.MessageLine,
                    )
                } else {
                    // Message-only mode: styled like the title.
                    Text(
                        text = message,
                        modifier = Modifier.fillMaxWidth(),
                        color = c.text,
                        fontSize = ActionSheetMetrics.TitleFont,
                        textAlign = headerTextAlign,
                        lineHeight = ActionSheetMetrics.TitleLine,
                        onTextLayout = onTitleLayout,
                    )
                }
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ActionSheetMetrics.HeaderInset),
        measurePolicy = remember {
            // The policy captures nothing, so remember without keys keeps one instance for the
            // whole lifetime.
            MeasurePolicy { measurables, constraints ->
                val placeables = measurables.map { it.measure(constraints.copy(minHeight = 0)) }
                val width = (placeables.maxOfOrNull { it.width } ?: 0)
                    .coerceIn(constraints.minWidth, constraints.maxWidth)
                val height = placeables.sumOf { it.height }
                    .coerceIn(constraints.minHeight, constraints.maxHeight)
                layout(width, height) {
                    var y = 0
                    placeables.forEach { placeable ->
                        placeable.placeRelative(0, y)
                        y += placeable.height
                    }
                }
            }
        },
    )
}

@Composable
private fun SheetButton(
    action: IosAlertAction,
    isBold: Boolean,
    onClick: () -> Unit,
) {
    val c = LocalCrystal.current
    val iosColors = ios
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    val isDark = c.background.red < 0.5f
    // The disabled check comes first, so a disabled destructive action shows dimmed text rather
    // than red.
    val buttonTextColor = when {
        !action.enabled -> c.text.copy(alpha = ActionSheetMetrics.DisabledAlpha)
        action.style == IosAlertAction.Style.Destructive -> if (isDark) SystemRedDark else SystemRed
        else -> c.text
    }

    val actionTag = "actionSheet." + action.style.name.lowercase()

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = ActionSheetMetrics.ActionHeight)
            .clip(CircleShape)
            .background(iosColors.neutralFill)
            .background(if (isPressed) iosColors.pressed else Color.Transparent)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = action.enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .testTag(actionTag)
            .padding(horizontal = ActionSheetMetrics.ActionPaddingH, vertical = ActionSheetMetrics.ActionPaddingV),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = action.title,
            color = buttonTextColor,
            fontSize = ActionSheetMetrics.ActionFont,
            fontWeight = if (isBold) FontWeight.SemiBold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = ActionSheetMetrics.ActionLine,
            // Ellipsize long titles after two lines.
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

// endregion
