package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Member;

public interface MemberInfo {
  
  String REVISION = "$Revision$";

  /**
   * Return the {@link Member} author of the current {@link MemberInfo}
   */
  Member getAuthor();
    
}
