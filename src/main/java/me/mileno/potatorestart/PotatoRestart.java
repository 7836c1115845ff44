/*
 * Plugin entry point: on enable it writes the default config if absent, starts the RestartManager,
 * and binds one object as the command's executor and tab completer. On disable it stops the
 * manager, which saves the pending schedule.
 */
package me.mileno.potatorestart;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class PotatoRestart extends JavaPlugin {
  private RestartManager restartManager;

  @Override
  public void onEnable() {
    saveDefaultConfig();
    restartManager = new RestartManager(this);
    restartManager.start();

    AutoRestartCommand commandExecutor = new AutoRestartCommand(this, restartManager);
    PluginCommand command = getCommand("potatorestart");
    // getCommand gives null when the command is not declared, and binding is then skipped.
    if (command != null) {
      command.setExecutor(commandExecutor);
      command.setTabCompleter(commandExecutor);
    }

    getLogger().info("PotatoRestart enabled.");
  }

  @Override
  public void onDisable() {
    if (restartManager != null) restartManager.stop();
  }

  public RestartManager getRestartManager() {
    return restartManager;
  }
}
