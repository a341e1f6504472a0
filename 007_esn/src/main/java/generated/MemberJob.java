/*
 * Database-kept record of one job of a member. It holds six plain fields, each with a getter and
 * setter. The copy constructor copies the base data through super, then each field.
 */
package generated;

import com.daldator.jcmsplugin.esn.AbstractMemberJob;

import java.util.Date;

/**
 * A job of a member (type MemberJob of ESNPlugin), kept in the database.
 */
public class MemberJob extends AbstractMemberJob {

  protected String organization;
  protected String description;
  protected String place;
  protected String site;
  protected Date startDate;
  protected Date endDate;

  public MemberJob() {
  }

  /**
   * Copies references only, so the start and end Date objects are shared with the source. Changing
   * either in place shows in both objects.
   */
  public MemberJob(MemberJob other) {
    super(other);
    this.organization = other.organization;
    this.description = other.description;
    this.place = other.place;
    this.site = other.site;
    this.startDate = other.startDate;
    this.endDate = other.endDate;
  }

  public String getOrganization() {
    return organization;
  }

  public void setOrganization(String organization) {
    this.organization = organization;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getPlace() {
    return place;
  }

  public void setPlace(String place) {
    this.place = place;
  }

  public String getSite() {
    return site;
  }

  public void setSite(String site) {
    this.site = site;
  }

  public Date getStartDate() {
    return startDate;
  }

  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  public Date getEndDate() {
    return endDate;
  }

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }
}
