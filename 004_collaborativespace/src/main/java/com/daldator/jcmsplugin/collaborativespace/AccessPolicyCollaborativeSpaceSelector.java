package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

/**
 * Selects the collaborative spaces in terms of Access Policy.
 * <p>
 * This selector will select all collaborative spaces associated to the same access policy that {@link #accessPolicy}. If
 * accessPolicy equals null, all collaborative spaces without access policy parameter are selected.
 */
public class AccessPolicyCollaborativeSpaceSelector implements DataSelector {

  private String accessPolicy;

  /**
   * Constructs a new {@link AccessPolicyCollaborativeSpaceSelector}.
   * 
   * @param accessPolicy the access policy
   */
  public AccessPolicyCollaborativeSpaceSelector(String accessPolicy) {
    // Null becomes the empty string here, and each space's policy is normalized the same way, so a
    // null argument selects the spaces with no access policy set.
    this.accessPolicy = Util.getString(accessPolicy, "");
  }

  @Override
  public boolean isSelected(Data data) {
    // Data that is not a collaborative space is never selected.
    if (!(data instanceof CollaborativeSpace)) {
      return false;
    }

    CollaborativeSpace space = (CollaborativeSpace) data;
    return Util.getString(space.getAccessPolicy(), "").equals(accessPolicy);
  }

}
