/*
 * Runs Forth-style source through a fresh interpreter per test and checks what it leaves on the
 * stack, what it prints and what it throws. create builds a new FclStack and passes it to
 * createFcl, with a Robolectric AboutActivity as the context. eval and compiled run source and
 * then drain that stack into text. Calls wrapped in assertThrows skip the draining, so items
 * pushed before a failure stay for the next helper call.
 */
package com.brametra.fcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brametra.fcl.exceptions.Aborted;
import com.brametra.fcl.exceptions.FclException;
import com.brametra.fcl.exceptions.InterOpFailed;
import com.brametra.fcl.exceptions.NotUnderstood;
import com.brametra.fcl.exceptions.TypeMismatched;
import com.brametra.fcl.types.Num;
import com.brametra.fcl.types.Obj;
import com.brametra.forthcalc.AboutActivity;
import com.brametra.forthcalc.MainActivity;
import com.brametra.forthcalc.domain.ports.AndroidFileStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Map;

/**
 * The language, through an interpreter built as WordsActivity builds it: MainActivity.createFcl
 * with every library file and no extension words.
 */
@RunWith(RobolectricTestRunner.class)
public class FclTest {
  /**
   * Collects everything the interpreter prints, with cr written as a newline.
   */
  private final StringBuilder out = new StringBuilder();
  private final Transcript transcript = new Transcript() {
    @Override
    public void show(String text) {
      out.append(text);
    }

    @Override
    public void cr() {
      out.append('\n');
    }
  };
  private FclStack stack;
  private Fcl fcl;
  private AboutActivity activity;

  @Before
  public void create() {
    stack = new FclStack();
    activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
    fcl = MainActivity.createFcl(activity, stack, transcript, Collections.emptyMap());
  }

  private String eval(String source) {
    fcl.eval(source);
    return stack();
  }

  private String compiled(String source) {
    fcl.compileTmpAndEval(source);
    return stack();
  }

  /**
   * Reads from the highest index down, so the first pushed item comes first, then clears the
   * stack; after 1 2 3 the text is 1 2 3.
   */
  private String stack() {
    List<String> items = new ArrayList<>();
    for (int i = stack.size() - 1; i >= 0; i--) {
      items.add(stack.at(i).toString());
    }
    stack.clean();
    return String.join(" ", items);
  }

  @Test
  public void everyLibraryFileLoads() {
    // Setup printed nothing to the transcript.
    assertEquals("", out.toString());
    assertTrue(fcl.wordList(Dictionary.Filter.NO_IMPLS).containsAll(List.of("sum*", "http-get", "circle", "wzd*", "map", "2swap", "peel")));
  }

  @Test
  public void definitionsCommentsAndStrings() {
    // The parenthesised and backslash comments are skipped, and the quoted string keeps its space.
    assertEquals("9 'a b'", eval(": sq ( n -- n ) dup * ; \\ squares\n 3 sq 'a b'"));
    assertEquals("", eval("( only a comment )"));
  }

  @Test
  public void numbersStayIntegersUntilADivisionIsNotExact() {
    // 6 2 / divides exactly and stays 3, 5 2 / is inexact and gives 2.5, and a decimal operand, as
    // in 1.5 2 +, gives a decimal.
    assertEquals("3 2.5 3.5 -2 7", eval("6 2 / 5 2 / 1.5 2 + 3 5 - 7 1 * "));
    // 2 -1 pow takes Math.pow, -1 1001 pow is settled by parity, and 2 64 pow is past the exact
    // range and becomes a decimal.
    assertEquals("1024 0.5 -1 1.8446744073709552E19", eval("2 10 pow 2 -1 pow -1 1001 pow 2 64 pow"));
  }

  @Test
  public void controlWordsWorkInATemporaryWord() {
    assertEquals("'big' 'small'", compiled("5 3 > if 'big' else 'small' then 1 2 > if 'big' else 'small' then"));
    assertEquals("10", compiled("0 5 1 do i + loop"));
    // With equal bounds the body runs zero times, and both bounds are consumed.
    assertEquals("", compiled("0 0 do 1 loop"));
    // Doubling 1 while it is below 10 stops at 16.
    assertEquals("16", compiled("1 begin dup 10 < while 2 * repeat"));
    assertEquals("0", compiled("5 begin 1- dup 0 = until"));
    // With no match, 'other' is pushed and swapped under the selector, which endcase removes.
    assertEquals("'two' 'other'", compiled("2 case 1 of 'one' endof 2 of 'two' endof 'other' swap endcase"
        + " 9 case 1 of 'one' endof 'other' swap endcase"));
    assertEquals("9", compiled(": sq dup * ; 3 sq"));
  }

  @Test
  public void controlWordsOutsideADefinitionOrTheirStructureAreRefused() {
    assertThrows(FclException.class, () -> fcl.eval("1 if 2 then"));
    assertThrows(FclException.class, () -> fcl.compileTmpAndEval("1 if 2"));
    for (String unbalanced : new String[] {": f1 then ;", "1 2 repeat", ": f3 endcase ;", ": f2 begin 1 then ;"}) {
      FclException e = assertThrows(unbalanced, FclException.class, () -> fcl.compileTmpAndEval(unbalanced));
      assertEquals("Unbalanced control structure", e.getMessage());
    }
    assertFalse(fcl.wordList(Dictionary.Filter.ALL).contains("f2"));
    // The 1 left over comes from a refused source above, since assertThrows calls do not drain the
    // stack.
    assertEquals("1 5", eval("5"));
  }

  @Test
  public void variablesAndLocals() {
    // x goes to 15, then 16 by inc and is fetched as 16, then drops three times to 13, and 13 10 -
    // leaves 3.
    assertEquals("16 3", eval("var: x 15 x ! x inc x @ x dec x dec x dec x @ 10 -"));
    // -> b takes the top item, 3, and -> a the next, 10, so a b - gives 7 and b pushes 3.
    assertEquals("7 3", eval(": diff -> b -> a a b - b ; 10 3 diff"));
    // f is bound to dup, so 5 becomes three fives, and * * gives 125.
    assertEquals("125", eval(": twice => f f f ; 5 ` dup twice * *"));
    assertEquals("4 4", eval("4 -> top top top"));
    assertEquals("3 5", compiled("var: y 3 y ! y @ var: y 5 y ! y @"));
  }

  @Test
  public void comparisonsConstantsListsAndMaps() {
    assertEquals("true false true true false true", eval("1 1 = 1 2 = 1 2 != 1 2 < 1 2 > 2 2 >="));
    assertEquals("nil true false jvm-null", eval("nil true false jvm-null"));
    assertEquals("[ 1 [ 2 3 ] ] #[ 'a' 2 'b' 3 ]#", eval("[ 1 [ 2 3 ] ] #[ 'a' 2 'b' 3 ]#"));
    assertEquals("[ 1 2 3 ] 1 2 3 [ 3 ]", eval("[ 1 [ 2 [ 3 ] ] ] flatten [ 1 2 3 ] peel [ 1 2 3 ] [: 2 > ;] filter"));
    // >list* gathered all four items, the 4 included.
    assertEquals("[ 1 2 3 4 ]", eval("1 2 3 4 >list*"));
    // dip runs the quotation below the top item, so 1 10 + gives 11 and 2 returns on top; times
    // runs [: 7 ;] twice.
    assertEquals("[ 2 4 6 ] 11 2 7 7", eval("[ 1 2 3 ] [: 2 * ;] map 1 2 [: 10 + ;] dip 2 [: 7 ;] times"));
  }

  @Test
  public void customWordFormsReloadAndDelete() {
    String load = "defer: cube : cube-impl dup dup * * ; ` cube-impl is: cube";
    assertEquals("27", eval(load + " 3 cube"));
    // Loading a slightly changed source again replaces the earlier definitions.
    assertEquals("8", eval(load.replace("dup dup * *", "dup dup * * ") + " 2 cube"));
    assertEquals("1", compiled("defer: dz : dz-impl 1 ; ` dz-impl is: dz dz"));
    assertFalse(fcl.wordList(Dictionary.Filter.NO_IMPLS).contains("cube-impl"));
    assertTrue(fcl.wordList(Dictionary.Filter.ALL).contains("cube-impl"));
    fcl.eval("'cube' delword");
    assertFalse(fcl.wordList(Dictionary.Filter.ALL).contains("cube"));
  }

  @Test
  public void resetDropsAHalfCompiledDefinitionAndKeepsTheStack() {
    fcl.eval("1 : half 2");
    fcl.reset();
    assertEquals("1 3", eval("3"));
    assertFalse(fcl.wordList(Dictionary.Filter.ALL).contains("half"));
    assertThrows(NotUnderstood.class, () -> fcl.eval(": broken nosuchword ;"));
    assertEquals("4", eval("4"));
  }

  @Test
  public void errors() {
    assertThrows(EmptyStackException.class, () -> fcl.eval("drop"));
    ArithmeticException division = assertThrows(ArithmeticException.class, () -> fcl.eval("1 0 /"));
    assertEquals("Division by zero", division.getMessage());
    NotUnderstood unknown = assertThrows(NotUnderstood.class, () -> fcl.eval("frobnicate"));
    assertTrue(unknown.getMessage().contains("frobnicate"));
    assertThrows(TypeMismatched.class, () -> fcl.eval("'a' 1 +"));
    assertThrows(Aborted.class, () -> fcl.eval("abort"));
    // A deferred word bound to an implementation that calls it recurses until the JVM stack runs
    // out.
    assertThrows(StackOverflowError.class, () -> fcl.eval("defer: r : r-impl r ; ` r-impl is: r r"));
    assertThrows(FclException.class, () -> fcl.eval("'open"));
    assertThrows(FclException.class, () -> new Fcl(new FclStack(), 8, transcript).eval(": long 1 2 3 4 5 ;"));
  }

  @Test
  public void printingWordsWriteToTheTranscript() {
    fcl.eval("1 2 .s cr 'hi' . 3 .");
    // . prints a string's text without its quotes, and both printing words follow each value with
    // a space.
    assertEquals("1 2 \nhi 3 ", out.toString());
  }

  @Test
  public void switchStackTradesItems() {
    FclStack other = new FclStack();
    other.push(Num.of(9));
    fcl.eval("1 2");
    fcl.switchStack(other);
    // fcl keeps its own stack object and takes other's items, while other receives 1 and 2.
    assertEquals(1, fcl.stackSize());
    assertEquals("9", stack());
    assertEquals(2, other.size());
  }

  @Test
  public void jvmInterop() {
    // The number before the class or method name is the argument count: 1 for abs and for the
    // StringBuilder constructor, and 0 for toUpperCase and length.
    assertEquals("3 'AB' 5", eval("-3 1 'java.lang.Math' 'abs' jvm-static 'ab' 0 swap 'toUpperCase' jvm-call"
        + " 'hello' 1 'java.lang.StringBuilder' jvm-new 0 swap 'length' jvm-call"));
    assertThrows(InterOpFailed.class, () -> fcl.eval("0 'no.such.Type' 'x' jvm-static"));
    assertThrows(InterOpFailed.class, () -> fcl.eval("jvm-null 0 swap 'length' jvm-call"));
  }

  @Test
  public void numbersDisplayGroupedAndReadBack() {
    assertEquals("1 234 567", Num.of(1234567).display());
    assertEquals("-12 345.5", Num.of(-12345.5).display());
    // 0.1 + 0.2 displays as 0.3 after rounding, yet its full toString text parses back to an equal
    // Num.
    assertEquals("0.3", Num.of(0.1 + 0.2).display());
    assertEquals(Num.of(0.1 + 0.2), Num.parse(Num.of(0.1 + 0.2).toString()));
    assertFalse(Num.NAN.isReal());
    assertThrows(NumberFormatException.class, () -> Num.parse("2d"));
  }

  @Test
  public void stacksAndVariablesKeepEveryValueAndType() {
    // 0 0.0 / divides by a decimal zero and pushes NaN.
    fcl.eval("12 1.5 0 0.0 / 'text' true nil [ 1 'x' ] #[ 'k' [ 2 ] ]#");
    FclStack copy = new FclStack();
    FileStore store = new AndroidFileStore(activity);
    stack.save(store, "1");
    copy.load(store, "1");
    for (int i = 0; i < stack.size(); i++) {
      assertEquals(stack.at(i).getClass(), copy.at(i).getClass());
      assertEquals(stack.at(i).toString(), copy.at(i).toString());
    }
    String json = JsonSerializer.toJson(JsonSerializer.toJsonTree(stack.at(0)));
    // Wrapping the tree under a key checks that the Obj adapter also parses values nested inside a
    // Map.
    Map<String, Obj> vars = JsonSerializer.fromJson("{\"v\":" + json + "}",
        new com.google.gson.reflect.TypeToken<Map<String, Obj>>() {}.getType());
    assertEquals(stack.at(0), vars.get("v"));
  }
}
