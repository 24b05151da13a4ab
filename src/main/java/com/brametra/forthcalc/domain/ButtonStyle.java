/*
 * Holds named look presets for calculator buttons. Each preset pairs a two-entry color array,
 * parsed from hex strings once when the class loads, with a bold flag. Buttons keep a reference to
 * one preset and read it back through the two accessors.
 */
package com.brametra.forthcalc.domain;

import static android.graphics.Color.parseColor;

public class ButtonStyle {

  public static final ButtonStyle ARITHMETIC_STYLE = new ButtonStyle(new int[]{
      parseColor("#839192"),
      parseColor("#5F6A6A")
  }, false);

  public static final ButtonStyle REDO_STYLE = new ButtonStyle(new int[]{
      parseColor("#7D3C98"),
      parseColor("#6C3483")
  }, false);

  public static final ButtonStyle VAR_STYLE = new ButtonStyle(new int[]{
      parseColor("#566573"),
      parseColor("#2C3E50")
  }, false);

  public static final ButtonStyle ENTER_STYLE = new ButtonStyle(new int[]{
      parseColor("#2471A3"),
      parseColor("#1A5276")
  }, false);

  /**
   * Uses the same colors as DELETE_STYLE.
   */
  public static final ButtonStyle CLEAR_STYLE = new ButtonStyle(new int[]{
      parseColor("#C0392B"),
      parseColor("#922B21")
  }, false);

  public static final ButtonStyle DELETE_STYLE = new ButtonStyle(new int[]{
      parseColor("#C0392B"),
      parseColor("#922B21")
  }, false);

  public static final ButtonStyle ALT_STYLE = new ButtonStyle(new int[]{
      parseColor("#D4AC0D"),
      parseColor("#9A7D0A")
  }, false);

  public static final ButtonStyle JUGGLING_STYLE = new ButtonStyle(new int[]{
      parseColor("#909497"),
      parseColor("#626567")
  }, false);

  public static final ButtonStyle USER_BUTTON_STYLE = new ButtonStyle(new int[]{
      parseColor("#117A65"),
      parseColor("#0B5345")
  }, false);

  /**
   * This is the only preset with bold set, and it is the style a button builder uses when none is
   * given.
   */
  public static final ButtonStyle DEFAULT_BUTTON_STYLE = new ButtonStyle(new int[]{
      parseColor("#a4a8aa"),
      parseColor("#909497")
  }, true);

  private final int[] colors;
  private final boolean bold;

  public ButtonStyle(int[] colors, boolean bold) {
    this.colors = colors;
    this.bold = bold;
  }

  /**
   * Returns the stored array itself, not a copy, so every button sharing a preset sees the same
   * array.
   */
  public int[] colors() {
    return colors;
  }

  public boolean bold() {
    return bold;
  }
}
