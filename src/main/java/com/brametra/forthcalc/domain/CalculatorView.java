/*
 * Runs the calculator screen: it builds adapters for the main and aux stacks over the shared
 * StackMap, builds the numeric, juggling and user-defined buttons, and lays them out in a
 * ButtonGrid whose font and gap sizes depend on screen height. Button presses go to the main
 * adapter, to dialogs for STO, RCL, EVAL and clear-all, or to the undo/redo TimeMachine. The main
 * adapter reports each change back through stackChanged, which snapshots both stacks and refreshes
 * the transcript. timeMachine is only assigned in loadState, so loadState must run before any
 * checkpoint, undo, redo or pause. pause writes stacks, key states, transcript and history to the
 * file store.
 */
package com.brametra.forthcalc.domain;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brametra.fcl.Dictionary;
import com.brametra.fcl.Fcl;
import com.brametra.fcl.types.Nil;
import com.brametra.fcl.types.Obj;
import com.brametra.fcl.types.Str;
import com.brametra.forthcalc.ButtonGrid;
import com.brametra.forthcalc.NotifyingTranscript;
import com.brametra.forthcalc.R;
import com.brametra.forthcalc.StackAdapter;
import com.brametra.forthcalc.StackListener;
import com.brametra.forthcalc.SyntaxHighlighter;
import com.brametra.forthcalc.domain.actions.CustomWordListener;
import com.brametra.forthcalc.domain.actions.PressedDigit;
import com.brametra.forthcalc.domain.actions.WordButtonListener;
import com.brametra.forthcalc.domain.ports.AndroidFileStore;
import com.brametra.forthcalc.domain.ports.EvalHistory;
import com.brametra.forthcalc.domain.ports.JSonVarStore;
import com.brametra.forthcalc.domain.ports.VarStore;
import com.brametra.forthcalc.domain.timemachine.StackMemento;
import com.brametra.forthcalc.domain.timemachine.TimeMachine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static com.brametra.forthcalc.domain.ButtonStyle.ALT_STYLE;
import static com.brametra.forthcalc.domain.ButtonStyle.ARITHMETIC_STYLE;
import static com.brametra.forthcalc.domain.ButtonStyle.CLEAR_STYLE;
import static com.brametra.forthcalc.domain.ButtonStyle.DELETE_STYLE;
import static com.brametra.forthcalc.domain.ButtonStyle.ENTER_STYLE;
import static com.brametra.forthcalc.domain.ButtonStyle.JUGGLING_STYLE;
import static com.brametra.forthcalc.domain.ButtonStyle.REDO_STYLE;
import static com.brametra.forthcalc.domain.ButtonStyle.USER_BUTTON_STYLE;
import static com.brametra.forthcalc.domain.ButtonStyle.VAR_STYLE;

/**
 * Registered as the main stack adapter's StackListener in createMainStack, so the adapter can call
 * back into this view.
 */
public class CalculatorView implements StackListener {

  /**
   * Grid height in dp; added to the LCD minimum height to give the screen height the layout
   * expects.
   */
  public static final int    GRID_PREFERRED_HEIGHT = 440;
  /**
   * Preference key for whether the optional user-button row is visible; read when the buttons are
   * built and flipped by toggleExtraButtons.
   */
  public static final String EXTRA_ROW_VISIBLE = "extra_row_visible";
  /**
   * Word id of swap's alternate operation; the swap listener handles it itself and never sends it
   * to the interpreter.
   */
  public static final String TOGGLE_EXTRA_BUTTONS = "toggle-extra-buttons";
  public static final int LCD_COLOR = Color.parseColor("#B3F098");
  public static final int HIGHLIGHT_COLOR = Color.parseColor("#91A164");
  /**
   * Both ids are matched case-insensitively and lowercased before they reach mainAdapter.word.
   */
  private static final String STO = "STO";
  private static final String RCL = "RCL";

  private final NotifyingTranscript transcript;
  private final AppCompatActivity activity;
  private final StackMap stacks;
  private final StackAdapter mainAdapter;
  private final StackAdapter auxAdapter;
  private final Fcl fcl;
  private final EvalHistory evalHistory;
  private final AndroidFileStore fileStore;
  private final VarStore varStore;
  private final SharedPreferences preferences;
  /**
   * Mutable list holding numeric, then juggling, then user buttons; given to the grid and walked
   * by toggleExtraButtons and switchAltKeys.
   */
  private final List<CalcButton> buttons;
  private final ButtonGrid grid;
  /**
   * Built over the user-defined buttons only, so only those keys' states are saved and restored.
   */
  private final KeyStateStore keyStateStore;
  /**
   * Not final because it is created in loadState from persisted history, not in the constructor.
   */
  private TimeMachine timeMachine;

  /**
   * Construction order matters: both adapters must exist before the button factories run, because
   * every listener captures mainAdapter. createNumeric must return a growable list, because the
   * juggling and user buttons are appended to it.
   */
  public CalculatorView(final AppCompatActivity activity, final StackMap stacks, final Fcl fcl,
                        final NotifyingTranscript transcript, final SharedPreferences preferences) {
    this.activity            = activity;
    this.stacks              = stacks;
    this.fileStore           = new AndroidFileStore(activity);
    this.fcl                 = fcl;
    this.transcript          = transcript;
    this.preferences         = preferences;
    // Uses fileStore, so fileStore has to be assigned first.
    this.evalHistory = new EvalHistory(fileStore);
    // Passes this as a listener before the constructor has finished, so stackChanged must not be
    // triggered until loadState has created timeMachine.
    this.mainAdapter = createMainStack(activity, stacks, fcl);
    this.auxAdapter  = createAuxStack(activity, stacks, fcl);
    this.varStore = new JSonVarStore(fileStore);
    this.buttons = createNumeric();
    // The preference is read once here to set the optional buttons' starting hidden state; after
    // that toggleExtraButtons keeps the two in step.
    final List<CalcButton> userButtons = createUserDefined(preferences.getBoolean
        (EXTRA_ROW_VISIBLE, false));
    // Juggling buttons are added before the user buttons, so the user row comes last in the list
    // handed to the grid.
    buttons.addAll(createJuggling());
    buttons.addAll(userButtons);
    this.grid = new ButtonGrid(activity.findViewById(R.id.num_bar), activity, buttons,
        buttonFontSize(activity), buttonGapSize(activity));
    // Logs the measured and expected heights with the chosen sizes, which helps when tuning the
    // size thresholds.
    logDimensions(activity);
    this.keyStateStore = new KeyStateStore(userButtons);
    ((EditText)activity.findViewById(R.id.transcript)).setMovementMethod(new ScrollingMovementMethod());
  }

  private void logDimensions(final AppCompatActivity activity) {
    Log.i("SC", "Screen height: " + screenHeightDp(activity) + " expectedHeight: " +
        expectedHeightDp(activity) + " chosen font size: " + buttonFontSize(activity) +
        " chosen gap size: " + buttonGapSize(activity));
  }

  /**
   * Uses tight 5 gaps when the screen is shorter than the expected layout height, otherwise 10.
   */
  private int buttonGapSize(final AppCompatActivity activity) {
    return screenHeightDp(activity) < expectedHeightDp(activity) ? 5 : 10;
  }

  /**
   * Picks the size from the spare height. Example: if the LCD minimum is 160dp, the expected
   * height is 600dp. A 590dp screen gives 12, a 610dp screen (10dp spare, under 25) gives 16, and
   * a 640dp screen gives 20.
   */
  private int buttonFontSize(final AppCompatActivity activity) {
    final float screenHeightDp   = screenHeightDp(activity);
    final float expectedHeightDp = expectedHeightDp(activity);
    if (screenHeightDp < expectedHeightDp) {
      return 12;
    }
    else if ((screenHeightDp - expectedHeightDp) < 25) {
      return 16;
    }
    else {
      return 20;
    }
  }

  /**
   * getDimension returns pixels, so dividing by density turns the LCD minimum into dp before the
   * grid height is added.
   */
  private float expectedHeightDp(final AppCompatActivity activity) {
    return activity.getResources().getDimension(R.dimen.lcd_min_height) /
        activity.getResources().getDisplayMetrics().density +
        GRID_PREFERRED_HEIGHT;
  }

  /**
   * Converts the pixel height to dp; for example, 1920 px at density 3 is 640 dp.
   */
  private float screenHeightDp(final AppCompatActivity activity) {
    final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
    return dm.heightPixels / dm.density;
  }

  private StackAdapter createMainStack(final AppCompatActivity activity, final StackMap stacks,
                                       final Fcl fcl) {
    // The main stack adapter gets this view as its listener, so its changes produce checkpoints
    // and transcript refreshes.
    final RecyclerView mainStackView = activity.findViewById(R.id.stack1);
    final StackAdapter mainAdapter   = new StackAdapter(stacks, StackType.MAIN, fcl, activity,
        transcript, this);
    mainStackView.setAdapter(mainAdapter);
    setupStackView(mainStackView);
    return mainAdapter;
  }

  private StackAdapter createAuxStack(final AppCompatActivity activity, final StackMap stacks,
                                      final Fcl fcl) {
    final RecyclerView auxStackView = activity.findViewById(R.id.stack2);
    // The aux adapter gets StackListener.NONE, so only the main adapter reports through
    // stackChanged.
    final StackAdapter auxAdapter   = new StackAdapter(stacks, StackType.AUX, fcl, activity,
        transcript, StackListener.NONE);
    auxStackView.setAdapter(auxAdapter);
    setupStackView(auxStackView);
    return auxAdapter;
  }

  /**
   * Custom definitions are loaded into the shared listener before the buttons are built. Each
   * button holds a first operation and an alternate one. Entries with configured(false) are
   * placeholders until the user assigns a word. u9 to u12 are optional, and they start hidden
   * unless the extra-row preference is set. The returned list is fixed-size, and it is only read:
   * it is copied into buttons and handed to KeyStateStore.
   */
  private List<CalcButton> createUserDefined(final boolean extraRowVisible) {
    final CustomWordListener listener = new CustomWordListener(activity, mainAdapter, this, fcl,
        transcript);
    listener.loadCustomDefinitions();
    return Arrays.asList(
        CalcButton.with().id("u1")
            .operation(Operation.with().title("U1").defaultTitle("U1").arity(0).configured(false).build())
            .operation(Operation.with().title("\ud835\udf0b").defaultTitle("U5").wordId("pi").arity(0).build())
            .style(USER_BUTTON_STYLE).listener(listener).build(),
        CalcButton.with().id("u2")
            .operation(Operation.with().title("U2").defaultTitle("U2").arity(0).configured(false).build())
            .operation(Operation.with().wordId("sin").defaultTitle("U6").arity(1).build())
            .style(USER_BUTTON_STYLE).listener(listener).build(),
        CalcButton.with().id("u3")
            .operation(Operation.with().title("U3").defaultTitle("U3").arity(0).configured(false).build())
            .operation(Operation.with().wordId("cos").defaultTitle("U7").arity(1).build())
            .style(USER_BUTTON_STYLE).listener(listener).build(),
        CalcButton.with().id("u4")
            .operation(Operation.with().wordId("help").defaultTitle("U4").arity(0).build())
            .operation(Operation.with().wordId("tan").defaultTitle("U8").arity(1).build())
            .style(USER_BUTTON_STYLE).listener(listener).build(),
        CalcButton.with().id("u9")
            .operation(Operation.with().title("U9").defaultTitle("U9").arity(0).configured(false).build())
            .operation(Operation.with().title("U13").defaultTitle("U13").arity(0).configured(false).build())
            .style(USER_BUTTON_STYLE).listener(listener).optional(true).hidden(!extraRowVisible).build(),
        CalcButton.with().id("u10")
            .operation(Operation.with().title("U10").defaultTitle("U10").arity(0).configured(false).build())
            .operation(Operation.with().title("U14").defaultTitle("U14").arity(0).configured(false).build())
            .style(USER_BUTTON_STYLE).listener(listener).optional(true).hidden(!extraRowVisible).build(),
        CalcButton.with().id("u11")
            .operation(Operation.with().title("U11").defaultTitle("U11").arity(0).configured(false).build())
            .operation(Operation.with().title("U15").defaultTitle("U15").arity(0).configured(false).build())
            .style(USER_BUTTON_STYLE).listener(listener).optional(true).hidden(!extraRowVisible ).build(),
        CalcButton.with().id("u12")
            .operation(Operation.with().title("U12").defaultTitle("U12").arity(0).configured(false).build())
            .operation(Operation.with().title("U16").defaultTitle("U16").arity(0).configured(false).build())
            .style(USER_BUTTON_STYLE).listener(listener).optional(true).hidden(!extraRowVisible).build()
    );
  }

  /**
   * All buttons share one WordButtonListener. The swap, STO and RCL buttons wrap it to catch their
   * special word ids and pass every other operation through to it.
   */
  private List<CalcButton> createJuggling() {
    final WordButtonListener wordListener = new WordButtonListener(mainAdapter);
    return Arrays.asList(
        CalcButton.with()
            .operation(Operation.with().wordId("dup").arity(1).build())
            .operation(Operation.with().wordId("tuck").arity(2).build())
            .style(JUGGLING_STYLE).listener(wordListener).build(),
        CalcButton.with()
            .operation(Operation.with().wordId("drop").arity(1).build())
            .operation(Operation.with().wordId("nip").arity(2).build())
            .style(JUGGLING_STYLE).listener(wordListener).build(),
        CalcButton.with()
            .operation(Operation.with().wordId("swap").arity(2).build())
            .operation(Operation.with().wordId(TOGGLE_EXTRA_BUTTONS).title(showExtraTitle()).arity(0).build())
            .style(JUGGLING_STYLE).listener(new PressAdapter() {
          @Override
          public void pressedMain(final CalcButton button) {
            // Tests the current operation's word id, because the alt state decides whether swap or
            // the toggle is active.
            if (TOGGLE_EXTRA_BUTTONS.equals(button.operation().wordId())) {
              toggleExtraButtons();
              // The title is refreshed after the toggle so that it reads from the already-updated
              // preference, and before the grid is rebuilt so that the new title shows.
              button.title(showExtraTitle());
              grid.recreate();
            }
            else {
              wordListener.pressedMain(button);
            }
          }
        }).build(),
        CalcButton.with()
            .operation(Operation.with().wordId(STO).arity(1).build())
            .operation(Operation.with().wordId("sqrt").arity(1).build())
            .style(VAR_STYLE).listener(new PressAdapter() {
          @Override
          public void pressedMain(final CalcButton button) {
            // Only the STO operation opens the variable dialog; sqrt, on the same key, goes to the
            // interpreter.
            if (STO.equalsIgnoreCase(button.operation().wordId())) {
              storeFetchVariable(button.operation());
            }
            else {
              wordListener.pressedMain(button);
            }
          }
        }).build(),
        CalcButton.with()
            .operation(Operation.with().wordId("rot").arity(3).build())
            .operation(Operation.with().wordId(">list*").title(">LST").arity(-1).build())
            .style(JUGGLING_STYLE).listener(wordListener).build(),
        CalcButton.with()
            .operation(Operation.with().wordId("-rot").arity(3).build())
            .operation(Operation.with().wordId("peel").arity(1).build())
            .style(JUGGLING_STYLE).listener(wordListener).build(),
        CalcButton.with()
            .operation(Operation.with().wordId("over").arity(2).build())
            .operation(Operation.with().wordId("flatten").title("FLTN").arity(1).build())
            .style(JUGGLING_STYLE).listener(wordListener).build(),
        CalcButton.with()
            .operation(Operation.with().wordId(RCL).arity(0).build())
            .operation(Operation.with().wordId("round").arity(1).build())
            .style(VAR_STYLE).listener(new PressAdapter() {
          @Override
          public void pressedMain(final CalcButton button) {
            // Same split as the STO key: RCL opens the dialog and round goes to the interpreter.
            if (RCL.equalsIgnoreCase(button.operation().wordId())) {
              storeFetchVariable(button.operation());
            }
            else {
              wordListener.pressedMain(button);
            }
          }
        }).build()
    );
  }

  /**
   * Shows LESS when the extra row is visible and MORE when it is hidden, so the label names what a
   * press will do.
   */
  private String showExtraTitle() {
    return preferences.getBoolean(EXTRA_ROW_VISIBLE, false) ? "LESS" : "MORE";
  }

  /**
   * Flips each optional button separately, then inverts the preference. Example: preference false
   * means the buttons start hidden; one toggle shows them and stores true. The two stay in step
   * because the constructor sets hidden to the inverse of the preference.
   */
  private void toggleExtraButtons() {
    for (final CalcButton button : buttons) {
      if (button.isOptional()) {
        button.hide(!button.isHidden());
      }
    }
    final boolean newValue = !preferences.getBoolean(EXTRA_ROW_VISIBLE, false);
    preferences.edit().putBoolean(EXTRA_ROW_VISIBLE, newValue).apply();
  }

  private void storeFetchVariable(final Operation op) {
    // Checks that the stack holds enough items first. STO has arity 1, so it needs a value to
    // store; RCL has arity 0, so it always gets through.
    if (mainAdapter.getItemCount() < op.arity()) {
      return;
    }
    final LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    final MultiAutoCompleteTextView editTxt = new MultiAutoCompleteTextView(activity);
    editTxt.setTokenizer(new AutoCompleteTokenizer());
    // Turns off keyboard suggestions so the dropdown of stored variable names is the only
    // completion shown.
    editTxt.setInputType(editTxt.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    editTxt.setAdapter(new ArrayAdapter<>(activity,
        android.R.layout.select_dialog_item,
        varStore.varNames()));
    // A threshold of 0, together with the touch listener, shows the stored names even before
    // anything is typed.
    editTxt.setThreshold(0);
    layout.addView(editTxt);
    editTxt.setOnTouchListener((v, event) -> {
      editTxt.showDropDown();
      // Returning false lets the touch carry on to normal handling, such as focus and cursor
      // placement.
      return false;
    });
    new AlertDialog.Builder(activity, R.style.CalcDlgStyle)
        .setPositiveButton(R.string.ok, (dlg,
                                         i) -> {
          // Empty input does nothing. The text is trimmed only after the length check, so a
          // whitespace-only entry is pushed as an empty name.
          if (editTxt.getText().length() > 0) {
            // The name is pushed last so it sits on top, above the value. This matches sto() and
            // rcl(), which pop the name first.
            mainAdapter.push(new Str(editTxt.getText().toString().trim()));
            mainAdapter.word(op.wordId().toLowerCase(), op.arity());
            refreshTranscript();
          }
        })
        .setNegativeButton(R.string.dlg_cancel, (dlg,
                                                 i) -> {
        })
        .setCancelable(true).setMessage(op.wordId().equalsIgnoreCase(STO) ? R.string.dlg_sto_msg :
            R.string.dlg_rcl_msg)
        .setView(layout).create().show();
  }

  /**
   * Returns an ArrayList rather than the fixed-size Arrays.asList view, because the constructor
   * appends more buttons to it. Digit keys have a single operation and all share one PressedDigit
   * listener.
   */
  private List<CalcButton> createNumeric() {
    final PressedDigit digitListener = new PressedDigit(mainAdapter);
    final WordButtonListener wordListener = new WordButtonListener(mainAdapter);
    return new ArrayList<>(Arrays.asList(
        CalcButton.with()
            .operation(Operation.with().wordId("7").arity(0).build())
            .listener(digitListener).build(),
        CalcButton.with()
            .operation(Operation.with().wordId("8").arity(0).build())
            .listener(digitListener).build(),
        CalcButton.with()
            .operation(Operation.with().wordId("9").arity(0).build())
            .listener(digitListener).build(),
        CalcButton.with()
            .operation(Operation.with().wordId("+").arity(2).build())
            .operation(Operation.with().wordId("sum*").title("SUM").arity(1).build())
            .style(ARITHMETIC_STYLE).listener(wordListener).build(),

        CalcButton.with()
            .operation(Operation.with().wordId("4").arity(0).build())
            .listener(digitListener).build(),
        CalcButton.with()
            .operation(Operation.with().wordId("5").arity(0).build())
            .listener(digitListener).build(),
        CalcButton.with()
            .operation(Operation.with().wordId("6").arity(0).build())
            .listener(digitListener).build(),
        CalcButton.with()
            .operation(Operation.with().wordId("-").arity(2).build())
            .operation(Operation.with().wordId("pow").arity(2).build())
            .style(ARITHMETIC_STYLE).listener(wordListener).build(),

        CalcButton.with()
            .operation(Operation.with().wordId("1").arity(0).build())
            .listener(digitListener).build(),
        CalcButton.with()
            .operation(Operation.with().wordId("2").arity(0).build())
            .listener(digitListener).build(),
        CalcButton.with()
            .operation(Operation.with().wordId("3").arity(0).build())
            .listener(digitListener).build(),
        CalcButton.with()
            .operation(Operation.with().wordId("*").arity(2).build())
            .operation(Operation.with().wordId("prod*").title("PROD").arity(1).build())
            .style(ARITHMETIC_STYLE).listener(wordListener).build(),

        CalcButton.with()
            .operation(Operation.with().wordId("0").arity(0).build())
            .listener(digitListener).build(),
        CalcButton.with()
            .operation(Operation.with().wordId(".").arity(0).build())
            .listener(digitListener).build(),
        CalcButton.with()
            .operation(Operation.with().wordId("ENT").arity(0).build())
            .style(ENTER_STYLE).listener(new PressAdapter() {
          @Override
          public void pressedMain(final CalcButton button) {
            // ENT has no alternate operation, so every press goes to enter().
            mainAdapter.enter();
          }
        }).build(),
        CalcButton.with()
            .operation(Operation.with().wordId("/").arity(2).build())
            .operation(Operation.with().wordId("percent").title("%").arity(2).build())
            .style(ARITHMETIC_STYLE).listener(wordListener).build(),

        CalcButton.with()
            .operation(Operation.with().wordId("CLR").arity(0).build())
            .operation(Operation.with().wordId("EVAL").arity(0).build())
            .style(CLEAR_STYLE).listener(new PressAdapter() {
          @Override
          public void pressedMain(final CalcButton button) {
            // Branches on the current operation's title, because CLR and EVAL share one key and
            // alt mode decides which is active.
            if (button.operation().title().equalsIgnoreCase("CLR")) {
              clearAll();
            }
            else {
              evalInput();
            }
          }
        }).build(),
        CalcButton.with()
            .operation(Operation.with().wordId("2nd").arity(0).build())
            .operation(Operation.with().wordId("1st").arity(0).build())
            .style(ALT_STYLE).listener(new PressAdapter() {
          @Override
          public void pressedMain(final CalcButton button) {
            // The 2nd/1st key flips every button's operation at once and then rebuilds the grid so
            // the new labels show.
            altSwitch();
          }
        }).build(),
        CalcButton.with()
            .operation(Operation.with().wordId("DEL").arity(0).build())
            .operation(Operation.with().wordId("UNDO").arity(0).build())
            .style(DELETE_STYLE).listener(new PressAdapter() {
          @Override
          public void pressedMain(final CalcButton button) {
            if (button.operation().title().equalsIgnoreCase("DEL")) {
              mainAdapter.backspace();
            }
            else {
              // Undo restores a snapshot taken by StackMemento.of(stacks), which covers both
              // stacks, so both adapters are refreshed afterwards.
              timeMachine.back();
              mainAdapter.notifyDataSetChanged();
              auxAdapter.notifyDataSetChanged();
            }
          }
        }).build(),
        CalcButton.with()
            .operation(Operation.with().wordId("neg").arity(1).build())
            .operation(Operation.with().wordId("REDO").arity(0).build())
            .style(REDO_STYLE).listener(new PressAdapter() {
          @Override
          public void pressedMain(final CalcButton button) {
            // Compared case-insensitively, because the word id is lowercase neg.
            if (button.operation().title().equalsIgnoreCase("NEG")) {
              wordListener.pressedMain(button);
            }
            else {
              // Redo moves forward in the same history as undo and refreshes both stacks for the
              // same reason.
              timeMachine.forward();
              mainAdapter.notifyDataSetChanged();
              auxAdapter.notifyDataSetChanged();
            }
          }
        }).build()));
  }

  /**
   * Opens a script dialog. Its completions come from the interpreter's word list filtered with
   * NO_IMPLS, and its spinner chooses the eval mode. The spinner's position is passed to
   * evalScript as it is.
   */
  private void evalInput() {
    final LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    final Spinner spinner = new Spinner(activity);
    spinner.setAdapter(ArrayAdapter.createFromResource(
        activity,
        R.array.eval_mode, R.layout.support_simple_spinner_dropdown_item));
    spinner.setSelection(0);
    final MultiAutoCompleteTextView editText = new MultiAutoCompleteTextView(activity);
    editText.addTextChangedListener(new SyntaxHighlighter());
    editText.setTokenizer(new AutoCompleteTokenizer());
    editText.setMinLines(2);
    editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    editText.setAdapter(new ArrayAdapter<>(activity,
        android.R.layout.select_dialog_item,
        new ArrayList<>(fcl.wordList(Dictionary.Filter.NO_IMPLS))));
    layout.addView(editText);
    layout.addView(spinner);
    // Pre-fills the first entry returned by the history, if there is any.
    final String[] savedScripts = evalHistory.load();
    if (savedScripts != null && savedScripts.length > 0) {
      editText.setText(savedScripts[0]);
    }
    final AlertDialog evalDlg = new AlertDialog.Builder(activity, R.style.CalcDlgStyle)
        .setPositiveButton(R.string.ok, (dlg,
                                         i) -> {
          if (editText.getText().length() > 0) {
            final String script = editText.getText().toString();
            // The script is saved to history before it is evaluated, so it is there to pre-fill
            // the next time the dialog opens.
            evalHistory.save(script);
            mainAdapter.evalScript(script, spinner.getSelectedItemPosition());
            refreshTranscript();
          }
        })
        .setNegativeButton(R.string.dlg_cancel, (dlg,
                                                 i) -> {
        })
        .setCancelable(true).setMessage(R.string.dlg_eval_title).setView(layout).create();
    // Focus is requested before the dialog is shown, so the editor is active as soon as the dialog
    // appears.
    editText.requestFocus();
    evalDlg.show();
  }

  private void refreshTranscript() {
    final EditText transcriptView = activity.findViewById(R.id.transcript);
    transcriptView.setText(transcript.content());
    // Scrolls to the bottom: getLineTop(lineCount) is where the text ends, minus the view height.
    // Example: 2000 px of text in a 600 px view scrolls to 1400; 400 px of text gives -200, which
    // is clamped to 0.
    transcriptView.scrollTo(0, Math.max(transcriptView.getLayout().getLineTop(transcriptView
        .getLineCount()) - transcriptView.getHeight(), 0));
  }

  private void altSwitch() {
    switchAltKeys(buttons);
    grid.recreate();
  }

  private void switchAltKeys(final List<CalcButton> buttons) {
    for (final CalcButton button : buttons) {
      button.switchAlt();
    }
  }

  /**
   * Asks which parts to clear. Both stacks are checked by default; variables are not.
   */
  private void clearAll() {
    final CheckBox cb1 = new CheckBox(activity);
    final CheckBox cb2 = new CheckBox(activity);
    final CheckBox cb3 = new CheckBox(activity);
    cb1.setText(R.string.stack1_check);
    cb1.setChecked(true);
    cb2.setText(R.string.stack2_check);
    cb2.setChecked(true);
    cb3.setText(R.string.vars_check);
    cb3.setChecked(false);
    final LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(cb1);
    layout.addView(cb2);
    layout.addView(cb3);
    new AlertDialog.Builder(activity, R.style.CalcDlgStyle)
        .setPositiveButton(R.string.dlg_yes, (d, w) -> {
          // A checkpoint is taken only if a non-empty stack was actually cleared, so no history
          // entry is recorded when nothing changed.
          boolean clearedOne = false;
          if (cb1.isChecked() && mainAdapter.getItemCount() != 0) {
            mainAdapter.clear();
            clearedOne = true;
          }
          if (cb2.isChecked() && auxAdapter.getItemCount() != 0) {
            auxAdapter.clear();
            clearedOne = true;
          }
          if (clearedOne) {
            checkPoint();
          }
          // Variables are cleared after the checkpoint and are not part of the stack snapshot, so
          // undo does not bring them back.
          if (cb3.isChecked()) {
            varStore.clear();
          }
        })
        .setNegativeButton(R.string.dlg_no, (d, w) -> {
        })
        .setCancelable(true).setMessage(R.string.dlg_clear_all).setView(layout)
        .create().show();
  }

  private void setupStackView(final RecyclerView stackView) {
    // A non-reversed vertical list, so items run top to bottom in adapter order.
    stackView.setLayoutManager(new LinearLayoutManager(stackView.getContext(),
        RecyclerView.VERTICAL, false));
    stackView.setHasFixedSize(true);
    stackView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
  }

  /**
   * Returns early when both stacks are empty. The flag lets a caller leave out the checkpoint, for
   * example when it takes one itself.
   */
  public void exchange(final boolean checkPoint) {
    if (allEmpty()) {
      return;
    }
    mainAdapter.switchType(auxAdapter);
    if (checkPoint) {
      checkPoint();
    }
  }

  /**
   * Returns early, with no checkpoint, when the aux stack is empty.
   */
  public void moveFromAux(final boolean checkPoint) {
    if (auxAdapter.getItemCount() == 0) {
      return;
    }
    auxAdapter.moveTo(mainAdapter);
    if (checkPoint) {
      checkPoint();
    }
  }

  /**
   * Returns early, with no checkpoint, when the main stack is empty.
   */
  public void moveToAux(final boolean checkPoint) {
    if (mainAdapter.getItemCount() == 0) {
      return;
    }
    mainAdapter.moveTo(auxAdapter);
    if (checkPoint) {
      checkPoint();
    }
  }

  /**
   * Flips the aux stack between VISIBLE and GONE and returns true when it is now visible.
   */
  public boolean toggleAux() {
    final View aux = activity.findViewById(R.id.stack2);
    if (aux.getVisibility() == View.VISIBLE) {
      aux.setVisibility(View.GONE);
      return false;
    }
    else {
      aux.setVisibility(View.VISIBLE);
      return true;
    }
  }

  /**
   * Needs loadState to have run first, because timeMachine is only created there.
   */
  public void pause() {
    stacks.save(fileStore);
    keyStateStore.save(fileStore);
    transcript.save(fileStore);
    timeMachine.save(fileStore);
  }

  public void loadState() {
    // Stacks are loaded first because TimeMachine.load takes the loaded stacks.
    stacks.load(fileStore);
    this.timeMachine = TimeMachine.load(fileStore, stacks);
    // An empty history is seeded with the current stacks, so the first undo has a state to return
    // to.
    if (timeMachine.size() == 0) {
      checkPoint();
    }
    keyStateStore.load(fileStore);
    // The grid is rebuilt after the key states are restored, so the restored user buttons are what
    // gets shown.
    grid.recreate();
  }

  /**
   * Passes the reconfiguration to the grid, which holds the button list.
   */
  public void reconfigureButtons(final String id, final String wordId, final String title,
                                 final int arity,
                                 final String category) {
    grid.reconfigureButton(id, wordId, title, arity, category);
  }

  /**
   * The set holds the custom definition ids that still exist; the grid uses it to remove buttons
   * for deleted ones.
   */
  public void removeDeletedCustomButtons(final Set<String> definitionIds) {
    grid.removeDeletedCustomButtons(definitionIds);
  }

  public void reconfigureArity(final List<Definition> items) {
    grid.reconfigureArity(items);
  }

  /**
   * The transcript replaces the LCD area. Its error state is cleared only after the text has been
   * shown.
   */
  public void showTranscript() {
    activity.findViewById(R.id.layout_lcd).setVisibility(View.INVISIBLE);
    activity.findViewById(R.id.transcript_layout).setVisibility(View.VISIBLE);
    refreshTranscript();
    transcript.clearError();
  }

  public void hideTranscript() {
    activity.findViewById(R.id.transcript_layout).setVisibility(View.INVISIBLE);
    activity.findViewById(R.id.layout_lcd).setVisibility(View.VISIBLE);
  }

  /**
   * Empties the transcript and redraws it, so the view does not keep showing old text.
   */
  public void clearTranscript() {
    transcript.clear();
    refreshTranscript();
  }

  /**
   * Called by the main adapter after each change. It records a checkpoint and then redraws the
   * transcript.
   */
  @Override
  public void stackChanged() {
    checkPoint();
    refreshTranscript();
  }

  /**
   * Snapshots both stacks together, so undo and redo always restore main and aux as a pair.
   */
  private void checkPoint() {
    timeMachine.checkPoint(StackMemento.of(stacks));
  }

  private boolean allEmpty() {
    return mainAdapter.getItemCount() == 0 && auxAdapter.getItemCount() == 0;
  }

  public void hideAux() {
    activity.findViewById(R.id.stack2).setVisibility(View.GONE);
  }

  public void sto() {
    // Pops the name from the top, then pops the value under it, so at least two items must be on
    // the stack.
    final String varName = mainAdapter.pop().asStr().value();
    final Obj obj = mainAdapter.pop();
    varStore.save(varName, obj);
  }

  public void rcl() {
    final String   varName = mainAdapter.pop().asStr().value();
    // Loads the whole variable map and looks up the name. An unknown name pushes Nil instead of
    // null.
    final Obj obj = varStore.load().get(varName);
    mainAdapter.push(obj == null ? Nil.INSTANCE : obj);
  }
}
