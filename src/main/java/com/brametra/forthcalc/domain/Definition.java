/*
 * Describes a calculator word: its name, id, category, body text, arity, and a generated
 * stack-effect string and note. The Builder derives the id, note and stack effect at build time
 * from its inputs, outputs and counts. Name, body, arity and the unsaved flag stay editable on the
 * built object. When no title is set, the title falls back to an abbreviation of the name.
 */
package com.brametra.forthcalc.domain;

import static android.text.TextUtils.join;
import static java.util.Arrays.asList;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Definition {

  private final String id;
  private final String title;
  private final Category category;
  private final String note;
  /**
   * Set only through unsaved(boolean); the builder copies its own flag in after construction.
   */
  private boolean unsaved;
  private String name;
  private String body;
  private String stackEffect;
  private int arity;

  private Definition(String id, String name, String title, int arity, String note,
      Category category, String body, String stackEffect) {
    this.id = id;
    this.name = name;
    this.title = title;
    this.arity = arity;
    this.note = note;
    this.category = category;
    this.body = body;
    this.stackEffect = stackEffect;
  }

  public static Builder with() {
    return new Builder();
  }

  public String title() {
    // Without an explicit title, the name is cut to five characters and upper-cased, so "average"
    // becomes "AVERA".
    return this.title == null ? abbrev(name) : title;
  }

  private String abbrev(String name) {
    String abbrev = name;
    int newLength = 5;
    if (abbrev.length() > newLength) {
      abbrev = abbrev.substring(0, newLength);
    }
    return abbrev.toUpperCase();
  }

  public String id() {
    return id;
  }

  public String name() {
    return name;
  }

  public String implName() {
    // Derived on each call from the current name, so a rename changes it too: "sq" gives
    // "sq-impl".
    return name + "-impl";
  }

  public void rename(String newName) {
    this.name = newName;
  }

  public Category category() {
    return category;
  }

  public void arity(int i) {
    this.arity = i;
  }

  public int arity() {
    return arity;
  }

  public String note() {
    return note;
  }

  public boolean isCustom() {
    return category == Category.CUSTOM;
  }

  public void body(String newBody) {
    this.body = newBody;
  }

  public String body() {
    return body;
  }

  public String bodyWithSemi() {
    // Adds a closing semicolon on its own line unless the body already ends with one, so "dup *"
    // gives "dup *\n ;".
    return body.endsWith(";") ? body : body + "\n ;";
  }

  public void unsaved(boolean b) {
    this.unsaved = b;
  }

  public boolean unsaved() {
    return unsaved;
  }

  public boolean hasName() {
    // A name made only of spaces counts as missing.
    return name != null && !name.trim().isEmpty();
  }

  public String stackEffect() {
    return stackEffect;
  }

  public enum Category {
    CONVERSION,
    TRIGONOMETRY,
    MATH,
    FINANCE,
    MISC,
    LOGIC,
    CUSTOM
  }

  public static class Builder {

    /**
     * When given, named inputs and outputs replace the generated n placeholders in the stack
     * effect and are listed in the note.
     */
    private final List<String> inputs = new ArrayList<>();
    private final List<String> outputs = new ArrayList<>();
    private String id;
    private String title;
    private String name;
    /**
     * Any negative value adds ".." to the stack effect; only -1 reads as "variable" in the note.
     */
    private int arity = 0;
    private String note = "";
    private Category category = Category.MISC;
    private String examples;
    private int numOutputs = 0;
    private String body = "";
    private boolean unsaved = false;

    public Builder id(String id) {
      this.id = id;
      return this;
    }

    public Builder randomId() {
      // UUID text with hyphens turned into underscores.
      this.id = UUID.randomUUID().toString().replace('-', '_');
      return this;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder title(String title) {
      this.title = title;
      return this;
    }

    public Builder arity(int i) {
      this.arity = i;
      return this;
    }

    public Builder note(String note) {
      this.note = note;
      return this;
    }

    public Builder category(Category category) {
      this.category = category;
      return this;
    }

    public Builder examples(String examples) {
      this.examples = examples;
      return this;
    }

    public Builder numOutputs(int numOutputs) {
      this.numOutputs = numOutputs;
      return this;
    }

    public Builder outputs(String... outputs) {
      this.outputs.addAll(asList(outputs));
      return this;
    }

    public Builder inputs(String... inputs) {
      this.inputs.addAll(asList(inputs));
      return this;
    }

    public Definition build() {
      // Without an explicit id, the name doubles as the id. The note and stack effect are computed
      // here, so later setter calls on the Definition do not refresh them.
      Definition definition = new Definition(id == null ? name : id, name, title, arity, note(),
          category, body, stackEffect());
      definition.unsaved(unsaved);
      return definition;
    }

    private String stackEffect() {
      // Examples: arity 2 and numOutputs 1 with no named lists give "( n n -- n )"; arity -1 with
      // numOutputs 1 gives "( .. -- n )".
      StringBuilder stack = new StringBuilder("( ");

      if (inputs.isEmpty()) {
        for (int i = 0; i < arity; i++) {
          stack.append("n");
          if (i < arity - 1) {
            stack.append(" ");
          }
        }

        if (arity < 0) {
          stack.append("..");
        }

      } else {
        stack.append(join(" ", inputs));
      }
      stack.append(" -- ");

      if (outputs.isEmpty()) {
        for (int i = 0; i < numOutputs; i++) {
          stack.append("n");
          if (i < numOutputs - 1) {
            stack.append(" ");
          }
        }
        if (numOutputs < 0) {
          stack.append("..");
        }
      } else {
        stack.append(join(" ", outputs));
      }
      stack.append(" )");

      return stack.toString();
    }

    private String note() {
      // The counts and lists are appended below the free-text note. With arity 2 and no lists, the
      // note is followed by "Number of inputs: 2" and then "Number of outputs: 0".
      String note = this.note +
          "\nNumber of inputs: " + (arity == -1 ? "variable" : arity) +
          "\nNumber of outputs: " + (numOutputs == -1 ? "variable" : numOutputs) +
          "\n" + inputDesc() + outputDesc();

      if (examples != null) {
        // Examples come last, after the input and output lists.
        note += "\nExamples:\n" + this.examples;
      }
      return note;
    }

    private String inputDesc() {
      if (inputs.isEmpty()) {
        return "";
      }
      StringBuilder inputDesc = new StringBuilder("Inputs:\n");
      for (int i = 0; i < inputs.size(); i++) {
        inputDesc.append("  * " + inputs.get(i));
        inputDesc.append("\n");
      }
      return inputDesc.toString();
    }

    private String outputDesc() {
      if (outputs.isEmpty()) {
        return "";
      }
      StringBuilder outDesc = new StringBuilder("Outputs:\n");
      for (int i = 0; i < outputs.size(); i++) {
        outDesc.append("  * " + outputs.get(i));
        outDesc.append("\n");
      }
      return outDesc.toString();
    }

    public Builder body(String body) {
      this.body = body;
      return this;
    }

    public Builder unsaved(boolean b) {
      this.unsaved = b;
      return this;
    }
  }
}
