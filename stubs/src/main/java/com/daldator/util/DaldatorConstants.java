// Stand-in for the host's DaldatorConstants (not in the repo): the constants interface of the host's utilities.
package com.daldator.util;

public interface DaldatorConstants {
}
