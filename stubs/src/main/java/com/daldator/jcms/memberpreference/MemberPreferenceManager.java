// Stand-in for the host's MemberPreferenceManager (not in the repo): preferences by key; the default
// preferences are those every member gets unless it sets its own.
package com.daldator.jcms.memberpreference;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemberPreferenceManager {

  private static final MemberPreferenceManager instance = new MemberPreferenceManager();

  private final Map<String, String> defaultPreferences = new ConcurrentHashMap<String, String>();

  public static MemberPreferenceManager getInstance() {
    return instance;
  }

  public String getDefaultPreference(String key) {
    return defaultPreferences.get(key);
  }

  /** Sets the default preference; a null value removes it. */
  public void saveDefaultPreference(String key, String value) {
    if (value == null) {
      defaultPreferences.remove(key);
    } else {
      defaultPreferences.put(key, value);
    }
  }
}
