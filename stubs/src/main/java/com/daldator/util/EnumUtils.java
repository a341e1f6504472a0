// Stand-in for the host's EnumUtils (not in the repo): helpers on enum types.
package com.daldator.util;

public class EnumUtils {

  /** The toString() of each constant of the enum, in order. */
  public static String[] toStringArray(Class<? extends Enum<?>> enumClass) {
    Enum<?>[] constants = enumClass.getEnumConstants();
    String[] array = new String[constants.length];
    for (int i = 0; i < constants.length; i++) {
      array[i] = constants[i].toString();
    }
    return array;
  }
}
