// Stand-in for the Bukkit server API: the base of a plug-in, set up by the server's start.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
  private File dataFolder;
  private Logger logger;
  private Map<String, PluginCommand> commands;
  private FileConfiguration config;

  /** Called by the server's start before onEnable. */
  public final void init(String name, File dataFolder, Map<String, PluginCommand> commands) {
    this.dataFolder = dataFolder;
    this.logger = Logger.getLogger(name);
    this.commands = commands;
  }

  public void onEnable() {
  }

  public void onDisable() {
  }

  public File getDataFolder() {
    return dataFolder;
  }

  public Logger getLogger() {
    return logger;
  }

  public PluginCommand getCommand(String name) {
    return commands.get(name);
  }

  public FileConfiguration getConfig() {
    if (config == null) reloadConfig();
    return config;
  }

  /**
   * No defaults are set from the jar's config.yml, unlike Bukkit, so a missing key gives the
   * caller's default.
   */
  public void reloadConfig() {
    config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
  }

  /** Copies the jar's config.yml into the data folder, unless one is there. */
  public void saveDefaultConfig() {
    File file = new File(dataFolder, "config.yml");
    if (file.exists()) return;
    try (InputStream defaults = getClass().getResourceAsStream("/config.yml")) {
      dataFolder.mkdirs();
      Files.copy(defaults, file.toPath());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
