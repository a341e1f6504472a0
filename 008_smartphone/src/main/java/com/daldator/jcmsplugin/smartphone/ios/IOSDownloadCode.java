/*
 * Database-stored record holding a download code and the date it was used; DATE_OF_USE_FIELD
 * matches the dateOfUse field name.
 */
package com.daldator.jcmsplugin.smartphone.ios;

import com.daldator.jcms.Data;
import com.daldator.jcms.db.DBData;

import java.util.Date;

public class IOSDownloadCode extends Data implements DBData {

  public static final String DATE_OF_USE_FIELD = "dateOfUse";

  private String code;
  private Date dateOfUse;

  // GETTEURS SETTEURS

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public Date getDateOfUse() {
    return dateOfUse;
  }

  public void setDateOfUse(Date dateOfUse) {
    this.dateOfUse = dateOfUse;
  }

}
