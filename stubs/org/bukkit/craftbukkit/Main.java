// Stand-in for the Minecraft server's start: loads and enables the plug-in on the classpath, then runs
// 20 ticks a second and the console's commands until the server shuts down.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Main {
  /** Starts a new server in the folder and enables the plug-in that plugin.yml names. */
  public static JavaPlugin load(File serverFolder) throws Exception {
    Map<?, ?> description;
    try (InputStream in = Main.class.getResourceAsStream("/plugin.yml")) {
      description = new Yaml().load(in);
    }
    String name = (String) description.get("name");
    Map<String, PluginCommand> commands = new HashMap<>();
    Object declared = description.get("commands");
    if (declared instanceof Map) {
      for (Object command : ((Map<?, ?>) declared).keySet()) commands.put(command.toString(), new PluginCommand());
    }
    JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
    plugin.init(name, new File(serverFolder, "plugins/" + name), commands);
    Bukkit.start();
    // Unlike a real server, no onLoad call precedes enabling.
    Bukkit.getPluginManager().enablePlugin(name, plugin);
    return plugin;
  }

  public static void main(String[] args) throws Exception {
    System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
    JavaPlugin plugin = load(new File(System.getProperty("user.dir")));
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Thread console = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
          for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
        } catch (IOException ignored) {
        }
      }
    });
    console.setDaemon(true);
    console.start();
    while (Bukkit.isRunning()) {
      long tickStart = System.currentTimeMillis();
      for (String line = lines.poll(); line != null; line = lines.poll()) dispatch(plugin, line);
      Bukkit.getScheduler().tick();
      Thread.sleep(Math.max(0, tickStart + 50 - System.currentTimeMillis()));
    }
    plugin.onDisable();
    System.exit(0);
  }

  private static void dispatch(JavaPlugin plugin, String line) {
    String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
    if (words[0].isEmpty()) return;
    // Only stop is built in here; a real server has many more console commands.
    if ("stop".equals(words[0])) {
      Bukkit.shutdown();
      return;
    }
    PluginCommand command = plugin.getCommand(words[0]);
    if (command == null) {
      System.out.println("Unknown command. Try potatorestart or stop.");
      return;
    }
    command.execute(Bukkit.getConsoleSender(), words[0], Arrays.copyOfRange(words, 1, words.length));
  }
}
