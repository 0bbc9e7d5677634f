// Stand-in server that loads the plugin and plays the server's part, with a console: not a real server.
package standin;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.util.*;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.*;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, Messenger, PluginManager, BukkitScheduler {
    public static StandInServer running;
    public final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    public final File pluginsFolder;
    public final PrintStream out;
    public String name;
    final CommandSender console;
    final Set<String> outgoing = new HashSet<>();
    private final File source;
    private final boolean folia;
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Command command = new Command() {};
    private Map<String, Map<String, Object>> commands;
    private JavaPlugin plugin;
    private long tick;
    record Task(long due, Runnable run) implements BukkitTask, ScheduledTask {}
    public StandInServer(File source, File pluginsFolder, boolean folia, PrintStream out) {
        this.source = source;
        this.pluginsFolder = pluginsFolder;
        this.folia = folia;
        this.out = out;
        this.console = m -> out.println(m.replaceAll("\u00a7.", ""));
    }
    // a fresh plugin instance from a class loader of its own, which hides Folia's class unless on Folia
    public void enable() throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, getClass().getClassLoader()) {
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (!folia && n.equals("io.papermc.paper.threadedregions.RegionizedServer")) {
                    throw new ClassNotFoundException(n);
                }
                Class<?> c = findLoadedClass(n);
                try {
                    return c != null ? c : findClass(n);
                } catch (ClassNotFoundException e) {
                    return super.loadClass(n, resolve);
                }
            }
        };
        Map<String, Object> yml = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        name = (String) yml.get("name");
        commands = (Map<String, Map<String, Object>>) yml.get("commands");
        running = this;
        plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getConstructor().newInstance();
        plugin.onEnable();
    }
    /**
     * Only the plugin's onDisable unregisters channels here, while Bukkit's plugin disable also
     * unregisters all of that plugin's channels itself.
     */
    public void disable() {
        plugin.onDisable();
        listeners.clear();
        tasks.clear();
    }
    // one console line other than stop
    public void line(String line) throws Exception {
        String[] w = line.trim().split(" +");
        String key = w.length > 1 ? w[1].toLowerCase(Locale.ROOT) : "";
        StandInPlayer p = players.get(key);
        switch (w[0]) {
            case "" -> { }
            case "join" -> {
                players.put(key, p = new StandInPlayer(this, w[1], w.length > 2 ? w[2] : "world"));
                call(new PlayerJoinEvent(p));
            }
            case "register" -> {
                // The event fires even for a channel already registered; Bukkit fires it only when
                // the channel is newly added.
                p.channels.add(w[2]);
                call(new PlayerRegisterChannelEvent(p, w[2]));
            }
            case "world" -> {
                World from = p.world;
                // The event fires even when the new world has the same name; Bukkit fires it only
                // on an actual change of world.
                p.world = () -> w[2];
                call(new PlayerChangedWorldEvent(p, from));
            }
            // Quitting fires no PlayerQuitEvent, unlike Bukkit, so listeners get no event and only
            // isOnline and the player map show it.
            case "quit" -> {
                p.online = false;
                players.remove(key);
            }
            case "tick" -> {
                for (int n = w.length > 1 ? Integer.parseInt(w[1]) : 1; n > 0; n--) {
                    tick++;
                    for (Task t : List.copyOf(tasks)) {
                        if (t.due <= tick && tasks.remove(t)) {
                            t.run.run();
                        }
                    }
                }
            }
            case "tab" -> {
                // online player names starting with the last argument when the plugin returns null
                String[] a = line.substring(line.indexOf("tab") + 4).split(" ", -1);
                String last = a[a.length - 1].toLowerCase(Locale.ROOT);
                List<String> l = commands.containsKey(a[0])
                        ? plugin.onTabComplete(console, command, a[0], Arrays.copyOfRange(a, 1, a.length)) : List.of();
                out.println(l != null ? l : players.values().stream().map(Player::getName)
                        .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList());
            }
            case "reload" -> {
                disable();
                enable();
            }
            default -> {
                String[] a = line.split(" ", -1);
                Map<String, Object> c = commands.get(a[0]);
                if (c == null) {
                    out.println("Unknown command. Type \"/help\" for help.");
                } else if (!plugin.onCommand(console, command, a[0], Arrays.copyOfRange(a, 1, a.length))) {
                    out.println(String.valueOf(c.get("usage")).replace("<command>", a[0]));
                }
            }
        }
    }
    Task schedule(long delay, Runnable run) {
        Task t = new Task(tick + delay, run);
        tasks.add(t);
        return t;
    }
    private void call(Object event) throws Exception {
        for (Listener l : listeners) {
            for (Method m : l.getClass().getMethods()) {
                // Handlers run in listener registration order and in whatever order getMethods
                // returns, with EventPriority ignored; Bukkit orders them by priority, with
                // MONITOR last.
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterTypes()[0].isInstance(event)) {
                    m.invoke(l, event);
                }
            }
        }
    }
    public Messenger getMessenger() {
        return this;
    }
    public PluginManager getPluginManager() {
        return this;
    }
    public void registerOutgoingPluginChannel(Plugin p, String channel) {
        outgoing.add(channel);
    }
    public void unregisterOutgoingPluginChannel(Plugin p, String channel) {
        outgoing.remove(channel);
    }
    public void registerEvents(Listener listener, Plugin p) {
        listeners.add(listener);
    }
    public BukkitTask runTask(Plugin p, Runnable task) {
        return runTaskLater(p, task, 1);
    }
    // Folia has no global scheduler: its methods throw
    public BukkitTask runTaskLater(Plugin p, Runnable task, long delay) {
        if (folia) {
            throw new UnsupportedOperationException();
        }
        return schedule(Math.max(1, delay), task);
    }
    // java -jar server-stand-in-1.0.jar PLUGIN.jar [--folia], then console lines on standard input
    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer(new File(args[0]), new File("plugins"),
                args.length > 1 && args[1].equals("--folia"), System.out);
        s.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String l; (l = in.readLine()) != null && !l.trim().equals("stop");) {
            try {
                s.line(l);
            } catch (Exception e) {
                System.out.println("Error: " + e);
            }
        }
        s.disable();
    }
}
