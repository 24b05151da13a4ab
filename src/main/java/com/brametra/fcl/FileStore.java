package com.brametra.fcl;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Named files that the interpreter and the app persist into.
 */
public interface FileStore {
  interface Predicate<T> {
    boolean isTrue(T t);
  }

  void save(byte[] data, String fileName);

  List<String> list();

  List<String> list(Predicate<String> predicate);

  String read(String fileName);

  FileInputStream open(String fileName) throws FileNotFoundException;

  boolean delete(String fileName);
}
