/*
 * Routes presses on calculator buttons that may carry custom words, and keeps the buttons in step
 * with the custom word files after the word editor returns. A normal press on a configured button
 * resolves a custom id to its current name and hands it with its arity to the stack adapter; on an
 * unconfigured button, or a long press on a button with an id, it launches WordsActivity instead.
 * When that activity returns, onActivityResult reloads every custom definition into the
 * interpreter, rebuilds the shared id2Name map and updates the buttons. It then either executes
 * the returned word or reconfigures the trigger button.
 */
package com.brametra.forthcalc.domain.actions;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.brametra.fcl.Fcl;
import com.brametra.forthcalc.AboutActivity;
import com.brametra.forthcalc.Catalog;
import com.brametra.forthcalc.NotifyingTranscript;
import com.brametra.forthcalc.R;
import com.brametra.forthcalc.StackAdapter;
import com.brametra.forthcalc.WordsActivity;
import com.brametra.forthcalc.domain.CalcButton;
import com.brametra.forthcalc.domain.CalculatorView;
import com.brametra.forthcalc.domain.Definition;
import com.brametra.forthcalc.domain.PressListener;
import com.brametra.forthcalc.domain.ports.AndroidFileStore;
import com.brametra.forthcalc.domain.ports.CustomWordStore;

import java.util.HashMap;
import java.util.List;

public class CustomWordListener implements PressListener, ActivityResultCallback<ActivityResult> {

    /**
     * Extra keys for the WordsActivity launch intent; onActivityResult reads TRIGGER_BUTTON_ID
     * back out of the result data to find which button to reconfigure.
     */
    public static final String TRIGGER_BUTTON_WORD = "trigger_word";
    public static final String TRIGGER_BUTTON_ID = "trigger_id";
    public static final String STACK_SIZE = "STACK_SIZE";

    private final AppCompatActivity activity;
    private final StackAdapter stackAdapter;
    private final CalculatorView calculatorView;
    private final ActivityResultLauncher<Intent> launcher;
    private final CustomWordStore customWordStore;
    private final Fcl fcl;
    private final NotifyingTranscript transcript;
    /**
     * Maps custom definition ids to their current names; rebuilt only by loadCustomDefinitions, so
     * before the first load a custom word id passes through unchanged.
     */
    private final HashMap<String, String> id2Name = new HashMap<>();

    public CustomWordListener(AppCompatActivity activity, StackAdapter stackAdapter,
                              CalculatorView calculatorView, Fcl fcl, NotifyingTranscript transcript) {
        // AndroidX only allows registerForActivityResult before the activity reaches STARTED, so
        // this listener has to be built while the activity is being created.
        launcher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);
        this.activity = activity;
        this.stackAdapter = stackAdapter;
        this.calculatorView = calculatorView;
        customWordStore = new CustomWordStore(new AndroidFileStore(activity));
        this.fcl = fcl;
        this.transcript = transcript;
    }

    @Override
    public void pressedMain(CalcButton calcButton) {
        // The match is case-insensitive, so any button titled help opens the about screen instead
        // of running a word.
        if ("help".equalsIgnoreCase(calcButton.title())) {
            Intent intent = new Intent(activity, AboutActivity.class);
            activity.startActivity(intent);
            return;
        }
        if (calcButton.configured()) {
            String word = calcButton.operation().wordId();
            // Only CUSTOM buttons are translated, because they store an id that outlives renames;
            // a custom id missing from the map is sent as is.
            if (Definition.Category.CUSTOM.name().equals(calcButton.operation().category())
                    && id2Name.containsKey(word)) {
                word = id2Name.get(word);
            }
            // With fewer stack items than the word consumes, a hint is shown first, and the word
            // is still passed on to the adapter after it.
            if (calcButton.operation().arity() > stackAdapter.getItemCount()) {
                showHelp(word);
            }
            stackAdapter.word(word, calcButton.operation().arity());
        } else {
            // An unconfigured button opens the word picker so the user can assign a word to it.
            launcher.launch(intent(calcButton));
        }
    }

    /**
     * Does nothing when the catalog has no help text for the word.
     */
    private void showHelp(String word) {
        String help = Catalog.helpFor(word);
        if (help == null) {
            return;
        }
        // LENGTH_LONG is replaced by setDuration(8000), so the hint stays for eight seconds unless
        // OK dismisses it sooner.
        Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.num_bar),
                help, Snackbar.LENGTH_LONG)
                .setDuration(8000)
                .setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE)
                .setAnchorView(activity.findViewById(R.id.num_bar));
        snackbar.setAction(R.string.ok, view -> snackbar.dismiss());
        snackbar.show();
    }

    @Override
    public void longPressed(CalcButton calcButton) {
        // Buttons without an id cannot be reconfigured, so a long press on them does nothing.
        if (calcButton.id() != null) {
            launcher.launch(intent(calcButton));
        }
    }

    private Intent intent(CalcButton calcButton) {
        Intent intent = new Intent(activity, WordsActivity.class);
        intent.putExtra(TRIGGER_BUTTON_WORD, calcButton.operation().wordId());
        intent.putExtra(TRIGGER_BUTTON_ID, calcButton.id());
        intent.putExtra(STACK_SIZE, stackAdapter.getItemCount());
        return intent;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        Log.i("SC", "Activity Result: " + result);
        // Runs whatever the result code is, so definitions edited or deleted in the editor are
        // reloaded even when the user cancels.
        List<Definition> list = loadCustomDefinitions();
        // The reload has to come first, since it rebuilds id2Name and this call gets the ids that
        // still exist.
        calculatorView.removeDeletedCustomButtons(id2Name.keySet());
        calculatorView.reconfigureArity(list);

        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data == null) {
                return;
            }
            // An EXECUTE extra means run the chosen word once; without it the result describes a
            // new assignment for the trigger button.
            String word = data.getStringExtra(WordsActivity.EXECUTE);
            if (word != null) {
                int arity = data.getIntExtra(WordsActivity.ARITY, 0);
                stackAdapter.word(word, arity);
            } else {
                word = data.getStringExtra(WordsActivity.WORD);
                String title = data.getStringExtra(WordsActivity.TITLE);
                String trigger = data.getStringExtra(TRIGGER_BUTTON_ID);
                String category = data.getStringExtra(WordsActivity.CATEGORY);
                int arity = data.getIntExtra(WordsActivity.ARITY, 0);
                // Without a trigger id there is no button to update, so the chosen word is
                // dropped.
                if (trigger != null) {
                    Log.i("SC", String.format("Reconfiguring %s %s %s %d", trigger, word, title, arity));
                    calculatorView.reconfigureButtons(trigger, word, title, arity, category);
                }
            }
        }
    }

    public List<Definition> loadCustomDefinitions() {
        List<Definition> list = customWordStore.loadInto(fcl, transcript);
        // Cleared before refilling, so ids of deleted definitions drop out of the map.
        id2Name.clear();
        for (Definition definition : list) {
            id2Name.put(definition.id(), definition.name());
        }
        return list;
    }
}
