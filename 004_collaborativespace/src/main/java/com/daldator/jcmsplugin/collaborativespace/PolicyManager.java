/*
 * Holds the access and signup policies that the channel properties allow, and turns them into
 * localized labels. Each list is read once through a property helper that drops unknown values and
 * falls back to built-in defaults when the property is blank, then kept in the singleton. Signup
 * policies are narrowed further to those CSManager finds compatible with some allowed access
 * policy. The setup is rejected with an exception when an access policy has no compatible signup
 * policy. getSignupPolicies calls getAccessPolicies, so access policies are always loaded first.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public final class PolicyManager {
  private static final Logger logger = Logger.getLogger(PolicyManager.class);
  private static final Channel channel = Channel.getChannel();
  
  private static final PolicyManager SINGLETON = new PolicyManager();
  /**
   * Assigned after SINGLETON is built, so the constructor and init must not use it; it is only
   * read later, by getSignupPolicies.
   */
  private static final CSManager csMgr = CSManager.getInstance();
  
  private PolicyManager() {
    init();
  }
  
  public static PolicyManager getInstance() {
    return SINGLETON;
  }
  
  private void init() {}
  
  // /////////////////////
  // Access policies
  
  // Lazily loaded from properties on first access
  private List<String> accessPolicies = new ArrayList<String>();
  
  /**
   * Loads again whenever the cached list is empty; since loading either returns a non-empty list
   * or throws, the load effectively happens once.
   */
  public List<String> getAccessPolicies() {
    if (Util.isEmpty(accessPolicies)) {
      accessPolicies = new AccessPolicyProperty().getPropertyList();
    }
    return accessPolicies;
  }
  
  public List<String> getAccessPoliciesLabels(String lang) {
    // Each label is looked up under the prefix plus the policy value, e.g. the key ending in
    // "access.private" for "private", and labels keep the order of the policies.
    return getPoliciesLabels(getAccessPolicies(), "jcmsplugin.collaborativespace.create.info.access.", lang);
  }
  
  // /////////////////////
  // Signup policies
  private List<String> signupPolicies = new ArrayList<String>();
  /**
   * Becomes true only after every access policy has been matched, so a failed check is repeated on
   * each later call.
   */
  private boolean isValidSignupSetup = false;
  
  public synchronized List<String> getSignupPolicies() {
    if (Util.isEmpty(signupPolicies)) {
      signupPolicies = new SignupPolicyProperty().getPropertyList();
      // Keeps only the signup policies compatible with at least one authorized access policy
      List<String> accessPolicies = getAccessPolicies();
      List<String> compatibleSignupPolicies = new ArrayList<>();
      for (String accessPolicy : accessPolicies) {
        for (String signupPolicy : signupPolicies) {
          // The contains check keeps each signup policy once even when several access policies
          // accept it, and a policy is placed in the order it is first found compatible, following
          // the outer access-policy loop.
          if (!compatibleSignupPolicies.contains(signupPolicy) && csMgr.isAccessSignupCompatible(accessPolicy, signupPolicy)) {
            if (logger.isDebugEnabled()) {
              logger.debug("Signup policy \"" + signupPolicy + "\" is compatible with access policy \"" + accessPolicy + "\"");
            }
            compatibleSignupPolicies.add(signupPolicy);
          }
        }
      }
      // The filtered list is cached before the check below, so if the check throws, the next call
      // skips reloading and goes straight back to the check.
      signupPolicies = compatibleSignupPolicies;
    }
    
    // Checks compatibility: if an access policy can't be mapped to an authorized signup policy, this is
    // an incorrect setup
    if (!isValidSignupSetup) {
      for (String accessPolicy : getAccessPolicies()) {
        boolean isAGoodSignupFound = false;
        for (String signupPolicy: signupPolicies) {
          if (csMgr.isAccessSignupCompatible(accessPolicy, signupPolicy)) {
            isAGoodSignupFound = true;
            break;
          }
        }
        if (!isAGoodSignupFound) {
          // A single access policy with no compatible signup policy makes the whole setup invalid,
          // and every call fails until the properties change.
          throw new IllegalStateException("Invalid setup: no authorized signup policy for access policy \"" + accessPolicy + "\". Check properties \"" + "jcmsplugin.collaborativespace.access-policies" + "\", \"" + "jcmsplugin.collaborativespace.signup-policies" + "\"");
        }
      }
      isValidSignupSetup = true;
    }
    
    return signupPolicies;
  }
  
  public List<String> getSignupPoliciesLabels(String lang) {
    return getPoliciesLabels(getSignupPolicies(), "jcmsplugin.collaborativespace.create.info.signup.", lang);
  }
  
  // /////////////////////
  // Utils
  
  private List<String> getPoliciesLabels(List<String> policies, String labelPrefix, String lang) {
    List<String> label = new ArrayList<String>();
    for (String policyValue : policies) {
      String labelKey = labelPrefix  + policyValue;
      String labelValue = JcmsUtil.glp(lang, labelKey);
      label.add(labelValue);
    }
    
    return label;
  }
  
  
  // /////////////////////
  //Policy property classes
  
  private interface PolicyProperty {
    String getPropertyKey();
    String getPropertyLabel();
    List<String> getPropertyList();
    List<String> getDefaultValues();
    String getPropertySeparator();
    boolean isValidValue(String value);
  }
  
  /**
   * Shared loading logic: the property is split on a separator and each entry is validated against
   * getDefaultValues, so a subclass defines both the allowed set and the fallback with one
   * override.
   */
  private abstract class AbstractPolicyProperty implements PolicyProperty, CSConstants {
    protected String propertyValuesSeparator = ",";
    protected List<String> propertyList = null;
    
    @Override
    public String getPropertyKey() {
      return "";
    }
    
    @Override
    public List<String> getPropertyList() {
      // The property is read with an empty default and split on the separator, which is a comma
      // unless a subclass overrides it.
      propertyList = Util.splitToList(channel.getProperty(getPropertyKey(), ""), getPropertySeparator());
      if (!Util.isEmpty(propertyList)) {
        // Removes invalid values
        for (Iterator<String> ite = propertyList.iterator(); ite.hasNext();) {
          String value = ite.next().trim();
          if (!isValidValue(value)) {
            logger.warn("\"" + value + "\" " + getPropertyLabel() + " policy is invalid.");
            ite.remove();
          }
        }
        if (Util.isEmpty(propertyList)) {
          // A property that lists only unknown values is a hard error, unlike a blank property,
          // which falls back to the defaults.
          throw new IllegalStateException("At least one " + getPropertyLabel() + " policy should be authorized. Check property \"" + getPropertyKey() + "\"");
        }
      }
      else {
        logger.warn("Invalid use of property \"" + getPropertyKey() + "\". At least one policy is mandatory.");
        // For access policies this means a blank property authorizes public, private and secret;
        // for signup policies, free, request and admin.
        return getDefaultValues();
      }
      return propertyList;
    }
    
    @Override
    public List<String> getDefaultValues() {
      return new ArrayList<>();
    }
    
    @Override
    public String getPropertySeparator() {
      return propertyValuesSeparator;
    }
    
    @Override
    public boolean isValidValue(String value) {
      // With the base class's empty default list every value would be rejected; subclasses widen
      // the accepted set by overriding getDefaultValues.
      return getDefaultValues().contains(value);
    }

  }
  
  private class AccessPolicyProperty extends AbstractPolicyProperty {
    private AccessPolicyProperty() {
      super();
    }
    
    @Override
    public String getPropertyKey() {
      return "jcmsplugin.collaborativespace.access-policies";
    }
    
    @Override
    public List<String> getDefaultValues() {
      List<String> policies = new ArrayList<String>();
      policies.add("public");
      policies.add("private");
      policies.add("secret");
      return policies;
    }
    
    @Override
    public String getPropertyLabel() {
      return "access";
    }
  }
  
  private class SignupPolicyProperty extends AbstractPolicyProperty {
    private SignupPolicyProperty() {
      super();
    }
    
    @Override
    public String getPropertyKey() {
      return "jcmsplugin.collaborativespace.signup-policies";
    }
    
    @Override
    public List<String> getDefaultValues() {
      List<String> policies = new ArrayList<String>();
      policies.add("free");
      policies.add("request");
      policies.add("admin");
      return policies;
    }
    
    @Override
    public String getPropertyLabel() {
      return "signup";
    }
  }
}
