/*
 * Abstract base for a member-related user content that is also a DBData and a MemberInfo; it adds
 * only an empty constructor and a copy constructor delegating to UserContent.
 */
package com.daldator.jcmsplugin.esn;

public abstract class AbstractMemberEducation extends com.daldator.jcms.UserContent implements com.daldator.jcms.db.DBData, com.daldator.jcmsplugin.esn.MemberInfo {
  
  
  public static final String REVISION = "$Revision$";
  
  // Constructors
  
  /* Constructeur vide */
  public AbstractMemberEducation() {}
  
  public AbstractMemberEducation(AbstractMemberEducation src) {super(src);}
  
}
