/*
 * Recolours an Editable after every edit. It strips all ForegroundColorSpan and StyleSpan spans,
 * re-parses the whole text with SyntaxHighlightParser, and adds one colour span per Highlight,
 * plus italics for comments. Colours come from SYNTAX_COLOR, keyed by token type.
 */
package com.brametra.forthcalc;

import static com.brametra.forthcalc.SyntaxHighlightParser.TokenType.COMMENT;
import static com.brametra.forthcalc.SyntaxHighlightParser.TokenType.CONSTANT;
import static com.brametra.forthcalc.SyntaxHighlightParser.TokenType.CONTROL;
import static com.brametra.forthcalc.SyntaxHighlightParser.TokenType.NUM;
import static com.brametra.forthcalc.SyntaxHighlightParser.TokenType.OP;
import static com.brametra.forthcalc.SyntaxHighlightParser.TokenType.SHUFFLE;
import static com.brametra.forthcalc.SyntaxHighlightParser.TokenType.STR;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.brametra.forthcalc.SyntaxHighlightParser.TokenType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyntaxHighlighter implements TextWatcher {
    /**
     * Every one of the seven TokenType values has an entry.
     */
    private static final Map<TokenType, Integer> SYNTAX_COLOR = new HashMap<>();

    static {
        SYNTAX_COLOR.put(COMMENT, Color.parseColor("#CCD1D1"));
        SYNTAX_COLOR.put(NUM, Color.parseColor("#F16AEB"));
        SYNTAX_COLOR.put(STR, Color.parseColor("#7D3C98"));
        SYNTAX_COLOR.put(CONSTANT, Color.parseColor("#F1C40F"));
        SYNTAX_COLOR.put(OP, Color.parseColor("#27AE60"));
        SYNTAX_COLOR.put(CONTROL, Color.parseColor("#3498DB"));
        SYNTAX_COLOR.put(SHUFFLE, Color.parseColor("#922B21"));
    }

    /**
     * One parser is reused for every edit; its results are consumed before the next call.
     */
    private SyntaxHighlightParser syntaxHighlightParser;

    public SyntaxHighlighter() {
        syntaxHighlightParser = new SyntaxHighlightParser();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Old spans are removed first, so they do not pile up across edits; this also removes
        // spans of these two kinds set by any other code.
        removeSpans(editable, ForegroundColorSpan.class);
        removeSpans(editable, StyleSpan.class);
        syntaxHighlightParser.highlight(editable.toString());
        colorize(editable, syntaxHighlightParser.results());
    }

    private void colorize(Editable editable, List<SyntaxHighlightParser.Highlight> highlights) {
        for (SyntaxHighlightParser.Highlight highlight : highlights) {
            // With exclusive edges, text typed at either end of a token does not inherit its
            // colour.
            editable.setSpan(new ForegroundColorSpan(color(highlight)), highlight.start, highlight.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (highlight.type == SyntaxHighlightParser.TokenType.COMMENT) {
                editable.setSpan(new StyleSpan(Typeface.ITALIC), highlight.start, highlight.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private Integer color(SyntaxHighlightParser.Highlight highlight) {
        // The black fallback applies only to a token type missing from SYNTAX_COLOR.
        Integer color = SYNTAX_COLOR.get(highlight.type);
        if (color == null) {
            color = Color.BLACK;
        }
        return color;
    }

    private void removeSpans(Editable editable, Class<? extends CharacterStyle> type) {
        // The array is collected before any span is removed, so removing spans does not disturb
        // the iteration.
        CharacterStyle[] spans = editable.getSpans(0, editable.length(), type);
        for(CharacterStyle span : spans) {
            editable.removeSpan(span);
        }
    }
}
