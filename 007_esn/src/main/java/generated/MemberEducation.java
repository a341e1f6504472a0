/*
 * Database-kept record of one training of a member. It holds seven plain fields, each with a
 * getter and setter. The copy constructor copies the base data through super, then each field.
 */
package generated;

import com.daldator.jcmsplugin.esn.AbstractMemberEducation;

import java.util.Date;

/**
 * A training of a member (type MemberEducation of ESNPlugin), kept in the database.
 */
public class MemberEducation extends AbstractMemberEducation {

  /**
   * Free-text fields with no format imposed here, returned and stored unchanged by their
   * accessors.
   */
  protected String trainingCenter;
  protected String degree;
  protected String description;
  protected String place;
  protected String site;
  protected Date startDate;
  protected Date endDate;

  public MemberEducation() {
  }

  /**
   * Copies references only, so both Date objects are shared with the source. Changing one copy's
   * date in place changes the other's too.
   */
  public MemberEducation(MemberEducation other) {
    super(other);
    this.trainingCenter = other.trainingCenter;
    this.degree = other.degree;
    this.description = other.description;
    this.place = other.place;
    this.site = other.site;
    this.startDate = other.startDate;
    this.endDate = other.endDate;
  }

  public String getTrainingCenter() {
    return trainingCenter;
  }

  public void setTrainingCenter(String trainingCenter) {
    this.trainingCenter = trainingCenter;
  }

  public String getDegree() {
    return degree;
  }

  public void setDegree(String degree) {
    this.degree = degree;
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
