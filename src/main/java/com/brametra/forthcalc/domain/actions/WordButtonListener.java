/*
 * Runs a fixed word button by sending its word id and arity straight to the stack adapter, with no
 * custom-name lookup or help; long presses are ignored.
 */
package com.brametra.forthcalc.domain.actions;

import com.brametra.forthcalc.StackAdapter;
import com.brametra.forthcalc.domain.CalcButton;
import com.brametra.forthcalc.domain.PressListener;

public class WordButtonListener implements PressListener {
    private final StackAdapter stackAdapter;

    public WordButtonListener(StackAdapter stackAdapter) {
        this.stackAdapter = stackAdapter;
    }

    @Override
    public void pressedMain(CalcButton calcButton) {
        stackAdapter.word(calcButton.operation().wordId(), calcButton.operation().arity());
    }

    @Override
    public void longPressed(CalcButton calcButton) {
    }
}
