// Stand-in for the server API: takes its server, data folder and class loader from the stand-in.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.*;
import org.bukkit.Server;
import org.bukkit.command.*;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import standin.StandInServer;

public abstract class JavaPlugin implements Plugin {
    private final StandInServer server = StandInServer.running;
    private final File config = new File(new File(server.pluginsFolder, server.name), "config.yml");
    private final Logger logger = new Logger(null, null) {
        public void log(LogRecord r) {
            server.out.println("[" + r.getLevel() + "] [" + server.name + "] " + r.getMessage());
        }
    };
    private FileConfiguration loaded;
    public void onEnable() {}
    public void onDisable() {}
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }
    public final Server getServer() {
        return server;
    }
    public final Logger getLogger() {
        return logger;
    }
    public FileConfiguration getConfig() {
        if (loaded == null) {
            reloadConfig();
        }
        return loaded;
    }
    /**
     * Bukkit's reloadConfig also sets the jar's config.yml as defaults; here keys missing from the
     * file stay unset.
     */
    public void reloadConfig() {
        loaded = FileConfiguration.load(config);
    }
    public void saveDefaultConfig() {
        if (!config.exists()) {
            try (InputStream in = getResource("config.yml")) {
                config.getParentFile().mkdirs();
                Files.copy(in, config.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }
}
