/*
 * Shows the session's non-steering pending messages as rows that can be dragged into a new order,
 * edited, steered, sent, deleted or moved. RemoteQueue keeps drag state in a QueueDrag. pickUp
 * creates it, follow moves the held row and reorders a local copy as slots are crossed, and drop
 * animates the row home, clears the state and only then sends the new order. Each row is offset
 * from the top of one Box, using either the held drag's top or its own Animatable kept in tops.
 * QueuedRow turns a tap into edit and a press-and-move into that pickUp, follow and drop sequence,
 * using released to tell the two apart.
 */
package com.mireto.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.mireto.companion.remote.Mention
import com.mireto.companion.remote.PendingMessage
import com.mireto.companion.remote.QueuedCard
import com.mireto.companion.remote.RemoteRun
import com.mireto.companion.remote.RemoteSession
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalHapticsEnabled
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** The queue of pending, non-steering messages. Rows can be dragged to a new
 *  place; the new order is sent to the session once the row is dropped. The
 *  row placement maths live in {@link QueuedCard}. */
@Composable
fun RemoteQueue(session: RemoteSession) {
  val crystal = LocalCrystal.current
  // Treats a background whose red channel is under half as dark; for example, red 0.1 counts as
  // dark. The drop shadow below is drawn only on light backgrounds.
  val dark = crystal.background.red < 0.5f
  val scope = rememberCoroutineScope()
  val haptics = LocalHapticFeedback.current
  val hapticsOn = LocalHapticsEnabled.current
  // Pixel height of one row, used for every offset; at density 2.5 the 44 dp row is 110 px, so
  // slot 3 sits 330 px down.
  val rowPx = with(LocalDensity.current) { QueueRow.toPx() }
  var editing by remember { mutableStateOf<PendingMessage?>(null) }
  var drag by remember { mutableStateOf<QueueDrag?>(null) }
  // One Animatable per row, keyed by id, so the drop can settle the held row.
  val tops = remember { mutableMapOf<String, Animatable<Float, AnimationVector1D>>() }

  // While a drag is on, rows come from the snapshot taken at pick-up, so session updates cannot
  // add, remove or reorder rows under the finger.
  val live = drag?.messages ?: session.pending.filter { !it.steering }
  // Maps each id to its slot by index; outside a drag this is just the session's order.
  val order = drag?.order ?: live.map { it.id }
  val streaming = session.streaming || session.run == RemoteRun.RUNNING
  val canSend = session.canSend && !session.isHub

  fun pickUp(id: String) {
    // Only one row can be held at a time; a press while another row is held or settling is
    // ignored, as is an id no longer in the order.
    if (drag != null) return
    val place = order.indexOf(id).takeIf { it >= 0 } ?: return
    // The held row starts exactly at its slot; for example, slot 2 with 110 px rows gives a top of
    // 220.
    val held = QueueDrag(id, live, place * rowPx)
    drag = held
    tap(hapticsOn, haptics)
    // The lift runs from 0 to 1 and drives the row's scale, shadow and fill in QueuedRow.
    scope.launch { held.lift.animateTo(1f, tween(150, easing = EaseInOut)) }
  }

  fun follow(id: String, dy: Float) {
    // Moves for other rows, or after drop has begun, are ignored.
    val held = drag?.takeIf { it.id == id && !it.dropping } ?: return
    // A lifted row moves slightly faster than the finger, matching its scale.
    held.want += dy * (held.lift.value * 0.02f + 1f)
    // Current slot of the held row, which changes as it is carried past others.
    val from = held.order.indexOf(id)
    // QueuedCard.drag turns the accumulated finger travel into the row's drawn top and the slot it
    // now belongs in.
    val (y, to) = QueuedCard.drag(from, held.order.size, rowPx, held.want)
    held.top = y
    // Each slot crossing gives one haptic tick and rewrites the local order; the other rows then
    // glide through their LaunchedEffect because their place changed.
    if (to != from) {
      tap(hapticsOn, haptics)
      held.order = QueuedCard.placed(held.order, from, to)
    }
  }

  fun drop(id: String) {
    val held = drag?.takeIf { it.id == id && !it.dropping } ?: return
    // Set first, so follow and a repeated drop stop acting on this row while it settles.
    held.dropping = true
    scope.launch {
      val home = held.order.indexOf(id) * rowPx
      // The lift falls in a child coroutine, in parallel with the 200 ms slide home.
      launch { held.lift.animateTo(0f, tween(150, easing = EaseInOut)) }
      animate(held.top, home, animationSpec = tween(200, easing = EaseOut)) { value, _ -> held.top = value }
      // Snaps the row's own Animatable to the same spot before drag is cleared, so switching the
      // offset from held.top to top.value causes no jump.
      tops[id]?.snapTo(home)
      drag = null
      // Nothing is sent when the row lands back in its starting slot.
      if (held.order != held.original) session.reorderPending(held.order)
    }
  }

  // Rows are not laid out in sequence; the Box is sized to the row count times the row height, and
  // every row is offset from its top.
  Box(
    Modifier
      .fillMaxWidth()
      .padding(start = 2.dp, end = 2.dp, bottom = 8.dp)
      .then(if (dark) Modifier else Modifier.dropShadow(
        RoundedCornerShape(16.dp),
        Shadow(1.5.dp, Color(0xFF18181B).copy(alpha = 0.06f), offset = DpOffset(0.dp, 1.dp)),
      ))
      .background(crystal.background, RoundedCornerShape(16.dp))
      .border(1.dp, crystal.stroke, RoundedCornerShape(16.dp))
      .padding(4.dp)
      .height(QueueRow * live.size),
  ) {
    for (message in live) {
      key(message.id) {
        val place = order.indexOf(message.id)
        // Created once per id at its slot; later moves go through the effect below.
        val top = remember { Animatable(place * rowPx) }
        // Registers the Animatable so drop can reach it by id, and removes it when the row leaves
        // composition.
        DisposableEffect(Unit) {
          tops[message.id] = top
          onDispose { tops.remove(message.id) }
        }
        // The held row follows the finger; the others glide to their slot
        // while a drag is on and snap to it otherwise.
        val held = drag?.takeIf { it.id == message.id }
        val closing = drag != null
        // Reruns when the slot changes, when a drag starts or ends, or when this row becomes or
        // stops being the held one; the held row's top is driven by follow and drop instead.
        LaunchedEffect(place, closing, held != null) {
          if (held == null) {
            if (closing) top.animateTo(place * rowPx, tween(200, easing = EaseInOut))
            else top.snapTo(place * rowPx)
          }
        }
        // The held row is drawn above the others; its offset is read in the layout phase, so
        // animation frames move it without recomposing.
        QueuedRow(
          message = message,
          place = place,
          count = live.size,
          action = QueuedCard.action(message, streaming, canSend),
          modifier = Modifier
            .zIndex(if (held != null) 1f else 0f)
            .offset { IntOffset(0, (held?.top ?: top.value).roundToInt()) },
          lift = { held?.lift?.value ?: 0f },
          steer = { session.steer(message.id) },
          send = { session.sendPendingNow(message.id) },
          edit = { editing = message },
          delete = { session.deletePending(message.id) },
          move = { to -> session.movePending(message.id, to) },
          pickUp = { pickUp(message.id) },
          follow = { dy -> follow(message.id, dy) },
          drop = { drop(message.id) },
        )
      }
    }
  }

  // Copied to a local so the smart cast holds inside the lambdas.
  val edited = editing
  if (edited != null) {
    // Keyed by id, so opening a different message gives the sheet fresh state.
    key(edited.id) {
      // The text is shown through Mention.readable and passed back through Mention.restore
      // together with the original text before editPending; closing clears editing.
      QueuedEditSheet(
        Mention.readable(edited.text),
        session.connected && !session.mutationBusy,
        { text -> session.editPending(edited.id, Mention.restore(text, edited.text)) },
        { editing = null },
      )
    }
  }
}

/**
 * Height of every row, and also the unit for the container height and the row offsets.
 */
private val QueueRow = 44.dp

/** One haptic tick, when haptics are on. */
private fun tap(on: Boolean, haptics: HapticFeedback) {
  if (on) haptics.performHapticFeedback(HapticFeedbackType.VirtualKey)
}

@Composable
private fun QueuedRow(
  message: PendingMessage,
  place: Int,
  count: Int,
  action: QueuedCard.Action?,
  modifier: Modifier,
  lift: () -> Float,
  steer: () -> Unit,
  send: () -> Unit,
  edit: () -> Unit,
  delete: () -> Unit,
  move: (Int) -> Unit,
  pickUp: () -> Unit,
  follow: (Float) -> Unit,
  drop: () -> Unit,
) {
  val crystal = LocalCrystal.current
  val iosColors = ios
  val preview = QueuedCard.preview(message)
  val moves = QueuedCard.moves(place, count)
  // Holds the row and text placements reported by onPlaced.
  val places = remember { QueuedRowPlaces() }
  // The gesture handler outlives recompositions, so it reads the latest callbacks.
  val currentEdit by rememberUpdatedState(edit)
  val currentPickUp by rememberUpdatedState(pickUp)
  val currentFollow by rememberUpdatedState(follow)
  val currentDrop by rememberUpdatedState(drop)
  var menu by remember { mutableStateOf(false) }

  Row(
    modifier
      .testTag("queue-row")
      .fillMaxWidth()
      .height(QueueRow)
      .graphicsLayer {
        // At full lift the row is drawn 2 percent larger, the same factor follow applies to finger
        // travel.
        val scale = lift() * 0.02f + 1f
        scaleX = scale
        scaleY = scale
      }
      .dropShadow(RoundedCornerShape(10.dp)) {
        radius = 4.dp.toPx()
        offset = Offset(0f, 2.dp.toPx())
        color = Color.Black
        // The shadow fades in with the lift, up to 12 percent opacity.
        alpha = lift() * 0.12f
      }
      .drawBehind {
        // Paints the raised fill only while the row is lifted, using the lift as its alpha.
        lift().takeIf { it > 0f }?.let { alpha ->
          val corner = 10.dp.toPx()
          drawRoundRect(crystal.raised.copy(alpha = alpha), cornerRadius = CornerRadius(corner, corner))
        }
      }
      .onPlaced { places.row = it }
      .pointerInput(count > 1) {
        awaitEachGesture {
          val down = awaitFirstDown()
          // A press that lifts within touch slop is a tap and opens edit; anything else becomes a
          // drag, but only when there is more than one row.
          if (released(down)) {
            currentEdit()
          } else if (count > 1) {
            currentPickUp()
            // Each move's vertical delta is fed to follow and then consumed.
            drag(down.id) { change ->
              currentFollow(change.positionChange().y)
              change.consume()
            }
            // Runs once the drag loop returns, whether the pointer was lifted or the gesture was
            // cut off.
            currentDrop()
          }
        }
      },
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Spacer(Modifier.width(12.dp))
    Icon(
      IosGlyphs.TextLineLastAndArrowtriangleForward,
      null,
      Modifier.size(18.dp, 14.dp),
      tint = iosColors.faint,
    )
    Spacer(Modifier.width(10.dp))
    Text(
      preview,
      Modifier
        .weight(1f)
        .onPlaced { places.text = it }
        .semantics {
          // Screen readers get the note and the preview in one label.
          contentDescription = QueuedCard.note(message) + ". " + preview
          role = Role.Button
          onClick("Edits the message.") { currentEdit(); true }
          // Pairs each move label with its target; zip stops at the end of the shorter list.
          customActions = QueuedCard.accessibilityActions(place, count).zip(moves) { label, to ->
            CustomAccessibilityAction(label) { move(to); true }
          }
        },
      color = crystal.text,
      fontSize = 15.sp,
      lineHeight = 18.sp,
      overflow = TextOverflow.Ellipsis,
      softWrap = false,
      maxLines = 1,
    )
    Spacer(Modifier.width(6.dp))
    QueuedCard.badge(message)?.let { QueueBadge(it) }
    when (action) {
      QueuedCard.Action.STEER -> QueuePill(
        "Steer",
        IosGlyphs.arrowTurnDownRight,
        DpSize(14.dp, 11.dp),
        "Hands the message to the reply at its next step.",
        steer,
      )
      QueuedCard.Action.SEND -> QueuePill(
        "Send",
        IosGlyphs.Paperplane,
        DpSize(14.dp, 14.dp),
        "Sends the message now.",
        send,
      )
      null -> {}
    }
    PressButton(delete, Modifier.size(36.dp, QueueRow)) {
      Icon(
        IosGlyphs.Trash,
        L("Delete queued message"),
        Modifier.size(15.dp, 17.dp),
        tint = crystal.secondary,
      )
    }
    Box {
      PressButton({ menu = true }, Modifier.size(36.dp, QueueRow)) {
        Icon(
          IosGlyphs.EllipsisSmall,
          L("More actions"),
          Modifier.size(15.dp, 5.dp),
          tint = crystal.secondary,
        )
      }
      IosMenu(menu, { menu = false }) {
        // The first label is for edit; the rest line up with moves.
        val labels = QueuedCard.menu(place, count)
        IosMenuItem(L(labels.first()), { menu = false; currentEdit() }, icon = Icons.Outlined.Edit)
        // A negative target gets the up arrow and any other target the down arrow.
        for ((to, label) in moves.zip(labels.drop(1))) {
          IosMenuItem(
            label,
            { menu = false; move(to) },
            icon = if (to < 0) Icons.Outlined.ArrowUpward else Icons.Outlined.ArrowDownward,
          )
        }
      }
    }
  }
}

/** Whether the pointer lifts near where it first landed. Gives up once the
 *  pointer is gone, released elsewhere, consumed, or moved past touch slop. */
internal suspend fun AwaitPointerEventScope.released(down: PointerInputChange): Boolean {
  while (true) {
    val now = awaitPointerEvent()
    // A pointer missing from the event counts as gone.
    val change = now.changes.firstOrNull { it.id == down.id } ?: return false
    if (change.changedToUp()) return true
    if (!change.pressed || change.isConsumed) return false
    // Measured from where the press landed, not from the previous frame.
    if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) return false
  }
}

@Composable
private fun QueueBadge(title: String) {
  // Uppercased with the root locale so the casing does not change with the device language; it is
  // hidden from screen readers, and the row's text carries its own description.
  Text(
    title.uppercase(Locale.ROOT),
    Modifier
      .clearAndSetSemantics {}
      .background(ios.neutralFill, CircleShape)
      .padding(6.dp, 2.dp),
    color = LocalCrystal.current.secondary,
    fontSize = 10.sp,
    fontWeight = FontWeight.Medium,
    letterSpacing = 0.5.sp,
    lineHeight = 12.sp,
    softWrap = false,
    maxLines = 1,
  )
}

@Composable
private fun QueuePill(
  title: String,
  glyph: ImageVector,
  size: DpSize,
  hint: String,
  onClick: () -> Unit,
) {
  val crystal = LocalCrystal.current
  PressButton(
    onClick,
    Modifier
      // Pull the pill's padding out of the row's width.
      .layout { measurable, constraints ->
        val inset = 4.dp.roundToPx()
        // The pill is measured at full size but reports a width two insets smaller and is placed
        // one inset to the left, so its outer 4 dp padding overhangs its neighbours; for example,
        // 80 px wide with a 10 px inset reports 60 and starts at -10.
        val placeable = measurable.measure(constraints)
        layout(placeable.width - inset * 2, placeable.height) { placeable.place(-inset, 0) }
      }
      .height(QueueRow)
      // The hint is the spoken name of the tap.
      .semantics { contentDescription = title; this.onClick(label = hint) { onClick(); true } },
  ) {
    // The inner row hides its semantics, so only the title and hint set on PressButton are read
    // out.
    Row(
      Modifier
        .clearAndSetSemantics {}
        .padding(horizontal = 4.dp)
        .height(30.dp)
        .background(ios.controlFill, CircleShape)
        .padding(horizontal = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Icon(glyph, null, Modifier.size(size), tint = crystal.secondary)
      Spacer(Modifier.width(5.dp))
      Text(
        title,
        color = crystal.secondary,
        fontSize = 14.sp,
        lineHeight = 17.sp,
        softWrap = false,
        maxLines = 1,
      )
    }
  }
}
