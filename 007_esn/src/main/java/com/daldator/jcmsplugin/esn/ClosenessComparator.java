package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Member;

import java.util.Comparator;

/**
 * Defines a Comparator to sort members by closeness to a target member.
 * The highest closeness members are first:
 
 for example : <pre>
 List<Member> targetList = ...;
 Collections.sort(targetList, new ClosenessComparator(member));
 </pre>
 
 */
public class ClosenessComparator implements Comparator {

  // Help to compare member to target
  protected Member   target;
  protected ESNManager  esnMgr;
  
  public ClosenessComparator(Member member) {
    esnMgr = ESNManager.getInstance();
    
    target = member;
  }

  @Override
  public int compare(Object o1, Object o2) {
    
    // Elements must be Members; anything else throws ClassCastException.
    Member member1 = (Member)o1 ;
    Member member2 = (Member)o2 ;
    
    int cs1 = esnMgr.getCloseness(member1, target);
    int cs2 = esnMgr.getCloseness(member2, target);
    
    // Subtracting in reverse puts higher closeness first. Ties fall back to the Member natural
    // order.
    int closenessLevel = cs2 - cs1;

    // Sort by closeness the highest first
    if(closenessLevel != 0) return closenessLevel;

    // Same closeness: sort by name
    return member1.compareTo(member2);
  }

}
