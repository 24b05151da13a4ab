/*
 * Checks two key-grid rules with keys built by hand: how ButtonGrid splits a key list into table
 * rows, and that a key's title survives a saveState and restoreState round trip.
 */
package com.brametra.forthcalc;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.brametra.forthcalc.domain.CalcButton;
import com.brametra.forthcalc.domain.Operation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The key grid's rules for inputs that the main screen's own key lists don't give.
 */
@RunWith(RobolectricTestRunner.class)
public class ButtonGridTest {

  /**
   * The id and the operation's word are the same string, so the saved entry can be looked up by
   * that word whichever of the two it is filed under.
   */
  private static CalcButton key(String word) {
    return CalcButton.with().id(word).operation(Operation.with().wordId(word).build()).build();
  }

  @Test
  public void aLastRowTakesTheKeysThatAreLeft() {
    Context context = RuntimeEnvironment.getApplication();
    TableLayout table = new TableLayout(context);
    new ButtonGrid(table, context, List.of(key("a"), key("b"), key("c"), key("d"), key("e")), 12, 0);
    // Five keys give two rows, and the second row holds the one key left after the first row takes
    // four.
    assertEquals(2, table.getChildCount());
    assertEquals(1, ((TableRow) table.getChildAt(1)).getChildCount());
  }

  @Test
  public void aKeyRestoresTheStateItSaved() {
    CalcButton key = key("dup");
    Map<String, List<Operation>> state = new HashMap<>();
    key.saveState(state);
    key.restoreState(state.get("dup"));
    // The restored title is the word upper-cased: "dup" shows as "DUP".
    assertEquals("DUP", key.title());
  }
}
