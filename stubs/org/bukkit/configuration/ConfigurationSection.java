// Stand-in for the Bukkit server API: values under keys, where a dotted path reaches into nested sections.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigurationSection {
  private final Map<String, Object> values = new LinkedHashMap<>();

  public Object get(String path) {
    int dot = path.indexOf('.');
    // Unlike Bukkit, missing paths never fall back to default values.
    if (dot < 0) return values.get(path);
    Object child = values.get(path.substring(0, dot));
    return child instanceof ConfigurationSection ? ((ConfigurationSection) child).get(path.substring(dot + 1)) : null;
  }

  /** Sets a value, a map becoming a section; null removes it. */
  public void set(String path, Object value) {
    if (value instanceof Map) {
      createSection(path, (Map<?, ?>) value);
      return;
    }
    int dot = path.indexOf('.');
    if (dot >= 0) {
      String key = path.substring(0, dot);
      if (!(values.get(key) instanceof ConfigurationSection)) values.put(key, new ConfigurationSection());
      ((ConfigurationSection) values.get(key)).set(path.substring(dot + 1), value);
    } else if (value == null) {
      values.remove(path);
    } else {
      values.put(path, value);
    }
  }

  public ConfigurationSection createSection(String path, Map<?, ?> map) {
    ConfigurationSection section = new ConfigurationSection();
    section.setAll(map);
    set(path, section);
    return section;
  }

  protected void setAll(Map<?, ?> map) {
    for (Map.Entry<?, ?> entry : map.entrySet()) set(String.valueOf(entry.getKey()), entry.getValue());
  }

  public String getString(String path, String def) {
    Object value = get(path);
    return value == null ? def : value.toString();
  }

  public List<?> getList(String path, List<?> def) {
    Object value = get(path);
    return value instanceof List ? (List<?>) value : def;
  }

  public List<String> getStringList(String path) {
    List<String> strings = new ArrayList<>();
    // Here every element, maps and nulls included, becomes a string; Bukkit keeps only strings and
    // primitive wrappers.
    for (Object value : getList(path, List.of())) strings.add(String.valueOf(value));
    return strings;
  }

  public boolean getBoolean(String path, boolean def) {
    Object value = get(path);
    return value instanceof Boolean ? (Boolean) value : def;
  }

  public long getLong(String path, long def) {
    Object value = get(path);
    return value instanceof Number ? ((Number) value).longValue() : def;
  }

  /** The values as plain maps and lists, sections included. */
  protected Map<String, Object> toMap() {
    Map<String, Object> map = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      Object value = entry.getValue();
      map.put(entry.getKey(), value instanceof ConfigurationSection ? ((ConfigurationSection) value).toMap() : value);
    }
    return map;
  }
}
