package com.mireto.companion.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle

/**
 * The `[[{…}]]` chip face over the composer field: each chip shows as its styled label, with a
 * shown⇄raw offset mapping that is rebuilt only when the text changes.
 */
class MentionVisual(
  private val chip: SpanStyle,
  private val label: (String) -> String,
) : VisualTransformation {
  /** The current display mapping, or null while the text has no chips. */
  var shown: MentionText.Shown? = null
    private set

  // Labels are cached per title.
  private val labels = HashMap<String, String>()

  override fun filter(text: AnnotatedString): TransformedText {
    val chips = MentionText.chips(text.text)
    if (chips.isEmpty()) {
      // Cleared so readers of [shown] never map offsets through a stale model.
      shown = null
      return TransformedText(text, OffsetMapping.Identity)
    }
    // The cached model is reused only for identical raw text; any edit rebuilds it.
    val model = shown?.takeIf { it.raw == text.text } ?: MentionText.Shown(
      text.text,
      chips,
      chips.map { labels.getOrPut(it.mention.title) { label(it.mention.title) } },
    ).also { shown = it }
    var cursor = 0
    val transformed = buildAnnotatedString {
      for ((i, c) in model.chips.withIndex()) {
        // Non-chip text is copied from the input, so its own styles survive.
        append(text.subSequence(cursor, c.start))
        withStyle(chip) {
          // Each chip's face is its label slice of the model's text, so shown offsets match the
          // mapping.
          append(model.text, model.starts[i], model.ends[i])
        }
        cursor = c.end
      }
      append(text.subSequence(cursor, text.length))
    }
    return TransformedText(transformed, object : OffsetMapping {
      override fun originalToTransformed(offset: Int) = model.toShown(offset)
      override fun transformedToOriginal(offset: Int) = model.toRaw(offset)
    })
  }
}
