// Stand-in for the host's HistorizedDBData (not in the repo): marks a DB data whose versions are kept.
package com.daldator.jcms.db;

public interface HistorizedDBData extends DBData {
}
