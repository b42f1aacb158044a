// Stand-in for the Minecraft server API: a configuration read from and written to YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    /** A missing file gives an empty configuration; one that cannot be read or parsed is logged and gives one too. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            // A top level that is not a map is skipped silently; Bukkit logs it as invalid.
            if (new Yaml().load(reader) instanceof Map<?, ?> map) {
                config.load(map);
            }
        } catch (FileNotFoundException e) {
            // nothing saved yet
        } catch (IOException | YAMLException e) {
            Logger.getLogger("Server").severe("Cannot load " + file + ": " + e);
        }
        return config;
    }

    public void save(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(toMap(), writer);
        }
    }
}
