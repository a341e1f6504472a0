/*
 * Runs as a channel listener that does its work only in initAfterStoreLoad. The smartphone LESS
 * declarations are gathered into one JProperties batch and written through
 * updateAndSaveProperties, so channel.less keys that already hold values are left untouched.
 */
package com.daldator.jcmsplugin.smartphone;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ChannelListener;
import com.daldator.util.JProperties;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.util.Map;

/**
 * Copies smartphone.channel.less.* => channel.less.*
 * when the target properties are not already defined.
 */
@SuppressWarnings("serial")
public class SmartPhoneLessDeclareChannelListener extends ChannelListener {

  Channel channel = Channel.getChannel();

  private static final String SMARTPHONE_LESS_DECLARATIONS_PREFIX = "smartphone.channel.less";

  @Override
  public void initBeforeStoreLoad() throws Exception {

  }

  public void initAfterStoreLoad() throws Exception {

    LangProperties props = channel.getProperties(SMARTPHONE_LESS_DECLARATIONS_PREFIX);

    JProperties p = new JProperties();
    if (Util.isEmpty(props)) {
      return;
    }
    for (Map.Entry<?, ?> entry : props.entrySet()) {
      // For example, smartphone.channel.less.theme becomes channel.less.theme.
      String newKey = ((String) entry.getKey()).replace(SMARTPHONE_LESS_DECLARATIONS_PREFIX, "channel.less");
      if (Util.isEmpty(channel.getProperties(newKey))) {
        p.put(newKey, (String) entry.getValue());
      }
    }
    // Nothing is saved when every target key was already defined.
    if (Util.notEmpty(p)) {
      channel.updateAndSaveProperties(p);
    }

  }

  @Override
  public void handleFinalize() {
    
  }

}
