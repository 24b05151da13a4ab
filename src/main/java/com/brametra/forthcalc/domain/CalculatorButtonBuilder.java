/*
 * Collects a button's operations, listener, style, id and the hidden and optional flags through
 * chained setters. build creates the CalcButton and then applies the two flags after construction.
 */
package com.brametra.forthcalc.domain;

import java.util.ArrayList;
import java.util.List;

public class CalculatorButtonBuilder {

  /**
   * build hands this list directly to the button, which gives the button the mutable list that
   * restoreState relies on.
   */
  private final List<Operation> operations = new ArrayList<>();
  /**
   * With these defaults, a button built with only operations gets a do-nothing listener and the
   * bold default style.
   */
  private PressListener listener = PressListener.NULL;
  private ButtonStyle style = ButtonStyle.DEFAULT_BUTTON_STYLE;
  private String id;
  private boolean hidden = false;
  private boolean optional;


  public CalculatorButtonBuilder operation(Operation operation) {
    operations.add(operation);
    return this;
  }

  public CalculatorButtonBuilder listener(PressListener newListener) {
    listener = newListener;
    return this;
  }

  public CalculatorButtonBuilder style(ButtonStyle newStyle) {
    style = newStyle;
    return this;
  }

  public CalculatorButtonBuilder id(String id) {
    this.id = id;
    return this;
  }

  public CalculatorButtonBuilder hidden(boolean hidden) {
    this.hidden = hidden;
    return this;
  }

  public CalculatorButtonBuilder optional(boolean optional) {
    this.optional = optional;
    return this;
  }

  public CalcButton build() {
    CalcButton calcButton = new CalcButton(id, operations, style, listener);
    calcButton.hide(hidden);
    calcButton.optional(optional);
    return calcButton;
  }
}
