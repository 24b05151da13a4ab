/*
 * Keeps up to 100 snapshots, with current pointing at the one last recorded or restored.
 * checkPoint appends after current, and back and forward move current and restore that snapshot
 * into the shared StackMap. save and load carry the list and the index through JsonSerializer.
 */
package com.brametra.forthcalc.domain.timemachine;

import android.util.Log;

import com.brametra.fcl.FileStore;
import com.brametra.fcl.JsonSerializer;
import com.brametra.fcl.types.Lst;
import com.brametra.fcl.types.Obj;
import com.brametra.forthcalc.domain.StackMap;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Undo and redo over both stacks: a history of snapshots and the position of the current one,
 * kept in undo.json as list values.
 */
public class TimeMachine {
  private static final String FILE_NAME = "undo.json";
  private static final int MAX_HISTORY = 100;

  private final StackMap stacks;
  private final List<StackMemento> history = new ArrayList<>();
  private int current = -1;

  private TimeMachine(StackMap stacks) {
    this.stacks = stacks;
  }

  /**
   * An unreadable or missing file gives an empty history.
   */
  public static TimeMachine load(FileStore fileStore, StackMap stacks) {
    TimeMachine timeMachine = new TimeMachine(stacks);
    try {
      JsonObject json = JsonSerializer.fromJson(fileStore.read(FILE_NAME), JsonObject.class);
      // The history tree is printed back to text and parsed as an Obj, so fromTree rebuilds the
      // nested lists: a list of [main, aux] pairs of lists.
      Lst states = JsonSerializer.fromJson(json.get("history").toString(), Obj.class);
      for (Obj each : states.value()) {
        List<Obj> pair = ((Lst) each).value();
        timeMachine.history.add(new StackMemento(((Lst) pair.get(0)).value(), ((Lst) pair.get(1)).value()));
      }
      timeMachine.current = json.get("current").getAsInt();
    } catch (Exception e) {
      Log.i("SC", "No undo history: " + e.getMessage());
      timeMachine.history.clear();
      timeMachine.current = -1;
    }
    return timeMachine;
  }

  public int size() {
    return history.size();
  }

  /**
   * Records a new state; the states that redo could reach are dropped.
   */
  public void checkPoint(StackMemento memento) {
    // With five snapshots and current at 2 after two undos, entries 3 and 4 are dropped, the new
    // one lands at 3 and current becomes 3.
    history.subList(current + 1, history.size()).clear();
    history.add(memento);
    if (history.size() > MAX_HISTORY) {
      history.remove(0);
    }
    current = history.size() - 1;
  }

  public void back() {
    // Index 0 is the floor, so undo never goes past the first snapshot.
    if (current > 0) {
      current--;
      history.get(current).restore(stacks);
    }
  }

  public void forward() {
    if (current < history.size() - 1) {
      current++;
      history.get(current).restore(stacks);
    }
  }

  public void save(FileStore fileStore) {
    List<Obj> states = new ArrayList<>();
    for (StackMemento memento : history) {
      states.add(new Lst(List.of(new Lst(memento.main), new Lst(memento.aux))));
    }
    JsonObject json = new JsonObject();
    json.add("history", JsonSerializer.toJsonTree(new Lst(states)));
    json.addProperty("current", current);
    // A JvmObj on a stack is written as its text and comes back as a Str.
    fileStore.save(JsonSerializer.toJson(json).getBytes(), FILE_NAME);
  }
}
