// Stand-in for the host's Notification (not in the repo): a periodic mail of the publications its criteria select.
package com.daldator.jcms;

import java.util.ArrayList;
import java.util.List;

public class Notification extends Data {

  protected final List<NotificationCriteria> criteriaList = new ArrayList<NotificationCriteria>();

  public Notification() {
  }

  public Notification(Notification other) {
    super(other);
    criteriaList.addAll(other.criteriaList);
  }

  public void addCriteria(NotificationCriteria criteria) {
    criteriaList.add(criteria);
  }

  public List<NotificationCriteria> getCriteriaList() {
    return criteriaList;
  }
}
