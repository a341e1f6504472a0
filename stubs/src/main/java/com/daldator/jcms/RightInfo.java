// Stand-in for the host's RightInfo (not in the repo): why the plain rules refused a right, and which rights
// policy filter decided in the end.
package com.daldator.jcms;

public class RightInfo {

  public enum Explanation {
    DO_NOT_BELONG_TO_WORKSPACE, PUBLICATION_MBR_GRP_UPDATE_RIGHTS, CANNOT_PUBLISH, CANNOT_UPDATE_OTHER, CANNOT_DELETE_OTHER
  }

  private final Explanation explanation;
  private Class<?> rightPolicyFilter;
  private boolean rightPolicyFilterAuthorized;

  public RightInfo(Explanation explanation) {
    this.explanation = explanation;
  }

  public Explanation getExplanation() {
    return explanation;
  }

  /** Records the filter that decided, and its answer. */
  public void setRightPolicyFilter(Class<?> filter, boolean authorized) {
    this.rightPolicyFilter = filter;
    this.rightPolicyFilterAuthorized = authorized;
  }

  public Class<?> getRightPolicyFilter() {
    return rightPolicyFilter;
  }

  public boolean isRightPolicyFilterAuthorized() {
    return rightPolicyFilterAuthorized;
  }
}
