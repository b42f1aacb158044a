// Stand-in for the Minecraft server: it loads the plug-in named by plugin.yml, puts players online,
// ticks the scheduler and runs console lines as commands. What the plug-in does shows on the console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    static {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        }
    }

    private final File folder;
    private final World world = new World("world");
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final List<String> shown = Collections.synchronizedList(new ArrayList<>());
    private JavaPlugin plugin;

    public Server(File folder) {
        this.folder = folder;
    }

    /** Usage: java -cp ... org.bukkit.Server [op:]NAME...; then type commands, NAME: command, or stop. */
    public static void main(String[] args) throws Exception {
        Server server = start(new File("."), args);
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
        ticker.scheduleAtFixedRate(() -> {
            synchronized (server) {
                server.scheduler.tick();
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && !line.trim().equalsIgnoreCase("stop"); ) {
            synchronized (server) {
                server.runLine(line.trim());
            }
        }
        synchronized (server) {
            ticker.shutdown();
            server.stop();
        }
        System.exit(0);
    }

    /** Stand-in's own: puts the named players online (op:NAME for an operator) and enables the plug-in. */
    public static Server start(File folder, String... names) throws ReflectiveOperationException {
        Server server = new Server(folder);
        Bukkit.setServer(server);
        for (String name : names) {
            boolean op = name.startsWith("op:");
            String plain = op ? name.substring(3) : name;
            server.players.put(plain.toLowerCase(Locale.ROOT), new Player(plain, op, server.world));
        }
        String main = String.valueOf(JavaPlugin.readDescription().get("main"));
        server.plugin = (JavaPlugin) Class.forName(main).getDeclaredConstructor().newInstance();
        server.show("Enabling " + main + " with " + server.players.size() + " players online");
        server.plugin.onEnable();
        return server;
    }

    /** Stand-in's own: disables the plug-in. */
    public void stop() {
        show("Stopping the server");
        plugin.onDisable();
    }

    /** Stand-in's own: a console line, run as the console, or as an online player when written "NAME: command". */
    public void runLine(String line) {
        if (line.isEmpty()) {
            return;
        }
        int colon = line.indexOf(": ");
        Player player = colon > 0 ? getPlayer(line.substring(0, colon)) : null;
        String command = player == null ? line : line.substring(colon + 2);
        dispatchCommand(player == null ? console : player, command.startsWith("/") ? command.substring(1) : command);
    }

    /** Stand-in's own: prints a line on the console and keeps it. */
    public void show(String line) {
        shown.add(line);
        System.out.println(line);
    }

    /** Stand-in's own: every line shown on the console so far. */
    public List<String> getShown() {
        return shown;
    }

    /** Stand-in's own: the folder that holds plugins/. */
    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    /** Stand-in's own: the plug-in this server runs. */
    public JavaPlugin getPlugin() {
        return plugin;
    }

    public Player getPlayer(String name) {
        // Exact names only, ignoring case; Bukkit also falls back to a name prefix.
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public int broadcastMessage(String message) {
        // No player's sendMessage is called, unlike Bukkit, which messages each recipient.
        show("[broadcast] " + message);
        return players.size();
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Runs a command of the plug-in's; this stand-in knows no others. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        show(sender.getName() + " issued server command: /" + commandLine);
        String[] words = commandLine.trim().split("\\s+");
        // Only the plug-in's commands exist here. Bukkit would also run its own, such as say.
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: this stand-in server runs only the plug-in's commands.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
