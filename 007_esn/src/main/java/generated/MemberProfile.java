/*
 * Database-kept profile of a member. EditMemberProfileHandler fills its introduction, interest and
 * two dates, which each have a plain getter and setter.
 */
package generated;

import com.daldator.jcms.db.DBData;
import com.daldator.jcmsplugin.esn.AbstractMemberInfo;

import java.util.Date;

/**
 * The profile of a member (type MemberProfile of ESNPlugin), kept in the database.
 */
public class MemberProfile extends AbstractMemberInfo implements DBData {

  protected String introduction;
  protected String interest;
  protected Date dateOfBirth;
  protected Date dateOfArrival;

  public MemberProfile() {
  }

  /**
   * Copies the base data through super, then copies each field by reference, so the two Date
   * objects are shared with the source.
   */
  public MemberProfile(MemberProfile other) {
    super(other);
    this.introduction = other.introduction;
    this.interest = other.interest;
    this.dateOfBirth = other.dateOfBirth;
    this.dateOfArrival = other.dateOfArrival;
  }

  public String getIntroduction() {
    return introduction;
  }

  public void setIntroduction(String introduction) {
    this.introduction = introduction;
  }

  public String getInterest() {
    return interest;
  }

  public void setInterest(String interest) {
    this.interest = interest;
  }

  public Date getDateOfBirth() {
    return dateOfBirth;
  }

  public void setDateOfBirth(Date dateOfBirth) {
    this.dateOfBirth = dateOfBirth;
  }

  public Date getDateOfArrival() {
    return dateOfArrival;
  }

  public void setDateOfArrival(Date dateOfArrival) {
    this.dateOfArrival = dateOfArrival;
  }
}
