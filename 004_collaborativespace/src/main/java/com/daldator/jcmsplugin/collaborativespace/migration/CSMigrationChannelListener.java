package com.daldator.jcmsplugin.collaborativespace.migration;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ChannelListener;
import com.daldator.util.JProperties;

public class CSMigrationChannelListener extends ChannelListener {

  private static final String AUTO_MIGRATE_PROP = "jcmsplugin.collaborativespace.migrate.auto-migrate";

  public void initBeforeStoreLoad() throws Exception {
    // Do nothing
  }

  public void handleFinalize() {
    // Do nothing
  }

  /**
   * The property is reset only after autoMigrate() returns. If the migration throws, the flag
   * stays true and migration runs again at the next start.
   */
  public void initAfterStoreLoad() throws Exception {
    // Special channel property for auto migrate.
    if (!Channel.getChannel().getBooleanProperty(AUTO_MIGRATE_PROP, false))
      return;

    // Perform the migration on all collaborative spaces.
    CSMigrationManager.getInstance().autoMigrate();

    // Update channel property to avoid automatic migration at each console start
    JProperties props = new JProperties();
    props.put(AUTO_MIGRATE_PROP, Boolean.FALSE.toString());
    Channel.getChannel().updateAndSaveProperties(props);
  }


}
