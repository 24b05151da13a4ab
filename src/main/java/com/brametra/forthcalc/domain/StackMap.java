/*
 * Holds the main and auxiliary stacks and loads or saves them through a file store under the names
 * "1" and "2".
 */
package com.brametra.forthcalc.domain;

import android.util.Log;

import com.brametra.fcl.FclStack;
import com.brametra.forthcalc.domain.ports.AndroidFileStore;

import java.util.HashMap;
import java.util.Map;

public class StackMap {

  private Map<StackType, FclStack> stacks = new HashMap<>();

  public StackMap() {
    stacks.put(StackType.MAIN, new FclStack());
    stacks.put(StackType.AUX, new FclStack());
  }

  public FclStack get(StackType type) {
    return stacks.get(type);
  }

  public void load(AndroidFileStore fileStore) {
    // Any failure is logged and ignored; if loading the main stack fails, the auxiliary stack is
    // not loaded.
    try {
      stacks.get(StackType.MAIN).load(fileStore, "1");
      stacks.get(StackType.AUX).load(fileStore, "2");
    } catch (Exception e) {
      Log.i("SC", "Not loading stack: " + e.getMessage());
    }
  }

  public void save(AndroidFileStore fileStore) {
    // Unlike load, failures here are not caught.
    stacks.get(StackType.MAIN).save(fileStore, "1");
    stacks.get(StackType.AUX).save(fileStore, "2");
  }
}
