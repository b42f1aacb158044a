// Stand-in for the Minecraft server API: a plug-in described by the plugin.yml on its class path.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private final File dataFolder;
    private final Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private FileConfiguration config;

    /** Takes its name and commands from plugin.yml; its data folder is plugins/NAME in the server's folder. */
    public JavaPlugin() {
        Map<?, ?> description = readDescription();
        String name = String.valueOf(description.get("name"));
        dataFolder = new File(Bukkit.getServer().getPluginsFolder(), name);
        logger = Logger.getLogger(name);
        if (description.get("commands") instanceof Map<?, ?> declared) {
            for (Object command : declared.keySet()) {
                commands.put(command.toString().toLowerCase(Locale.ROOT), new PluginCommand());
            }
        }
    }

    /** Stand-in's own: plugin.yml as read from the class path. */
    public static Map<?, ?> readDescription() {
        try (InputStream in = JavaPlugin.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("No plugin.yml on the class path");
            }
            return new Yaml().load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read plugin.yml", e);
        }
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    /** Copies the config.yml on the class path into the data folder, unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        dataFolder.mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException | NullPointerException e) {
            logger.severe("Could not save config.yml: " + e);
        }
    }

    public void reloadConfig() {
        // Unlike Bukkit, no defaults come from the bundled config.yml, so keys absent from the
        // file read as unset.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    /** The command of that name that plugin.yml declares, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }
}
