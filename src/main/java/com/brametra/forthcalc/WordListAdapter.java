/*
 * Shows word definitions in a RecyclerView, listing only those whose category checkbox is ticked,
 * and expands one selected row into a detail view or, for custom words, an editor. The backing
 * list is kept sorted by lower-cased name. Every position is an index into a filtered copy that is
 * rebuilt on each call, so positions shift whenever a checkbox or the list changes. Selection is
 * held in selectedPos and redrawn with notifyDataSetChanged. Typing in a row marks its definition
 * unsaved and reports it to the WordSelectListener, while the internalUpdate flag keeps text
 * written during binding from counting as an edit.
 */
package com.brametra.forthcalc;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brametra.fcl.Dictionary;
import com.brametra.fcl.Fcl;
import com.brametra.forthcalc.domain.AutoCompleteTokenizer;
import com.brametra.forthcalc.domain.Definition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WordListAdapter extends RecyclerView.Adapter<WordListAdapter.Holder> {
	/**
	 * Text colour for each category label; a category missing from this map is drawn in black by
	 * colorCategory.
	 */
	private final static Map<Definition.Category, Integer> CATEGORY_COLORS;
	public static final int ROW_COLOR = Color.parseColor("#FFFFFF");
	public static final int SELECT_COLOR = Color.parseColor("#52BE80");

	static {
		CATEGORY_COLORS = new HashMap<>();
		CATEGORY_COLORS.put(Definition.Category.FINANCE, Color.parseColor("#117A65"));
		CATEGORY_COLORS.put(Definition.Category.MATH, Color.parseColor("#2874A6"));
		CATEGORY_COLORS.put(Definition.Category.MISC, Color.parseColor("#1E8449"));
		CATEGORY_COLORS.put(Definition.Category.CONVERSION, Color.parseColor("#76448A"));
		CATEGORY_COLORS.put(Definition.Category.TRIGONOMETRY, Color.parseColor("#B7950B"));
		CATEGORY_COLORS.put(Definition.Category.LOGIC, Color.parseColor("#A04000"));
		CATEGORY_COLORS.put(Definition.Category.CUSTOM, Color.parseColor("#13C3C3"));
	}

	private final List<Definition> list;
	private final List<String> wordList;
	private final SyntaxHighlighter syntaxHighlighter;
	private final Map<Definition.Category, CheckBox> checkBoxes;
	private final WordSelectListener wordSelectListener;
	private final Context context;

	/**
	 * Index into the filtered list, with -1 meaning no row is selected; it is not adjusted when
	 * checkboxes change, so the activity clears the selection after filter edits.
	 */
	private int selectedPos = -1;
	/**
	 * Stack depth supplied by the activity; a word's Run button is enabled only when this is at
	 * least the word's arity.
	 */
	private int stackSize = 0;
	/**
	 * True only while updateInternal writes text, so Holder.onTextChanged can ignore text that was
	 * set by code.
	 */
	private boolean internalUpdate;

	public WordListAdapter(Context context, List<Definition> list, Map<Definition.Category, CheckBox> checkBoxes, WordSelectListener wordSelectListener, Fcl fcl) {
		this.context = context;
		this.list = list;
		this.checkBoxes = checkBoxes;
		this.wordSelectListener = wordSelectListener;
		syntaxHighlighter = new SyntaxHighlighter();
		// Word names offered by the source editor's autocomplete, copied once here, so words saved
		// later are not offered until the adapter is rebuilt.
		wordList = new ArrayList<>(fcl.wordList(Dictionary.Filter.NO_IMPLS));
		sort();
	}

	private void sort() {
		// Case-insensitive comparison puts "Abs" next to "abs"; filtered positions follow this
		// order, so it runs after every add and remove.
		Collections.sort(list, (d1, d2) -> d1.name().toLowerCase().compareTo(d2.name().toLowerCase()));
	}

	@NonNull
	@Override
	public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View row = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.word_list_row, parent, false);
		return new Holder(row);
	}

	@Override
	public void onBindViewHolder(@NonNull final Holder holder, final int position) {
		// at() filters again here, so position must be valid for the current checkbox state.
		Definition current = at(position);
		holder.nameText.setText(current.name());
		holder.noteText.setText(current.note());
		holder.nameExtText.setText(
				WordsActivity.isFree(current) || WordsActivity.PRO_VERSION
						? current.category().name().toLowerCase()
						: context.getString(R.string.limited)
		);
		holder.nameExtText.setTextColor(colorCategory(current));
		holder.position = position;
		// Only the selected row shows its details; every other row collapses to a plain name on
		// white.
		if (selectedPos == position) {
			holder.nameText.setBackgroundColor(SELECT_COLOR);
			holder.details.setVisibility(View.VISIBLE);
			// Written through updateInternal because setText notifies TextWatchers synchronously
			// and would otherwise mark the word unsaved.
			updateInternal(current.name(), holder.nameInput);
			updateInternal(current.body(), holder.sourceText);
			updateInternal(current.arity() + "", holder.arityInput);
			// A custom word shows the editor in place of the read-only name and note.
			holder.editorLayout.setVisibility(current.isCustom() ? View.VISIBLE : View.GONE);
			holder.noteText.setVisibility(current.isCustom() ? View.GONE : View.VISIBLE);
			holder.nameText.setVisibility(current.isCustom() ? View.GONE : View.VISIBLE);
			// A new, unsaved custom word gets its whole body selected and focused, so typing
			// replaces the placeholder.
			if (current.isCustom() && current.unsaved()) {
				holder.sourceText.selectAll();
				holder.sourceText.requestFocus();
			} else {
				holder.sourceText.clearFocus();
			}
			// Run needs a saved word and enough stack: arity 2 with stackSize 1 stays disabled.
			// Accept needs unsaved changes and a name.
			setEnableButton(holder.runButton, !current.unsaved() && stackSize >= current.arity());
			setEnableButton(holder.acceptButton, current.unsaved() && current.hasName());
			setEnableButton(holder.deleteButton, current.isCustom());
			setEnableButton(holder.shareButton, current.isCustom());

		} else {
			holder.sourceText.clearFocus();
			holder.nameInput.clearFocus();
			holder.nameText.setVisibility(View.VISIBLE);
			holder.nameText.setBackgroundColor(ROW_COLOR);
			holder.details.setVisibility(View.GONE);
		}
	}

	private int colorCategory(Definition current) {
		if (WordsActivity.isFree(current) || WordsActivity.PRO_VERSION) {
			final Integer color = CATEGORY_COLORS.get(current.category());
			return color == null ? Color.BLACK : color;
		} else {
			return Color.parseColor("#922B21");
		}
	}

	/**
	 * The finally block resets the flag even if setText throws; if it stayed set, every later
	 * keystroke would be ignored.
	 */
	private void updateInternal(String text, EditText editText) {
		internalUpdate = true;
		try {
			editText.setText(text);
		} finally {
			internalUpdate = false;
		}
	}

	private void setEnableButton(ImageButton button, boolean enabled) {
		button.setEnabled(enabled);
		button.setClickable(enabled);
		// A filter colour of 0 is fully transparent, so an enabled icon keeps its own colours,
		// while gray tints a disabled one.
		button.setColorFilter(enabled ? 0 : Color.GRAY);
	}

	private Definition at(int position) {
		return filtered().get(position);
	}

	/**
	 * Rebuilt from the whole list on each call, so each lookup costs one pass over every
	 * definition.
	 */
	private List<Definition> filtered() {
		List<Definition> filteredList = new ArrayList<>();
		for (Definition e : list) {
			if (shouldShow(e)) {
				filteredList.add(e);
			}
		}
		return filteredList;
	}

	/**
	 * A category with no checkbox in the map is never shown.
	 */
	private boolean shouldShow(Definition e) {
		final CheckBox checkBox = checkBoxes.get(e.category());
		return checkBox != null && checkBox.isChecked();
	}

	@Override
	public int getItemCount() {
		return filtered().size();
	}

	public Definition selectedItem() {
		// Resolved against the current filtered list; returns null when nothing is selected.
		return selectedPos == -1 ? null : filtered().get(selectedPos);
	}

	public int selectedPosition() {
		return selectedPos;
	}

	public void select(int position) {
		selectedPos = position;
		// A full refresh also collapses the row that was selected before.
		notifyDataSetChanged();
	}

	public void clearSelection() {
		selectedPos = -1;
		notifyDataSetChanged();
	}

	public void setCurrentStackSize(int stackSize) {
		this.stackSize = stackSize;
	}

	/**
	 * Returns the new word's position in sorted, filtered order, or -1 if its category is hidden,
	 * in which case select(-1) clears the selection. For example, adding "noname" to [abs, sqrt]
	 * gives position 1.
	 */
	public int addNew(Definition definition) {
		list.add(definition);
		sort();
		int newPos = filtered().indexOf(definition);
		select(newPos);
		return newPos;
	}

	public void removeDef(Definition def) {
		list.remove(def);
		sort();
		notifyDataSetChanged();
	}

	/**
	 * Returns 0 for a null id without touching the selection, and -1 when the id is absent or
	 * filtered out. A match sets selectedPos without notifying the adapter; the activity calls
	 * this in onCreate before the list has laid out.
	 */
	public int selectWordId(String wordId) {
		if (wordId == null) {
			return 0;
		}
		for (int i = 0; i < filtered().size(); ++i) {
			if (wordId.equals(filtered().get(i).id())) {
				selectedPos = i;
				return i;
			}
		}
		return -1;
	}

	/**
	 * Holds one row's views, listens for clicks and for edits in the three inputs, and keeps the
	 * position it was last bound to.
	 */
	public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener, TextWatcher {
		private final TextView nameText;
		private final TextView nameExtText;
		private final TextView noteText;
		private final MultiAutoCompleteTextView sourceText;
		private final EditText nameInput;
		public final EditText arityInput;
		private final View details;
		private final ImageButton runButton;
		private final ImageButton acceptButton;
		private final ImageButton deleteButton;
		private final ImageButton shareButton;
		private final View editorLayout;
		/**
		 * Set on each bind and used to find this row's definition in the filtered list when it is
		 * clicked or edited.
		 */
		public int position;

		public Holder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			nameText = itemView.findViewById(R.id.nameText);
			nameExtText = itemView.findViewById(R.id.nameExtText);
			noteText = itemView.findViewById(R.id.noteText);
			sourceText = itemView.findViewById(R.id.sourceText);
			sourceText.setTokenizer(new AutoCompleteTokenizer());
			nameInput = itemView.findViewById(R.id.name_input);
			arityInput = itemView.findViewById(R.id.arity_input);
			details = itemView.findViewById(R.id.details);
			runButton = itemView.findViewById(R.id.run);
			acceptButton = itemView.findViewById(R.id.accept);
			deleteButton = itemView.findViewById(R.id.delete);
			shareButton = itemView.findViewById(R.id.share);
			editorLayout = itemView.findViewById(R.id.editor_layout);
			sourceText.addTextChangedListener(this);
			// The holder marks edits, and the highlighter colours the same source text.
			sourceText.addTextChangedListener(syntaxHighlighter);
			nameInput.addTextChangedListener(this);
			arityInput.addTextChangedListener(this);
			// The tokenizer splits the source into tokens, and each token is completed from
			// wordList.
			sourceText.setAdapter(new ArrayAdapter<>(context, android.R.layout.select_dialog_item, wordList));
		}

		@Override
		public void onClick(View v) {
			final Definition selectedItem = selectedItem();
			// While the selected word has unsaved edits, taps on rows do nothing, so the user
			// cannot switch away from pending changes.
			if (selectedItem != null && selectedItem.unsaved()) {
				return;
			}
			selectedPos = position;
			notifyDataSetChanged();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Reached only for user input. Run stays disabled until Accept saves the word, and
			// Accept is enabled only while both name and source are non-empty.
			if (!internalUpdate) {
				Definition definition = filtered().get(position);
				definition.unsaved(true);
				setEnableButton(acceptButton, nameInput.getText().length() > 0 && sourceText.getText().length() > 0);
				setEnableButton(runButton, false);
				wordSelectListener.onWordDirty(definition);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		public String sourceText() {
			return sourceText.getText().toString();
		}

		public String inputName() {
			// Trimmed, so surrounding spaces never reach the name check in WordsActivity.onAccept.
			return nameInput.getText().toString().trim();
		}

		/**
		 * A blank or non-numeric entry gives an arity of 0.
		 */
		public int arityInput() {
			try {
				return Integer.parseInt(arityInput.getText().toString());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}
}
