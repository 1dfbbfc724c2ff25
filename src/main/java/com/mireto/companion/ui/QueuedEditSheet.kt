/*
 * Shows a full-height modal bottom sheet for editing a queued message, with Cancel, a centred
 * title and Save in a top row above a text field. While QueuedEdit.asksToDiscard reports changes,
 * the sheet's hide guard, the back handler and the Cancel button do not close the sheet; they set
 * asking instead. That flag waits for the sheet and the Cancel button to settle, then opens an
 * action sheet anchored to that button. leave() is the way out: it sets leaving so the guards let
 * the hide through, hides the sheet, then runs its callback. Keep Editing sets pendingOpen, which
 * refocuses the field and shows the keyboard once the window has focus again.
 */
package com.mireto.companion.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.LocalCrystal
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun QueuedEditSheet(original: String, ready: Boolean, save: (String) -> Unit, dismiss: () -> Unit) {
    val crystal = LocalCrystal.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // The cursor starts after the last character, and because remember has no key, a later change
    // to original does not reset the edit.
    var text by remember { mutableStateOf(TextFieldValue(original, TextRange(original.length))) }
    // Recomputed on every recomposition, so the Cancel button and the BackHandler always see the
    // current text.
    val dirty = QueuedEdit.asksToDiscard(text.text, original)
    // Set only inside leave and never cleared here, so once leaving starts every guard stands
    // aside for the rest of the sheet's life.
    var leaving by remember { mutableStateOf(false) }
    var asking by remember { mutableStateOf(false) }
    var dialogOpen by remember { mutableStateOf(false) }
    // pendingOpen：行动面板关闭后待重新聚焦输入框并弹出键盘。
    var pendingOpen by remember { mutableStateOf(false) }
    // With the partial state skipped, the sheet is either expanded or hidden. A swipe or scrim tap
    // toward Hidden with changes present is refused by returning false, which keeps the sheet open
    // and asks instead; it checks the live text state at the moment of the gesture.
    val state = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = {
            if (it == SheetValue.Hidden && !leaving && QueuedEdit.asksToDiscard(text.text, original)) {
                asking = true
                false
            } else true
        },
    )

    fun leave(then: () -> Unit) {
        // A second call, for example Escape pressed while Save's hide is still running, is
        // ignored, so callbacks never run twice.
        if (leaving) return
        // Hidden 守卫会否决此程序性隐藏，须先置 leaving 绕过
        leaving = true
        focus.clearFocus()
        // invokeOnCompletion fires whether hide finishes or is cancelled, so the callback runs in
        // either case, after the sheet has animated away.
        scope.launch { state.hide() }.invokeOnCompletion { then() }
    }

    val focusRequester = remember { FocusRequester() }
    // 首帧之后聚焦输入框
    LaunchedEffect(Unit) {
        // Waiting one frame lets the field attach its FocusRequester, and runCatching absorbs the
        // exception requestFocus throws if it is still unattached.
        withFrameNanos { }
        runCatching { focusRequester.requestFocus() }
    }
    // 取消按钮作为行动面板的锚点
    val source = rememberActionSheetSource()
    val density = LocalDensity.current
    // For example, a 2400 px window gives 144 px, and a 96 px status bar loses to it, so at
    // density 3 the sheet stops 48 dp below the top.
    val topGap = with(density) {
        val window = LocalWindowInfo.current.containerSize
        maxOf(window.height * 0.06f, WindowInsets.statusBars.getTop(density).toFloat()).toDp()
    }
    ModalBottomSheet(
        onDismissRequest = {
            if (!leaving && !QueuedEdit.asksToDiscard(text.text, original)) dismiss()
        },
        modifier = Modifier.padding(top = topGap),
        sheetState = state,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = crystal.raised,
        dragHandle = {},
        // 内容只让出底部安全区
        contentWindowInsets = { WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom) },
    ) {
        // When there are no changes, back falls through to the sheet's own handling, which ends in
        // onDismissRequest.
        BackHandler(enabled = dirty && !leaving) { asking = true }
        // The effect enters composition when asking turns true and leaves when it is reset, so
        // each request starts a fresh wait.
        if (asking) LaunchedEffect(Unit) {
            // 等面板静止且取消按钮位置连续三帧不变（最多 600ms）再弹出行动面板。
            withTimeoutOrNull(600) {
                var lastBounds: Rect? = null
                var stable = 0
                do {
                    withFrameNanos { }
                    val b = source.bounds()
                    // The first pass compares against null, so it normally resets; if the bounds
                    // move at frame 1 and stay put for frames 2 to 4, stable reaches 3 and the
                    // loop ends. If that takes longer than 600 ms, the timeout returns null and
                    // the prompt opens anyway.
                    if (!state.isAnimationRunning && state.currentValue == state.targetValue && b == lastBounds) stable++ else stable = 0
                    lastBounds = b
                } while (stable < 3)
            }
            // Clearing asking before opening the dialog removes this effect, so a new request can
            // start it again.
            asking = false
            dialogOpen = true
        }
        // 行动面板关闭且窗口重获焦点后，重新聚焦输入框并弹出键盘。
        val focused = LocalWindowInfo.current.isWindowFocused
        // Keyed on both values, so it runs again when the action sheet closes and window focus
        // comes back, not only when pendingOpen flips.
        LaunchedEffect(pendingOpen, focused) {
            if (pendingOpen && focused) {
                pendingOpen = false
                runCatching { focusRequester.requestFocus() }
                keyboard?.show()
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .testTag("queuedEdit")
                .onPreviewKeyEvent {
                    // Esc 抬起时离开；按下与抬起都被消费
                    if (it.key == Key.Escape) {
                        // Escape leaves without the discard prompt, even when there are changes.
                        if (it.type == KeyEventType.KeyUp) leave(dismiss)
                        true
                    } else false
                },
        ) {
            // 顶栏：取消左 / 标题居中 / 保存右。
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With changes present this only asks; without them it hides the sheet and then
                // calls dismiss.
                PressButton(
                    { if (dirty) asking = true else leave(dismiss) },
                    Modifier.height(44.dp).widthIn(min = 80.dp).actionSheetSource(source).testTag("queuedEditCancel"),
                ) {
                    Text(
                        L("Cancel"), color = crystal.secondary, fontSize = 16.sp, lineHeight = 19.33.sp,
                        softWrap = false, maxLines = 1,
                    )
                }
                Text(
                    L("Edit queued message"),
                    modifier = Modifier.weight(1f).semantics { heading() },
                    color = crystal.text,
                    autoSize = TextAutoSize.StepBased(12.8.sp, 16.sp, 0.1.sp),
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.33.sp),
                )
                // Save needs both an acceptable edit and the caller's ready flag; the same value
                // drives the button's enabled state and its text colour.
                val saveable = QueuedEdit.canSave(text.text, original) && ready
                // The sheet hides first; dismiss and then save run only after the hide completes,
                // using the text as it stands at that moment.
                PressButton(
                    { if (saveable) leave { dismiss(); save(text.text) } },
                    Modifier.height(44.dp).widthIn(min = 80.dp).testTag("queuedEditSave"),
                    enabled = saveable,
                ) {
                    Text(
                        L("Save"),
                        color = if (saveable) crystal.text else crystal.secondary.copy(alpha = 0.5f),
                        fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.33.sp,
                        softWrap = false, maxLines = 1,
                    )
                }
            }
            val description = L("Queued message")
            BasicTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(top = 4.dp)
                    .focusRequester(focusRequester)
                    .testTag("queuedEditField")
                    .semantics { contentDescription = description },
                textStyle = TextStyle(color = crystal.text, fontSize = 17.sp, lineHeight = 20.33.sp),
                cursorBrush = SolidColor(crystal.text),
                decorationBox = { field ->
                    Box(contentAlignment = Alignment.TopCenter, modifier = Modifier.fillMaxHeight()) {
                        // Centring the field at the top of a full-height box lets the text field
                        // fill the remaining sheet height below the top row.
                        field()
                    }
                },
            )
        }
        if (dialogOpen) {
            val act = listOf(
                IosAlertAction(L("Discard Changes"), IosAlertAction.Style.Destructive) {
                    dialogOpen = false
                    // The dialog is closed first so it leaves composition while leave hides the
                    // sheet.
                    leave(dismiss)
                },
                IosAlertAction(L("Keep Editing"), IosAlertAction.Style.Cancel) {
                    dialogOpen = false
                    // Focus returns only after the action sheet's window gives it back; the effect
                    // above waits for that.
                    pendingOpen = true
                },
            )
            // Closing the action sheet without choosing is treated like Keep Editing, and source
            // anchors the sheet to the Cancel button.
            IosActionSheet(null, null, act, {
                dialogOpen = false
                pendingOpen = true
            }, source)
        }
    }
}
