package example;

import com.daldator.jcms.Channel;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginManager;

import java.util.List;
import java.util.Map;

/**
 * The start: boots the host stand-in with every plug-in on the class path and prints each plug-in
 * with what it registered.
 */
public class Example {

  public static void main(String[] args) {
    Channel channel = Channel.getChannel();
    System.out.println("Channel available: " + channel.isAvailable());
    for (Plugin plugin : PluginManager.getPluginManager().getPluginList()) {
      System.out.println(plugin.getName() + " " + plugin.getVersion());
      for (Map.Entry<String, List<String>> e : plugin.getRegistered().entrySet()) {
        for (String what : e.getValue()) {
          System.out.println("  " + e.getKey() + ": " + what);
        }
      }
    }
  }
}
