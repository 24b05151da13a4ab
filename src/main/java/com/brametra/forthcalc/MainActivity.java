/*
 * Wires up the calculator's main screen. It builds the interpreter on the main stack, registers
 * words that call back into the view, loads the script resources in a fixed order, and then hands
 * everything to CalculatorView. Screen gestures, button handlers and the script words all go
 * through that single CalculatorView field. The visibility of the aux panel is stored in private
 * preferences under AUX_VISIBLE, and onCreate restores it.
 */
package com.brametra.forthcalc;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.brametra.fcl.Fcl;
import com.brametra.fcl.FclStack;
import com.brametra.fcl.Transcript;
import com.brametra.forthcalc.domain.CalculatorView;
import com.brametra.forthcalc.domain.StackMap;
import com.brametra.forthcalc.domain.StackType;
import com.brametra.forthcalc.domain.ports.AndroidFileStore;
import com.brametra.forthcalc.support.OnSwipeTouchListener;
import com.brametra.forthcalc.support.ResourceLoader;
import com.brametra.forthcalc.support.Torch;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    /**
     * Preference key read in onCreate and written in onHide. When it is missing, the aux panel
     * starts hidden.
     */
    public static final String AUX_VISIBLE = "aux_visible";
    private static final String PREF_MISC = "pref_misc";
    private Animation pressAnimation;
    private CalculatorView calculatorView;
    private OnSwipeTouchListener onSwipeTouchListener;

    /**
     * The extensions are added as primitives before any resource is loaded, so each one exists
     * while the scripts are read. The resources are loaded one after another in the order written,
     * so a later file can use words defined by an earlier one. Reordering them could break those
     * references.
     */
    public static Fcl createFcl(AppCompatActivity activity, FclStack stack, Transcript transcript, Map<String, Runnable> extensions) {
        Fcl fcl = new Fcl(stack, 64 * 8 * 1024, transcript);
        for (Map.Entry<String, Runnable> e : extensions.entrySet()) {
            fcl.addPrimitive(e.getKey(), e.getValue(), false);
        }
        ResourceLoader.load(fcl, activity.getResources(), R.raw.core, transcript);
        ResourceLoader.load(fcl, activity.getResources(), R.raw.ops, transcript);
        ResourceLoader.load(fcl, activity.getResources(), R.raw.locals, transcript);
        ResourceLoader.load(fcl, activity.getResources(), R.raw.quotations, transcript);
        ResourceLoader.load(fcl, activity.getResources(), R.raw.collections, transcript);
        ResourceLoader.load(fcl, activity.getResources(), R.raw.http, transcript);
        ResourceLoader.load(fcl, activity.getResources(), R.raw.misc, transcript);
        ResourceLoader.load(fcl, activity.getResources(), R.raw.plot, transcript);
        return fcl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set up, so the torch support is ready before any word can use
        // it.
        Torch.init(this);
        setContentView(R.layout.activity_main);
        pressAnimation = AnimationUtils.loadAnimation(this, R.anim.press);

        StackMap stackMap = new StackMap();
        // The transcript is loaded from the file store before the interpreter is built. Load
        // output and errors therefore go to a transcript that already holds its saved entries.
        NotifyingTranscript transcript = new NotifyingTranscript(this, 100);
        transcript.load(new AndroidFileStore(this));
        Map<String, Runnable> extensions = extensions();

        // The interpreter works only on the MAIN stack from the map. Moves to and from the other
        // stacks go through the view callbacks registered as extensions.
        Fcl fcl = createFcl(this, stackMap.get(StackType.MAIN), transcript, extensions);

        SharedPreferences pref = getSharedPreferences(PREF_MISC, MODE_PRIVATE);
        calculatorView = new CalculatorView(this, stackMap, fcl, transcript, pref);
        // Called after the view is built, so the saved state is applied on top of the freshly
        // loaded interpreter.
        calculatorView.loadState();

        // The swipe handlers pass true, while the script words registered in extensions() pass
        // false for the same operations. A swipe and a typed command can therefore take different
        // paths inside CalculatorView.
        onSwipeTouchListener = new OnSwipeTouchListener(this) {
            public void onSwipeRight() {
                calculatorView.moveToAux(true);
            }

            public void onSwipeLeft() {
                calculatorView.moveFromAux(true);
            }
        };

        // The panel is hidden only when the stored flag is false or missing. A true value leaves
        // the layout's default visibility in place.
        if (!pref.getBoolean(AUX_VISIBLE, false)) {
            calculatorView.hideAux();
        }
    }

    private Map<String, Runnable> extensions() {
        Map<String, Runnable> extensions = new HashMap<>();
        // These lambdas read the calculatorView field when they run, not when they are created.
        // The field is assigned in onCreate after createFcl returns.
        extensions.put("exchange", () -> calculatorView.exchange(false));
        extensions.put(">aux", () -> calculatorView.moveToAux(false));
        extensions.put("aux>", () -> calculatorView.moveFromAux(false));
        extensions.put("sto", () -> calculatorView.sto());
        extensions.put("rcl", () -> calculatorView.rcl());
        return extensions;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // super runs first, so child views always receive the event. The event counts as consumed
        // if either the children or the swipe detector handle it.
        boolean result = super.dispatchTouchEvent(ev);
        return onSwipeTouchListener.onTouch(null, ev) || result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Delegates saving to the view each time the activity leaves the foreground.
        calculatorView.pause();
    }

    public void onSwitch(View v) {
        v.startAnimation(pressAnimation);
        calculatorView.exchange(true);
    }

    public void onHide(View v) {
        v.startAnimation(pressAnimation);
        // toggleAux returns the new visibility. That value is written back with apply(), which
        // saves it asynchronously, so the next onCreate restores the same state.
        boolean visible = calculatorView.toggleAux();
        SharedPreferences pref = getSharedPreferences(PREF_MISC, MODE_PRIVATE);
        pref.edit().putBoolean(AUX_VISIBLE, visible).apply();
    }

    public void onBellClick(View v) {
        calculatorView.showTranscript();
    }

    public void onCloseTsClick(View view) {
        calculatorView.hideTranscript();
    }

    public void onClearTsClick(View view) {
        calculatorView.clearTranscript();
    }
}
