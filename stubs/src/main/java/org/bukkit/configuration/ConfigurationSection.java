// Stand-in for the Minecraft server API: nested values under dotted paths, keys in the order they were read or set.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection section) {
                for (String key : section.getKeys(true)) {
                    keys.add(entry.getKey() + "." + key);
                }
            }
        }
        return keys;
    }

    public boolean isSet(String path) {
        return get(path) != null;
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        Object child = values.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.get(path.substring(dot + 1)) : null;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public int getInt(String path) {
        // A number stored as text gives 0 in this stub, unlike Bukkit, which parses the text;
        // getLong likewise falls back to its default.
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /** A saved item: a section with its material's name under type and, if not one, its amount. */
    public ItemStack getItemStack(String path) {
        // Unlike Bukkit, which returns only a stored ItemStack object, this stub builds a stack
        // from a plain section's type and amount.
        ConfigurationSection item = getConfigurationSection(path);
        Material type = item == null ? null : Material.getMaterial(item.getString("type", ""));
        return type == null ? null : new ItemStack(type, item.isSet("amount") ? item.getInt("amount") : 1);
    }

    /** Sets the value at the path, making the sections on the way; null removes it. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else {
                values.put(path, value);
            }
            return;
        }
        Object child = values.get(path.substring(0, dot));
        if (!(child instanceof ConfigurationSection)) {
            if (value == null) {
                return;
            }
            child = new ConfigurationSection();
            values.put(path.substring(0, dot), child);
        }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    /** Stand-in's own: takes the values of a map read from YAML, a nested map as a section. */
    protected void load(Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> nested) {
                ConfigurationSection section = new ConfigurationSection();
                section.load(nested);
                value = section;
            }
            values.put(String.valueOf(entry.getKey()), value);
        }
    }

    /** Stand-in's own: the values as nested maps, for writing YAML. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            map.put(entry.getKey(), value instanceof ConfigurationSection section ? section.toMap() : value);
        }
        return map;
    }
}
