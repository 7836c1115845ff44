// Stand-in for the Bukkit server API: a configuration read from and saved to a YAML file through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public final class YamlConfiguration extends FileConfiguration {
  /** Reads the file; one that is missing or broken gives an empty configuration. */
  public static YamlConfiguration loadConfiguration(File file) {
    YamlConfiguration config = new YamlConfiguration();
    if (!file.exists()) return config;
    try (Reader reader = Files.newBufferedReader(file.toPath())) {
      Object root = new Yaml().load(reader);
      if (root instanceof Map) config.setAll((Map<?, ?>) root);
    } catch (IOException | YAMLException e) {
      Logger.getLogger("Minecraft").severe("Cannot load " + file + ": " + e.getMessage());
    }
    return config;
  }

  public void save(File file) throws IOException {
    file.getParentFile().mkdirs();
    DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    try (Writer writer = Files.newBufferedWriter(file.toPath())) {
      new Yaml(options).dump(toMap(), writer);
    }
  }
}
