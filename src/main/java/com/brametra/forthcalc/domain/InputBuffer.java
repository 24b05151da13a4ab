/*
 * Accumulates typed number characters for the calculator. On enter, it parses them into a number,
 * pushes it onto the given stack, and then empties itself.
 */
package com.brametra.forthcalc.domain;

import com.brametra.fcl.FclStack;
import com.brametra.fcl.types.Num;
import com.brametra.fcl.types.Obj;

public class InputBuffer {

  private final StringBuilder buffer = new StringBuilder();

  public void digit(String digit) {
    // Rejects a leading decimal point and a second one; a minus sign is accepted only once
    // anywhere in the buffer.
    if (".".equals(digit) && (buffer.indexOf(".") != -1 || buffer.length() == 0)) {
      return;
    }
    if ("-".equals(digit) && buffer.indexOf("-") != -1) {
      return;
    }
    buffer.append(digit);
  }

  public void backspace() {
    if (empty()) {
      return;
    }
    buffer.deleteCharAt(buffer.length() - 1);
  }

  public boolean enter(FclStack stack) {
    if (!empty()) {
      String input = toString();
      stack.push(Num.parse(
          input.trim().equals(".") || input.trim().equals("-")
              ? "0" : input));
      clear();
      return true;
    }
    return false;
  }

  public void clear() {
    buffer.setLength(0);
  }

  public boolean empty() {
    return buffer.length() == 0;
  }

  public int size() {
    return buffer.length();
  }

  @Override
  public String toString() {
    return buffer.toString();
  }

  public void load(Obj obj) {
    clear();
    buffer.append(obj.toString());
  }
}
