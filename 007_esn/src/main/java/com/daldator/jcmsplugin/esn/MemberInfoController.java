/*
 * Checks the date range of a member info record before it is written. startDate and endDate are
 * read by field name; a missing start, or a start after the end, gives an error status with a
 * localized message key. Records lacking these fields skip the date check, and all other checks go
 * to the base controller.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;

import java.util.Date;

import org.apache.log4j.Logger;

public class MemberInfoController extends BasicDataController {

  private static final Logger logger = Logger.getLogger(MemberInfoController.class);

  @Override
  public ControllerStatus checkIntegrity(Data data) {
    Date startDate = null;
    Date endDate = null;
    try {
      // Read the dates by field name rather than through a typed cast.
      startDate = (Date) data.getFieldValue("startDate");
      endDate = (Date) data.getFieldValue("endDate");
    } catch (NoSuchFieldException e) {
      // Without these fields only the base checks run, and a warning is logged each time.
      logger.warn("Cannot instanciate MemberJob or MemberEducation startDate & endDate", e);
      return super.checkIntegrity(data);
    }

    if (!isDateValid(startDate, endDate)) {
      ControllerStatus status = new ControllerStatus();
      status.setProp("jcmsplugin.esn.lbl.jobs.add.error.date");
      return status;
    }

    return super.checkIntegrity(data);
  }

  /**
   * Example: a start with no end is valid, equal dates are valid because after() is false for
   * them, and a start one day after the end is invalid.
   */
  private boolean isDateValid(Date startDate, Date endDate) {
    if (startDate == null)
      return false;
    if (endDate != null && startDate.after(endDate))
      return false;

    return true;
  }
}
