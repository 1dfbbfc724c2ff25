/*
 * Checks the markdown pipeline from reply text to rendering data. MarkdownBlockCache splits a
 * reply into Block values, and MarkdownText.inline turns one block's text into plain text plus
 * styled spans whose offsets index that plain text. MarkdownText.copyText gives the text a copy
 * action yields. The streamed test requires that one cache, fed every growing prefix, returns what
 * a fresh MarkdownText.parse of that prefix returns.
 */
package com.mireto.companion.data

import com.mireto.companion.data.MarkdownText.Block
import org.junit.Assert.assertEquals
import org.junit.Test

class MarkdownTextTest {
    @Test
    fun replyParsesIntoBlocksAndSpans() {
        // The second argument is false here and true in the streamed test, where the text is still
        // growing.
        val blocks = MarkdownBlockCache().blocks(RICH_TRANSCRIPT_SAMPLE, false)
        // The same item value appears twice: once on its own and once wrapped by Nested with the
        // fenced code, so the code is tied to item 1. The last argument is 0 for top-level items
        // and 1 for the nested bullet and task.
        val install = Block.Item("1.", "Install the build", 0)
        assertEquals(
            listOf(
                Block.Heading(2, "Rich reply check"),
                Block.Paragraph("Here is **bold**, *italic*, `inline code`, ~~struck~~ and a [link](https://link.example)."),
                install,
                Block.Nested(install, Block.Code("val ready = checks.all { it.passed }\n", "kotlin")),
                Block.Item("2.", "Run the checks", 0),
                Block.Item("\u2022", "Nested bullet", 1),
                Block.Item(MarkdownText.Task.DONE, "Done task", 1),
                Block.Table(
                    listOf(
                        listOf("Platform", "Status", "Notes"),
                        listOf("iPhone", "Shipped", "Source of truth"),
                        listOf("Android", "Preview", "Rich transcript"),
                    ),
                ),
                Block.Code("struct Row: View {\n    let title: String // shown as is\n    var body: some View { Text(title) }\n}\n", "swift"),
                Block.Quote("Quotes keep a bar on the left."),
                Block.Rule,
                Block.Math("E = mc^2 + \\int_0^1 x\\,dx", true),
            ),
            blocks,
        )

        // Span ends are exclusive offsets into the stripped text: "Here is " is 8 characters, so
        // "bold" runs 8 to 12, and "link" starts at 48.
        val line = MarkdownText.inline((blocks[1] as Block.Paragraph).text)
        assertEquals("Here is bold, italic, inline code, struck and a link.", line.text)
        assertEquals(
            listOf(
                InlineSpan(8, 12, InlineStyle.Strong),
                InlineSpan(14, 20, InlineStyle.Emphasis),
                InlineSpan(22, 33, InlineStyle.Code),
                InlineSpan(35, 41, InlineStyle.Strikethrough),
                InlineSpan(48, 52, InlineStyle.Link("https://link.example")),
            ),
            line.spans,
        )

        // Markup inside a formula stays part of the formula.
        val math = MarkdownText.inline("Energy \$E = m_1 c^2\$ is *key*")
        // The formula keeps its dollar signs in the text, so its span covers all 13 characters
        // from 7 to 20. The Math style carries both the inner formula and the source with its
        // delimiters.
        assertEquals("Energy \$E = m_1 c^2\$ is key", math.text)
        assertEquals(
            listOf(
                InlineSpan(7, 20, InlineStyle.Math(MarkdownText.MathSpan("E = m_1 c^2", "\$E = m_1 c^2\$"))),
                InlineSpan(24, 27, InlineStyle.Emphasis),
            ),
            math.spans,
        )

        // Each [^1] mark becomes a superscript one, and the definition line loses its "[^1]:"
        // prefix. In the second case the fence lines are dropped, while the reference inside them
        // stays literal.
        assertEquals(
            "Water boils\u00B9.\n\n\u00B9 At sea level.",
            MarkdownText.copyText("Water boils[^1].\n\n[^1]: At sea level."),
        )
        // A reference inside a code block is code, not a footnote mark.
        assertEquals(
            "x[^1]\n\nWater boils\u00B9.\n\n\u00B9 At sea level.",
            MarkdownText.copyText("```\nx[^1]\n```\nWater boils[^1].\n\n[^1]: At sea level."),
        )
    }

    @Test
    fun streamedReplyParsesLikeTheWholeText() {
        // One cache is reused across all prefixes, so any state it carries between calls must
        // never change the result.
        val cache = MarkdownBlockCache()
        // Every prefix length is tried, so cuts fall inside fences, tables, math and markers. The
        // message argument names the failing prefix.
        for (end in 1..RICH_TRANSCRIPT_SAMPLE.length) {
            val shown = RICH_TRANSCRIPT_SAMPLE.substring(0, end)
            assertEquals(shown, MarkdownText.parse(shown, null).blocks, cache.blocks(shown, true))
        }
    }

    @Test
    fun growingTextClosesOpenMarkup() {
        // With the second argument false, an unclosed ** still styles the text after it. A link
        // whose URL is cut off gets the INCOMPLETE_LINK target instead of the partial address.
        val bold = MarkdownText.inline("Here is **bol", false)
        assertEquals(listOf("bol"), bold.styled { it == InlineStyle.Strong })
        val link = MarkdownText.inline("See [the docs](https://exa", false)
        assertEquals(listOf("the docs"), link.styled { it == InlineStyle.Link(StreamingMarkdown.INCOMPLETE_LINK) })
    }

    @Test
    fun editDiffRendersAsMarkedRuns() {
        val html = "<div style=\"font-family: monospace\"><span>The </span><del>cat</del><ins>dog</ins><span> sat.</span></div>"
        // single() also asserts that the whole HTML diff forms exactly one paragraph.
        val block = MarkdownBlockCache().blocks(html, false).single() as Block.Paragraph
        val runs = MarkdownText.inline(block.text)
        assertEquals("The catdog sat.", runs.text)
        assertEquals(
            listOf(
                InlineSpan(4, 7, InlineStyle.Edit(EditDiff.Change.REMOVED)),
                InlineSpan(7, 10, InlineStyle.Edit(EditDiff.Change.ADDED)),
            ),
            runs.spans,
        )
        // The inline text keeps both runs, "cat" at 4 to 7 and "dog" at 7 to 10, while the copy
        // text keeps only the added run.
        assertEquals("The dog sat.", block.copyText)
    }
}
