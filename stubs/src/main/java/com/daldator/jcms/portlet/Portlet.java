// Stand-in for the host's Portlet (not in the repo): a page block publication with abilities.
package com.daldator.jcms.portlet;

import com.daldator.jcms.Publication;

import java.util.LinkedHashSet;
import java.util.Set;

public class Portlet extends Publication {

  protected Set<String> abilitySet = new LinkedHashSet<String>();

  public Portlet() {
  }

  public Portlet(Portlet other) {
    super(other);
    this.abilitySet = new LinkedHashSet<String>(other.abilitySet);
  }

  public boolean hasAbility(String ability) {
    return abilitySet.contains(ability);
  }

  public void addAbility(String ability) {
    abilitySet.add(ability);
  }
}
