// Stand-in for the host's generated FileIndexListener (not in the repo): the files of the upload folder and the
// data each belongs to (whose read rights protect the file).
package generated;

import com.daldator.jcms.BasicStoreListener;
import com.daldator.jcms.Data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileIndexListener extends BasicStoreListener {

  private static final Map<String, String> fileMap = new ConcurrentHashMap<String, String>();

  /** The file (path relative to the web application) now belongs to the data. */
  public static void add(String path, Data data) {
    fileMap.put(path, data.getId());
  }

  public static void remove(Data data, String path) {
    fileMap.remove(path, data.getId());
  }

  /** The id of the data the file belongs to, or null. */
  public static String getDataId(String path) {
    return fileMap.get(path);
  }
}
