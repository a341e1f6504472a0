// Stand-in for the host's CategorizedDBData (not in the repo): marks a database data that has categories.
package com.daldator.jcms.db;

public interface CategorizedDBData extends DBData {
}
