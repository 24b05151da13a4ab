/*
 * Models one calculator key that can carry several operations and cycle between them. Title,
 * configuration and reconfiguration all act on the operation that the current index selects, while
 * presses pass the button itself to its listener. The operation list can be written into a map
 * under the button's id and later replaced from one, which is how key layouts persist.
 */
package com.brametra.forthcalc.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CalcButton {

  private final List<Operation> operations;
  private final PressListener pressListener;
  private final ButtonStyle buttonStyle;
  /**
   * Position of the active entry in operations; switchAlt wraps it back to 0 after the last entry.
   */
  private int index = 0;
  private String id;
  private boolean hidden = false;
  private boolean optional = false;

  CalcButton(String id, List<Operation> operations,
      ButtonStyle buttonStyle, PressListener pressListener) {
    this.operations = operations;
    this.pressListener = pressListener;
    this.buttonStyle = buttonStyle;
    this.id = id;
  }

  public static CalculatorButtonBuilder with() {
    return new CalculatorButtonBuilder();
  }

  public String title() {
    return operation().title();
  }

  public void title(String title) {
    operation().title(title);
  }

  public void press() {
    pressListener.pressedMain(this);
  }

  public Operation operation() {
    // Throws if operations is empty, since index 0 is then out of range.
    return operations.get(index);
  }

  public List<Operation> operations() {
    return operations;
  }

  public ButtonStyle style() {
    return buttonStyle;
  }

  public void switchAlt() {
    // With two operations the index goes 0, 1, 0; with one operation it stays 0.
    index = (index + 1) % operations.size();
  }

  public boolean configured() {
    return operation().configured();
  }

  public void reconfigure(String wordId, String title, int arity, String category) {
    operation().reconfigure(wordId, title, arity, category);
  }

  public void longPress() {
    pressListener.longPressed(this);
  }

  public String id() {
    return id;
  }

  public void saveState(Map<String, List<Operation>> state) {
    // Without an id the entry could not be matched again on restore, so this throws
    // IllegalArgumentException instead.
    if (id == null) {
      throw new IllegalArgumentException("Configurable buttons expected to have an id " + this);
    }
    // Stores the live list, not a copy, so later changes to the button show up in the map until it
    // is serialized.
    state.put(id, operations);
  }

  /**
   * Replaces the contents in place, so the list given at construction must be mutable. The given
   * list is copied first, so it may be this button's own. index is not reset and must stay below
   * the new size.
   */
  public void restoreState(List<Operation> operations) {
    var restored = new ArrayList<>(operations);
    this.operations.clear();
    this.operations.addAll(restored);
  }

  public void hide(boolean hide) {
    this.hidden = hide;
  }

  public boolean isHidden() {
    return hidden;
  }

  public void optional(boolean optional) {
    this.optional = optional;
  }

  public boolean isOptional() {
    return optional;
  }
}
