// Stand-in for the host's DBConstants (not in the repo): the database constants interface.
package com.daldator.jcms.db;

public interface DBConstants {
}
