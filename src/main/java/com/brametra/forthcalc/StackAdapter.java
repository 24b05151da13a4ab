/*
 * Shows one calculator stack, chosen by stackType from a shared StackMap, and adds a number being
 * typed as an extra top row while the input buffer is non-empty. Keypad calls edit the
 * InputBuffer. word, evalScript, moveTo, push and pop first flush a pending entry onto the stack
 * through checkBuffer. Interpreter calls run inside checkForExceptions, which reports failures to
 * the transcript and always refreshes the rows. stackListener is told after pushes and
 * evaluations. Rows use an LCD font for numbers, shrink long values to fit, and narrow the spaces
 * between digit groups.
 */
package com.brametra.forthcalc;

import static com.brametra.forthcalc.domain.StackType.AUX;
import static com.brametra.forthcalc.domain.StackType.MAIN;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brametra.fcl.Fcl;
import com.brametra.fcl.FclStack;
import com.brametra.fcl.exceptions.Aborted;
import com.brametra.fcl.exceptions.FclException;
import com.brametra.fcl.exceptions.InterOpFailed;
import com.brametra.fcl.exceptions.NotUnderstood;
import com.brametra.fcl.exceptions.TypeMismatched;
import com.brametra.fcl.types.Num;
import com.brametra.fcl.types.Obj;
import com.brametra.forthcalc.domain.CalculatorView;
import com.brametra.forthcalc.domain.InputBuffer;
import com.brametra.forthcalc.domain.StackMap;
import com.brametra.forthcalc.domain.StackType;

import java.util.EmptyStackException;

public class StackAdapter extends RecyclerView.Adapter<StackAdapter.ViewHolder> {
    public static final String TAG = "SC";
    /**
     * Each adapter owns its own pending entry, which shares no state with other adapters.
     */
    private final InputBuffer inputBuffer = new InputBuffer();
    private final StackMap stacks;
    private final Fcl fcl;
    private final Typeface lcdFont;
    private final NotifyingTranscript transcript;
    private final Typeface normalFont;
    private final StackType stackType;
    private final StackListener stackListener;

    /**
     * Sizes are in sp; autoSize steps down from the default toward the minimum, 2sp at a time.
     */
    public static final int FONT_SIZE_DEFAULT = 36;
    public static final int FONT_SIZE_MIN = 24;

    public StackAdapter(StackMap stacks, StackType stackType, Fcl fcl, Context context, NotifyingTranscript transcript, StackListener stackListener) {
        this.stacks = stacks;
        this.stackType = stackType;
        this.fcl = fcl;
        lcdFont = ResourcesCompat.getFont(context, R.font.segment);
        normalFont = ResourcesCompat.getFont(context, R.font.source_code_pro_semibold);
        this.transcript = transcript;
        this.stackListener = stackListener;
    }

    public void digit(String ch) {
        inputBuffer.digit(ch);
        notifyDataSetChanged();
    }

    public void enter() {
        // The view and the listener are refreshed only when the buffer actually pushed something.
        boolean pushed = inputBuffer.enter(stack());
        if (pushed) {
            notifyDataSetChanged();
            stackListener.stackChanged();
        }
    }

    /**
     * With nothing typed and a real number on top, backspace pops that number back into the buffer
     * for editing; otherwise it deletes one typed character. The listener is told when the last
     * character is about to go, because the extra row then disappears.
     */
    public void backspace() {
        if (inputBuffer.empty() && tosIsReal()) {
            inputBuffer.load(stack().pop());
        } else {
            if (inputBuffer.size() == 1) {
                stackListener.stackChanged();
            }
            inputBuffer.backspace();
        }
        notifyDataSetChanged();
    }

    private boolean tosIsReal() {
        // The instanceof check runs before the cast, and an empty stack is tested first so that
        // peek is never called on it.
        return !stack().empty() && stack().peek() instanceof Num && ((Num)stack().peek()).isReal();
    }

    /**
     * Discards both the pending entry and the shown stack's contents.
     */
    public void clear() {
        inputBuffer.clear();
        stack().clean();
        notifyDataSetChanged();
    }

    public FclStack stack() {
        return stacks.get(stackType);
    }

    /**
     * Points the interpreter at the stack this adapter does not show. Both adapters are refreshed,
     * because the caller passes in the other adapter.
     */
    public void switchType(StackAdapter stackAdapter) {
        fcl.switchStack(stacks.get(stackType == MAIN ? AUX : MAIN));
        notifyDataSetChanged();
        stackAdapter.notifyDataSetChanged();
    }

    public void evalScript(String script, int mode) {
        // A typed number is pushed first, so the script can use it as an argument.
        checkBuffer();
        checkForExceptions(() -> {
            // Mode 0 compiles the script into a temporary word before running it. Any other mode
            // evaluates it directly.
            if (mode == 0){
                fcl.compileTmpAndEval(script);
            } else {
                fcl.eval(script);
            }
        });
        stackListener.stackChanged();
    }

    /**
     * This is the only path by which keypad input reaches the stack from operations; it does
     * nothing when the buffer is empty.
     */
    private void checkBuffer() {
        if (!inputBuffer.empty()) {
            inputBuffer.enter(stack());
            stackListener.stackChanged();
        }
    }

    /**
     * The flush runs before the arity check, so a just-typed number counts toward argCount. When
     * the interpreter holds fewer items, the word is skipped silently, and neither the transcript
     * nor the listener hears of it.
     */
    public void word(String word, int argCount) {
        checkBuffer();
        if (fcl.stackSize() < argCount) {
            return;
        }
        checkForExceptions(() -> fcl.eval(word));
        stackListener.stackChanged();
    }

    /**
     * The catch order matters, because the specific FCL exceptions must come before FclException.
     * Arithmetic, interop and type errors push Num.NAN in place of the result, while the other
     * failures leave the stack as the failed action left it. StackOverflowError is an Error, so it
     * needs its own clause. The finally block refreshes the rows even after a failure.
     */
    public void checkForExceptions(Runnable action) {
        try {
            action.run();
        } catch (EmptyStackException e) {
            Log.w(TAG, "Stack underflow", e);
            transcript.showError("Not enough items on stack");
        } catch (StackOverflowError e) {
            Log.w(TAG, "Stack overflow", e);
            transcript.showError("Stack overflow: " + e.getMessage());
        } catch (ArithmeticException e) {
            Log.w(TAG, "Division by 0: " + e.getMessage());
            transcript.showError("Arithmetic error: " + e.getMessage());
            stack().push(Num.NAN);
        } catch (Aborted e) {
            Log.w(TAG, "Abort:" + e.getMessage());
            transcript.showError("Abort: " + e.getMessage());
        } catch (InterOpFailed e) {
            Log.w(TAG, "InterOp: " + e.getMessage());
            transcript.showError("InterOp error: " + e.getMessage());
            stack().push(Num.NAN);
        } catch (TypeMismatched e) {
            Log.w(TAG, "Type mismatch: " + e.getMessage());
            transcript.showError("Type error: " + e.getMessage());
            stack().push(Num.NAN);
        } catch (NotUnderstood e) {
            Log.w(TAG, "Undefined: " + e.getMessage());
            transcript.showError(e.getMessage());
        } catch (FclException e) {
            Log.w(TAG, "Forth Exception:" + e.getMessage());
            transcript.showError("General FCL error: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Internal error:", e);
            transcript.showError("Internal error:" + e.getMessage());
        } finally {
            notifyDataSetChanged();
        }
    }

    public void moveTo(StackAdapter other) {
        // The flush runs first, so a typed number is what gets moved. other.push then flushes the
        // other adapter's own pending entry, which lands beneath the moved item.
        checkBuffer();
        if (stack().empty()) {
            return;
        }
        other.push(stack().pop());
        notifyDataSetChanged();
    }

    public void push(Obj x) {
        checkBuffer();
        stack().push(x);
        notifyDataSetChanged();
    }

    public Obj pop() {
        // Flushing first means a typed-but-unentered number is what gets popped.
        checkBuffer();
        return stack().pop();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final EditText text;
        public ViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.textView);
            // Suggestions are turned off while the existing input-type flags are kept.
            text.setInputType(text.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View row = inflater.inflate(R.layout.stack_row, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Recycled holders keep the size left by an earlier autoSize, so each bind starts again
        // from the default.
        holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, FONT_SIZE_DEFAULT);
        // While the buffer is non-empty, row 0 is the entry being typed, and it is highlighted.
        if (position == 0 && !inputBuffer.empty()) {
            SpannableString text = new SpannableString(inputBuffer.toString());
            text.setSpan(new BackgroundColorSpan(CalculatorView.HIGHLIGHT_COLOR), 0, inputBuffer.toString().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.text.setText(text);
            holder.text.setTypeface(lcdFont);
            autoSize(holder, FONT_SIZE_DEFAULT, FONT_SIZE_MIN, inputBuffer.toString());
        } else {
            // Stack rows shift down by one under a pending entry: with the buffer non-empty,
            // position 2 reads stack().at(1).
            int pos = !inputBuffer.empty() ? position - 1 : position;
            Obj elt = stack().at(pos);
            holder.text.setBackgroundColor(CalculatorView.LCD_COLOR);
            holder.text.setTypeface(elt instanceof Num ? lcdFont : normalFont);
            if (elt instanceof Num) {
                String value = ((Num) elt).display();
                autoSize(holder, FONT_SIZE_DEFAULT, FONT_SIZE_MIN, value);
                holder.text.setText(groupDigits(value));
            } else {
                // Non-numeric items get a fixed 20sp and are not auto-sized.
                holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                holder.text.setText(elt == null ? "null" : elt.toString());
            }
        }
    }

    /**
     * Every space shrinks to 30% width, so digit groups stay visible without taking full-width
     * gaps.
     */
    private SpannableString groupDigits(String value) {
        SpannableString text = new SpannableString(value);
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ') {
                text.setSpan(new RelativeSizeSpan(0.3f), i, i + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    /**
     * Measuring uses the view's own Paint, which setTextSize updates. The loop therefore shrinks
     * 36, 34, 36-2k and so on, down to 24 at most, until the text fits. A width of 0, as before
     * layout, skips shrinking.
     */
    private void autoSize(ViewHolder holder, int fontSize, int fontSizeMin, String value) {
        Paint paint = holder.text.getPaint();
        float width = paint.measureText(value);
        int size = fontSize;
        while (width > holder.text.getWidth() && holder.text.getWidth() > 0 && size > fontSizeMin) {
            size -= 2;
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            width = paint.measureText(value);
        }
        Log.i(TAG, "Auto text size: " + size);
    }

    @Override
    public int getItemCount() {
        // Counts one extra row for a pending entry, which matches the offset used in
        // onBindViewHolder.
        return stack().size() + (inputBuffer.empty() ? 0 : 1);
    }
}
