/*
 * Walks the code once from left to right and, at each position, tries the comment, quote, number
 * and word rules in that order, taking the first that matches. Plain characters and plain words
 * collect in a buffer. That buffer becomes one uncoloured token whenever a coloured token is
 * added, and once more at the end, so neighbouring plain text never splits into many tokens. The
 * language name is trimmed and lowercased, and only decides whether hash, dash or slash comment
 * rules apply.
 */
package com.mireto.companion.data

import java.util.Locale

/** Splits the code of a fenced block into coloured runs: keywords, type names, numbers, strings
 *  and comments; everything else stays plain. One small lexer serves every language; the
 *  language only picks the comment marker. The runs put together give back the code unchanged. */
object CodeHighlighter {
    enum class Kind { KEYWORD, TYPE, NUMBER, STRING, COMMENT }

    /** A run of [text]; a null [kind] is plain text. */
    class Token(val text: String, val kind: Kind?)

    fun tokens(code: String, language: String): List<Token> {
        val lang = language.trim().lowercase(Locale.ROOT)
        val hashComments = lang in hashLanguages
        val dashComments = lang in dashLanguages
        val out = ArrayList<Token>()
        val plain = StringBuilder()
        /**
         * Empties the plain buffer into one token, so tokens stay in source order before each
         * coloured one.
         */
        fun flush() {
            if (plain.isNotEmpty()) {
                out += Token(plain.toString(), null)
                plain.setLength(0)
            }
        }
        fun add(text: String, kind: Kind) {
            flush()
            out += Token(text, kind)
        }
        var i = 0
        while (i < code.length) {
            val c = code[i]
            // The end of the current line, or of the code on the last line. A line comment stops
            // before the newline, which is then read as plain text.
            val lineEnd = code.indexOf('\n', i).let { if (it < 0) code.length else it }
            when {
                // Comments run to the end of the line, or to the closing mark of a block comment.
                !hashComments && code.startsWith("//", i) -> { add(code.substring(i, lineEnd), Kind.COMMENT); i = lineEnd }
                // Block comments count only when neither hash nor dash rules apply; dash languages
                // still take // line comments. An unclosed block comment runs to the end of the
                // code.
                !hashComments && !dashComments && code.startsWith("/*", i) -> {
                    val end = code.indexOf("*/", i + 2).let { if (it < 0) code.length else it + 2 }
                    add(code.substring(i, end), Kind.COMMENT); i = end
                }
                hashComments && c == '#' -> { add(code.substring(i, lineEnd), Kind.COMMENT); i = lineEnd }
                dashComments && code.startsWith("--", i) -> { add(code.substring(i, lineEnd), Kind.COMMENT); i = lineEnd }
                // Quotes close on the same mark past escapes; " and ' stop at the line end.
                c == '"' || c == '\'' || c == '`' -> {
                    var j = i + 1
                    // A backslash skips the character after it, so in "a\"b" the escaped quote
                    // doesn't close the string. Backtick strings may run across lines.
                    while (j < code.length && code[j] != c && (c == '`' || code[j] != '\n')) {
                        j += if (code[j] == '\\') 2 else 1
                    }
                    // j rests on the closing mark, on the newline, or past the end after a
                    // trailing escape; the clamp keeps the cut inside the code.
                    val end = minOf(code.length, j + 1)
                    add(code.substring(i, end), Kind.STRING); i = end
                }
                // A digit right after a letter, digit, _ or $ belongs to that word, so x2 stays
                // plain.
                c.isDigit() && (i == 0 || !isWordChar(code[i - 1])) -> {
                    var j = i + 1
                    // Letters, dots and underscores continue the number, so 0x1F, 1_000 and 3.5f
                    // are each one token.
                    while (j < code.length && (code[j].isLetterOrDigit() || code[j] == '.' || code[j] == '_')) j++
                    add(code.substring(i, j), Kind.NUMBER); i = j
                }
                isWordStart(c) -> {
                    var j = i + 1
                    while (j < code.length && isWordChar(code[j])) j++
                    val word = code.substring(i, j)
                    when {
                        word in keywords -> add(word, Kind.KEYWORD)
                        // Keywords are checked first, so None and True stay keywords. Other
                        // capitalised words with a lowercase letter are types: String is one, URL
                        // is not.
                        word[0].isUpperCase() && word.any { it.isLowerCase() } -> add(word, Kind.TYPE)
                        else -> plain.append(word)
                    }
                    i = j
                }
                else -> { plain.append(c); i++ }
            }
        }
        /**
         * Writes out the plain text left after the last coloured token.
         */
        flush()
        return out
    }

    private fun isWordStart(c: Char) = c.isLetter() || c == '_' || c == '$'
    private fun isWordChar(c: Char) = c.isLetterOrDigit() || c == '_' || c == '$'

    private val hashLanguages = setOf(
        "python", "py", "ruby", "rb", "sh", "bash", "zsh", "shell", "console", "yaml", "yml", "toml",
        "r", "perl", "pl", "makefile", "make", "dockerfile", "ini", "conf", "powershell", "ps1",
    )
    private val dashLanguages = setOf("sql", "lua", "haskell", "hs")

    private val keywords = setOf(
        "abstract", "and", "as", "async", "await", "break", "case", "catch", "class", "const", "continue",
        "data", "def", "default", "defer", "del", "do", "elif", "else", "enum", "export", "extends",
        "extension", "false", "final", "finally", "fn", "for", "from", "func", "fun", "function", "go",
        "guard", "if", "impl", "implements", "import", "in", "interface", "internal", "is", "let", "match",
        "mod", "module", "mut", "new", "nil", "none", "None", "not", "null", "object", "open", "or",
        "override", "package", "pass", "private", "protected", "pub", "public", "raise", "return", "self",
        "Self", "static", "struct", "super", "switch", "this", "throw", "throws", "trait", "true", "True",
        "False", "try", "type", "typealias", "typeof", "use", "val", "var", "void", "when", "where",
        "while", "with", "yield", "select", "insert", "update", "delete", "create", "table", "values",
        "SELECT", "FROM", "WHERE", "INSERT", "UPDATE", "DELETE", "CREATE", "TABLE", "VALUES", "JOIN",
        "ON", "AND", "OR", "NOT", "NULL", "AS", "ORDER", "BY", "GROUP", "LIMIT", "int", "long", "float",
        "double", "char", "bool", "boolean", "string", "unsigned", "signed", "auto", "echo", "then", "fi",
        "done", "esac", "local", "end", "begin", "lambda", "global", "nonlocal", "assert", "goto",
    )
}
