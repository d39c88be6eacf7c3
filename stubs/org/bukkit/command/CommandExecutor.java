// Stand-in for the Bukkit API (the real one is not served here): only what GetCase calls.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
