/*
 * Orders publications by title in a given language, using the content title of skinable portlets
 * instead of their own title.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Publication;
import com.daldator.jcms.portlet.PortletSkinable;
import com.daldator.util.Util;

public class ServiceTitleComparator<T extends Publication> extends Publication.TitleComparator<T> {
  
  public ServiceTitleComparator(String lang) {
    super(lang);
  }
  
  @Override
  public int compare(T p1, T p2) {
    
    // Null checks
    if (p1 == null) {
      // Nulls sort before any publication, and two nulls compare as equal.
      return p2 == null ? 0 : -1;
    }
    
    if (p2 == null) {
      return 1; 
    }
    
    if (p1 instanceof PortletSkinable  || p2 instanceof PortletSkinable) {
      String p1Title = p1 != null ? p1.getTitle(lang) : null;
      String p2Title = p2 != null ? p2.getTitle(lang) : null;
      
      p1Title = p1 instanceof PortletSkinable ? ((PortletSkinable)p1).getContentTitle(lang) : p1Title;
      p2Title = p2 instanceof PortletSkinable ? ((PortletSkinable)p2).getContentTitle(lang) : p2Title;
      
      // Example: a portlet whose content title is "Agenda" sorts before a publication titled
      // "Blog"; if either title is empty or the two titles are equal, the superclass ordering
      // decides.
      if (Util.notEmpty(p1Title) && Util.notEmpty(p2Title)) {
        int val = compareString(p1Title, p2Title);
        if (val != 0) {
          return val;
        }
      }
    }
    
    return super.compare(p1, p2);  
  }
}
