/*
 * Abstract base for a short user text whose subclasses store it through getText and setText. The
 * language-aware titles are built from a localized property that names the author, while the
 * no-argument title stays the stored one. Two setters accept boxed values and fall back to 0 and
 * false on null.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.JcmsUtil;
import com.daldator.util.Util;

public abstract class AbstractMicroBlogging extends com.daldator.jcms.UserContent implements com.daldator.jcms.db.DBConstants {
  
  
  public static final String REVISION = "$Revision$";
  
  // Constructors
  
  /* Constructeur vide */
  public AbstractMicroBlogging() {}
  
  public AbstractMicroBlogging(AbstractMicroBlogging src) {super(src);}
  
  public abstract String getText();
  public abstract void setText(String value);
  
  /**
   * A missing author is passed as an empty string, so the title never fails for content without an
   * author.
   */
  private String getMicroBloggingTitle(String lang) {
    String authorDesc = getAuthor() != null ? getAuthor().getFullName() : "";
    String title = JcmsUtil.glp(
        lang, 
        "jcmsplugin.esn.microblogging.member-microblogging-title", 
        new Object[] { authorDesc }
    );
    return title;

  }
  
  /**
   * @see com.daldator.jcms.Data#getTitle()
   */
  @Override
  public String getTitle() {
    // Unlike the language-aware forms, this returns the stored title unchanged.
    return super.getTitle();
  }
  
  /**
   * @see com.daldator.jcms.Data#getTitle(String)
   */
  @Override
  public String getTitle(String lang) {
    return getMicroBloggingTitle(lang);
  }
  
  /**
   * The exact flag has no effect; the result is the same as getTitle(lang).
   */
  public String getTitle(String lang, boolean exact) {
    return getMicroBloggingTitle(lang);
  }
  
  public void setReaderCount(Integer i) {
    // A null count becomes 0.
    readerCount = Util.toInt(i, 0);
  }

  public void setTracked(Boolean bol) {
    // A null value becomes false.
    super.isTracked = Util.toBoolean(bol, false);
  }
}
