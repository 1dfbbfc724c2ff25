/*
 * Renders one pending agent question as a rounded card: either an approval prompt with Deny and
 * allow chips, or a question with selectable options and an optional typed reply. Per-question
 * state (picked options, reply text, whether the reply field is open, which button started an
 * answer, message expansion) is remembered under the question id, so a new question starts clean.
 * Every reply leaves through the single `answer` callback, and `answering` and `connected` from
 * the caller decide which buttons are live and where a spinner shows. A custom layout stacks
 * header, body and footer, and gives the body only the height that `room`, the window and the
 * other two leave.
 */
package com.mireto.companion.ui

import android.util.LruCache
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.mireto.companion.remote.AgentQuestion
import com.mireto.companion.theme.LocalCrystal
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceIn

private const val PictureMaxBytes = 4 * 1024 * 1024
private val pictureCache = LruCache<String, ImageBitmap>(64)

/**
 * Stroke colours for approval cards as a pair: `first` is drawn on light backgrounds, `second` on
 * dark ones (see the border choice in `QuestionCard`).
 */
private val ApprovalStroke: Pair<Color, Color> =
    Color(0xFFF59E0B).copy(alpha = 0.35f) to Color(0xFFFFC857).copy(alpha = 0.28f)

/**
 * Title line shown for a question, and reused in the folded header and in its accessibility
 * description.
 */
private val AgentQuestion.heading: String
    get() = when {
        // Ordinary question: its title, or its message when the title is empty, e.g. title "" and
        // message "Pick a branch" gives "Pick a branch".
        !approval -> title.ifEmpty { message }
        // Approvals skip the title "Input needed" and an empty title, and fall back to the
        // message, then to "Allow this action?", e.g. title "Input needed" with an empty message
        // yields "Allow this action?".
        title.isNotEmpty() && title != "Input needed" -> title
        else -> message.ifEmpty { "Allow this action?" }
    }

/**
 * Card for one question; `answer(approved, value, picks)` is called with (false, "", []) for Deny,
 * (true, option value, []) for an allow chip and (true, trimmed reply, picked option values) for
 * Send. `folded` collapses the card to its header and turns it into one button that calls
 * `unfold`, `typing` reports whether the reply field holds any text, and `room` caps the card's
 * total height including its 14 dp padding.
 */
@Composable
fun QuestionCard(
    question: AgentQuestion,
    agentTitle: String,
    connected: Boolean,
    answering: Boolean,
    modifier: Modifier = Modifier,
    /** Vertical room the card may take up. */
    room: Dp = Dp.Infinity,
    folded: Boolean = false,
    unfold: () -> Unit = {},
    typing: (Boolean) -> Unit = {},
    answer: (Boolean, String, List<String>) -> Unit,
) {
    val crystal = LocalCrystal.current
    val ios = ios
    val shape = RoundedCornerShape(18.dp)
    val focus = LocalFocusManager.current

    val approval = question.approval
    val subagent = question.askedBy.isNotEmpty()
    // Prefers the option whose value is "allow_once", otherwise takes the first option; null only
    // when the question has no options, in which case no allow chip for it is drawn.
    val allowOnce = question.options.firstOrNull { it.value == "allow_once" } ?: question.options.firstOrNull()
    // Null when no "allow_session" option exists; then only the `allowOnce` chip appears beside
    // Deny.
    val allowSession = question.options.firstOrNull { it.value == "allow_session" }
    // Picks the wording of the footer hint, e.g. a title "Run command" gives "Lets the agent run
    // this command."
    val noun = if (question.title.contains("command", ignoreCase = true)) "command" else "step"
    val who = if (subagent) "the subagent" else "the agent"
    val heading = question.heading
    // Values of the picked options in pick order; tapping an option again removes it.
    var selected by remember(question.id) { mutableStateOf(listOf<String>()) }
    var text by remember(question.id) { mutableStateOf("") }
    // True while the reply text field is open; the left footer chip switches between "Type an
    // answer" and "Cancel" on this flag.
    var requesterBusy by remember(question.id) { mutableStateOf(false) }
    // Which button started the current answer: "" for Deny, an option value for an allow chip,
    // "submit" for Send. The spinner is drawn only where this matches and `answering` is true.
    var pressed by remember(question.id) { mutableStateOf<String?>(null) }
    // Whether the message shows in full instead of being cut at six lines.
    var expanded by remember(question.id) { mutableStateOf(false) }
    // Not keyed on the question id, so the same requester is reattached to whichever reply field
    // is composed.
    val focusRequester = remember { FocusRequester() }
    // Trimmed copy of the typed text; it is what Send passes on and what decides whether the
    // keyboard's send action fires, so whitespace alone counts as empty.
    val reply = text.trim()

    // Clears the pending pick once no answer is in flight any more.
    LaunchedEffect(answering) { if (!answering) pressed = null }

    // Focuses the reply field as soon as it opens.
    LaunchedEffect(requesterBusy) {
        // `requestFocus` throws when no focus target holds the requester yet (for example while
        // the card is folded and the field is not composed); `runCatching` swallows that so the
        // effect cannot crash the composition.
        if (requesterBusy) runCatching { focusRequester.requestFocus() }
    }

    // Header status text; approval wins over subagent, so a subagent's approval still reads
    // "Waiting for your approval" here, while the header line itself names the subagent.
    val status = when {
        approval -> "Waiting for your approval"
        subagent -> "A subagent asks"
        else -> "$agentTitle asks"
    }
    // Kept only for the folded card's clickable; with `indication = null` tapping the folded card
    // shows no ripple.
    val source = remember { MutableInteractionSource() }
    // Window height in pixels, or Int.MAX_VALUE while the size is still reported as zero, so an
    // unmeasured window never squeezes the body to nothing.
    val window = LocalWindowInfo.current.containerSize.height.takeIf { it > 0 } ?: Int.MAX_VALUE

    // Children are taken by index in the measure block below: 0 is the header row, 1 the body box,
    // 2 the footer box, so their order here must not change.
    Layout(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(crystal.card)
            .border(
                1.dp,
                if (approval) {
                    // A red channel below half is taken as a dark theme; e.g. a background with
                    // red 0.1 gets the lighter `second` stroke, one with red 0.95 the darker
                    // `first`.
                    if (crystal.background.red < 0.5f) {
                        ApprovalStroke.second
                    } else {
                        ApprovalStroke.first
                    }
                } else {
                    ios.strokeControl
                },
                shape
            )
            .then(
                if (folded) {
                    // When folded, the children's semantics are replaced by a single button so
                    // screen readers hear one item instead of the hidden parts.
                    Modifier
                        .clearAndSetSemantics {
                            // E.g. "Waiting for your approval: Allow this action?".
                            contentDescription = "$status: $heading"
                            role = Role.Button
                            // Returning true marks the accessibility click as handled after
                            // `unfold` runs.
                            onClick(label = "Shows the question") {
                                unfold()
                                true
                            }
                        }
                        .clickable(
                            interactionSource = source,
                            indication = null,
                            onClick = unfold,
                        )
                } else {
                    Modifier
                }
            )
            .padding(14.dp),
        // Header, body and footer; the body gets whatever height the other two leave.
        content = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(
                    imageVector = if (approval) Shield else Sparkles,
                    contentDescription = null,
                    tint = if (approval) ios.amber else crystal.secondary,
                )
                // For a subagent's approval only the words "A subagent" are set in the text colour
                // and semi-bold; the remaining cases use a single unstyled string.
                val annotated = when {
                    !approval -> AnnotatedString(status)
                    subagent -> buildAnnotatedString {
                        withStyle(SpanStyle(color = crystal.text, fontWeight = FontWeight.SemiBold)) {
                            append("A subagent")
                        }
                        append(" is waiting for your approval")
                    }
                    else -> buildAnnotatedString {
                        append(L("Waiting for your approval"))
                    }
                }
                Text(
                    text = annotated,
                    color = crystal.secondary,
                    fontSize = 12.sp,
                    lineHeight = 14.33.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Folded cards repeat the heading in the header, trimmed to one line by the
                // weighted text, with a chevron at the end.
                if (folded) {
                    Text(
                        heading,
                        color = crystal.text,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 15.67.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    Icon(
                        imageVector = ChevronUp,
                        contentDescription = null,
                        tint = crystal.secondary,
                    )
                }
            }
            Box {
                // Body and footer share the same 200 ms fade and top-anchored expand/shrink, so
                // both slide together when `folded` changes.
                androidx.compose.animation.AnimatedVisibility(
                    visible = !folded,
                    enter = fadeIn(tween(200, easing = EaseOut)) +
                        expandVertically(tween(200, easing = EaseOut), Alignment.Top),
                    exit = fadeOut(tween(200, easing = EaseOut)) +
                        shrinkVertically(tween(200, easing = EaseOut), Alignment.Top),
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.padding(top = 10.dp),
                    ) {
                        Text(
                            heading,
                            color = crystal.text,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Skips the message when the heading already fell back to it, so the same
                        // text is not shown twice.
                        if (question.message.isNotEmpty() && question.message != heading) {
                            Text(
                                question.message,
                                color = crystal.secondary,
                                fontSize = 13.sp,
                                maxLines = if (expanded) Int.MAX_VALUE else 6,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // Options are drawn as pickable rows only for ordinary questions;
                        // approvals present their options as chips in the footer.
                        if (!approval) {
                            val optionShape = RoundedCornerShape(12.dp)
                            question.options.forEach { option ->
                                val isPicked = selected.contains(option.value)
                                Text(
                                    option.label,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(optionShape)
                                        .border(1.dp, if (isPicked) crystal.text else crystal.secondary, optionShape)
                                        .clickable {
                                            focus.clearFocus()
                                            // Toggles membership by value; focus is cleared first
                                            // so a pick closes the keyboard.
                                            selected = if (isPicked) selected - option.value else selected + option.value
                                        }
                                        .padding(horizontal = 12.dp, vertical = 9.dp),
                                    color = if (isPicked) crystal.text else crystal.secondary,
                                    fontSize = 15.sp,
                                    fontWeight = if (isPicked) FontWeight.Medium else FontWeight.Normal,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
            Box {
                // Footer: expand toggle, action chips and the offline note, kept out of the body
                // so the measure block can reserve its height first.
                AnimatedVisibility(
                    visible = !folded,
                    enter = fadeIn(tween(200, easing = EaseOut)) +
                        expandVertically(tween(200, easing = EaseOut), Alignment.Top),
                    exit = fadeOut(tween(200, easing = EaseOut)) +
                        shrinkVertically(tween(200, easing = EaseOut), Alignment.Top),
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.padding(top = 10.dp),
                    ) {
                        val chipShape = RoundedCornerShape(16.dp)
                        // Every action chip is disabled while offline or while an answer is in
                        // flight, which also stops a second answer from being sent during the
                        // first.
                        val live = connected && !answering
                        // The toggle appears for any non-empty message, whatever its length, and
                        // flips `expanded`, which lifts the six-line cap in the body.
                        if (question.message.isNotEmpty()) {
                            Text(
                                if (expanded) "Show less" else "Show more",
                                modifier = Modifier.clickable { expanded = !expanded },
                                color = crystal.secondary,
                                fontSize = 12.sp,
                            )
                        }
                        // Approval footer: one Deny chip and up to two allow chips sharing the row
                        // in equal widths.
                        if (approval) {
                            Text(
                                "Lets $who run this $noun.",
                                color = crystal.secondary,
                                fontSize = 12.sp,
                            )
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(
                                    "Deny",
                                    modifier = Modifier.weight(1f)
                                        .clip(chipShape)
                                        .border(1.dp, crystal.secondary, chipShape)
                                        .clickable(enabled = live) {
                                            // Deny marks `pressed` as "", which no option value
                                            // used for a spinner is expected to equal.
                                            pressed = ""
                                            answer(false, "", listOf())
                                        }
                                        .padding(vertical = 9.dp),
                                    color = crystal.text,
                                    fontSize = 15.sp,
                                    textAlign = TextAlign.Center,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // `distinct` drops the second chip when `allowOnce` fell back to
                                // the first option and that option is the same "allow_session"
                                // one.
                                listOfNotNull(allowSession, allowOnce).distinct().forEach { option ->
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                                        modifier = Modifier.weight(1f)
                                            .clip(chipShape)
                                            .background(crystal.secondary)
                                            .clickable(enabled = live) {
                                                // Recording the value first lets only this chip show
                                                // the spinner while the answer is pending.
                                                pressed = option.value
                                                answer(true, option.value, listOf())
                                            }
                                            .padding(vertical = 9.dp),
                                    ) {
                                        // The spinner takes the card colour so it stands out on
                                        // the chip's `secondary` fill.
                                        if (answering && pressed == option.value) {
                                            CircularProgressIndicator(
                                                modifier = Modifier.size(12.dp),
                                                color = crystal.card,
                                                strokeWidth = 1.5.dp,
                                            )
                                        }
                                        Text(
                                            option.label,
                                            color = crystal.card,
                                            fontSize = 15.sp,
                                            fontWeight = FontWeight.Medium,
                                            textAlign = TextAlign.Center,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                }
                            }
                        } else {
                            // Shared by the Send chip and the keyboard's send action; it sends the
                            // trimmed reply together with every picked option value.
                            val send = {
                                pressed = "submit"
                                focus.clearFocus()
                                answer(true, reply, selected)
                            }
                            if (requesterBusy) {
                                // Composed only while the field is open; the focus effect above
                                // then moves focus into it.
                                BasicTextField(
                                    value = text,
                                    onValueChange = { text = it; typing(it.isNotEmpty()) },
                                    singleLine = true,
                                    textStyle = TextStyle(color = crystal.text, fontSize = 15.sp),
                                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                                    keyboardActions = KeyboardActions(onSend = { if (live && reply.isNotEmpty()) send() }),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .focusRequester(focusRequester)
                                        .clip(chipShape)
                                        .border(1.dp, crystal.secondary, chipShape)
                                        .padding(horizontal = 14.dp, vertical = 9.dp),
                                )
                            }
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                // Opens the reply field, or when it is open clears the text,
                                // reports `typing(false)` and closes it; picked options are kept
                                // either way.
                                Text(
                                    if (requesterBusy) "Cancel" else "Type an answer",
                                    modifier = Modifier.weight(1f)
                                        .clip(chipShape)
                                        .border(1.dp, crystal.secondary, chipShape)
                                        .clickable(enabled = live) {
                                            if (requesterBusy) {
                                                focus.clearFocus()
                                                text = ""
                                                typing(false)
                                            }
                                            // Flipped after the clearing step so the Cancel branch
                                            // sees the field as still open.
                                            requesterBusy = !requesterBusy
                                        }
                                        .padding(vertical = 9.dp),
                                    color = crystal.text,
                                    fontSize = 15.sp,
                                    textAlign = TextAlign.Center,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // Send needs a live card and at least one of a non-blank reply or
                                // a picked option, whereas the keyboard action needs a non-blank
                                // reply.
                                val canSend = live && (reply.isNotEmpty() || selected.isNotEmpty())
                                // Fill and text colours swap with `canSend`, so an enabled Send
                                // chip reads as filled and a disabled one blends into the card.
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                                    modifier = Modifier.weight(1f)
                                        .clip(chipShape)
                                        .background(if (canSend) crystal.secondary else crystal.card)
                                        .clickable(enabled = canSend) { send() }
                                        .padding(vertical = 9.dp),
                                ) {
                                    // Here the spinner uses the text colour because the chip is
                                    // card-coloured while disabled during the answer.
                                    if (answering && pressed == "submit") {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(12.dp),
                                            color = crystal.text,
                                            strokeWidth = 1.5.dp,
                                        )
                                    }
                                    Text(
                                        "Send",
                                        color = if (canSend) crystal.card else crystal.text,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.Medium,
                                        textAlign = TextAlign.Center,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                        // Shown beneath the actions whenever `connected` is false; the chips above
                        // are already disabled by `live` in that state.
                        if (!connected) {
                            Text(
                                "Not connected",
                                color = crystal.secondary,
                                fontSize = 12.sp,
                                lineHeight = 14.33.sp,
                            )
                        }
                    }
                }
            }
        },
    )
    { measurables, constraints ->
        val header = measurables[0].measure(constraints.copy(minHeight = 0))
        // Header and footer are measured first with no minimum height, so their natural heights
        // can be subtracted from the body's budget.
        val footer = measurables[2].measure(constraints.copy(minHeight = 0))
        // Body budget is the smallest of the incoming max height, the window height and `room`
        // minus padding, less header and footer, floored at zero. E.g. at density 1 with `room`
        // 300 dp, a window of 800 px and an unbounded parent, that is min(800, 272) = 272, and
        // with a 20 px header and 80 px footer the body may use 172 px.
        val bodyMax = max(
            0,
            min(
                constraints.maxHeight,
                run {
                    // 28 dp is the card's 14 dp padding at top and bottom, which sits outside
                    // these constraints but inside `room`.
                    val availH = if (room == Dp.Infinity) Int.MAX_VALUE else (room - 28.dp).roundToPx()
                    min(window, availH)
                }
            ) - header.height - footer.height
        )
        // The body's measured height stays within `bodyMax`, so a long message or many options
        // cannot push the footer out of the card's room.
        val body = measurables[1].measure(
            constraints.copy(minHeight = 0, maxHeight = bodyMax)
        )
        val width = constraints.maxWidth
        val minLayoutH = constraints.minHeight
        val maxLayoutH = constraints.maxHeight
        // Sum of the three parts, pulled into the parent's min/max so the card neither underfills
        // a minimum nor exceeds its maximum.
        val height = (header.height + body.height + footer.height).coerceIn(minLayoutH, maxLayoutH)
        // Parts are placed top to bottom at x 0, each starting where the previous one ends.
        layout(width, height) {
            header.place(0, 0)
            body.place(0, header.height)
            footer.place(0, header.height + body.height)
        }
    }
}
