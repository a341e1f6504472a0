// Stand-in for the host's ChannelListener (not in the repo): told before and after the store loads at boot.
package com.daldator.jcms;

public abstract class ChannelListener {

  protected Channel channel = Channel.getChannel();

  public abstract void initBeforeStoreLoad() throws Exception;

  public abstract void initAfterStoreLoad() throws Exception;

  public abstract void handleFinalize();
}
