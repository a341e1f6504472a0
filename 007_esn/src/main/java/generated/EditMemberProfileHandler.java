/*
 * Form handler for MemberProfile. The setters receive the four posted profile fields, and
 * setFields copies them onto the publication after the base fields.
 */
package generated;

import com.daldator.jcms.Publication;
import com.daldator.jcms.handler.EditPublicationHandler;

import java.util.Date;

/**
 * The form handler of a member profile (type MemberProfile of ESNPlugin).
 */
public class EditMemberProfileHandler extends EditPublicationHandler {

  protected String introduction;
  protected String interest;
  protected Date dateOfBirth;
  protected Date dateOfArrival;

  @Override
  public Class getDataClass() {
    return MemberProfile.class;
  }

  public void setIntroduction(String introduction) {
    this.introduction = introduction;
  }

  public void setInterest(String interest) {
    this.interest = interest;
  }

  public void setDateOfBirth(Date dateOfBirth) {
    this.dateOfBirth = dateOfBirth;
  }

  public void setDateOfArrival(Date dateOfArrival) {
    this.dateOfArrival = dateOfArrival;
  }

  /**
   * Runs the base copy first, then overwrites only the posted fields. A null field counts as not
   * posted and keeps the publication's value, so this form never clears a profile field to null.
   */
  @Override
  protected void setFields(Publication data) {
    super.setFields(data);
    MemberProfile profile = (MemberProfile) data;
    if (introduction != null) {
      profile.setIntroduction(introduction);
    }
    if (interest != null) {
      profile.setInterest(interest);
    }
    if (dateOfBirth != null) {
      profile.setDateOfBirth(dateOfBirth);
    }
    if (dateOfArrival != null) {
      profile.setDateOfArrival(dateOfArrival);
    }
  }
}
