package com.beltarex.collect;

import java.util.HashMap;
import java.util.Map;

public final class PrimitiveTypes {
  private static final Map typeNames;
  private static final Map typeCodes;
  private static final Map nameCodes;
  private static final Map packagePrefixes;

  /**
   * Returns null for codes outside 0..7.
   */
  public static String typeName(int code) {
    return (String)typeNames.get(code);
  }

  /**
   * Byte size of the type with this code, or 0 for an unknown code; it must follow the same code
   * order as the static tables.
   */
  public static byte sizeOfCode(int typeCode) {
    switch (typeCode) {
      case 0:
      case 1:
        return 1;
      case 2:
      case 3:
        return 2;
      case 4:
      case 5:
        return 4;
      case 6:
      case 7:
        return 8;
      default:
        return 0;
    }
  }

  /**
   * c must be one of Z B C S I F J D; any other char unboxes null and throws NullPointerException.
   */
  public static int typeCodeFromChar(char c) {
    return (Integer)typeCodes.get(c);
  }

  /**
   * Returns the hprof type code given a type name.
   * <p>
   * For example, if given "int", the properly mapped code (typically 4) would be returned.  If the type name is
   * not recognized, -1 is returned.
   *
   * @param typeName a type name (e.g., "int")
   * @return a corresponding code, or -1
   */
  public static int typeCodeFromName(String typeName) {
    Integer result;
    return (result = (Integer)nameCodes.get(typeName)) != null ? result : -1;
  }

  // Abbreviates java.lang.String/Object and class names in well-known JDK packages
  public static String toShortName(String className) {
    if (className.equals("java.lang.String")) {
      return "String";
    } else if (className.equals("java.lang.Object")) {
      return "Object";
    } else {
      int dotIdx;
      if ((dotIdx = className.lastIndexOf('.')) == -1) {
        return className;
      } else {
        String packName = className.substring(0, dotIdx + 1),
            shortName;
        // Only the whole package up to the last dot is looked up: java.util.HashMap becomes
        // j.u.HashMap, but java.util.concurrent.atomic.AtomicLong stays as is.
        return (shortName = (String)packagePrefixes.get(packName)) != null ?
            shortName + className.substring(dotIdx + 1) : className;
      }
    }
  }

  /**
   * Returns the size of the primitive wrapped by a boxed primitive class, or 0 for other classes.
   */
  public static byte sizeOfClassName(String className) {
    switch (className) {
      case "java.lang.Byte":
      case "java.lang.Boolean":
        return 1;
      case "java.lang.Short":
      case "java.lang.Character":
        return 2;
      case "java.lang.Integer":
      case "java.lang.Float":
        return 4;
      case "java.lang.Long":
      case "java.lang.Double":
        return 8;
      default:
        return 0;
    }
  }
  
  /**
   * True only when the name has no '$', the separator used in binary names of nested classes.
   */
  public static boolean isTopLevel(String className) {
    return (className.indexOf('$')) == -1;
  }

  static {
    // The three code tables share codes 0..7 and must stay in step with each other and with
    // sizeOfCode.
    typeNames = new HashMap();
    typeNames.put(0, "boolean");
    typeNames.put(1, "byte");
    typeNames.put(2, "char");
    typeNames.put(3, "short");
    typeNames.put(4, "int");
    typeNames.put(5, "float");
    typeNames.put(6, "long");
    typeNames.put(7, "double");
    typeCodes = new HashMap();
    typeCodes.put('Z', 0);
    typeCodes.put('B', 1);
    typeCodes.put('C', 2);
    typeCodes.put('S', 3);
    typeCodes.put('I', 4);
    typeCodes.put('F', 5);
    typeCodes.put('J', 6);
    typeCodes.put('D', 7);
    nameCodes = new HashMap();
    nameCodes.put("boolean", 0);
    nameCodes.put("byte", 1);
    nameCodes.put("char", 2);
    nameCodes.put("short", 3);
    nameCodes.put("int", 4);
    nameCodes.put("float", 5);
    nameCodes.put("long", 6);
    nameCodes.put("double", 7);
    packagePrefixes = new HashMap();
    packagePrefixes.put("java.lang.", "j.l.");
    packagePrefixes.put("java.util.", "j.u.");
    packagePrefixes.put("java.util.concurrent.", "j.u.concurrent.");
    packagePrefixes.put("java.lang.ref.", "j.l.r.");
  }
}
