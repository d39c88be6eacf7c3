// Stand-in for the Minecraft server that hosts Bukkit plug-ins (the real one can't be had here): it
// loads the plug-in whose plugin.yml is on the classpath, runs one main thread that ticks 20 times a
// second, and reads console lines from standard input (README lists them).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private static final Logger LOGGER = Logger.getLogger("Server");

    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor();
    private final BukkitScheduler scheduler = new BukkitScheduler(mainThread);
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new HashMap<>();
    private final PrintStream out;
    private final JavaPlugin plugin;

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Server server = new Server(new File("plugins"), out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            server.console(line);
        }
        server.stop();
    }

    /** Loads the plug-in with its data folder in pluginsFolder and enables it; all it prints goes to out. */
    public Server(File pluginsFolder, PrintStream out) throws Exception {
        // A later server replaces this one; Bukkit.setServer throws once a server is set.
        Bukkit.server = this;
        this.out = out;
        plugin = pluginManager.loadPlugin(pluginsFolder);
        onMainThread(() -> pluginManager.enablePlugin(plugin));
    }

    /** Runs one console line on the main thread and returns when it is done. */
    public void console(String line) throws InterruptedException {
        onMainThread(() -> {
            String[] words = line.split(" ", 3);
            Player player = words.length > 1 ? players.get(words[1]) : null;
            switch (words[0]) {
                case "join" -> {
                    players.put(words[1], new Player(words[1], out));
                    pluginManager.callEvent(new PlayerJoinEvent(players.get(words[1])));
                }
                case "quit" -> {
                    pluginManager.callEvent(new PlayerQuitEvent(player));
                    players.remove(words[1]);
                }
                case "cmd" -> dispatchCommand(player, words[2]);
                case "papi" -> out.println(PlaceholderAPI.setPlaceholders(player, words[2]));
                default -> dispatchCommand(getConsoleSender(), line);
            }
        });
    }

    /** Disables the plug-in and ends the main thread. */
    public void stop() throws InterruptedException {
        onMainThread(() -> pluginManager.disablePlugin(plugin));
        mainThread.shutdown();
        mainThread.awaitTermination(10, TimeUnit.SECONDS);
    }

    private void onMainThread(Runnable task) throws InterruptedException {
        try {
            mainThread.submit(task).get();
        } catch (ExecutionException e) {
            LOGGER.log(Level.SEVERE, "Exception on the main thread", e.getCause());
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return out::println;
    }

    /** The online player of that name, or null. */
    public Player getPlayerExact(String name) {
        return players.get(name);
    }

    public void broadcastMessage(String message) {
        out.println("[Broadcast] " + message);
    }

    /** Runs a command of the enabled plug-in; any other is unknown. */
    public void dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        Command command = plugin.isEnabled() ? plugin.getCommand(words[0]) : null;
        // Only this plug-in's commands exist here; Bukkit also looks up other plug-ins' and the
        // server's own.
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command: " + commandLine);
        } else {
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }
}
