package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Member;
import com.daldator.jcms.workspace.Workspace;

/**
 * Comparator on {@link Member} to compare by administrator state,
 * then workspace leader state, then names.
 * <p>
 * It is designed to display workspace's members with the leaders first at the top of the list.
 *
 * @see Member.NameComparator
 * @see #compare(Member, Member)
 */
public class LeaderFirstComparator extends Member.NameComparator<Member> {

  private Workspace workspace;

  /**
   * The workspace is required because compare asks it for leader status.
   */
  public LeaderFirstComparator(Workspace ws) {
    if (ws == null) {
      throw new IllegalArgumentException("workspace argument must not be null.");
    }
    this.workspace = ws;
  }

  /**
   * Compare by administrator state, then workspace leader state, then names.
   * <p>
   * When nulls are mixed, nulls are sorted before.
   *
   * @see Member.NameComparator#compare(Member, Member)
   * @param m1
   *          a member
   * @param m2
   *          a member
   * @return A negative integer, zero, or a positive integer as this object is
   *           less than, equal to, or greater than the specified object.
   */
  @Override
  public int compare(Member m1, Member m2) {

    // Null handling
    if (m1 == null) {
      // Nulls sort before any member, and two nulls compare equal.
      return m2 == null ? 0 : -1;
    }
    if (m2 == null) {
      return 1;
    }

    // Administrators first
    boolean admin1 = m1.isAdmin();
    boolean admin2 = m2.isAdmin();
    if (admin1 && !admin2) {
      return -1;
    }
    if (!admin1 && admin2) {
      return 1;
    }

    // Leaders have better before
    boolean leader1 = workspace.isAdmin(m1);
    boolean leader2 = workspace.isAdmin(m2);
    if (leader1 && !leader2) {
      return -1;
    }
    if (!leader1 && leader2) {
      return 1;
    }

    // Fallback on members' name comparison
    return super.compare(m1, m2);
  }
}
