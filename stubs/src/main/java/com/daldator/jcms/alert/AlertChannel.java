// Stand-in for the host's AlertChannel (not in the repo): a way alerts reach a member (declared by a descriptor
// as alertchannel); an alert goes through the channels the recipient's alert rules name.
package com.daldator.jcms.alert;

import com.daldator.jcms.Member;

public interface AlertChannel {

  String getName();

  String getLabel(String lang);

  String getDescription(String lang);

  String getIcon();

  boolean isAvailable(Member member);

  /** Whether the alert is kept for the recipient as well. */
  boolean saveAlert();

  void send(Alert alert);
}
