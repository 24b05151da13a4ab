/*
 * Lets the user browse built-in and custom words, then pick one for the calling screen, run it, or
 * write, save, delete and share custom words. onCreate builds the category checkboxes from saved
 * preferences before it creates the filter dialog and the adapter, and both use those same
 * CheckBox objects. The initial selection, trigger button and stack size come from saved instance
 * state, or else from the launching intent. A pick returns WORD, TITLE, CATEGORY and ARITY through
 * setResult, and a run returns EXECUTE and ARITY. While a custom word has unsaved edits, the ok,
 * cancel and new-word buttons stay hidden until Accept or Delete shows them again.
 */
package com.brametra.forthcalc;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brametra.fcl.Fcl;
import com.brametra.fcl.FclStack;
import com.brametra.fcl.Transcript;
import com.brametra.forthcalc.domain.Definition;
import com.brametra.forthcalc.domain.actions.CustomWordListener;
import com.brametra.forthcalc.domain.ports.AndroidFileStore;
import com.brametra.forthcalc.domain.ports.CustomWordStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WordsActivity extends AppCompatActivity implements WordSelectListener {

	/**
	 * When false, words for which isFree is false are refused with a toast, and writing a new word
	 * opens the store listing.
	 */
	public static boolean PRO_VERSION;

	public static final String WORD = "word";
	public static final String TITLE = "title";
	public static final String CATEGORY = "category";
	/**
	 * The arity travels under the extra key "ops".
	 */
	public static final String ARITY = "ops";
	public static final String EXECUTE = "execute";

	public static final String SELECTED_WORD = "SELECTED_WORD";
	public static final String PREF_FILTERS = "pref_filters";

	private AlertDialog filterDialog;
	private WordListAdapter adapter;
	private String triggerButtonId;
	private String triggerButtonWord;
	private int stackSize = 0;
	private CustomWordStore customWordStore;
	private Map<Definition.Category, CheckBox> checkBoxes;
	private RecyclerView recycleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_words);
		// Must run first: createFilterDialog and the adapter both read checkBoxes.
		initFilters();
		filterDialog = createFilterDialog();
		recycleView = findViewById(R.id.wordList);
		recycleView.setLayoutManager(new LinearLayoutManager(recycleView.getContext(),
				LinearLayoutManager.VERTICAL, false));
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
				DividerItemDecoration.VERTICAL);
		recycleView.addItemDecoration(dividerItemDecoration);
		customWordStore = new CustomWordStore(new AndroidFileStore(this));
		List<Definition> list = new ArrayList<>();
		list.addAll(Catalog.words);
		list.addAll(customWordStore.list());
		// An interpreter on an empty stack with no extra words; here it only supplies the word
		// names used for autocomplete.
		Fcl fcl = MainActivity.createFcl(this, new FclStack(), Transcript.STDOUT, Collections.emptyMap());
		adapter = new WordListAdapter(this, list, checkBoxes, this, fcl);
		recycleView.setAdapter(adapter);
		// Runs after setAdapter because it resolves the selection through the adapter.
		loadState(savedInstanceState, recycleView);
		// loadState fills stackSize, so the adapter gets the value only after it returns.
		adapter.setCurrentStackSize(stackSize);
	}

	private void loadState(Bundle savedInstanceState, RecyclerView recyclerView) {
		String selectedWord = null;
		if (savedInstanceState != null) {
			// After recreation, the saved bundle takes precedence over the intent.
			triggerButtonId = savedInstanceState.getString(CustomWordListener.TRIGGER_BUTTON_ID, null);
			triggerButtonWord = savedInstanceState.getString(CustomWordListener.TRIGGER_BUTTON_WORD, null);
			selectedWord = savedInstanceState.getString(SELECTED_WORD, null);
			stackSize = savedInstanceState.getInt(CustomWordListener.STACK_SIZE, 0);
		} else {
			final Intent intent = getIntent();
			if (intent != null) {
				triggerButtonId = intent.getStringExtra(CustomWordListener.TRIGGER_BUTTON_ID);
				triggerButtonWord = intent.getStringExtra(CustomWordListener.TRIGGER_BUTTON_WORD);
				stackSize = intent.getIntExtra(CustomWordListener.STACK_SIZE, 0);
				// On a first launch, the word currently on the trigger button becomes the
				// selection.
				selectedWord = triggerButtonWord;
			}
		}
		// If the word is hidden by the filters, every category is ticked and the search repeated;
		// a null word gives 0, so the list scrolls to the top.
		int position = adapter.selectWordId(selectedWord);
		if (position == -1) {
			clearFilters();
			position = adapter.selectWordId(selectedWord);
		}
		if (position != -1) {
			recyclerView.scrollToPosition(position);
		}
	}

	private void clearFilters() {
		for (CheckBox checkBox : checkBoxes.values()) {
			checkBox.setChecked(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(CustomWordListener.TRIGGER_BUTTON_WORD, triggerButtonWord);
		outState.putString(CustomWordListener.TRIGGER_BUTTON_ID, triggerButtonId);
		final Definition definition = adapter.selectedItem();
		outState.putString(SELECTED_WORD, definition == null ? null : definition.id());
		outState.putInt(CustomWordListener.STACK_SIZE, stackSize);
		super.onSaveInstanceState(outState);
	}

	private void saveFilters() {
		final SharedPreferences pref = getSharedPreferences(PREF_FILTERS, MODE_PRIVATE);
		for (Map.Entry<Definition.Category, CheckBox> entry : checkBoxes.entrySet()) {
			// Each category is stored under its enum name; apply() writes in the background
			// without blocking.
			pref.edit().putBoolean(entry.getKey().name(), entry.getValue().isChecked()).apply();
		}
	}

	private void initFilters() {
		final SharedPreferences pref = getSharedPreferences(PREF_FILTERS, MODE_PRIVATE);
		checkBoxes = new HashMap<>();
		for (Definition.Category cat : Definition.Category.values()) {
			// Created once and kept across dialog shows; they appear only inside the filter
			// dialog.
			final CheckBox checkBox = new CheckBox(getApplicationContext());
			checkBox.setText(capitalize(cat));
			// A category with no stored preference is shown.
			checkBox.setChecked(pref.getBoolean(cat.name(), true));
			checkBoxes.put(cat, checkBox);
		}
	}

	public void onOkClick(View view) {
		final Definition definition = adapter.selectedItem();
		if (definition == null) {
			return;
		}
		// A word that is not free, without PRO_VERSION, gets a toast and the screen stays open.
		if (!isFree(definition) && !PRO_VERSION) {
			Toast.makeText(this, getString(R.string.only_in_pro), Toast.LENGTH_SHORT).show();
		} else {
			Intent result = new Intent();
			result.putExtra(CustomWordListener.TRIGGER_BUTTON_ID, triggerButtonId);
			result.putExtra(CustomWordListener.TRIGGER_BUTTON_WORD, triggerButtonWord);
			result.putExtra(WORD, definition.id());
			result.putExtra(TITLE, definition.title());
			result.putExtra(CATEGORY, definition.category().name());
			result.putExtra(ARITY, definition.arity());
			setResult(RESULT_OK, result);
			finish();
		}
	}

	public void onExecute(View view) {
		final Definition definition = adapter.selectedItem();
		if (definition == null) {
			return;
		}
		// "help" opens the about screen and then still goes on to the arity check below.
		if (definition.name().equalsIgnoreCase("help")) {
			startActivity(new Intent(this, AboutActivity.class));
		}
		// A word that needs more values than the stack holds does nothing: arity 2 with stackSize
		// 1 neither runs nor closes.
		if (definition.arity() <= stackSize) {
			if (!isFree(definition) && !PRO_VERSION) {
				Toast.makeText(this, getString(R.string.only_in_pro), Toast.LENGTH_SHORT).show();
			} else {
				Intent result = new Intent();
				result.putExtra(EXECUTE, definition.name());
				result.putExtra(ARITY, definition.arity());
				setResult(RESULT_OK, result);
				finish();
			}
		}
	}

	public void onCancelClick(View view) {
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	private AlertDialog createFilterDialog() {
		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// States are captured when the dialog is built in onCreate and again each time it shows.
		// Cancel, back or a tap outside puts the checkboxes back to the last snapshot.
		final Map<CheckBox, Boolean> checkStatus = new HashMap<>();
		for (CheckBox checkBox : checkBoxes.values()) {
			checkStatus.put(checkBox, checkBox.isChecked());
			layout.addView(checkBox);
		}
		// OK saves the filters and clears the selection, because filtered positions change with
		// the checkboxes.
		final AlertDialog created = new AlertDialog.Builder(this, R.style.CalcDlgStyle)
				.setPositiveButton(R.string.dlg_ok, (dialog, which) -> {
					saveFilters();
					adapter.clearSelection();
				})
				.setNegativeButton(R.string.dlg_cancel, (dialog, which) -> restore(checkStatus))
				.setOnCancelListener(dialog -> restore(checkStatus))
				.setCancelable(true)
				.setMessage(R.string.dlg_filter)
				.setView(layout)
				.create();
		// A new snapshot each time the dialog opens, so cancelling reverts only the changes made
		// in that showing.
		created.setOnShowListener(shown -> {
			for (CheckBox checkBox : checkBoxes.values()) {
				checkStatus.put(checkBox, checkBox.isChecked());
			}
		});
		return created;
	}

	private void restore(Map<CheckBox, Boolean> checkBoxBooleanMap) {
		for (CheckBox checkBox : checkBoxes.values()) {
			checkBox.setChecked(checkBoxBooleanMap.get(checkBox));
		}
	}

	/**
	 * For example, TRIGONOMETRY becomes "Trigonometry".
	 */
	private String capitalize(Definition.Category category) {
		return category.toString().substring(0, 1).toUpperCase() +
				category.toString().substring(1).toLowerCase();
	}

	public void onFilterClick(View view) {
		filterDialog.show();
	}

	public static boolean isFree(Definition definition) {
		return true;
	}

	public void onWriteClick(View view) {
		if (!PRO_VERSION) {
			Toast.makeText(this, getString(R.string.only_in_pro), Toast.LENGTH_SHORT).show();
			openStoreLink();
			return;
		}
		// The CUSTOM filter is ticked so the new word is visible; otherwise addNew would return
		// -1. The change is not written to preferences.
		checkBoxes.get(Definition.Category.CUSTOM).setChecked(true);
		// The word is marked unsaved, so binding selects and focuses the placeholder body for
		// editing.
		final Definition def = Definition.with()
				.randomId()
				.name("noname")
				.arity(0)
				.category(Definition.Category.CUSTOM)
				.body("1 2 +")
				.unsaved(true)
				.build();
		addToList(def);
		findViewById(R.id.ok).setVisibility(View.GONE);
		findViewById(R.id.cancel).setVisibility(View.GONE);
	}

	private void openStoreLink() {
		try {
			// If no app handles the market scheme, the web listing is opened instead.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brametra.forthcalc.pro")));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.brametra.forthcalc.pro")));
		}
	}

	private void addToList(Definition def) {
		int newPos = adapter.addNew(def);
		recycleView.scrollToPosition(newPos);
	}

	/**
	 * Hiding these buttons keeps the user from returning a result or starting another word while
	 * edits are pending.
	 */
	@Override
	public void onWordDirty(Definition definition) {
		findViewById(R.id.ok).setVisibility(View.GONE);
		findViewById(R.id.cancel).setVisibility(View.GONE);
		findViewById(R.id.new_word_button).setVisibility(View.GONE);
	}

	public void onAccept(View view) {
		final Definition definition = adapter.selectedItem();
		if (definition != null) {
			// The holder is looked up by the selected position to read what is currently in the
			// editor.
			final WordListAdapter.Holder holder = (WordListAdapter.Holder) recycleView.findViewHolderForAdapterPosition(adapter.selectedPosition());
			final String newName = holder.inputName().trim();
			// A name with an inner space, such as "my word", or an empty name is rejected before
			// anything changes.
			if (newName.contains(" ") || newName.isEmpty()) {
				Toast.makeText(this, R.string.invalid_word_name, Toast.LENGTH_LONG).show();
			} else {
				// The collision check comes before any mutation, so a rejected name leaves the
				// definition as it was.
				if (customWordStore.checkForCollision(definition, newName)) {
					Toast.makeText(this, newName + " " + getString(R.string.already_exists), Toast.LENGTH_LONG).show();
				} else {
					definition.arity(holder.arityInput());
					definition.rename(newName);
					definition.body(holder.sourceText().trim());
					// Removing and re-adding re-sorts the list under the new name and moves the
					// selection to its new position.
					adapter.removeDef(definition);
					addToList(definition);
					findViewById(R.id.new_word_button).setVisibility(View.VISIBLE);
					customWordStore.save(definition);
					// Cleared after saving; addToList's rebind runs on the next layout pass, after
					// this, so Run becomes available.
					definition.unsaved(false);
					findViewById(R.id.ok).setVisibility(View.VISIBLE);
					findViewById(R.id.cancel).setVisibility(View.VISIBLE);
					findViewById(R.id.new_word_button).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public void onDelete(View view) {
		final Definition outdated = adapter.selectedItem();
		if (outdated != null) {
			// Removing the word, clearing the selection and deleting it from the store happen only
			// after the user confirms.
			new AlertDialog.Builder(this, R.style.CalcDlgStyle)
					.setPositiveButton(R.string.dlg_yes, (dialog, which) -> {
						adapter.removeDef(outdated);
						adapter.select(-1);
						customWordStore.delete(outdated);
					})
					.setNegativeButton(R.string.dlg_no, (dialog, which) -> {
					})
					.setCancelable(true)
					.setMessage(getString(R.string.delete_word_confirm) + " " + outdated.name() + "?")
					.create()
					.show();
		}
		// These run immediately, whether or not the deletion is confirmed.
		findViewById(R.id.new_word_button).setVisibility(View.VISIBLE);
		findViewById(R.id.ok).setVisibility(View.VISIBLE);
		findViewById(R.id.cancel).setVisibility(View.VISIBLE);
		findViewById(R.id.new_word_button).setVisibility(View.VISIBLE);
	}

	public void onShare(View view) {
		// Shares the editor's current text and name, which can differ from what was last saved.
		if (adapter.selectedPosition() != -1) {
			final WordListAdapter.Holder sel = (WordListAdapter.Holder) recycleView.findViewHolderForAdapterPosition(adapter.selectedPosition());
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, sel.sourceText());
			intent.putExtra(Intent.EXTRA_TITLE, sel.inputName());
			intent.setType("text/plain");
			startActivity(intent);
		}
	}
}
