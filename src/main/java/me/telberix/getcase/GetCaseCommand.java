/*
 * Handles /getcase for players and finishes the hand-out once storage is updated. onCommand only
 * reads the watcher's state, then either replies or queues a storage update on the async worker.
 * The worker later calls completeAfterChanging, which stops watching the player, runs the
 * configured give command from the console, announces it and queues a fresh fetch. Config strings
 * are read once at construction and used as String.format patterns.
 */
package me.telberix.getcase;

import java.time.Duration;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class GetCaseCommand implements CommandExecutor {

    /**
     * Console command pattern; its %s receives the player name.
     */
    private final String CMD_GIVE_CASE;
    private final String MSG_GIVE_SUCCESSFUL;
    private final String MSG_GIVE_SUCCESSFUL_GLOBAL;
    private final String MSG_NOT_YET;
    private final String MSG_ALREADY_GIVEN;

    private final GetCase instance = GetCase.getInstance();

    private final GetCasePlayTimeWatcher playTimeWatcher;

    public GetCaseCommand(YamlConfiguration config, GetCasePlayTimeWatcher playTimeWatcher) {
        CMD_GIVE_CASE = config.getString("case_give_command");
        MSG_GIVE_SUCCESSFUL = GetCase.translateColorCodes(config.getString("messages.give_successful"));
        MSG_GIVE_SUCCESSFUL_GLOBAL = GetCase.translateColorCodes(config.getString("messages.give_successful_global"));
        MSG_NOT_YET = GetCase.translateColorCodes(config.getString("messages.not_yet"));
        MSG_ALREADY_GIVEN = GetCase.translateColorCodes(config.getString("messages.already_given"));

        this.playTimeWatcher = playTimeWatcher;
    }

    @Override
    public boolean onCommand(
            CommandSender sender, Command cmd, String label, String[] args
    ) {
        // Console and command blocks get a fixed reply; returning true keeps the server from
        // printing the command's usage text.
        if(!(sender instanceof Player)) {
            sender.sendMessage("§cКоманду можно использовать только от имени игрока.");
            return true;
        }

        Player player = (Player) sender;

        // Anyone not in the watcher's map lands here: players whose stored state is GOT, and also
        // players whose join fetch has not finished or failed.
        if(!playTimeWatcher.isWatching(player)) {

            sender.sendMessage(MSG_ALREADY_GIVEN);

        } else {

            if(playTimeWatcher.canGetCase(player)) {

                // Nothing is given yet; the worker writes given = true and then calls
                // completeAfterChanging.
                instance.getAsyncDataWorker().scheduleGivePlayerCase(player);

            } else {

                Duration timeLeftToGetCase = playTimeWatcher.getTimeLeftToGetCase(player);
                // e.g. a 1 hour threshold after 45 minutes of play passes 15 minutes to
                // Util.formatDuration, and the result fills MSG_NOT_YET's %s.
                String msg = String.format(MSG_NOT_YET, Util.formatDuration(timeLeftToGetCase));
                sender.sendMessage(msg);
            }

        }

        return true;
    }

    public void completeAfterChanging(Player player) {
        // Quitting removes the player from the map, so a player who left while the update ran gets
        // no command, broadcast or message.
        if(playTimeWatcher.isWatching(player)) {
            // Removed before dispatching, so a second queued update for the same player, e.g. from
            // typing the command twice, finds them unwatched and gives nothing more.
            playTimeWatcher.stopWatchingPlayer(player);

            String caseCmd = String.format(CMD_GIVE_CASE, player.getName());
            Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), caseCmd);

            String broadcast = String.format(MSG_GIVE_SUCCESSFUL_GLOBAL, player.getName());
            Bukkit.broadcastMessage(broadcast);

            player.sendMessage(MSG_GIVE_SUCCESSFUL);

            // Re-reads the stored state; with given now true the fetch returns GOT and the player
            // is not put back in the map.
            instance.getAsyncDataWorker().scheduleFetchPlayerInfo(player);
        }
    }
}
