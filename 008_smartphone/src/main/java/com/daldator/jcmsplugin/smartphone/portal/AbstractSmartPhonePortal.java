/*
 * Base for smartphone portal publication types that keep the PortalElement and PortalInterface
 * contracts but turn off the portlet-image, CSS, cache-invalidation and copy-behaviour properties.
 * Every such getter answers null, false or 0, and every such setter discards its argument, so
 * values set by forms or copies are lost. Subclasses must supply setStructure, which the channel
 * listener calls when it builds the default portal.
 */
package com.daldator.jcmsplugin.smartphone.portal;

import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;

import java.util.HashMap;

/**
 * Abstract base class for Smartphone portal data classes that neutralises the
 * inherited portlet image, CSS, cache and copy behavior fields.
 */
public abstract class AbstractSmartPhonePortal extends PortalElement implements PortalInterface {
  public AbstractSmartPhonePortal() {
  }

  /**
   * Copy constructor that delegates to PortalElement; this class declares no state of its own to
   * copy.
   */
  public AbstractSmartPhonePortal(AbstractSmartPhonePortal other) {
    super(other);
  }
  
  /**
   * Re-declared abstract so that each concrete portal must decide how a structure string is
   * stored.
   */
  @Override
  protected abstract void setStructure(String structure);
  
  @Override
  public boolean getExactCategory() { return false;}
  
  @Override
  public HashMap<String, String> getPortletImageML() { return null; }
  @Override
  public String getPortletImage(String oldPortletImage) { return null; }
  @Override
  public String getPortletImage(String oldPortletImage, boolean validate) { return null; }
  
  @Override
  public void setPortletImage(String portletImage) { }
  
  @Override
  public void setPortletImageML(HashMap<String, String> portletImage) {	}
  
  @Override
  public String getCssId() { return null; };
  @Override
  public void setCssId(String cssId) { };
  
  @Override
  public String getCssClasses() { return null; };
  @Override
  public void setCssClasses(String cssClasses) { };
  
  @Override
  public String getCacheType() { return null; };
  @Override
  public void setCacheType(String cacheType) { };
  
  @Override
  public String getCacheSensibility() { return null; };
  @Override
  public void setCacheSensibility(String cacheSensibility) { };
  
  @Override
  public String[] getInvalidClass() { return null; };
  @Override
  public void setInvalidClass(String[] invalidClass) { };
  
  /**
   * Zero rather than null because the return type is a primitive long.
   */
  @Override
  public long getInvalidTime() { return 0l; };
  @Override
  public void setInvalidTime(long invalidTime) { };
  
  @Override
  public String getBehaviorCopy() { return null; };
  @Override
  public void setBehaviorCopy(String behaviorCopy) { };
}
