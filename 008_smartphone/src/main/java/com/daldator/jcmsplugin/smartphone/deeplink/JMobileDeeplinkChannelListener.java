/*
 * After store load, touches the deep-link manager so its well-known files are written and kept
 * current.
 */
package com.daldator.jcmsplugin.smartphone.deeplink;

import com.daldator.jcms.ChannelListener;

public class JMobileDeeplinkChannelListener extends ChannelListener {

  @Override
  public void handleFinalize() {}

  @Override
  public void initBeforeStoreLoad() throws Exception {}

  @Override
  public void initAfterStoreLoad() throws Exception {
    JMobileDeepLinkManager.getInstance();
  }
}
