/*
 * Copies mobile settings from properties onto shortcuts once the data store has loaded. Only the
 * main leader does this, and only while the migration property is not false. For each mapping
 * property it marks the shortcut mobile-available, stores the property value as its mobile URL,
 * and saves the change as the default admin. The writes repeat on every startup until the property
 * is set to false.
 */
package com.daldator.jcmsplugin.smartphone.application;

import static com.daldator.jcmsplugin.smartphone.application.SmartPhoneApplicationManager.EXTRADATA_SHORTCUT_MOBILE_AVAILABLE;
import static com.daldator.jcmsplugin.smartphone.application.SmartPhoneApplicationManager.EXTRADATA_SHORTCUT_MOBILE_URL;
import static com.daldator.jcmsplugin.smartphone.application.SmartPhoneApplicationManager.SHORTCUT_MAPPING_PROP_PREFIX;
import static com.daldator.jcmsplugin.smartphone.application.SmartPhoneApplicationManager.SHORTCUT_MIGRATE_PROP;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ChannelListener;
import com.daldator.jcms.shortcut.AbstractShortcut;
import com.daldator.util.LangProperties;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SmartPhoneApplicationMappingChannelListener extends ChannelListener {

    @Override
    public void handleFinalize() {
    }

    @Override
    public void initBeforeStoreLoad() throws Exception {
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void initAfterStoreLoad() throws Exception {
        Channel channel = Channel.getChannel();

        // Only the main leader writes, so a single node performs the shortcut updates.
        if (!channel.isMainLeader()) {
            return;
        }

        if (!channel.getBooleanProperty(SHORTCUT_MIGRATE_PROP, true)) {
            return;
        }

        LangProperties langProperties = channel.getProperties(SHORTCUT_MAPPING_PROP_PREFIX);

        for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) (Set) langProperties.entrySet()) {
            // Keys carry the full prefix, so the id is what follows it; the prefix followed by
            // "abc" gives id "abc".
            String shortcutId = StringUtils.substringAfter(entry.getKey(), SHORTCUT_MAPPING_PROP_PREFIX);
            AbstractShortcut shortcut = channel.getData(AbstractShortcut.class, shortcutId);

            // Ids that match no shortcut are skipped without notice.
            if (shortcut != null) {
                // Changes go on an update instance and are saved by performUpdate, not written to
                // the stored shortcut directly.
                AbstractShortcut shortcutUpdate = (AbstractShortcut) shortcut.getUpdateInstance();
                shortcutUpdate.setExtraData(EXTRADATA_SHORTCUT_MOBILE_AVAILABLE, Boolean.TRUE.toString());
                shortcutUpdate.setExtraData(EXTRADATA_SHORTCUT_MOBILE_URL, entry.getValue());
                shortcutUpdate.performUpdate(channel.getDefaultAdmin());
            }
        }
    }
}
