/*
 * Builds a TableLayout of calculator keys from a shared CalcButton list and rebuilds it when keys
 * change. recreate clears the table and adds one row for each group of four keys, unless every key
 * in that group is hidden. Each key becomes a styled Button with two paths: a click calls press
 * and a long press calls longPress. reconfigureButton, removeDeletedCustomButtons and
 * reconfigureArity change CalcButton or Operation objects in place. The first two then call
 * recreate so the views match, while arity changes leave the views as they are.
 */
package com.brametra.forthcalc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.brametra.forthcalc.domain.ButtonStyle;
import com.brametra.forthcalc.domain.CalcButton;
import com.brametra.forthcalc.domain.Definition;
import com.brametra.forthcalc.domain.Operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Draws a resizable table of CalcButton objects.
 */
public class ButtonGrid {

  /**
   * Minimum height in pixels, applied to every row and every button.
   */
  public static final int MIN_HEIGHT = 10;
  private static final int COLUMNS = 4;
  private final TableLayout table;
  private final Context context;
  /**
   * Assigned directly from the constructor argument, so the reconfigure and forget calls below
   * change the caller's objects.
   */
  private final List<CalcButton> buttons;
  private final Animation pressAnimation;
  private final int fontSize;
  /**
   * Top and bottom padding of each row in pixels, so two adjacent rows are separated by twice this
   * value.
   */
  private final int rowGaps;

  public ButtonGrid(TableLayout table, Context context,
      List<CalcButton> buttons, int fontSize, int rowGaps) {
    this.table = table;
    this.context = context;
    this.buttons = buttons;
    pressAnimation = AnimationUtils.loadAnimation(context, R.anim.press);
    this.fontSize = fontSize;
    this.rowGaps = rowGaps;
    // The table is filled during construction, so every field above must be assigned before this
    // call.
    recreate();
  }

  public void recreate() {
    // Clearing first makes repeated calls rebuild the table instead of appending duplicate rows.
    table.removeAllViews();
    // Buttons are taken COLUMNS at a time. The inner loop advances i, so one outer pass builds one
    // row of four, or of what is left at the end of the list.
    for (int i = 0; i < buttons.size(); ) {
      TableRow row = newRow(context);
      boolean hideRow = true;
      for (int column = 0;
           column < COLUMNS && i < buttons.size(); ++column, ++i) {
        // For keys that are hidden, visible and hidden in one row, hideRow turns false at the
        // second key and stays false.
        hideRow &= buttons.get(i).isHidden();
        addButtonToRow(row, createButton(i));

        // Every column that holds a key is marked shrinkable, so long titles can narrow to fit the
        // table width.
        table.setColumnShrinkable(column, true);
      }
      // a row is left out only if all of its buttons are hidden
      if (!hideRow) {
        addRow(table, row);
      }
    }
  }

  private TableRow newRow(Context context) {
    var row = new TableRow(context);
    row.setPadding(0, rowGaps, 0, rowGaps);
    row.setMinimumHeight(ButtonGrid.MIN_HEIGHT);
    return row;
  }

  private void addButtonToRow(TableRow row, View v) {
    var lp = new TableRow.LayoutParams(
            TableRow.LayoutParams.WRAP_CONTENT,
            TableRow.LayoutParams.WRAP_CONTENT);
    // Ten pixels on each side, so neighbouring keys are twenty pixels apart.
    lp.setMarginStart(10);
    lp.setMarginEnd(10);
    row.addView(v, lp);
  }

  private void addRow(TableLayout table, TableRow row) {
    table.addView(row,
            new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT));

  }

  private View createButton(int i) {
    var button = buttons.get(i);
    var b = createNormalButton(button, button.style());

    // Click and long press are separate paths. The gesture detector only reports onLongPress to
    // the button. A long press reassigns only a key with an id, and then ends the press, so its
    // release is no click; any other key still clicks when released.
    b.setOnClickListener(v -> clicked(button, v));

    var longPresser = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      public void onLongPress(MotionEvent e) {
        button.longPress();
        if (button.id() != null) {
          b.setPressed(false);
        }
      }
    });
    // Every touch event is passed to the detector so it can time a long press, and its return
    // value decides whether the button's own handling, which produces the click, still runs.
    b.setOnTouchListener((v, event) -> longPresser.onTouchEvent(event));
    return b;
  }

  private void clicked(CalcButton button, View v) {
    // The animation runs before press, so the feedback appears even if press takes time.
    v.startAnimation(pressAnimation);
    button.press();
  }

  private Button createNormalButton(CalcButton button, ButtonStyle style) {
    var b = new Button(context);
    b.setTextColor(Color.WHITE);
    b.setAllCaps(false);
    b.setGravity(Gravity.CENTER);
    b.setTypeface(Typeface.MONOSPACE, style.bold() ? Typeface.BOLD : Typeface.NORMAL);
    b.setMaxLines(1);
    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    b.setMinHeight(ButtonGrid.MIN_HEIGHT);
    b.setMinimumHeight(ButtonGrid.MIN_HEIGHT);

    // The gradient runs from top-left to bottom-right through the style's colors, with corners
    // rounded by 20 pixels.
    var gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, style.colors());
    gd.setCornerRadius(20);
    b.setBackground(gd);
    b.setText(button.title());
    return b;
  }

  /**
   * Reconfigures only the first key whose id equals the given one, then rebuilds the table. id
   * must not be null because equals is called on it, and an id that matches no key changes
   * nothing.
   */
  public void reconfigureButton(String id, String wordId, String title, int arity,
                                String category) {
    for (var button : buttons) {
      if (id.equals(button.id())) {
        button.reconfigure(wordId, title, arity, category);
        recreate();
        break;
      }
    }
  }

  /**
   * Forgets every custom operation whose word id is not in definitionIds. For example, custom
   * operations with words a and b and the set {a} leave keep as [b], so b is forgotten and the
   * table is rebuilt. An empty keep means nothing was stale, and no rebuild follows.
   */
  public void removeDeletedCustomButtons(Set<String> definitionIds) {
    var keep = customOperations();
    // A fresh list is streamed here, so removing entries from keep does not modify the list being
    // iterated.
    customOperations().stream()
        .filter(definition -> definitionIds.contains(definition.wordId()))
        .forEach(keep::remove);
    keep.forEach(Operation::forget);
    if (!keep.isEmpty()) {
      recreate();
    }
  }

  /**
   * Gathers, in key order, each operation of each key whose category equals the name of the CUSTOM
   * constant.
   */
  private List<Operation> customOperations() {
    List<Operation> customOperations = new ArrayList<>();
    for (CalcButton button : buttons) {
      for (Operation operation : button.operations()) {
        if (Definition.Category.CUSTOM.name().equals(operation.category())) {
          customOperations.add(operation);
        }
      }
    }
    return customOperations;
  }

  /**
   * Copies the arity of each definition onto every custom operation whose wordId equals that
   * definition's id. If two definitions share an id, the later one wins. The views are not
   * rebuilt.
   */
  public void reconfigureArity(List<Definition> definitions) {
    for (Operation operation : customOperations()) {
      for (Definition definition : definitions) {
        if (definition.id().equals(operation.wordId())) {
          operation.arity(definition.arity());
        }
      }
    }
  }
}
