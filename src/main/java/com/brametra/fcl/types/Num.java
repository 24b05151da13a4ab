/*
 * Number value that stores both a long and a double for every number, with a flag telling which
 * one is exact. Arithmetic uses exact long math when both operands are integers and switches to
 * doubles on overflow, an inexact division, a negative or too large power, or any decimal operand.
 * equals goes through compareTo, so 2 and 2.0 are equal, and hashCode matches that. toString gives
 * text that parse reads back, while display gives a rounded, grouped form.
 */
package com.brametra.fcl.types;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/**
 * An integer (long) or a decimal (double). Integer results stay integers while they fit; division
 * that is not exact gives a decimal.
 */
public class Num extends AbstractObj {
  public static final Num NAN = new Num(Double.NaN);
  private final long longVal;
  private final double doubleVal;
  private final boolean integer;

  private Num(long value) {
    this.longVal = value;
    this.doubleVal = value;
    this.integer = true;
  }

  private Num(double value) {
    // The cast truncates toward zero, clamps values out of range and turns NaN into 0, so a
    // decimal's longVal is only its whole part: 2.7 gives 2, which intValue then returns.
    this.longVal = (long) value;
    this.doubleVal = value;
    this.integer = false;
  }

  public static Num of(long value) {
    return new Num(value);
  }

  public static Num of(double value) {
    return new Num(value);
  }

  /**
   * Reads what toString writes; throws NumberFormatException for anything else.
   */
  public static Num parse(String text) {
    try {
      // Long is tried first, so whole text such as 12 stays an integer.
      return new Num(Long.parseLong(text));
    } catch (NumberFormatException e) {
      // Double.parseDouble also accepts forms such as 2d with a type suffix, so this pattern
      // admits only plain digits, an exponent, NaN and Infinity, as Double.toString writes them.
      if (!text.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?|NaN|-?Infinity")) {
        throw new NumberFormatException("Not a number: " + text);
      }
      return new Num(Double.parseDouble(text));
    }
  }

  public boolean isInteger() {
    return integer;
  }

  /**
   * True for a finite number.
   */
  public boolean isReal() {
    return integer || Double.isFinite(doubleVal);
  }

  public Num add(Num o) {
    if (integer && o.integer) {
      try {
        return of(Math.addExact(longVal, o.longVal));
      } catch (ArithmeticException overflow) {
        // falls back to a decimal
      }
    }
    return of(doubleVal + o.doubleVal);
  }

  public Num sub(Num o) {
    return add(o.neg());
  }

  public Num mul(Num o) {
    if (integer && o.integer) {
      try {
        return of(Math.multiplyExact(longVal, o.longVal));
      } catch (ArithmeticException overflow) {
        // falls back to a decimal
      }
    }
    return of(doubleVal * o.doubleVal);
  }

  public Num div(Num o) {
    if (integer && o.integer) {
      if (o.longVal == 0) {
        throw new ArithmeticException("Division by zero");
      }
      // Only exact quotients stay integers: 6 / 2 gives 3, while 5 / 2 goes on to 2.5.
      if (longVal % o.longVal == 0) {
        return of(longVal / o.longVal);
      }
    }
    return of(doubleVal / o.doubleVal);
  }

  public Num mod(Num o) {
    if (integer && o.integer) {
      if (o.longVal == 0) {
        throw new ArithmeticException("Division by zero");
      }
      // floorMod gives the result the sign of the divisor, so -7 mod 3 is 2. The decimal branch
      // below uses the same floor rule, so 7.5 mod 2 is 1.5.
      return of(Math.floorMod(longVal, o.longVal));
    }
    return of(doubleVal - o.doubleVal * Math.floor(doubleVal / o.doubleVal));
  }

  public Num pow(Num o) {
    if (integer && o.integer && o.longVal >= 0 && (o.longVal < 64 || Math.abs(longVal) < 2)) {
      // Past 63 only -1, 0 and 1 can stay exact, and their powers depend on the parity alone.
      int exponent = o.longVal < 64 ? (int) o.longVal : (int) (2 - o.longVal % 2);
      // 2 pow 63 has a bitLength of 64, does not fit a long and falls to Math.pow, while -1 pow
      // 1001 gets exponent 1 and stays -1.
      BigInteger exact = BigInteger.valueOf(longVal).pow(exponent);
      if (exact.bitLength() < 64) {
        return of(exact.longValue());
      }
    }
    return of(Math.pow(doubleVal, o.doubleVal));
  }

  public Num neg() {
    return integer && longVal != Long.MIN_VALUE ? of(-longVal) : of(-doubleVal);
  }

  @Override
  public Num asNum() {
    return this;
  }

  @Override
  public boolean boolValue() {
    return doubleVal != 0;
  }

  @Override
  public int intValue() {
    return (int) longVal;
  }

  @Override
  public long longValue() {
    return longVal;
  }

  @Override
  public double doubleValue() {
    return doubleVal;
  }

  @Override
  public Object value() {
    return integer ? (Object) longVal : (Object) doubleVal;
  }

  @Override
  public int compareTo(Obj other) {
    if (!(other instanceof Num)) {
      return super.compareTo(other);
    }
    Num o = (Num) other;
    return integer && o.integer ? Long.compare(longVal, o.longVal) : Double.compare(doubleVal, o.doubleVal);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Num && compareTo((Num) o) == 0;
  }

  @Override
  public int hashCode() {
    // Whole decimals hash as their long, so 2.0 hashes like 2, matching equals.
    return integer || doubleVal == Math.rint(doubleVal) ? Long.hashCode(longVal) : Double.hashCode(doubleVal);
  }

  @Override
  public String toString() {
    return integer ? Long.toString(longVal) : Double.toString(doubleVal);
  }

  /**
   * The form the calculator shows: decimals rounded to 14 significant digits, integer digits
   * grouped in threes with spaces, such as "1 234 567.5".
   */
  public String display() {
    String plain;
    if (integer) {
      plain = Long.toString(longVal);
    } else if (!isReal() || (doubleVal != 0 && (Math.abs(doubleVal) >= 1e15 || Math.abs(doubleVal) < 1e-9))) {
      return Double.toString(doubleVal);
    } else {
      // new BigDecimal(double) is the exact binary value, rounded here to 14 significant digits,
      // so 0.1 + 0.2 shows 0.3; toPlainString avoids exponent form.
      plain = new BigDecimal(doubleVal).round(new MathContext(14)).stripTrailingZeros().toPlainString();
    }
    int sign = plain.startsWith("-") ? 1 : 0;
    int point = plain.indexOf('.') < 0 ? plain.length() : plain.indexOf('.');
    StringBuilder grouped = new StringBuilder(plain.substring(point));
    // Walks from the point back to the sign and places three digits at a time before the fraction,
    // with a space between groups. For -12345.5, sign is 1 and point is 6, giving 345.5, then 12
    // 345.5, and finally -12 345.5.
    for (int i = point; i > sign; i -= 3) {
      grouped.insert(0, plain.substring(Math.max(sign, i - 3), i));
      if (i - 3 > sign) {
        grouped.insert(0, ' ');
      }
    }
    return plain.substring(0, sign) + grouped;
  }
}
