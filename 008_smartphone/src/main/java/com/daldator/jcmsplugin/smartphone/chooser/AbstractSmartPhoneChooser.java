/*
 * Base class for choosers that keeps the query, workspace, logged member and language given at
 * construction and hands them to subclasses through protected getters. Subclasses supply
 * getPageResult.
 */
package com.daldator.jcmsplugin.smartphone.chooser;

import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.workspace.Workspace;

public abstract class AbstractSmartPhoneChooser<T extends Data> implements ISmartPhoneChooser<T> {

    /**
     * Public and not final; this class never reads it.
     */
    public static String SMARTPHONE_CHOOSER_QUERY = "jcms.plugin.smartphone.chooser-query";

    private String query;
    private String userLang;
    private Member loggedMember;

    private Workspace currentWorkspace;

    public AbstractSmartPhoneChooser(String query, Workspace currentWorkspace, Member loggedMember, String userLang) {
        this.query            = query;
        this.loggedMember     = loggedMember;
        this.currentWorkspace = currentWorkspace;
        this.userLang         = userLang;
    }

    protected String getQuery() {
        return query;
    }

    protected Member getLoggedMember() {
        return loggedMember;
    }

    protected Workspace getCurrentWorkspace() {
        return currentWorkspace;
    }

    protected String getUserLang() {
        return userLang;
    }
}
