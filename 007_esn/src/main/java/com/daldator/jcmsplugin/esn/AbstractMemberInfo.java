/*
 * Abstract base for a member-related user content implementing MemberInfo, with only an empty
 * constructor and a copy constructor delegating to UserContent.
 */
package com.daldator.jcmsplugin.esn;

public abstract class AbstractMemberInfo extends com.daldator.jcms.UserContent implements com.daldator.jcmsplugin.esn.MemberInfo {
  
  
  public static final String REVISION = "$Revision$";
  
  // Constructors
  
  /* Constructeur vide */
  public AbstractMemberInfo() {}
  
  public AbstractMemberInfo(AbstractMemberInfo src) {super(src);}
  
}
