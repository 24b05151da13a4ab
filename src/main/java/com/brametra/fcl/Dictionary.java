package com.brametra.fcl;

import com.brametra.fcl.types.Word;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The words in definition order; a later word hides an earlier one of the same name.
 */
public class Dictionary {
  public enum Filter {
    ALL,
    /** Leaves out the bodies of custom words, whose names end in -impl. */
    NO_IMPLS
  }

  private final List<Entry> words = new ArrayList<>();

  public void add(Entry word) {
    words.add(word);
  }

  public Word find(String name, Fcl fcl) {
    for (int i = words.size() - 1; i >= 0; i--) {
      if (words.get(i).match(name, fcl)) {
        return words.get(i);
      }
    }
    return null;
  }

  public boolean remove(String name) {
    for (int i = words.size() - 1; i >= 0; i--) {
      if (words.get(i).name().equals(name)) {
        words.remove(i);
        return true;
      }
    }
    return false;
  }

  public List<String> names(Filter filter) {
    Set<String> names = new LinkedHashSet<>();
    for (Entry word : words) {
      if (word.visible() && !(filter == Filter.NO_IMPLS && word.name().endsWith("-impl"))) {
        names.add(word.name());
      }
    }
    return new ArrayList<>(names);
  }
}
