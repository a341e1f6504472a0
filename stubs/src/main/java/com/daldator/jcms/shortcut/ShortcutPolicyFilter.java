// Stand-in for the host's ShortcutPolicyFilter (not in the repo): a policy filter (kind "shortcut-policy-filter"
// of PolicyManager.getPolicyFiltersMap) giving the badge of one application shortcut.
package com.daldator.jcms.shortcut;

import com.daldator.jcms.Member;

public interface ShortcutPolicyFilter {

  AbstractShortcut getShortcut();

  ApplicationMenuBadge getApplicationMenuBadge(Member member);
}
