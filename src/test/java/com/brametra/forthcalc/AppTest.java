package com.brametra.forthcalc;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brametra.fcl.FclStack;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Starts MainActivity as Android would and drives it as a user does: keys, dialogs, restarts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;

  @Before
  public void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  /** Pauses and destroys the activity, then starts a new one, as a restart does. */
  protected void restart() {
    controller.pause().stop().destroy();
    start();
  }

  protected Button key(String title) {
    TableLayout grid = activity.findViewById(R.id.num_bar);
    for (int r = 0; r < grid.getChildCount(); r++) {
      TableRow row = (TableRow) grid.getChildAt(r);
      for (int c = 0; c < row.getChildCount(); c++) {
        Button b = (Button) row.getChildAt(c);
        if (b.getText().toString().equals(title)) {
          return b;
        }
      }
    }
    return null;
  }

  protected void press(String... titles) {
    for (String title : titles) {
      Button b = key(title);
      assertNotNull("no key " + title, b);
      b.performClick();
    }
    ShadowLooper.idleMainLooper();
  }

  /** Types a number with the digit keys and presses ENT. */
  protected void enter(String... numbers) {
    for (String number : numbers) {
      for (char c : number.toCharArray()) {
        press(String.valueOf(c));
      }
      press("ENT");
    }
  }

  protected FclStack stack(int id) {
    RecyclerView view = activity.findViewById(id);
    return ((StackAdapter) view.getAdapter()).stack();
  }

  /** The main stack bottom first, as text. */
  protected List<String> main() {
    return items(stack(R.id.stack1));
  }

  protected List<String> aux() {
    return items(stack(R.id.stack2));
  }

  private static List<String> items(FclStack stack) {
    List<String> items = new ArrayList<>();
    for (int i = stack.size() - 1; i >= 0; i--) {
      items.add(stack.at(i).toString());
    }
    return items;
  }

  protected AlertDialog dialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertNotNull(dialog);
    return (AlertDialog) dialog;
  }

  protected static <T extends View> T find(View root, Class<T> type) {
    return type.cast(find(root, type::isInstance));
  }

  /** The first view, depth first, that matches. */
  private static View find(View root, Predicate<View> match) {
    if (match.test(root)) {
      return root;
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View found = find(((ViewGroup) root).getChildAt(i), match);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Answers the latest dialog: types the text into its field, if given, and presses a button. */
  protected void answer(String text, int button) {
    AlertDialog dialog = dialog();
    if (text != null) {
      find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
    }
    dialog.getButton(button).performClick();
    ShadowLooper.idleMainLooper();
  }

  /** The first view under the window whose text is the given one. */
  protected View view(String text) {
    return view(activity.getWindow().getDecorView(), text);
  }

  protected static View view(View root, String text) {
    return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
  }

  /** Runs a script from the EVAL dialog; mode 0 compiles it, 1 interprets it. */
  protected void eval(String script, int mode) {
    press("2ND", "EVAL");
    find(dialog().getWindow().getDecorView(), Spinner.class).setSelection(mode);
    answer(script, AlertDialog.BUTTON_POSITIVE);
    press("1ST");
  }

  protected String transcript() {
    return ((EditText) activity.findViewById(R.id.transcript)).getText().toString();
  }
}
