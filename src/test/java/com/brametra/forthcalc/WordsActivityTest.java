/*
 * Drives the word picker from the main screen. open presses a user key, takes the intent the main
 * screen started for a result, and builds WordsActivity from it. deliver passes the picker's
 * result code and intent back through receiveResult. Rows are reached by laying the RecyclerView
 * out at a fixed size so their holders exist, then matching the name text. PRO_VERSION is a static
 * flag that some tests turn on, so free turns it off after every test.
 */
package com.brametra.forthcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brametra.forthcalc.domain.Definition;
import com.brametra.forthcalc.domain.ports.AndroidFileStore;
import com.brametra.forthcalc.domain.ports.CustomWordStore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The word picker as a user key opens it, and its result back on the main screen.
 */
public class WordsActivityTest extends AppTest {
  /**
   * The controller is kept so a test can recreate the picker. words is the current instance, and
   * request is the intent that started it, reused by deliver and by tests that rebuild the picker.
   */
  private ActivityController<WordsActivity> picker;
  private WordsActivity words;
  private Intent request;

  @After
  public void free() {
    // The flag is static and lives across tests in the same process, so without this reset a pro
    // test would make theFreeVersionOffersTheStore miss its toast.
    WordsActivity.PRO_VERSION = false;
  }

  /** Presses a user key of the main screen and starts the picker it asks for. */
  private void open(String key) {
    press(key);
    // The picker is the activity the key press started for a result, and its intent is kept so the
    // result can go back against the same request.
    request = shadowOf(activity).getNextStartedActivityForResult().intent;
    picker = Robolectric.buildActivity(WordsActivity.class, request).setup();
    words = picker.get();
  }

  private RecyclerView list() {
    return words.findViewById(R.id.wordList);
  }

  private WordListAdapter.Holder row(int position) {
    // Scrolling, then measuring and laying out at 1000 by 3000, makes the list bind the row at
    // that position; without the layout pass, findViewHolderForAdapterPosition returns null for a
    // row that was never laid out.
    list().scrollToPosition(position);
    list().measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
    list().layout(0, 0, 1000, 3000);
    return (WordListAdapter.Holder) list().findViewHolderForAdapterPosition(position);
  }

  private String name(int position) {
    return ((TextView) row(position).itemView.findViewById(R.id.nameText)).getText().toString();
  }

  /** Clicks the row of the word, as a user picks it. */
  private WordListAdapter.Holder select(String name) {
    // A linear scan in which every name(i) lays the list out again, so rows below the first screen
    // are found too.
    for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
      if (name(i).equals(name)) {
        row(i).itemView.performClick();
        return row(i);
      }
    }
    throw new AssertionError("no row " + name);
  }

  /** Hands the picker's result back to the main screen. */
  private void deliver() {
    // Only a finishing picker has set its result, so this fails on paths that leave the picker
    // open.
    assertTrue(words.isFinishing());
    shadowOf(activity).receiveResult(request, shadowOf(words).getResultCode(), shadowOf(words).getResultIntent());
    // Idling runs the work the main screen posted while handling the result before the test checks
    // it.
    ShadowLooper.idleMainLooper();
  }

  private void click(int id, WordListAdapter.Holder holder) {
    holder.itemView.findViewById(id).performClick();
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void listsTheCatalogSortedAndColouredAndFiltersByCategory() {
    open("U1");
    int all = list().getAdapter().getItemCount();
    assertEquals(Catalog.words.size(), all);
    assertEquals("/mod", name(0));
    assertEquals("10log", name(1));
    TextView category = row(0).itemView.findViewById(R.id.nameExtText);
    assertEquals("math", category.getText().toString());
    // The category label of a math word is drawn in this opaque colour.
    assertEquals(0xFF2874A6, category.getCurrentTextColor());
    filter();
    CheckBox math = (CheckBox) view(dialog().getWindow().getDecorView(), "Math");
    math.setChecked(false);
    dialog().cancel();
    ShadowLooper.idleMainLooper();
    // The cancelled dialog discards the unchecked Math box, so the count stays the full catalog
    // size.
    assertEquals("back or a tap outside keeps the filters", all, list().getAdapter().getItemCount());
    filter();
    math.setChecked(false);
    answer(null, DialogInterface.BUTTON_POSITIVE);
    int withoutMath = list().getAdapter().getItemCount();
    assertTrue(withoutMath < all);
    // With math words hidden, acos sorts first.
    assertEquals("acos", name(0));
    filter();
    answer(null, DialogInterface.BUTTON_NEGATIVE);
    assertEquals("cancel keeps what OK chose", withoutMath, list().getAdapter().getItemCount());
    // The picker opened again from U1 still shows the reduced count, so the filter outlives the
    // picker instance.
    open("U1");
    assertEquals(withoutMath, list().getAdapter().getItemCount());
  }

  /** Opens the filter dialog, as the user sees it once it is drawn. */
  private void filter() {
    view(words, "Filter").performClick();
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void okAssignsTheWordToTheKeyThatOpenedThePicker() {
    open("U1");
    select("sin");
    view(words, "OK").performClick();
    deliver();
    // After OK the key no longer answers to U1; pressing SIN on 0 leaves sin 0, shown as 0.0, and
    // after a restart the SIN key is still found.
    assertNull(key("U1"));
    enter("0");
    press("SIN");
    assertEquals(List.of("0.0"), main());
    restart();
    assertNotNull("kept in buttons.json", key("SIN"));
  }

  @Test
  public void runExecutesTheWordWhenTheStackHoldsEnough() {
    open("U1");
    click(R.id.run, select("n!"));
    // With an empty stack, n! lacks its one item, so the picker stays open. After 5 is entered it
    // runs, and 5! gives 120.
    assertFalse("too few items", words.isFinishing());
    enter("5");
    open("U1");
    click(R.id.run, select("n!"));
    deliver();
    assertEquals(List.of("120"), main());
  }

  @Test
  public void helpOpensTheAboutScreen() {
    open("U1");
    click(R.id.run, select("help"));
    assertEquals(AboutActivity.class.getName(), shadowOf(words).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void theFreeVersionOffersTheStore() {
    open("U1");
    view(words, "New").performClick();
    assertEquals(words.getString(R.string.only_in_pro), ShadowToast.getTextOfLatestToast());
    Intent store = shadowOf(words).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    // The free version sends the user to a view intent whose data names the pro package.
    assertTrue(store.getDataString().contains("com.brametra.forthcalc.pro"));
  }

  private WordListAdapter.Holder write(String name, String arity, String source) {
    view(words, "New").performClick();
    // New adds an editor row named noname, which is selected and filled before accept.
    WordListAdapter.Holder editor = select("noname");
    ((EditText) editor.itemView.findViewById(R.id.name_input)).setText(name);
    ((EditText) editor.itemView.findViewById(R.id.arity_input)).setText(arity);
    ((EditText) editor.itemView.findViewById(R.id.sourceText)).setText(source);
    click(R.id.accept, editor);
    return editor;
  }

  @Test
  public void customWordsAreWrittenCheckedSavedAndRunFromKeys() {
    WordsActivity.PRO_VERSION = true;
    open("U1");
    write("cube", "1", "dup dup * *");
    assertEquals(1, new CustomWordStore(new AndroidFileStore(words)).list().size());
    // Each bad name (empty, with a space, or a copy of cube) is tried in a picker rebuilt from the
    // saved request. The toast must report an invalid name or the duplicate, and the store still
    // holds only cube.
    for (String bad : new String[] {"", "two words", "cube"}) {
      picker = Robolectric.buildActivity(WordsActivity.class, request).setup();
      words = picker.get();
      write(bad, "0", "1");
      String toast = ShadowToast.getTextOfLatestToast();
      assertTrue(toast, toast.equals(words.getString(R.string.invalid_word_name)) || toast.equals("cube already exists"));
    }
    assertEquals(1, new CustomWordStore(new AndroidFileStore(words)).list().size());
    open("U1");
    select("cube");
    view(words, "OK").performClick();
    deliver();
    enter("3");
    press("CUBE");
    assertEquals(List.of("27"), main());
  }

  @Test
  public void customWordsAreSharedAndDeletedAfterAConfirmation() {
    WordsActivity.PRO_VERSION = true;
    open("U1");
    WordListAdapter.Holder cube = write("cube", "1", "dup dup * *");
    click(R.id.share, cube);
    Intent share = shadowOf(words).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("dup dup * *", share.getStringExtra(Intent.EXTRA_TEXT));
    click(R.id.delete, select("cube"));
    // The negative answer keeps cube and the positive answer deletes it, after which the list
    // again holds only the catalog.
    answer(null, DialogInterface.BUTTON_NEGATIVE);
    assertEquals(1, new CustomWordStore(new AndroidFileStore(words)).list().size());
    click(R.id.delete, select("cube"));
    answer(null, DialogInterface.BUTTON_POSITIVE);
    assertEquals(0, new CustomWordStore(new AndroidFileStore(words)).list().size());
    assertEquals(Catalog.words.size(), list().getAdapter().getItemCount());
  }

  @Test
  public void theSelectedCustomWordSurvivesARecreation() {
    WordsActivity.PRO_VERSION = true;
    open("U1");
    write("cube", "1", "dup dup * *");
    select("cube");
    // Recreation goes through the activity's saved state, so the adapter must restore cube as its
    // selected item.
    picker.recreate();
    words = picker.get();
    WordListAdapter adapter = (WordListAdapter) list().getAdapter();
    assertEquals("cube", adapter.selectedItem().name());
  }

  @Test
  public void aFailingCustomWordLeavesTheOthersRunning() {
    CustomWordStore store = new CustomWordStore(new AndroidFileStore(activity));
    store.save(Definition.with().id("a").name("twice").body("2 *").category(Definition.Category.CUSTOM).build());
    // The body of broken names a word that does not exist. With twice and thrice still loaded, 7
    // twice thrice gives 7 × 2 × 3 = 42, and the transcript records the failed load.
    store.save(Definition.with().id("b").name("broken").body("nosuchword").category(Definition.Category.CUSTOM).build());
    store.save(Definition.with().id("c").name("thrice").body("3 *").category(Definition.Category.CUSTOM).build());
    restart();
    eval("7 twice thrice", 1);
    assertEquals(List.of("42"), main());
    activity.findViewById(R.id.show_ts_button).performClick();
    assertTrue(transcript(), transcript().contains("Cannot load: broken"));
  }

  /**
   * Finds the view showing this text anywhere in the activity's window.
   */
  private View view(Activity activity, String text) {
    return view(activity.getWindow().getDecorView(), text);
  }
}
