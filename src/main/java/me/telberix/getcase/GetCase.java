/*
 * Starts the plugin: loads config.yml, opens the database storage, then builds the play-time
 * watcher, the /getcase command, the async data worker and the placeholder. All of them share the
 * one loaded YamlConfiguration. Other classes reach the running plugin through the static
 * getInstance, and reach the worker through getAsyncDataWorker. onDisable shuts the parts down in
 * reverse order and skips any part that setup never reached.
 */
package me.telberix.getcase;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class GetCase extends JavaPlugin {

    /**
     * Set at the start of onEnable; getInstance throws until then.
     */
    private static GetCase INSTANCE;

    private YamlConfiguration yamlConfig;
    private PluginStorage storage;

    private GetCasePlayTimeWatcher playTimeWatcher;

    private PluginAsyncDataWorker asyncDataWorker;

    @Override
    public void onEnable() {
        // Must come first: GetCaseCommand and GetCasePlayTimeWatcher call getInstance in their
        // field initializers, which would throw while this is still null.
        INSTANCE = this;

        // Writes the bundled config.yml into the data folder only when no file is there, so the
        // load below finds a file on first start.
        saveDefaultConfig();

        // Any failed step disables the plugin and breaks out of this block, leaving every later
        // field null.
        loadSetup: {
            try {
                loadYamlConfig();
            } catch (IOException e) {
                e.printStackTrace();
                getLogger().warning("Unexpected exception! Plugin will be disabled!");
                getServer().getPluginManager().disablePlugin(this);
                break loadSetup;
            } catch (InvalidConfigurationException e) {
                e.printStackTrace();
                getLogger().warning("Invalid configuration! Plugin will be disabled!");
                getServer().getPluginManager().disablePlugin(this);
                break loadSetup;
            }

            try {
                storage = new PluginStorage(yamlConfig);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                getLogger().warning("MySQL driver not found! Plugin will be disabled!");
                getServer().getPluginManager().disablePlugin(this);
                break loadSetup;
            } catch (SQLException e) {
                e.printStackTrace();
                getLogger().warning("Unexpected exception! Plugin will be disabled!");
                getServer().getPluginManager().disablePlugin(this);
                break loadSetup;
            }

            // Built before the command and the worker because both take it as a constructor
            // argument.
            playTimeWatcher = new GetCasePlayTimeWatcher(yamlConfig);
            getServer().getPluginManager().registerEvents(playTimeWatcher, this);

            GetCaseCommand getCaseCommand = new GetCaseCommand(yamlConfig, playTimeWatcher);
            getCommand("getcase").setExecutor(getCaseCommand);

            // Created last because it needs the storage, watcher and command; the watcher and
            // command reach it afterwards only through getAsyncDataWorker.
            asyncDataWorker = new PluginAsyncDataWorker(storage, playTimeWatcher, getCaseCommand);

            // register() hands the expansion to PlaceholderAPI; see GetCaseTimePlaceholder for the
            // placeholder it answers.
            new GetCaseTimePlaceholder(yamlConfig, playTimeWatcher).register();
        }

        // Sits outside the labelled block, so this console line is sent whether setup succeeded or
        // not.
        CommandSender consoleSender = Bukkit.getConsoleSender();
        String pluginName = JavaPlugin.getProvidingPlugin(this.getClass()).getName();
        String commercialString = "§r[" + pluginName +  "] §rСлито §eлучшим майнкрафт форумом §7- §ahttps://forum.example/§r";
        consoleSender.sendMessage(commercialString);
    }

    @Override
    public void onDisable() {
        // Shuts down only the parts that onEnable got to; if setup broke out early the later
        // fields are null.
        if(playTimeWatcher != null) {
            playTimeWatcher.shutdown();
        }
        if(asyncDataWorker != null) {
            asyncDataWorker.shutdown();
        }
        if(storage != null) {
            // Closed last, after the worker thread has stopped using its connection.
            storage.shutdown();
        }
    }

    public static GetCase getInstance() {
        if(INSTANCE == null) {
            throw new RuntimeException("Plugin is not initialized!");
        }

        return INSTANCE;
    }

    /**
     * Reads config.yml from the data folder into a fresh YamlConfiguration. A missing or
     * unreadable file raises IOException and bad YAML raises InvalidConfigurationException;
     * onEnable turns either one into disabling the plugin.
     */
    private void loadYamlConfig() throws IOException, InvalidConfigurationException {
        File configFile = new File(getDataFolder(), "config.yml");

        yamlConfig = new YamlConfiguration();
        yamlConfig.load(configFile);
    }

    public PluginAsyncDataWorker getAsyncDataWorker() {
        return asyncDataWorker;
    }

    /**
     * Turns '&' colour codes into the section-sign form the server shows, e.g. "&aReady" becomes
     * "§aReady".
     */
    public static String translateColorCodes(String str) {
        return ChatColor.translateAlternateColorCodes('&', str);
    }
}
