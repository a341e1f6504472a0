package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

import java.util.Set;

/**
 * Comparator that orders {@link CollaborativeSpace} by affinity.
 * The collaborative space with the greatest affinity are sorted first.
 * In case of equality, ordering is based on super class comparator (title comparator). 
 */
public class CSAffinityComparator<T extends CollaborativeSpace> extends Publication.TitleComparator<T> {
  
  /**
   * Members whose presence in a space's workspace counts toward its affinity.
   */
  private Set<Member> colleagueSet;
  
  /**
   * Constructor of {@link CSAffinityComparator}
   * @param referentMember referent {@link Member}
   */
  public CSAffinityComparator(Member referentMember) {
    this(CSSuggestionManager.getInstance().getColleagueSet(referentMember));
  }
  
  /**
   * Constructor of {@link CSAffinityComparator}
   * @param colleagueSet set of other members used to compute affinity
   */
  public CSAffinityComparator(Set<Member> colleagueSet) {
    this.colleagueSet = colleagueSet;
  }
  
  /**
   * @return the affinity index of the {@link CollaborativeSpace}
   *   (i.e. cardinality of the intersection of the colleague set and {@link CollaborativeSpace} member set)
   */
  public int getAffinity(CollaborativeSpace cs){
    if(cs == null) {
      return 0;
    }
    // Example: members {a, b, c} and colleagues {b, c, d} give an affinity of 2. A null space
    // scores 0.
    return Util.getSize(Util.interSet(cs.getWorkspace().getMemberSet(), colleagueSet));
  }

  @Override
  public int compare(T csO1, T csO2) {
    // Affinity is recomputed on every comparison, so sorting n spaces repeats the set intersection
    // many times.
    int affinityO1 = getAffinity(csO1);
    int affinityO2 = getAffinity(csO2);
    
    // Greatest first
    if (affinityO1 < affinityO2) {
      // Returning 1 when the first affinity is lower puts higher affinity first. Equal affinities
      // fall back to title order.
      return 1;
    }
    if (affinityO2 < affinityO1) {
      return -1;
    }
    
    return super.compare(csO1, csO2);
  }
  
}
