package com.daldator.jcmsplugin.esn.tooltip;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcmsplugin.esn.profile.ui.IUIContactChannel;
import com.daldator.jcmsplugin.esn.profile.ui.UIContactChannel;
import com.daldator.jcmsplugin.esn.profile.ui.UIMemberContactChannelsHandler;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Display member tooltip with available contacts channels
 */
public class MemberTooltipDisplayHandler extends UIMemberContactChannelsHandler {

  private static final Logger LOGGER = Logger.getLogger(MemberTooltipDisplayHandler.class);

  /**
   * Property suffix to disable (or not) a contact channel item based on its channel
   * id. Message format pattern with the context property as a parameter.
   * e.g: jcmsplugin.esn.tt-card.Member.contact.sendMail.enabled=false
   */
  protected static final String DISABLE_ITEM_PROP_MESSAGE_FORMAT_PATTERN = "jcmsplugin.esn.tt-card.Member.contact.{0}.enabled";

  /** Log helper */
  private String logPrefix;

  /**
   * Keep contact channels that are not disabled for the ttcard.
   */
  private static Predicate<? super IUIContactChannel> disabledTtCardChannelFilter = new Predicate<IUIContactChannel>() {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean test(IUIContactChannel item) {
      // A null entry is dropped rather than passed to the cast below.
      if (item == null) {
        return false;
      }
      // Assumes every channel from the parent is a UIContactChannel; any other implementation
      // throws ClassCastException.
      boolean enabled = MemberTooltipDisplayHandler.isEnabled((UIContactChannel) item);
      return enabled;
    }
  };

  /**
   * {@inheritDoc}
   */
  @Override
  public List<IUIContactChannel> getContactChannels() {
    String prefix = getLogPrefix() + "getContactChannels: ";
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(MessageFormat.format("{0}start (for {1})", prefix, JcmsUtil.dataToString(getMember())));
    }

    /************************
     * Get the channels from the parent handler
     */
    List<IUIContactChannel> channels = super.getContactChannels();

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(MessageFormat.format("{0}initial count (for {1}): {2}", prefix, JcmsUtil.dataToString(getMember()), Util.getSize(channels)));
    }

    /************************
     * Filters the disabled channels for the ttcard context
     */
    List<IUIContactChannel> list = channels.stream().filter(disabledTtCardChannelFilter).collect(Collectors.toList());

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(MessageFormat.format("{0}final count (for {1}): {2}", prefix, JcmsUtil.dataToString(getMember()), Util.getSize(list)));
    }

    return list;
  }

  private String getLogPrefix() {
    // Built once per handler, so every trace line of this handler shares the same unique id.
    if (logPrefix == null) {
      String className = MemberTooltipDisplayHandler.class.getSimpleName();
      String uid = ServletUtil.generateUniqueDOMId(getRequest(), className);
      logPrefix = "[" + uid + "] ";
    }
    return logPrefix;
  }

  /**
   * Tells whether the contact channel is enabled for the ttcard.
   * 
   * @param channel the contact channel
   * @return <code>false</code> if the channel is null or disabled by property
   */
  protected static boolean isEnabled(UIContactChannel channel) {
    if (channel == null) {
      return false;
    }
    String id = channel.getId();
    // e.g. the id sendMail gives jcmsplugin.esn.tt-card.Member.contact.sendMail.enabled.
    String property = MessageFormat.format(DISABLE_ITEM_PROP_MESSAGE_FORMAT_PATTERN, id);
    // A channel stays enabled unless its property is explicitly set to false.
    boolean enabled = MemberTooltipDisplayHandler.channel.getBooleanProperty(property, true);
    boolean disabled = !enabled;
    if (LOGGER.isTraceEnabled() && disabled) {
      LOGGER.trace(MessageFormat.format("item ''{0}'' is disabled for ttCard (see property ''{1}'')", id, property));
    }

    return enabled;
  }
}
