// Stand-in for the host's VoteManager (not in the repo): one vote per member and publication, written through
// the write pipeline into the database.
package com.daldator.jcms.vote;

import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.HibernateUtil;

public class VoteManager {

  private static final VoteManager instance = new VoteManager();

  public static VoteManager getInstance() {
    return instance;
  }

  /** A member who can read the publication may vote on it. */
  public boolean canVote(Publication pub, Member member) {
    return pub != null && member != null && pub.canBeReadBy(member);
  }

  public Vote getVote(Publication pub, Member member) {
    return (Vote) HibernateUtil.queryUnique(Vote.class, new String[] { "publicationId", "authorId" }, new Object[] { pub.getId(), member.getId() });
  }

  /** The member's vote on the publication, made or changed. */
  public void performVote(Publication pub, Member member, boolean positive) {
    Vote vote = getVote(pub, member);
    if (vote == null) {
      vote = new Vote();
      vote.setPublicationId(pub.getId());
      vote.setAuthor(member);
      vote.setPositive(positive);
      vote.performCreate(member);
    } else if (vote.isPositive() != positive) {
      Vote update = (Vote) vote.getUpdateInstance();
      update.setPositive(positive);
      update.performUpdate(member);
    }
  }

  /** Removes the member's vote on the publication, if any. */
  public void cancelVote(Publication pub, Member member) {
    Vote vote = getVote(pub, member);
    if (vote != null) {
      vote.performDelete(member);
    }
  }
}
