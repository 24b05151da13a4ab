/*
 * Receives what the interpreter's printing words print: show writes text without a line break, and
 * cr ends the line.
 */
package com.brametra.fcl;

/**
 * Where the printing words write.
 */
public interface Transcript {
  Transcript STDOUT = new Transcript() {
    @Override
    public void show(String text) {
      System.out.print(text);
    }

    @Override
    public void cr() {
      System.out.println();
    }
  };

  void show(String text);

  void cr();
}
