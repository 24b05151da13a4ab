/*
 * Splits Forth-like source at whitespace and records a Highlight, with type and [start, end)
 * range, for each recognised token. highlight resets the state and walks the input one character
 * at a time. Each completed word goes to recognize, which classifies it, and for comments and
 * strings consume advances the shared index past the closing character. The caller reads results()
 * after highlight; the same list is cleared and refilled on each call.
 */
package com.brametra.forthcalc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class SyntaxHighlightParser {
    /**
     * Lookups are exact and case-sensitive, so "DUP" matches nothing.
     */
    private static final Set<String> SHUFFLE = new HashSet<>();
    private static final Set<String> OPERATORS = new HashSet<>();
    private static final Set<String> CONTROLS = new HashSet<>();
    private static final Set<String> CONSTANTS = new HashSet<>();

    static {
        SHUFFLE.addAll(Arrays.asList(
                "drop", "dup", "tuck", "rot", "-rot", "swap", "over", "nip",
                "2drop", "2dup", "2rot", "-2rot", "2swap", "2over"));
        CONTROLS.addAll(Arrays.asList(
                "if", "else", "then",
                "case", "of", "endcase", "endof",
                "do", "loop",
                "begin", "while", "repeat", "until"));
        OPERATORS.addAll(Arrays.asList(
                ":", ";",
                "->", "=>",
                "!", "@",
                "=", "!=", "<", ">", "<=", ">=",
                "+", "-", "*", "/", "1+", "1-", "inc", "dec",
                "[", "]", "#[", "]#"));
        CONSTANTS.addAll(Arrays.asList(
                "nil", "true", "false", "jvm-null"
        ));
    }

    public enum TokenType {
        SHUFFLE,
        CONTROL,
        OP,
        STR,
        NUM,
        COMMENT,
        CONSTANT
    }

    public static class Highlight {
        public final TokenType type;
        public final int start;
        public final int end;


        public Highlight(TokenType type, int start, int end) {
            this.type = type;
            this.start = start;
            this.end = end;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Highlight highlight = (Highlight) o;
            return start == highlight.start && end == highlight.end && type == highlight.type;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, start, end);
        }

        @Override
        public String toString() {
            return "Highlight{" +
                    "type=" + type +
                    ", start=" + start +
                    ", end=" + end +
                    '}';
        }
    }

    private List<Highlight> highlights;
    /**
     * The cursor is shared by highlight's loop and consume, so a consumed comment or string is
     * skipped by the outer loop.
     */
    private int index;

    public SyntaxHighlightParser() {
        highlights = new ArrayList<>();
        index = 0;
    }

    public void highlight(String input) {
        highlights.clear();
        StringBuilder word = new StringBuilder();
        index = 0;
        while (index < input.length()) {
            char next = input.charAt(index);
            if (Character.isWhitespace(next)) {
                if (word.length() > 0) {
                    // recognize runs with index on the whitespace after the word, so the word
                    // starts at index - word.length(). In "1 dup", "1" gets 0..1.
                    recognize(word.toString(), input);
                    word.setLength(0);
                }
            } else {
                word.append(next);
            }
            index++;
        }
        // Handles a word that ends at the end of the input: "dup" in "1 dup" gets 2..5. An empty
        // word matches no rule.
        recognize(word.toString(), input);
    }

    private void recognize(String word, String input) {
        // The number test comes first, so anything Double.parseDouble accepts, such as "1e3",
        // "NaN" or "-2", is NUM even if it is also in a word set.
        if (isNumber(word)) {
            found(index - word.length(), index, TokenType.NUM);
        } else if (word.equals("\\")) {
            // The range runs through the newline, or to the end of the input when there is none.
            consume(index - word.length(), '\n', input, TokenType.COMMENT, false);
        } else if (word.startsWith("(")) {
            consume(index - word.length(), ')', input, TokenType.COMMENT, true);
        } else if (word.startsWith("'")) {
            // A single-word string such as 'x' is complete; a lone "'" or an open word scans
            // ahead. In "'a b'", the word "'a" ends at index 2, consume finds the quote at 4, and
            // the range is 0..5.
            if (word.endsWith("'") && word.length() > 1) {
                found(index - word.length(), index, TokenType.STR);
            } else {
                consume(index - word.length(), '\'', input, TokenType.STR, true);
            }
        } else if (SHUFFLE.contains(word)) {
            found(index - word.length(), index, TokenType.SHUFFLE);
        } else if (OPERATORS.contains(word)) {
            found(index - word.length(), index, TokenType.OP);
        } else if (CONTROLS.contains(word)) {
            found(index - word.length(), index, TokenType.CONTROL);
        } else if (CONSTANTS.contains(word)) {
            found(index - word.length(), index, TokenType.CONSTANT);
        }
    }

    /**
     * Leaves index on the terminator, which highlight() then steps over. When needsEnd is true, an
     * unterminated comment or string gets no range, yet the rest of the input is still skipped.
     */
    private void consume(int start, char end, String input, TokenType type, boolean needsEnd) {
        // Scanning starts at the whitespace after the opening word, not inside that word.
        while (index < input.length() && input.charAt(index) != end) {
            index++;
        }
        if (!needsEnd) {
            found(start, index < input.length() ? index+1 : input.length(), type);
        } else if (index < input.length()) {
            found(start, index+1, type);
        }
    }

    private void found(int start, int end, TokenType tokenType) {
        highlights.add(new Highlight(tokenType, start, end));
    }

    /**
     * The result is parsed only for validation and is then discarded.
     */
    private boolean isNumber(String str) {
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * This returns the live list, which the next highlight call clears.
     */
    public List<Highlight> results() {
        return highlights;
    }
}
