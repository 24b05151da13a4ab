/*
 * Types a digit button's title into the stack adapter's input; long presses do nothing.
 */
package com.brametra.forthcalc.domain.actions;

import com.brametra.forthcalc.StackAdapter;
import com.brametra.forthcalc.domain.CalcButton;
import com.brametra.forthcalc.domain.PressListener;

public class PressedDigit implements PressListener {
    private final StackAdapter stackAdapter;

    public PressedDigit(StackAdapter stackAdapter) {
        this.stackAdapter = stackAdapter;
    }

    @Override
    public void pressedMain(CalcButton calcButton) {
        stackAdapter.digit(calcButton.title());
    }

    @Override
    public void longPressed(CalcButton calcButton) {
    }
}
