// Stand-in for the host's RecommendationManager (not in the repo): recommending data to members.
package com.daldator.jcms.recommendation;

import com.daldator.jcms.Data;
import com.daldator.jcms.Member;

public class RecommendationManager {

  private static final RecommendationManager instance = new RecommendationManager();

  public static RecommendationManager getInstance() {
    return instance;
  }

  /** A logged member may recommend the data it can read. */
  public boolean canBeRecommendedBy(Data data, Member member) {
    return data != null && member != null && data.canBeReadBy(member);
  }
}
