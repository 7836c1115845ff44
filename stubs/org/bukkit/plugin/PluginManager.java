// Stand-in for the Bukkit server API: the server's enabled plug-ins.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
  private final Map<String, JavaPlugin> plugins = new HashMap<>();

  public void enablePlugin(String name, JavaPlugin plugin) {
    plugin.onEnable();
    plugins.put(name, plugin);
  }

  public JavaPlugin getPlugin(String name) {
    return plugins.get(name);
  }
}
