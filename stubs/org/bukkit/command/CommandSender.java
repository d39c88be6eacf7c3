// Stand-in for the Bukkit API (the real one is not served here): only what GetCase calls.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);
}
