/*
 * Implements both callbacks as no-ops, so subclasses override only the ones they need.
 */
package com.brametra.forthcalc.domain;

public class PressAdapter implements PressListener {

  @Override
  public void longPressed(CalcButton button) {
  }

  @Override
  public void pressedMain(CalcButton button) {

  }
}
