/*
 * Splits editor text into whitespace-separated words for a multi-word autocomplete field, and ends
 * a chosen completion with a trailing space.
 */
package com.brametra.forthcalc.domain;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

public class AutoCompleteTokenizer implements MultiAutoCompleteTextView.Tokenizer {

  @Override
  public int findTokenStart(CharSequence text, int cursor) {
    // Walks back until the character before i is whitespace, then skips forward over whitespace
    // without passing the cursor; for "2 dup sw" with the cursor at 8 the result is 6.
    int i = cursor;

    while (i > 0 && !(Character.isWhitespace(text.charAt(i - 1)) || text.charAt(i - 1) == '\n')) {
      i--;
    }
    while (i < cursor
        && (Character.isWhitespace(text.charAt(i)) || text.charAt(i) == '\n')) {
      i++;
    }

    return i;
  }

  @Override
  public int findTokenEnd(CharSequence text, int cursor) {
    int i = cursor;
    int len = text.length();

    while (i < len) {
      if (Character.isWhitespace(text.charAt(i)) || text.charAt(i) == '\n') {
        return i;
      } else {
        i++;
      }
    }

    return len;
  }

  @Override
  public CharSequence terminateToken(CharSequence text) {
    int i = text.length();

    while (i > 0 && (Character.isWhitespace(text.charAt(i - 1)) || text.charAt(i - 1) == '\n')) {
      i--;
    }

    // Spanned input is rebuilt as a SpannableString so that styling spans on the completion
    // survive the added space.
    if (text instanceof Spanned) {
      SpannableString sp = new SpannableString(text + " ");
      TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
          Object.class, sp, 0);
      return sp;
    } else {
      return text + " ";
    }
  }
}
