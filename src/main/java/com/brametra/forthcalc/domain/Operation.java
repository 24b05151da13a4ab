/*
 * Represents one action a button can run: a word id, a display title, an arity and a category,
 * plus a configured flag. reconfigure assigns a new word and marks the operation configured;
 * forget returns it to its default title and clears the word.
 */
package com.brametra.forthcalc.domain;

public class Operation {

  private String wordId;
  private int arity = 0;
  private String title;
  private String defaultTitle;
  private String category;
  /**
   * The builder defaults this to true, so it is false only when configured(false) is requested or
   * after forget.
   */
  private boolean configured = false;

  private Operation(String title, String wordId, int arity,
      boolean configured, String defaultTitle) {
    this.title = title;
    this.wordId = wordId;
    this.arity = arity;
    this.configured = configured;
    this.defaultTitle = defaultTitle;
  }

  public static Builder with() {
    return new Builder();
  }

  public String wordId() {
    return wordId;
  }

  public int arity() {
    return arity;
  }

  public void arity(int arity) {
    this.arity = arity;
  }

  public String title() {
    return title;
  }

  public String category() {
    return category;
  }

  public void reconfigure(String wordId, String title, int arity, String category) {
    this.wordId = wordId;
    this.title = title;
    this.arity = arity;
    this.configured = true;
    this.category = category;
  }

  public void forget() {
    // Leaves category as it was; only title, wordId, arity and configured are reset.
    title = defaultTitle;
    wordId = null;
    arity = 0;
    this.configured = false;
  }

  public boolean configured() {
    return configured;
  }

  public void title(String title) {
    this.title = title;
  }

  /**
   * Category has no builder setter, so it stays null until reconfigure sets it.
   */
  public static class Builder {

    private String wordId;
    private int arity;
    private String title;
    private boolean configured = true;
    private String defaultTitle;

    public Builder configured(boolean configured) {
      this.configured = configured;
      return this;
    }

    public Builder wordId(String wordId) {
      this.wordId = wordId;
      return this;
    }

    public Builder arity(int arity) {
      this.arity = arity;
      return this;
    }

    public Builder title(String title) {
      this.title = title;
      return this;
    }

    public Builder defaultTitle(String title) {
      this.defaultTitle = title;
      return this;
    }

    private String upper(String s) {
      return s == null ? null : s.toUpperCase();
    }

    public Operation build() {
      // With no title, the word id is upper-cased, so wordId "dup" gives the title "DUP"; if both
      // are null, the title stays null.
      return new Operation(title == null ? upper(wordId) : title,
          wordId, arity, configured, defaultTitle);
    }
  }
}
