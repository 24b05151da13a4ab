/*
 * Resolves a class by name and gathers candidates: public methods with the name, static for a
 * class call and instance for a receiver call, or public constructors. invoke drops candidates of
 * the wrong arity or with an argument convert cannot pass, and the highest summed score wins.
 * Arguments go from FCL values to Java ones, and wrap turns the result back, with null for a void
 * method.
 */
package com.brametra.fcl;

import com.brametra.fcl.exceptions.InterOpFailed;
import com.brametra.fcl.types.Bool;
import com.brametra.fcl.types.JvmObj;
import com.brametra.fcl.types.Num;
import com.brametra.fcl.types.Obj;
import com.brametra.fcl.types.Str;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls into the JVM by reflection: of the methods or constructors with the name and argument
 * count, the one that takes the arguments best is called. Results come back as FCL values, and a
 * void method gives none (null here).
 */
class Interop {
  /**
   * Marks an argument that cannot be passed, kept apart from null, which is a valid reference
   * argument.
   */
  private static final Object NO_MATCH = new Object();

  static Class<?> type(String className) {
    try {
      // The class is initialized on loading, using this class's loader.
      return Class.forName(className, true, Interop.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new InterOpFailed("No such class: " + className);
    }
  }

  static Obj callStatic(String className, String method, Obj[] args) {
    return call(type(className), null, method, args);
  }

  static Obj call(Obj receiver, String method, Obj[] args) {
    Object target = receiver.unwrap();
    // A jvm-null receiver has no class to look methods up in.
    if (target == null) {
      throw new InterOpFailed("Cannot call " + method + " on jvm-null");
    }
    return call(target.getClass(), target, method, args);
  }

  static Obj construct(String className, Obj[] args) {
    List<Executable> candidates = new ArrayList<>();
    for (Constructor<?> c : type(className).getConstructors()) {
      candidates.add(c);
    }
    return invoke(candidates, null, className, args);
  }

  private static Obj call(Class<?> type, Object target, String name, Obj[] args) {
    List<Executable> candidates = new ArrayList<>();
    for (Method m : type.getMethods()) {
      // getMethods includes inherited public methods; static ones are kept only for a class call
      // and instance ones only for a receiver.
      if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) == (target == null)) {
        candidates.add(target == null ? m : publicDeclaration(type, m));
      }
    }
    return invoke(candidates, target, name, args);
  }

  /**
   * The same method as declared by the most general public type, so that an object of a hidden
   * class can still be called through its public supertype.
   */
  private static Method publicDeclaration(Class<?> type, Method m) {
    // Types run from Object down to the receiver's class, then their direct interfaces; the first
    // public one with the method wins, and the call still dispatches to the receiver's override.
    List<Class<?>> types = new ArrayList<>();
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      types.add(0, c);
    }
    for (Class<?> c : new ArrayList<>(types)) {
      types.addAll(List.of(c.getInterfaces()));
    }
    for (Class<?> c : types) {
      if (Modifier.isPublic(c.getModifiers())) {
        try {
          return c.getMethod(m.getName(), m.getParameterTypes());
        } catch (NoSuchMethodException e) {
          // declared further down
        }
      }
    }
    return m;
  }

  private static Obj invoke(List<Executable> candidates, Object target, String name, Obj[] args) {
    Executable best = null;
    Object[] bestArgs = null;
    int bestScore = -1;
    for (Executable candidate : candidates) {
      Class<?>[] types = candidate.getParameterTypes();
      if (types.length != args.length) {
        continue;
      }
      Object[] converted = new Object[args.length];
      int score = 0;
      // Converting stops at the first argument that cannot be passed, and the candidate then
      // scores -1.
      for (int i = 0; i < args.length && score >= 0; i++) {
        converted[i] = convert(args[i], types[i]);
        score = converted[i] == NO_MATCH ? -1 : score + score(args[i], types[i]);
      }
      // The strict comparison keeps the earlier of equally scored candidates; starting at -1 lets
      // a score of 0, as with no arguments or only Object parameters, win.
      if (score > bestScore) {
        best = candidate;
        bestArgs = converted;
        bestScore = score;
      }
    }
    if (best == null) {
      throw new InterOpFailed("No " + name + " taking " + args.length + " such arguments");
    }
    try {
      if (best instanceof Constructor) {
        // Constructors are wrapped as returning Object, so they always give a value.
        return wrap(((Constructor<?>) best).newInstance(bestArgs), Object.class);
      }
      Method method = (Method) best;
      return wrap(method.invoke(target, bestArgs), method.getReturnType());
    } catch (InvocationTargetException e) {
      // Reports the exception thrown by the called code, which arrives as the cause.
      throw new InterOpFailed(name + ": " + e.getCause());
    } catch (ReflectiveOperationException | IllegalArgumentException e) {
      throw new InterOpFailed(name + ": " + e);
    }
  }

  /**
   * Ranks how well a value fits a parameter, so that an integer prefers long to double and a
   * decimal takes double.
   */
  private static int score(Obj arg, Class<?> type) {
    // Example: for the integer 5, abs(long) scores 3, abs(int) 2 and abs(double) 1, so the long
    // overload is called.
    if (arg instanceof Num) {
      boolean integer = ((Num) arg).isInteger();
      if (type == long.class || type == Long.class) {
        return integer ? 3 : 0;
      }
      if (type == int.class || type == Integer.class) {
        return 2;
      }
      if (type == double.class || type == Double.class) {
        return integer ? 1 : 3;
      }
    }
    // Other values score 1 for a specific parameter type and 0 for Object, so a typed match beats
    // a general one.
    return type == Object.class ? 0 : 1;
  }

  /**
   * Numbers go to double and float always and to long, int and short only when integral; a Bool
   * goes to boolean and a one-character Str to char.
   */
  private static Object convert(Obj arg, Class<?> type) {
    Object value = arg.unwrap();
    if (arg instanceof Num) {
      Num num = (Num) arg;
      boolean integer = num.isInteger();
      if (type == double.class || type == Double.class) {
        return num.doubleValue();
      } else if (type == float.class || type == Float.class) {
        return (float) num.doubleValue();
      } else if (integer && (type == long.class || type == Long.class)) {
        return num.longValue();
      } else if (integer && (type == int.class || type == Integer.class)) {
        return num.intValue();
      } else if (integer && (type == short.class || type == Short.class)) {
        return (short) num.intValue();
      }
    } else if (arg instanceof Bool && (type == boolean.class || type == Boolean.class)) {
      return arg.boolValue();
    } else if (arg instanceof Str && type == char.class && ((Str) arg).value().length() == 1) {
      return ((Str) arg).value().charAt(0);
    }
    // The FCL value itself is passed when the parameter type accepts it, as for a parameter of one
    // of the FCL types.
    if (type != Object.class && type.isInstance(arg)) {
      return arg;
    }
    if (value == null) {
      // A null unwrapped value fits any reference parameter but no primitive one.
      return type.isPrimitive() ? NO_MATCH : null;
    }
    // isInstance is false for primitive classes, so primitive types not handled above get NO_MATCH
    // here.
    return type.isInstance(value) ? value : NO_MATCH;
  }

  /**
   * Integral boxes become whole numbers and Float and Double decimals, Strings and Characters
   * become Str, other objects a JvmObj and a null reference jvm-null.
   */
  static Obj wrap(Object result, Class<?> returnType) {
    if (returnType == void.class) {
      return null;
    }
    if (result instanceof Obj) {
      return (Obj) result;
    }
    if (result instanceof Double || result instanceof Float) {
      return Num.of(((Number) result).doubleValue());
    }
    if (result instanceof Long || result instanceof Integer || result instanceof Short || result instanceof Byte) {
      return Num.of(((Number) result).longValue());
    }
    if (result instanceof Boolean) {
      return Bool.of((Boolean) result);
    }
    if (result instanceof String || result instanceof Character) {
      return new Str(result.toString());
    }
    return result == null ? JvmObj.NULL : new JvmObj(result);
  }
}
