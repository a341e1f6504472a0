// Stand-in for the host's JcmsConstants (not in the repo): the host constants interface.
package com.daldator.jcms;

public interface JcmsConstants {
}
