/*
 * Drives MainActivity through AppTest's helpers as a user would, with taps, long presses, swipes,
 * dialogs and restarts, then checks the main and aux stacks, key titles, the transcript panel and
 * started activities. Several tests restart part-way to check what persists: both stacks, undo and
 * redo history, the extra key row, the aux stack's visibility and the transcript. Touches are
 * built as MotionEvents, and the main looper is idled so posted work runs before each assertion.
 */
package com.brametra.forthcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

public class MainActivityTest extends AppTest {

  /**
   * A horizontal drag at y 200: a down event, four moves at fifths of the distance 10 ms apart,
   * then an up at 50 ms; 100 to 600 passes 200, 300, 400 and 500.
   */
  private void swipe(float fromX, float toX) {
    long t = SystemClock.uptimeMillis();
    float y = 200;
    activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
    for (int i = 1; i <= 4; i++) {
      activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
          fromX + (toX - fromX) * i / 5, y, 0));
    }
    activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
    ShadowLooper.idleMainLooper();
  }

  private int bellIcon() {
    ImageButton bell = activity.findViewById(R.id.show_ts_button);
    // The bell's state is read from the drawable resource it was created from.
    return shadowOf(bell.getDrawable()).getCreatedFromResId();
  }

  @Test
  public void startsWithItsKeys() {
    for (String title : new String[] {"7", "ENT", "+", "DUP", "STO", "2ND", "DEL", "NEG", "HELP", "U1"}) {
      assertNotNull(title, key(title));
    }
    // U9 appears only after MORE.
    assertNull(key("U9"));
  }

  @Test
  public void digitsFillTheInputLineAndEnterPushesIt() {
    // The second dot is ignored, so ENT pushes 12.5; before that main is empty, yet the adapter
    // shows one row, the line being typed.
    press("1", "2", ".", "5", ".");
    assertEquals(List.of(), main());
    assertEquals(1, stack1().getAdapter().getItemCount());
    press("ENT");
    assertEquals(List.of("12.5"), main());
    hold("7");
    press("ENT");
    assertEquals("a held digit key still types", List.of("12.5", "7"), main());
  }

  /** Holds a key down for two seconds, a long press, and releases it. */
  private void hold(String title) {
    Button b = key(title);
    long t = SystemClock.uptimeMillis();
    b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
    // Idling two seconds with the key down lets the long-press timeout fire before the release.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    b.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 5, 5, 0));
    ShadowLooper.idleMainLooper();
  }

  private androidx.recyclerview.widget.RecyclerView stack1() {
    return activity.findViewById(R.id.stack1);
  }

  @Test
  public void delDeletesATypedCharacterOrPullsTheTopBack() {
    press("1", "2", "DEL", "ENT");
    assertEquals(List.of("1"), main());
    enter("345");
    // With nothing typed, DEL pulls 345 back into the input line, DEL then drops its 5, and ENT
    // pushes 34.
    press("DEL");
    assertEquals(List.of("1"), main());
    press("DEL", "ENT");
    assertEquals(List.of("1", "34"), main());
  }

  @Test
  public void arithmeticKeys() {
    enter("7", "2");
    press("-");
    assertEquals(List.of("5"), main());
    enter("2");
    press("/", "NEG");
    assertEquals(List.of("-2.5"), main());
    press("+");
    assertEquals("a key with too few items does nothing", List.of("-2.5"), main());
    enter("3", "4");
    // SUM adds the whole stack: -2.5 + 3 + 4 = 4.5.
    press("2ND", "SUM", "1ST");
    assertEquals(List.of("4.5"), main());
    enter("2");
    // 4.5 squared is dropped at once, leaving the stack empty for the percent case: 20 % of 50
    // gives 10.
    press("2ND", "POW", "1ST", "DROP");
    enter("20", "50");
    press("2ND", "%", "1ST");
    assertEquals(List.of("10"), main());
    enter("3");
    press("2ND", "PROD", "1ST");
    assertEquals(List.of("30"), main());
  }

  @Test
  public void secondSwitchesEveryKey() {
    press("2ND");
    for (String title : new String[] {"SUM", "POW", "PROD", "%", "EVAL", "1ST", "UNDO", "REDO", "TUCK",
        "NIP", "MORE", "SQRT", ">LST", "PEEL", "FLTN", "ROUND", "SIN"}) {
      assertNotNull(title, key(title));
    }
    assertNull(key("+"));
    press("1ST");
    assertNotNull(key("+"));
  }

  @Test
  public void stackKeys() {
    enter("1", "2", "3");
    press("ROT");
    assertEquals(List.of("2", "3", "1"), main());
    press("-ROT");
    assertEquals(List.of("1", "2", "3"), main());
    press("SWAP", "OVER", "DUP");
    assertEquals(List.of("1", "3", "2", "3", "3"), main());
    // DROP leaves 1 3 2 3, NIP removes the 2, and TUCK copies the top 3 below the second, giving 1
    // 3 3 3.
    press("DROP", "2ND", "NIP", "TUCK", "1ST");
    assertEquals(List.of("1", "3", "3", "3"), main());
    press("2ND", ">LST");
    assertEquals(List.of("[ 1 3 3 3 ]"), main());
    press("PEEL", "1ST", "DROP", "DROP", "DROP", "DROP");
    enter("2");
    // The square root of 2 rounds to 1.
    press("2ND", "SQRT", "ROUND", "1ST");
    assertEquals(List.of("1"), main());
    eval("[ 1 [ 2 ] ]", 1);
    press("2ND", "FLTN", "1ST");
    assertEquals(List.of("1", "[ 1 2 ]"), main());
  }

  @Test
  public void moreShowsTheExtraUserKeysAcrossRestarts() {
    // The extra row adds U9 through at least U12 and is still shown after a restart.
    press("2ND", "MORE", "1ST");
    assertNotNull(key("U9"));
    assertNotNull(key("U12"));
    restart();
    assertNotNull(key("U9"));
    press("2ND", "LESS", "1ST");
    assertNull(key("U9"));
  }

  @Test
  public void moreReadsLessWhileTheExtraRowShows() {
    // While 2ND is active, the same key toggles between MORE and LESS, and the row follows it.
    press("2ND", "MORE");
    assertNotNull(key("U13"));
    press("LESS");
    assertNull(key("U13"));
    assertNotNull(key("MORE"));
  }

  @Test
  public void stoAndRclKeepValuesByName() {
    enter("42");
    // STO pops 42 and files it under the name typed into the dialog.
    press("STO");
    answer("answer", DialogInterface.BUTTON_POSITIVE);
    assertEquals(List.of(), main());
    press("RCL");
    answer("answer", DialogInterface.BUTTON_POSITIVE);
    press("RCL");
    // An unknown name recalls nil instead of failing.
    answer("unknown", DialogInterface.BUTTON_POSITIVE);
    assertEquals(List.of("42", "nil"), main());
    assertTrue(new java.io.File(activity.getFilesDir(), "var.json").exists());
  }

  @Test
  public void undoAndRedoAcrossRestarts() {
    enter("1", "2");
    press("+");
    press("2ND", "UNDO");
    assertEquals(List.of("1", "2"), main());
    // The second UNDO takes back the entry of 2 as well.
    press("UNDO");
    assertEquals(List.of("1"), main());
    press("REDO");
    assertEquals(List.of("1", "2"), main());
    press("1ST");
    restart();
    // The redo history outlives the restart, so REDO reapplies the + and leaves 3.
    press("2ND", "REDO");
    assertEquals(List.of("3"), main());
  }

  @Test
  public void undoTakesAPutBack() {
    eval("#[ 'a' 1 ]#", 1);
    eval("'b' 2 put", 1);
    press("2ND", "UNDO");
    assertEquals(List.of("#[ 'a' 1 ]#"), main());
    press("REDO");
    assertEquals(List.of("#[ 'a' 1 'b' 2 ]#"), main());
  }

  @Test
  public void clrClearsTheChosenParts() {
    enter("5");
    press("STO");
    answer("v", DialogInterface.BUTTON_POSITIVE);
    enter("1", "2");
    // The swipe moves 2 onto aux so that the clear is seen to empty both stacks.
    swipe(100, 600);
    press("CLR");
    LinearLayout layout = (LinearLayout) find(dialog().getWindow().getDecorView(), CheckBox.class).getParent();
    ((CheckBox) layout.getChildAt(2)).setChecked(true);
    answer(null, DialogInterface.BUTTON_POSITIVE);
    assertEquals(List.of(), main());
    assertEquals(List.of(), aux());
    press("RCL");
    answer("v", DialogInterface.BUTTON_POSITIVE);
    assertEquals(List.of("nil"), main());
  }

  @Test
  public void evalCompilesOrInterpretsAndOffersTheLastScript() {
    // Mode 0 compiles the script, so do-loop and if work outside a definition; in mode 1 the same
    // if is rejected.
    eval("3 0 do i loop 1 if 'yes' then", 0);
    assertEquals(List.of("0", "1", "2", "'yes'"), main());
    eval(": sq dup * ; 5 sq", 1);
    assertEquals(List.of("0", "1", "2", "'yes'", "25"), main());
    eval("1 if 2 then", 1);
    assertTrue(transcript(), transcript().contains("inside a definition"));
    press("2ND", "EVAL");
    // The dialog reopens holding the last script, even one that failed.
    assertEquals("1 if 2 then", find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
  }

  @Test
  public void auxStackSwipesSwitchAndHide() {
    enter("1", "2");
    swipe(100, 600);
    assertEquals(List.of("1"), main());
    assertEquals(List.of("2"), aux());
    view("SWITCH").performClick();
    assertEquals(List.of("2"), main());
    assertEquals(List.of("1"), aux());
    swipe(600, 100);
    // The left swipe moves aux's 1 back on top of main's 2 and hides the aux stack.
    assertEquals(List.of("2", "1"), main());
    View auxView = activity.findViewById(R.id.stack2);
    assertEquals(View.GONE, auxView.getVisibility());
    view("AUX").performClick();
    assertEquals(View.VISIBLE, auxView.getVisibility());
    restart();
    // The visibility chosen with AUX is restored after a restart.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.stack2).getVisibility());
  }

  @Test
  public void transcriptShowsOutputAndErrors() {
    eval("'hello' .", 1);
    // Plain output keeps the transcript icon; only an error switches it to the notification icon,
    // and opening the panel switches it back.
    assertEquals(R.drawable.ic_transcript, bellIcon());
    eval("nosuchword", 1);
    assertEquals(R.drawable.ic_noti, bellIcon());
    activity.findViewById(R.id.show_ts_button).performClick();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.transcript_layout).getVisibility());
    assertEquals(R.drawable.ic_transcript, bellIcon());
    assertTrue(transcript(), transcript().startsWith("hello Unknown word: nosuchword"));
    view("Close").performClick();
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.transcript_layout).getVisibility());
    restart();
    activity.findViewById(R.id.show_ts_button).performClick();
    // The transcript text is kept across the restart.
    assertTrue(transcript().contains("nosuchword"));
    view("Clear").performClick();
    assertEquals("", transcript());
  }

  @Test
  public void userKeysRunPickOrHelp() {
    press("U1");
    // U1 opens WordsActivity for a result and passes the key's id in lower case as trigger_id.
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(WordsActivity.class.getName(), picker.getComponent().getClassName());
    assertEquals("u1", picker.getStringExtra("trigger_id"));
    press("HELP");
    assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

    shadowOf(activity).clearNextStartedActivities();
    hold("U2");
    assertEquals("u2", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("trigger_id"));
    // A long press opens the picker once; the release that follows must not start it again.
    assertNull("the release after a long press is no click", shadowOf(activity).getNextStartedActivityForResult());

    press("2ND", "SIN");
    // SIN on an empty stack shows help carrying its stack effect instead of running.
    assertNotNull("help for a short stack", view("( n -- n )"));
    enter("0");
    press("SIN");
    assertEquals(List.of("0.0"), main());
  }

  @Test
  public void errorsReachTheTranscriptWithTheirOwnMessages() {
    eval("frob", 1);
    eval("drop", 1);
    eval("'a' 1 +", 1);
    eval("1 0 /", 1);
    String text = transcriptAfterShowing();
    assertTrue(text, text.contains("Unknown word: frob"));
    assertTrue(text, text.contains("Not enough items on stack"));
    assertTrue(text, text.contains("Type error: "));
    assertTrue(text, text.contains("Arithmetic error: Division by zero"));
    // Each failed script leaves its message, yet division by zero still leaves NaN on top of main.
    assertEquals("NaN", main().get(main().size() - 1));
  }

  private String transcriptAfterShowing() {
    activity.findViewById(R.id.show_ts_button).performClick();
    return transcript();
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void plotWordsDrawOnTheCanvasBesideTheTranscript() {
    eval("cls 4294901760 1 paint 50 60 70 80 rect", 1);
    CanvasView canvas = find(activity.findViewById(R.id.transcript_layout), CanvasView.class);
    // (60, 70) lies inside the rect drawn from 50,60 to 70,80.
    assertEquals(Color.RED, canvas.bitmap().getPixel(60, 70));
  }

  @Test
  public void aRestartKeepsBothStacks() {
    enter("1");
    swipe(100, 600);
    enter("2");
    // Main holds 2 and aux holds 1 after the swipe, and both stacks must come back in place after
    // the restart.
    restart();
    assertEquals(List.of("2"), main());
    assertEquals(List.of("1"), aux());
  }
}
