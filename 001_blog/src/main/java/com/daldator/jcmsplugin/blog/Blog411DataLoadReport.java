package com.daldator.jcmsplugin.blog;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.util.ObjectIntTreeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The report of a legacy blog data load: the count of loaded data per type, the duration, and the old id to
 * new id map saved in WEB-INF/data/Blog411DataLoadReport.properties.
 */
public class Blog411DataLoadReport {

  private static final Logger logger = Logger.getLogger(Blog411DataLoadReport.class);

  public static final String SAVE_PATH = "WEB-INF/data/Blog411DataLoadReport.properties";

  private final ObjectIntTreeMap map = new ObjectIntTreeMap();
  private int count;
  private long duration;

  public void incData(Data data) {
    map.inc(data.getClass().getSimpleName(), 1);
    count++;
  }

  public int getCount() {
    return count;
  }

  public ObjectIntTreeMap getMap() {
    return map;
  }

  public long getDuration() {
    return duration;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  /** Writes the old id to new id map. */
  public void save(Properties idMap) {
    File file = new File(Channel.getChannel().getRealPath(SAVE_PATH));
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      idMap.store(out, "Blog 4.1.1 data load: old id = new id (" + count + " data in " + duration + " ms)");
    } catch (IOException ex) {
      logger.warn("Cannot save the id map in " + file, ex);
    }
  }
}
