/*
 * Keeps the two deep-link association files in the channel's .well-known folder in step with
 * channel properties. The single instance is built when the class loads. Its constructor reads the
 * iOS team id, app id and Android fingerprints, fills the Android and iOS JSON templates by
 * placeholder replacement, and writes assetlinks.json and apple-app-site-association. It then
 * registers itself so that every later properties change repeats that read-and-write pass. Write
 * failures are logged, not thrown.
 */
package com.daldator.jcmsplugin.smartphone.deeplink;

import com.daldator.jcms.Channel;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public final class JMobileDeepLinkManager implements JPropertiesListener {

  private static final String ANDROID_FINGERPRINTS_PROP = "jcmsplugin.smartphone.mobileapp.deep-link.well-known.android.fingerprints";
  private static final String APP_ID_PROP = "jcmsplugin.smartphone.mobileapp.deep-link.well-known.appId";

  private static final String IOS_TEAM_ID_PROP = "jcmsplugin.smartphone.mobileapp.deep-link.well-known.ios.teamId";
  private static final String IOS_DEFAULT_JSON_PROP = "jcmsplugin.smartphone.mobileapp.deep-link.well-known.ios.defaultJson";

  private static final String ANDROID_DEFAULT_JSON_PROP = "jcmsplugin.smartphone.mobileapp.deep-link.well-known.android.defaultJson";

  /**
   * Placeholders searched for in the template properties; every occurrence is replaced, so a
   * template may use one more than once.
   */
  private static final String TEAM_ID_REPLACE_CHAR = "{{TEAM_ID}}";
  private static final String APP_ID_REPLACE_CHAR = "{{APP_ID}}";
  private static final String FINGERPRINTS_REPLACE_CHAR = "{{FINGERPRINTS}}";

  private static final String WELL_KNOWN_FOLDER_PATH = ".well-known";

  private static final String ANDROID_FILE_NAME = "assetlinks.json";
  private static final String IOS_FILE_NAME = "apple-app-site-association";

  private final Channel CHANNEL;

  private static final Logger LOGGER = Logger.getLogger(JMobileDeepLinkManager.class);
  private String iosTeamId;
  private String appId;
  private String androidFingerprints;

  /**
   * Created eagerly in the static block, so the first getInstance call already writes the files.
   */
  private static final JMobileDeepLinkManager SINGLETON;

  static {
    SINGLETON = new JMobileDeepLinkManager();
  }

  public static JMobileDeepLinkManager getInstance() {
    return SINGLETON;
  }

  private JMobileDeepLinkManager() {
    CHANNEL = Channel.getChannel();
    init();
  }

  /**
   * Properties are read and files written before the listener is registered, so the first write
   * does not wait for a change event.
   */
  private void init() {
    initProperties();
    CHANNEL.addPropertiesListener(this);
  }

  @Override
  public void propertiesChange(final JProperties props) {
    initProperties();
  }

  private void initProperties() {
    iosTeamId = CHANNEL.getProperty(IOS_TEAM_ID_PROP);
    appId = CHANNEL.getProperty(APP_ID_PROP);
    androidFingerprints = CHANNEL.getProperty(ANDROID_FINGERPRINTS_PROP);
    writeWellKnownFiles();
  }

  private void writeWellKnownFiles() {
    writeAndroidWellKnownFile();
    writeIOSWellKnownFile();
  }

  /**
   * Resolves the folder through the channel's real path and creates it when it is absent. Only the
   * last path element is created, so its parent must exist. A creation failure is logged and the
   * same path is still returned.
   */
  private Path getWellKnowFolder() {
    Path path = Paths.get(CHANNEL.getRealPath(WELL_KNOWN_FOLDER_PATH));

    if (!path.toFile().exists()) {
      final Path folder = Paths.get(CHANNEL.getRealPath(WELL_KNOWN_FOLDER_PATH));
      try {
        Files.createDirectory(folder);
      } catch (IOException exception) {
        LOGGER.error("Cannot create well known folder", exception);
      }
      path = folder;
    }
    return path;
  }

  private void writeAndroidWellKnownFile() {
    String json = CHANNEL.getProperty(ANDROID_DEFAULT_JSON_PROP);
    // The property text is inserted verbatim, so it must already have the form the template
    // expects at that spot.
    json = StringUtils.replace(json, FINGERPRINTS_REPLACE_CHAR, androidFingerprints);
    json = StringUtils.replace(json, APP_ID_REPLACE_CHAR, appId);

    try {
      // Files.write with no options creates or truncates, so each pass fully replaces the previous
      // file.
      Files.write(getWellKnowFolder().resolve(ANDROID_FILE_NAME), json.getBytes(StandardCharsets.UTF_8));
    } catch (IOException exception) {
      LOGGER.error("Cannot write well known file for android", exception);
    }

  }

  private void writeIOSWellKnownFile() {
    String json = CHANNEL.getProperty(IOS_DEFAULT_JSON_PROP);
    json = StringUtils.replace(json, TEAM_ID_REPLACE_CHAR, iosTeamId);
    json = StringUtils.replace(json, APP_ID_REPLACE_CHAR, appId);

    try {
      Files.write(getWellKnowFolder().resolve(IOS_FILE_NAME), json.getBytes(StandardCharsets.UTF_8));
    } catch (IOException exception) {
      LOGGER.error("Cannot write well known file for ios", exception);
    }
  }
}
