/*
 * A persisted per-member ESN record with three string sets, for connections, following and
 * rejected suggestions, plus an agreement date. Getters return and setters replace the live set
 * objects, so a caller that changes a returned set changes this record.
 * initializeDBDataCollections makes Hibernate load all three collections, so they can be read once
 * the loading session has ended.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Data;
import com.daldator.jcms.db.DBData;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.Hibernate;

public class MemberData extends Data implements DBData {
  
  public static final String REVISION = "$Revision$";


  /**
   * Starts empty rather than null, so a new instance can be read or added to before any setter
   * runs.
   */
  protected Set<String> connectionSet = new HashSet<String>();

  public Set<String> getConnectionSet() {
    return this.connectionSet;
  }

  public void setConnectionSet(Set<String> connectionSet) {
    this.connectionSet = connectionSet;
  }

  protected Set<String> followingSet = new HashSet<String>();

  public Set<String> getFollowingSet() {
    return this.followingSet;
  }

  public void setFollowingSet(Set<String> followingSet) {
    this.followingSet = followingSet;
  }

  protected Set<String> rejectedSuggestionSet = new HashSet<String>();

  public Set<String> getRejectedSuggestionSet() {
    return this.rejectedSuggestionSet;
  }

  public void setRejectedSuggestionSet(Set<String> rejectedSuggestionSet) {
    this.rejectedSuggestionSet = rejectedSuggestionSet;
  }
  
  protected Date agreementDate;
  public Date getAgreementDate() {
    return this.agreementDate;
  }
  public void setAgreementDate(Date agreementDate) {
    this.agreementDate = agreementDate;
  }
  
  @Override
  public void initializeDBDataCollections() {
    super.initializeDBDataCollections();
    
    /* Initialize collections */
    Hibernate.initialize(this.connectionSet);
    Hibernate.initialize(this.followingSet);
    Hibernate.initialize(this.rejectedSuggestionSet);
  }
}
