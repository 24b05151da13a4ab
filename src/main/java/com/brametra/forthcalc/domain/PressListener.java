/*
 * Receives a button's short and long presses; NULL ignores both and is the builder's default
 * listener.
 */
package com.brametra.forthcalc.domain;

public interface PressListener {

  PressListener NULL = new PressListener() {
    @Override
    public void longPressed(CalcButton button) {
    }

    @Override
    public void pressedMain(CalcButton button) {
    }
  };

  void longPressed(CalcButton button);

  void pressedMain(CalcButton button);
}
