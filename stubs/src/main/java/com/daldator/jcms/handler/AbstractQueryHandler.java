// Stand-in for the host's AbstractQueryHandler (not in the repo): the base of the query page beans (T: what they find).
package com.daldator.jcms.handler;

public abstract class AbstractQueryHandler<T> extends JcmsFormHandler {
}
