package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Member;

/**
 * Generates the login of a member
 * 
 */
public interface MemberLoginBuilder {

    /**
     * Build the login of the member in parameter
     * 
     * @param member
     *            The member in parameter
     * 
     * @return the login of the member
     */
    String buildLogin(Member member);

}
