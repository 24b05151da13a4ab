/*
 * Persists the operation lists of user-configurable buttons to buttons.json as Gson JSON keyed by
 * button id, and puts them back onto matching buttons on load. save gathers each button's list
 * through saveState; load reads the map back and hands each entry to restoreState on the button
 * with that id.
 */
package com.brametra.forthcalc.domain;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brametra.fcl.FileStore;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyStateStore {

  private static final Gson gson = new Gson();
  /**
   * A TypeToken keeps the generic Map and List element types that Gson needs to rebuild Operation
   * objects, which a plain class literal would lose.
   */
  private static final Type TYPE = new TypeToken<Map<String, List<Operation>>>() {
  }.getType();
  private static final String FILE_NAME = "buttons.json";

  private final List<CalcButton> userKeys;

  public KeyStateStore(List<CalcButton> userKeys) {
    this.userKeys = userKeys;
  }

  public void save(FileStore fileStore) {
    Map<String, List<Operation>> state = new HashMap<>();
    for (CalcButton key : userKeys) {
      // Throws if any key has no id, before anything is written.
      key.saveState(state);
    }
    fileStore.save(gson.toJson(state).getBytes(), FILE_NAME);
  }

  public void load(FileStore fileStore) {
    try {
      Map<String, List<Operation>> state = readStateFrom(fileStore);

      // Entries are applied one at a time, so a failure partway leaves earlier buttons restored
      // and later ones untouched. Saved ids with no matching button are logged and skipped.
      for (Map.Entry<String, List<Operation>> entry : state.entrySet()) {
        String id = entry.getKey();
        CalcButton userKey = findButton(id);
        List<Operation> operations = entry.getValue();
        if (userKey != null) {
          userKey.restoreState(operations);
        } else {
          Log.w("SC", "Could not find button with id: " + id);
        }
      }
    } catch (Exception e) {
      // A missing or unreadable file leaves every button as it was built.
      Log.w("SC", "Not loading button states " + e.getMessage());
    }
  }

  public Map<String, List<Operation>> readStateFrom(FileStore fileStore) {
    Map<String, List<Operation>> state;

    FileInputStream is = null;
    try {
      is = fileStore.open(FILE_NAME);
      state = gson.fromJson(new BufferedReader(new InputStreamReader(is)), TYPE);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    }
    return state;
  }

  private CalcButton findButton(String id) {
    for (CalcButton button : userKeys) {
      if (id.equals(button.id())) {
        return button;
      }
    }
    return null;
  }
}
