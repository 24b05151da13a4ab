/*
 * Runs a Forth-like language: eval splits text into tokens and interpret runs each one or, while a
 * definition is open, compiles it into the memory array at dp. A ColonDef runs its cells from its
 * address until the exit cell, entering each cell as a Word; words that take an operand read the
 * next cell through ip, so literals and branch addresses sit inline. Compile-time control words
 * keep the control deque of open structures with the addresses of placeholder cells, which later
 * words patch with dp. The data stack, ip and the loops, frames and marks deques are shared by
 * every running word, so a ColonDef call restores what it changed when it returns.
 */
package com.brametra.fcl;

import com.brametra.fcl.exceptions.Aborted;
import com.brametra.fcl.exceptions.FclException;
import com.brametra.fcl.exceptions.NotUnderstood;
import com.brametra.fcl.exceptions.TypeMismatched;
import com.brametra.fcl.types.Bool;
import com.brametra.fcl.types.Dic;
import com.brametra.fcl.types.JvmObj;
import com.brametra.fcl.types.Lst;
import com.brametra.fcl.types.Nil;
import com.brametra.fcl.types.Num;
import com.brametra.fcl.types.Obj;
import com.brametra.fcl.types.Str;
import com.brametra.fcl.types.Word;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.IntPredicate;

/**
 * FCL, the calculator's Forth-like interpreter. Definitions compile into a fixed code memory of
 * cells, each a word to run or the operand of the word before it; the outer interpreter reads
 * whitespace-separated tokens and runs or compiles them.
 */
public class Fcl {
  /**
   * Names tried by wzd, each looked up in the dictionary while the search runs, so whatever
   * definition of the name is current at that moment is what gets run.
   */
  private static final String[] SHUFFLES = {"dup", "drop", "swap", "over", "rot", "-rot", "nip",
      "tuck", "2dup", "2drop", "2swap", "2over"};
  /**
   * Deepest level the wizard checks: states reached with up to six words are compared with the
   * target, so no answer is longer than six words.
   */
  private static final int WIZARD_STEPS = 6;

  private final FclStack stack;
  private final Transcript transcript;
  private final Dictionary dictionary = new Dictionary();
  /**
   * Code memory shared by every compiled word: a cell holds either a Word entry or an operand (an
   * Obj literal, an Integer address or a local slot); its size is fixed at construction.
   */
  private final Object[] memory;
  /**
   * Next free cell; compile writes there and advances it, and reset and compileTmpAndEval move it
   * back to give cells back.
   */
  private int dp;
  /**
   * Index of the next cell to run; operand() reads and advances it, target() reads without
   * advancing, and each ColonDef call puts back the caller's value when it returns.
   */
  private int ip;
  /** Definitions being compiled, innermost first; compiling while it is not empty. */
  private final Deque<Def> defining = new ArrayDeque<>();
  /** The open control structures, innermost first. */
  private final Deque<Structure> control = new ArrayDeque<>();
  /** Index and limit of the running do loops, innermost first. */
  private final Deque<long[]> loops = new ArrayDeque<>();
  /** Locals of the running definitions, innermost first. */
  private final Deque<Obj[]> frames = new ArrayDeque<>();
  /** Stack depths where the open [ and #[ began. */
  private final Deque<Integer> marks = new ArrayDeque<>();
  /**
   * Text being read and the read position; null when no eval is running, which nextName treats as
   * having no name to read.
   */
  private Source source;
  /**
   * Count of definitions ended so far, unnamed ones included; compared with saved counts to decide
   * whether code memory may be given back.
   */
  private int definitions;

  /**
   * End marker of every definition: ColonDef.enter stops on this exact instance, so its empty code
   * never runs, and the exit word compiles it to return early.
   */
  private final Entry exit = new Primitive("exit", () -> { });
  /**
   * These internal entries, apart from drop, never enter the dictionary, so only cells compiled by
   * the words below reach them; (lit) pushes the operand cell after it and steps past it.
   */
  private final Entry lit = new Primitive("(lit)", () -> push((Obj) operand()));
  /**
   * Jumps to the address in the next cell; ip already points at that cell when a word runs.
   */
  private final Entry branch = new Primitive("(branch)", () -> ip = target());
  /**
   * Pops a flag; true steps over the address cell and goes on, false jumps to it. Example: in x if
   * a then, a false x jumps past a.
   */
  private final Entry zeroBranch = new Primitive("(0branch)",
      () -> ip = pop().boolValue() ? ip + 1 : target());
  private final Entry doLoop = new Primitive("(do)", this::startLoop);
  private final Entry loop = new Primitive("(loop)", this::nextLoop);
  private final Entry of = new Primitive("(of)", this::caseOf);
  /**
   * Pops the top value into the slot, named by the operand, of the innermost frame, which the
   * running definition pushed when it started.
   */
  private final Entry toLocal = new Primitive("(to-local)", () -> frames.peek()[(Integer) operand()] = pop());
  private final Entry local = new Primitive("(local)", () -> push(frames.peek()[(Integer) operand()]));
  /**
   * Runs the value held in a slot bound with =>; it must be a word.
   */
  private final Entry runLocal = new Primitive("(run-local)", () -> execute(frames.peek()[(Integer) operand()]));
  /**
   * Kept as a field as well as a dictionary word so endcase always compiles this entry, even after
   * drop is redefined.
   */
  private final Entry drop = new Primitive("drop", () -> pop());
  /**
   * Run by is: with the deferred word on top and the word it should run below it, as in ` impl is:
   * name.
   */
  private final Entry setDeferred = new Primitive("(is)", () -> {
    Obj word = pop();
    Obj target = pop();
    if (!(word instanceof Deferred) || !(target instanceof Word)) {
      throw new TypeMismatched("is: needs a word and a deferred word");
    }
    ((Deferred) word).target = (Word) target;
  });

  /**
   * Fills the dictionary at once; memorySize bounds all compiled code, and compile throws once it
   * is used up.
   */
  public Fcl(FclStack stack, int memorySize, Transcript transcript) {
    this.stack = stack;
    this.memory = new Object[memorySize];
    this.transcript = transcript;
    definePrimitives();
  }

  /**
   * The dictionary searches newest first, so a word added here hides any earlier one with the same
   * name, built-ins included.
   */
  public void addPrimitive(String name, Runnable code, boolean immediate) {
    Primitive word = new Primitive(name, code);
    word.immediate(immediate);
    dictionary.add(word);
  }

  /**
   * Interprets the text. After an error a half-compiled definition is dropped.
   */
  public void eval(String text) {
    // Saved so a nested evaluate reads its own text and the outer text then resumes where it
    // stopped.
    Source outer = source;
    source = new Source(text);
    try {
      for (String token = nextToken(); token != null; token = nextToken()) {
        interpret(token);
      }
    } catch (RuntimeException | Error e) {
      // Only the outermost eval resets; a nested one rethrows and leaves clearing the compile
      // state to it.
      if (outer == null) {
        reset();
      }
      throw e;
    } finally {
      source = outer;
    }
  }

  /**
   * Compiles the whole text into a temporary word and runs it, so that control words work at top
   * level. Its code memory is given back unless it defined other words.
   */
  public void compileTmpAndEval(String text) {
    // dp and the definition count are saved so the temporary word's cells can be reclaimed after
    // the run.
    int start = dp;
    int made = definitions;
    ColonDef tmp;
    try {
      begin("tmp", false);
      eval(text);
      // tmp must be the only open definition; an unclosed : or [: in the text leaves more than
      // one.
      if (defining.size() != 1) {
        throw new FclException("Unfinished definition");
      }
      tmp = end();
    } catch (RuntimeException e) {
      // A compile error drops tmp and any definition nested in it, giving their cells back.
      reset();
      throw e;
    }
    try {
      tmp.enter();
    } finally {
      // Only tmp itself was finished, so no named word or quotation from the text points into
      // these cells; otherwise the cells are kept.
      if (definitions == made + 1) {
        dp = start;
      }
    }
  }

  public int stackSize() {
    return stack.size();
  }

  /**
   * The items of this interpreter's stack and of the other one trade places.
   */
  public void switchStack(FclStack other) {
    // Copied first because clearing this list would otherwise lose its items before they reach the
    // other stack; both FclStack objects stay as they are and only their contents move.
    List<Obj> mine = new ArrayList<>(stack.items());
    stack.items().clear();
    stack.items().addAll(other.items());
    other.items().clear();
    other.items().addAll(mine);
  }

  public List<String> wordList(Dictionary.Filter filter) {
    return dictionary.names(filter);
  }

  /**
   * Leaves compile mode and drops the definitions being compiled; the data stack stays.
   */
  public void reset() {
    // Only the outermost definition's start matters: its cells are given back only if no
    // definition was finished since it began, because a finished nested word may be in the
    // dictionary and still run from them.
    Def outermost = null;
    while (!defining.isEmpty()) {
      outermost = defining.pop();
    }
    if (outermost != null && definitions == outermost.made) {
      dp = outermost.start;
    }
    // Marks are cleared too, so an unclosed [ from the failed text does not count items in the
    // next one.
    control.clear();
    marks.clear();
  }

  /**
   * Runs a predicate on the live data stack and consumes the flag it leaves; Entry.match calls
   * this, so the predicate runs on each lookup of its word's name.
   */
  boolean test(Word predicate) {
    predicate.enter();
    return pop().boolValue();
  }

  private void push(Obj obj) {
    stack.push(obj);
  }

  private Obj pop() {
    return stack.pop();
  }

  private String popString() {
    return pop().asStr().value();
  }

  private void execute(Obj obj) {
    if (!(obj instanceof Word)) {
      throw new TypeMismatched("Expected a word but got " + obj);
    }
    ((Word) obj).enter();
  }

  /**
   * Reads the cell at ip and steps past it, for words whose operand follows them in memory.
   */
  private Object operand() {
    return memory[ip++];
  }

  /**
   * Reads an address cell without moving ip, so the caller either jumps there or steps over it
   * itself.
   */
  private int target() {
    return (Integer) memory[ip];
  }

  private boolean compiling() {
    return !defining.isEmpty();
  }

  /**
   * Appends one cell at dp; running out throws, and the error path of eval then drops the
   * half-built definition.
   */
  private void compile(Object cell) {
    if (dp >= memory.length) {
      throw new FclException("Out of code memory");
    }
    memory[dp++] = cell;
  }

  /**
   * Compiling puts (lit) and the value into two cells so the value is pushed when the code runs;
   * otherwise it is pushed now.
   */
  private void literal(Obj value) {
    if (compiling()) {
      compile(lit);
      compile(value);
    } else {
      push(value);
    }
  }

  /**
   * Tries a token in this order: 'string' literal, local of the innermost definition being
   * compiled, dictionary word, number. Example: in : f -> x x ; the second x compiles (local) 0,
   * while x at top level is looked up in the dictionary.
   */
  private void interpret(String token) {
    // Strips the quotes: the token 'a b' becomes the string a b, and '' the empty string.
    if (token.length() > 1 && token.startsWith("'") && token.endsWith("'")) {
      literal(new Str(token.substring(1, token.length() - 1)));
      return;
    }
    // Locals win over dictionary words of the same name and are seen only by the definition that
    // bound them; a quotation inside it is its own Def and cannot see them.
    if (compiling() && defining.peek().locals.containsKey(token)) {
      Def def = defining.peek();
      compile(def.runLocals.contains(token) ? runLocal : local);
      compile(def.locals.get(token));
      return;
    }
    Word word = dictionary.find(token, this);
    if (word != null) {
      // Immediate words such as if and ; run even while compiling; any other word becomes a cell.
      if (compiling() && !word.immediate()) {
        compile(word);
      } else {
        word.enter();
      }
      return;
    }
    // Whatever is left must parse as a number, else the token is unknown.
    try {
      literal(Num.parse(token));
    } catch (NumberFormatException e) {
      throw new NotUnderstood("Unknown word: " + token);
    }
  }

  /**
   * Like the dictionary lookup, but an unknown name is an error instead of null.
   */
  private Word find(String name) {
    Word word = dictionary.find(name, this);
    if (word == null) {
      throw new NotUnderstood("Unknown word: " + name);
    }
    return word;
  }

  /**
   * The next token of the text being interpreted, or null at its end. A 'string' may hold spaces;
   * \ comments run to the end of the line and ( comments to the next ).
   */
  private String nextToken() {
    String text = source.text;
    int i = source.pos;
    while (true) {
      while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
        i++;
      }
      if (i >= text.length()) {
        source.pos = i;
        return null;
      }
      int start = i;
      // A string runs to the next quote, whitespace included, and the token ends there even when
      // other characters follow it.
      if (text.charAt(i) == '\'') {
        int close = text.indexOf('\'', i + 1);
        if (close < 0) {
          throw new FclException("Unterminated string");
        }
        source.pos = close + 1;
        return text.substring(start, close + 1);
      }
      while (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
        i++;
      }
      String token = text.substring(start, i);
      // Only a standalone \ token starts a comment; i stops on the newline, which the whitespace
      // skip then passes.
      if (token.equals("\\")) {
        int end = text.indexOf('\n', i);
        i = end < 0 ? text.length() : end;
      } else if (token.startsWith("(")) {
        int end = text.indexOf(')', start);
        i = end < 0 ? text.length() : end + 1;
      } else {
        // The position moves only for returned tokens; skipped comments loop back to read the next
        // one.
        source.pos = i;
        return token;
      }
    }
  }

  /**
   * Reads the name that follows a defining word in the text; when no eval is running there is no
   * text to read from.
   */
  private String nextName() {
    String name = source == null ? null : nextToken();
    if (name == null) {
      throw new FclException("Missing name");
    }
    return name;
  }

  /**
   * Starts a definition. Inside another one, a branch jumps over its code.
   */
  private void begin(String name, boolean named) {
    // Inside an outer definition, a (branch) and a placeholder cell let the outer code jump over
    // the nested body; end patches the placeholder.
    int patch = -1;
    if (compiling()) {
      compile(branch);
      patch = dp;
      compile(null);
    }
    // The word's code starts at dp, after any jump cell; the control depth, dp and definition
    // count are saved for end and reset.
    defining.push(new Def(new ColonDef(name, dp), named, patch, control.size(), dp, definitions));
  }

  private ColonDef end() {
    Def def = defining.peek();
    // Structures opened inside this definition must all be closed; ones opened before it belong to
    // an outer definition and are left open.
    if (def == null || control.size() != def.controlDepth) {
      throw new FclException("Unbalanced control structure");
    }
    compile(exit);
    defining.pop();
    // Slot count, so each call of the word gets a frame of this size.
    def.word.locals = def.locals.size();
    if (def.patch >= 0) {
      // The outer definition's jump lands just past this word's exit cell.
      memory[def.patch] = dp;
    }
    if (def.named) {
      dictionary.add(def.word);
    }
    definitions++;
    return def.word;
  }

  private void compileOnly(String name) {
    if (!compiling()) {
      throw new FclException(name + " works only inside a definition");
    }
  }

  /**
   * Control words are immediate and fail outside a definition; they only compile cells and change
   * the control deque.
   */
  private void control(String name, Runnable code) {
    addPrimitive(name, () -> {
      compileOnly(name);
      code.run();
    }, true);
  }

  private void open(String opener, int address) {
    control.push(new Structure(opener, address));
  }

  private boolean innermost(String... openers) {
    return !control.isEmpty() && Arrays.asList(openers).contains(control.peek().opener);
  }

  /**
   * Closes the innermost control structure, which one of the given words must have opened, and
   * gives its address.
   */
  private int close(String... openers) {
    if (!innermost(openers)) {
      throw new FclException("Unbalanced control structure");
    }
    return control.pop().address;
  }

  /**
   * Fills the closed structure's placeholder with dp, so the jump lands on the next cell compiled.
   */
  private void patch(String... openers) {
    memory[close(openers)] = dp;
  }

  /**
   * Reserves an address cell for a forward jump and records it as an open structure.
   */
  private void placeholder(String opener) {
    open(opener, dp);
    compile(null);
  }

  /**
   * Run as (do): the start index is on top and the limit below it, as in 10 0 do. The operand
   * holds the address after the loop; when start is not below the limit it jumps there without
   * pushing loop state, otherwise ip has already stepped into the body.
   */
  private void startLoop() {
    long start = pop().longValue();
    long limit = pop().longValue();
    int after = (Integer) operand();
    if (start < limit) {
      loops.push(new long[] {start, limit});
    } else {
      ip = after;
    }
  }

  /**
   * Run as (loop): steps the index and jumps back to the body's first cell while it is below the
   * limit; at the limit the loop state is dropped and ip steps over the address cell. Example: 3 0
   * do runs the body with i at 0, 1 and 2.
   */
  private void nextLoop() {
    long[] current = loops.peek();
    if (++current[0] < current[1]) {
      ip = target();
    } else {
      loops.pop();
      ip++;
    }
  }

  /**
   * Run as (of): pops the of value and compares it with the case value under it. On a match the
   * case value is dropped and the body after the address cell runs; otherwise the case value stays
   * and control jumps past this endof to the next test.
   */
  private void caseOf() {
    Obj value = pop();
    if (stack.peek().equals(value)) {
      pop();
      ip++;
    } else {
      ip = target();
    }
  }

  /**
   * While compiling, the name gets a slot in the innermost definition, numbered in order of first
   * binding; binding the same name again reuses its slot, and the later of -> or => decides
   * whether following uses push or run it. Outside a definition the popped value goes into a new
   * dictionary Binding, hiding earlier words of that name.
   */
  private void bindLocal(boolean run) {
    String name = nextName();
    if (compiling()) {
      Def def = defining.peek();
      if (!def.locals.containsKey(name)) {
        def.locals.put(name, def.locals.size());
      }
      if (run) {
        def.runLocals.add(name);
      } else {
        def.runLocals.remove(name);
      }
      compile(toLocal);
      compile(def.locals.get(name));
    } else {
      dictionary.add(new Binding(name, pop(), run));
    }
  }

  private Variable variable(Obj obj) {
    if (!(obj instanceof Variable)) {
      throw new TypeMismatched("Expected a variable but got " + obj);
    }
    return (Variable) obj;
  }

  /**
   * The top item is the right operand: 7 2 - leaves 5.
   */
  private void binary(String name, BinaryOperator<Num> op) {
    addPrimitive(name, () -> {
      Num b = pop().asNum();
      push(op.apply(pop().asNum(), b));
    }, false);
  }

  /**
   * Compares the second item with the top one: 2 3 < leaves true.
   */
  private void compare(String name, IntPredicate test) {
    addPrimitive(name, () -> {
      Obj b = pop();
      push(Bool.of(test.test(pop().compareTo(b))));
    }, false);
  }

  /**
   * Two integers combine bitwise, so 6 3 and leaves 2; any other pair is taken as flags and gives
   * a Bool.
   */
  private void logic(String name, BinaryOperator<Long> bits, BinaryOperator<Boolean> bools) {
    addPrimitive(name, () -> {
      Obj b = pop();
      Obj a = pop();
      boolean integers = a instanceof Num && ((Num) a).isInteger() && b instanceof Num && ((Num) b).isInteger();
      push(integers ? Num.of(bits.apply(a.longValue(), b.longValue()))
          : Bool.of(bools.apply(a.boolValue(), b.boolValue())));
    }, false);
  }

  /**
   * Each popped item goes to the front, so the list keeps stack order with the bottom item first.
   */
  private List<Obj> popItems(int count) {
    List<Obj> items = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      items.add(0, pop());
    }
    return items;
  }

  /**
   * Items pushed since the innermost mark, clamped to zero when more were popped than pushed after
   * it. Example: depth 2 at [, then 1 2 3 gives 3.
   */
  private int fromMark() {
    if (marks.isEmpty()) {
      throw new FclException("No [ or #[ is open");
    }
    return Math.max(0, stack.size() - marks.pop());
  }

  /**
   * Pops a count, then that many values; the value just below the count becomes the first
   * argument. Example: 1 2 2 gives the arguments 2 then 1.
   */
  private Obj[] popArgs() {
    Obj[] args = new Obj[pop().intValue()];
    for (int i = 0; i < args.length; i++) {
      args[i] = pop();
    }
    return args;
  }

  /**
   * A void method gives null and nothing is pushed.
   */
  private void pushResult(Obj result) {
    if (result != null) {
      push(result);
    }
  }

  /**
   * A string becomes a list of one-character strings and a map a list of its keys; a list comes
   * back as is, and sort and reverse copy it before changing the order.
   */
  private List<Obj> list(Obj obj) {
    if (obj instanceof Lst) {
      return ((Lst) obj).value();
    }
    List<Obj> items = new ArrayList<>();
    if (obj instanceof Str) {
      for (char c : ((Str) obj).value().toCharArray()) {
        items.add(new Str(String.valueOf(c)));
      }
    } else if (obj instanceof Dic) {
      items.addAll(((Dic) obj).value().keySet());
    } else {
      throw new TypeMismatched("Expected a collection but got " + obj);
    }
    return items;
  }

  private Map<Obj, Obj> map(Obj obj) {
    if (!(obj instanceof Dic)) {
      throw new TypeMismatched("Expected a map but got " + obj);
    }
    return ((Dic) obj).value();
  }

  /**
   * Unpacks nested lists at any depth, keeping order; strings and maps inside stay whole.
   */
  private void flatten(List<Obj> items, List<Obj> into) {
    for (Obj each : items) {
      if (each instanceof Lst) {
        flatten(((Lst) each).value(), into);
      } else {
        into.add(each);
      }
    }
  }

  /**
   * The shortest sequence of shuffle words that turns one stack into the other, searched breadth
   * first through the real words.
   */
  private Lst wizard(List<Obj> from, List<Obj> to) {
    // Maps each reached stack state to the word names that first reached it; a state seen before
    // is not expanded again, which keeps the search finite and each path shortest.
    Map<List<Obj>, List<Obj>> paths = new HashMap<>();
    paths.put(from, new ArrayList<>());
    List<List<Obj>> level = List.of(from);
    // The level at a given step holds states reached with exactly that many words; the target is
    // checked as each state is taken, so a from equal to to gives an empty list.
    for (int step = 0; step <= WIZARD_STEPS; step++) {
      List<List<Obj>> next = new ArrayList<>();
      for (List<Obj> state : level) {
        if (state.equals(to)) {
          return new Lst(paths.get(state));
        }
        for (String name : SHUFFLES) {
          FclStack scratch = new FclStack();
          scratch.items().addAll(state);
          // The shuffle runs on the real interpreter: this swap hands it the state and parks its
          // own items in scratch, and the swap in finally brings them back, leaving the result in
          // scratch.
          switchStack(scratch);
          try {
            find(name).enter();
          } catch (EmptyStackException tooShort) {
            continue;
          } finally {
            switchStack(scratch);
          }
          List<Obj> result = new ArrayList<>(scratch.items());
          // States more than two items longer than the target are dropped to bound the search.
          if (result.size() <= to.size() + 2 && !paths.containsKey(result)) {
            List<Obj> path = new ArrayList<>(paths.get(state));
            path.add(new Str(name));
            paths.put(result, path);
            next.add(result);
          }
        }
      }
      level = next;
    }
    throw new FclException("No sequence of shuffle words found");
  }

  private void definePrimitives() {
    dictionary.add(drop);
    addPrimitive("dup", () -> push(stack.peek()), false);
    addPrimitive("swap", () -> {
      Obj b = pop();
      Obj a = pop();
      push(b);
      push(a);
    }, false);
    addPrimitive("over", () -> push(stack.at(1)), false);
    addPrimitive("rot", () -> {
      Obj c = pop();
      Obj b = pop();
      Obj a = pop();
      push(b);
      push(c);
      push(a);
    }, false);
    addPrimitive("depth", () -> push(Num.of(stack.size())), false);

    binary("+", Num::add);
    binary("-", Num::sub);
    binary("*", Num::mul);
    binary("/", Num::div);
    binary("mod", Num::mod);
    binary("pow", Num::pow);
    addPrimitive("=", () -> push(Bool.of(pop().equals(pop()))), false);
    addPrimitive("!=", () -> push(Bool.of(!pop().equals(pop()))), false);
    compare("<", c -> c < 0);
    compare(">", c -> c > 0);
    compare("<=", c -> c <= 0);
    compare(">=", c -> c >= 0);
    logic("and", (a, b) -> a & b, (a, b) -> a && b);
    logic("or", (a, b) -> a | b, (a, b) -> a || b);
    addPrimitive("not", () -> {
      Obj a = pop();
      // An integer is complemented bitwise, so 0 not leaves -1; anything else is negated as a
      // flag.
      push(a instanceof Num && ((Num) a).isInteger() ? Num.of(~a.longValue()) : Bool.of(!a.boolValue()));
    }, false);

    addPrimitive("nil", () -> push(Nil.INSTANCE), false);
    addPrimitive("true", () -> push(Bool.TRUE), false);
    addPrimitive("false", () -> push(Bool.FALSE), false);
    addPrimitive("jvm-null", () -> push(JvmObj.NULL), false);

    addPrimitive(".", () -> {
      Obj top = pop();
      // Strings print without quotes, and every value is followed by a space.
      transcript.show((top instanceof Str ? ((Str) top).value() : top.toString()) + " ");
    }, false);
    addPrimitive("cr", transcript::cr, false);
    addPrimitive(".s", () -> {
      // Prints from the bottom item up to the top.
      for (int i = stack.size() - 1; i >= 0; i--) {
        transcript.show(stack.at(i) + " ");
      }
    }, false);

    addPrimitive(":", () -> begin(nextName(), true), true);
    addPrimitive(";", this::end, true);
    // [: starts an unnamed definition; ;] ends it and, through literal, pushes it at top level or
    // compiles it as a (lit) operand inside an outer definition.
    addPrimitive("[:", () -> begin("quotation", false), true);
    addPrimitive(";]", () -> literal(end()), true);
    // Compiles the end marker early so the word returns here; ColonDef.enter drops any loop state
    // left open.
    addPrimitive("exit", () -> {
      compileOnly("exit");
      compile(exit);
    }, true);
    addPrimitive("execute", () -> execute(pop()), false);
    addPrimitive("evaluate", () -> eval(popString()), false);
    addPrimitive("abort", () -> {
      throw new Aborted("aborted");
    }, false);
    // Finds the named word when this runs, which is compile time inside a definition, and pushes
    // it or compiles it as a literal.
    addPrimitive("`", () -> literal(find(nextName())), true);
    // An existing deferred word of that name keeps its target, so repeating defer: does not reset
    // it.
    addPrimitive("defer:", () -> {
      String name = nextName();
      if (!(dictionary.find(name, this) instanceof Deferred)) {
        dictionary.add(new Deferred(name));
      }
    }, true);
    // Finds the deferred word now and sets it to the word below it on the stack, at once or,
    // inside a definition, each time that code runs.
    addPrimitive("is:", () -> {
      literal(find(nextName()));
      if (compiling()) {
        compile(setDeferred);
      } else {
        setDeferred.enter();
      }
    }, true);
    // Removes the newest entry with the name, hidden or not, so an older entry of the same name
    // answers to it again.
    addPrimitive("delword", () -> {
      String name = popString();
      if (!dictionary.remove(name)) {
        throw new NotUnderstood("Unknown word: " + name);
      }
    }, false);
    addPrimitive("var:", () -> dictionary.add(new Variable(nextName())), true);
    // Stores the second item into the variable on top: 5 x ! sets x to 5.
    addPrimitive("!", () -> {
      Variable v = variable(pop());
      v.value = pop();
    }, false);
    addPrimitive("@", () -> push(variable(pop()).value), false);
    // inc and dec need a number in the variable; a new variable holds nil.
    addPrimitive("inc", () -> {
      Variable v = variable(pop());
      v.value = v.value.asNum().add(Num.of(1));
    }, false);
    addPrimitive("dec", () -> {
      Variable v = variable(pop());
      v.value = v.value.asNum().sub(Num.of(1));
    }, false);
    addPrimitive("->", () -> bindLocal(false), true);
    addPrimitive("=>", () -> bindLocal(true), true);

    control("if", () -> {
      compile(zeroBranch);
      placeholder("if");
    });
    // else compiles a (branch) over the else part, points the if placeholder just past it and
    // leaves its own placeholder for then.
    control("else", () -> {
      compile(branch);
      int elsePart = dp;
      compile(null);
      patch("if");
      open("else", elsePart);
    });
    control("then", () -> patch("if", "else"));
    control("begin", () -> open("begin", dp));
    // Branches back to the begin address while the flag is false.
    control("until", () -> {
      compile(zeroBranch);
      compile(close("begin"));
    });
    // while puts its structure under begin's, so repeat closes begin to branch back and then
    // points while's exit just past that branch.
    control("while", () -> {
      int begin = close("begin");
      compile(zeroBranch);
      placeholder("while");
      open("begin", begin);
    });
    control("repeat", () -> {
      compile(branch);
      compile(close("begin"));
      patch("while");
    });
    control("do", () -> {
      compile(doLoop);
      placeholder("do");
    });
    control("loop", () -> {
      int after = close("do");
      compile(loop);
      // after + 1 is the body's first cell, since (do) is followed only by its placeholder; the
      // placeholder then gets the address after (loop)'s operand.
      compile(after + 1);
      memory[after] = dp;
    });
    addPrimitive("i", () -> {
      if (loops.isEmpty()) {
        throw new FclException("i outside a loop");
      }
      push(Num.of(loops.peek()[0]));
    }, false);
    // case only opens a marker, whose -1 address is never patched.
    control("case", () -> open("case", -1));
    control("of", () -> {
      compile(of);
      placeholder("of");
    });
    // Ends a branch with a jump to past endcase; the of's failure jump goes to the cell after that
    // jump, where the next of starts.
    control("endof", () -> {
      int ofPart = close("of");
      compile(branch);
      placeholder("endof");
      memory[ofPart] = dp;
    });
    control("endcase", () -> {
      // With no match the case value is still on the stack, and this drop removes it; every endof
      // jump then lands just after the drop.
      compile(drop);
      while (innermost("endof")) {
        patch("endof");
      }
      close("case");
    });

    // [ and #[ are not immediate, so inside a definition they record the depth when the code runs.
    addPrimitive("[", () -> marks.push(stack.size()), false);
    addPrimitive("]", () -> push(new Lst(popItems(fromMark()))), false);
    addPrimitive("#[", () -> marks.push(stack.size()), false);
    // Items after #[ pair up in order as key and value: #[ 'a' 1 ]# maps a to 1. A repeated key
    // keeps its last value at its first position.
    addPrimitive("]#", () -> {
      List<Obj> items = popItems(fromMark());
      if (items.size() % 2 != 0) {
        throw new FclException("A map needs pairs of keys and values");
      }
      Map<Obj, Obj> entries = new LinkedHashMap<>();
      for (int i = 0; i < items.size(); i += 2) {
        entries.put(items.get(i), items.get(i + 1));
      }
      push(new Dic(entries));
    }, false);
    // Pops the count, then that many items in stack order: 1 2 3 2 n>list leaves 1 and a list of 2
    // and 3.
    addPrimitive("n>list", () -> push(new Lst(popItems(pop().intValue()))), false);
    addPrimitive(">list", () -> push(new Lst(new ArrayList<>(list(pop())))), false);
    addPrimitive("len", () -> {
      Obj c = pop();
      push(Num.of(c instanceof Dic ? map(c).size() : list(c).size()));
    }, false);
    addPrimitive("at", () -> {
      Obj key = pop();
      Obj c = pop();
      // A missing map key gives nil; lists and strings are indexed from zero by the key's integer
      // value.
      push(c instanceof Dic ? map(c).getOrDefault(key, Nil.INSTANCE) : list(c).get(key.intValue()));
    }, false);
    addPrimitive("put", () -> {
      Obj value = pop();
      Obj key = pop();
      // Builds a new map holding the pair, so the map that was popped stays unchanged.
      Map<Obj, Obj> entries = new LinkedHashMap<>(map(pop()));
      entries.put(key, value);
      push(new Dic(entries));
    }, false);
    addPrimitive("sort", () -> {
      List<Obj> items = new ArrayList<>(list(pop()));
      Collections.sort(items);
      push(new Lst(items));
    }, false);
    addPrimitive("reverse", () -> {
      List<Obj> items = new ArrayList<>(list(pop()));
      Collections.reverse(items);
      push(new Lst(items));
    }, false);
    addPrimitive("flatten", () -> {
      List<Obj> items = new ArrayList<>();
      flatten(list(pop()), items);
      push(new Lst(items));
    }, false);
    // The target stack is on top and the starting stack below it, both bottom first; the result is
    // a list of word names.
    addPrimitive("wzd", () -> {
      List<Obj> to = list(pop());
      push(wizard(list(pop()), to));
    }, false);

    // Stack: arguments, count, class name, method name on top; jvm-call takes a receiver in place
    // of the class name and jvm-new has no method name.
    addPrimitive("jvm-static", () -> {
      String method = popString();
      String type = popString();
      pushResult(Interop.callStatic(type, method, popArgs()));
    }, false);
    addPrimitive("jvm-call", () -> {
      String method = popString();
      Obj receiver = pop();
      pushResult(Interop.call(receiver, method, popArgs()));
    }, false);
    addPrimitive("jvm-new", () -> {
      String type = popString();
      pushResult(Interop.construct(type, popArgs()));
    }, false);
  }

  private static class Source {
    final String text;
    int pos;

    Source(String text) {
      this.text = text;
    }
  }

  /**
   * An open control structure: the word that opened it and its compile-time address.
   */
  private static class Structure {
    final String opener;
    final int address;

    Structure(String opener, int address) {
      this.opener = opener;
      this.address = address;
    }
  }

  /**
   * Compile-time state of one open definition: patch is its jump cell (-1 at top level),
   * controlDepth, start and made let end and reset check balance and give cells back, locals
   * numbers the slot names and runLocals holds names bound with =>.
   */
  private static class Def {
    final ColonDef word;
    final boolean named;
    final int patch;
    final int controlDepth;
    final int start;
    final int made;
    final Map<String, Integer> locals = new HashMap<>();
    final Set<String> runLocals = new HashSet<>();

    Def(ColonDef word, boolean named, int patch, int controlDepth, int start, int made) {
      this.word = word;
      this.named = named;
      this.patch = patch;
      this.controlDepth = controlDepth;
      this.start = start;
      this.made = made;
    }
  }

  private static class Primitive extends Entry {
    private final Runnable code;

    Primitive(String name, Runnable code) {
      super(name);
      this.code = code;
    }

    @Override
    public void enter() {
      code.run();
    }
  }

  /**
   * A word compiled into code memory, with a fresh set of locals for each call.
   */
  private class ColonDef extends Entry {
    private final int address;
    private int locals;

    ColonDef(String name, int address) {
      super(name);
      this.address = address;
    }

    @Override
    public void enter() {
      // A word without locals pushes no frame, as it compiled no local access.
      Obj[] frame = locals > 0 ? new Obj[locals] : null;
      if (frame != null) {
        frames.push(frame);
      }
      // The caller's ip and loop depth are restored in finally, so leaving through exit inside a
      // loop, or through an exception, leaves no loop state or frame behind.
      int returnTo = ip;
      int loopDepth = loops.size();
      try {
        ip = address;
        // Operand cells are consumed by the word before them, so only words reach this cast.
        for (Object cell = memory[ip++]; cell != exit; cell = memory[ip++]) {
          ((Word) cell).enter();
        }
      } finally {
        ip = returnTo;
        while (loops.size() > loopDepth) {
          loops.pop();
        }
        if (frame != null) {
          frames.pop();
        }
      }
    }
  }

  /**
   * Runs whatever word is: set last; running it while unset is an error.
   */
  private static class Deferred extends Entry {
    private Word target;

    Deferred(String name) {
      super(name);
    }

    @Override
    public void enter() {
      if (target == null) {
        throw new FclException("Deferred word not set: " + name());
      }
      target.enter();
    }
  }

  /**
   * var: name; the word pushes itself, and ! @ inc dec work on its value.
   */
  private class Variable extends Entry {
    private Obj value = Nil.INSTANCE;

    Variable(String name) {
      super(name);
    }

    @Override
    public void enter() {
      push(this);
    }
  }

  /**
   * A name bound by -> or => outside a definition: it pushes its value, or runs it for =>.
   */
  private class Binding extends Entry {
    private final Obj value;
    private final boolean run;

    Binding(String name, Obj value, boolean run) {
      super(name);
      this.value = value;
      this.run = run;
    }

    @Override
    public void enter() {
      if (run) {
        execute(value);
      } else {
        push(value);
      }
    }
  }
}
