// Stand-in for the host's BasicWizardPolicyFilter (not in the repo): told when a wizard (workspace copy) has run.
package com.daldator.jcms.policy;

import com.daldator.jcms.workspace.WizardContext;

public class BasicWizardPolicyFilter {

  public void afterWizard(WizardContext context) {
  }
}
