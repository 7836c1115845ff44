// Stand-in for the Bukkit server API: the one running server's state.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
  private static final List<Player> onlinePlayers = new ArrayList<>();
  private static final CommandSender console = new CommandSender() {
    @Override
    public void sendMessage(String message) {
      System.out.println(ChatColor.stripColor(message));
    }

    @Override
    public boolean hasPermission(String name) {
      return true;
    }
  };
  private static BukkitScheduler scheduler;
  private static PluginManager pluginManager;
  private static boolean running;

  /** Starts a new server with no plug-ins, tasks or players. */
  public static void start() {
    onlinePlayers.clear();
    scheduler = new BukkitScheduler();
    pluginManager = new PluginManager();
    running = true;
  }

  public static boolean isRunning() {
    return running;
  }

  public static void shutdown() {
    running = false;
  }

  public static BukkitScheduler getScheduler() {
    return scheduler;
  }

  public static PluginManager getPluginManager() {
    return pluginManager;
  }

  /**
   * In this stub the list is mutable and tests add players to it, unlike Bukkit, which returns an
   * unmodifiable view.
   */
  public static List<Player> getOnlinePlayers() {
    return onlinePlayers;
  }

  public static CommandSender getConsoleSender() {
    return console;
  }
}
