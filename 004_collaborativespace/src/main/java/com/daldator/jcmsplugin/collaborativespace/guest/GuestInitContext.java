/*
 * Records which GuestRequest subtype an operation works on and rejects unsupported subtypes at
 * construction. Both public constructors refuse null and then call checkInstance. After that,
 * isCreate and isConvert tell GuestAccountManager and the controllers which path to take.
 */
package com.daldator.jcmsplugin.collaborativespace.guest;

import com.daldator.util.Util;

import generated.GuestConv;
import generated.GuestCrea;
import generated.GuestRequest;

/**
 * Used by {@link GuestAccountManager} to find out the right operation context.
 */
public final class GuestInitContext {

  private Class<? extends GuestRequest> clazz;
  private String guestId;

  @SuppressWarnings("unused")
  private GuestInitContext() {
  }

  public GuestInitContext(GuestRequest guestRequest) {
    if (guestRequest == null) {
      throw new IllegalArgumentException(
          "guestRequest instance argument must not be null.");
    }
    clazz = guestRequest.getClass();
    checkInstance();
  }

  public GuestInitContext(Class<? extends GuestRequest> clazz) {
    if (clazz == null) {
      throw new IllegalArgumentException(
          "GuestRequest Class argument must not be null.");
    }
    this.clazz = clazz;
    checkInstance();
  }

  String getGuestIs() {
    return guestId;
  }

  private void checkInstance() {
    // Membership is tested on the exact runtime class. A subclass of a supported type is rejected
    // here even though is() would accept it.
    if (!Util.getHashSet(GuestAccountManager.SUPPORTED_INIT_TYPES).contains(instanceClass())) {
      GuestAccountManager.throwGuestRequestNotSupportedException();
    }
  }

  public boolean isCreate() {
    return is(GuestCrea.class);
  }

  public boolean isConvert() {
    return is(GuestConv.class);
  }

  /**
   * The parameter shadows the field. It is the candidate supertype, so a stored GuestCrea class
   * makes is(GuestCrea.class) true.
   */
  private boolean is(Class<? extends GuestRequest> clazz) {
    return clazz.isAssignableFrom(instanceClass());
  }

  private Class<? extends GuestRequest> instanceClass() {
    return clazz;
  }
  
  static void throwUnsupportedGuestRequestException() {
    // The message lists every entry of SUPPORTED_INIT_TYPES, joined with ", ".
    throw new UnsupportedOperationException("Only "
            + Util.join(GuestAccountManager.SUPPORTED_INIT_TYPES, ", ") + " are supported");
  }
  
}
