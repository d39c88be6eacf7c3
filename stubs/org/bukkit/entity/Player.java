// Stand-in for the Bukkit API (the real one is not served here): a player of the stand-in server.
package org.bukkit.entity;

import java.io.PrintStream;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final String name;
    private final PrintStream out;

    public Player(String name, PrintStream out) {
        this.name = name;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    /** False once this player quit, and for an older object of a player who joined again. */
    public boolean isOnline() {
        return Bukkit.getServer().getPlayerExact(name) == this;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + name + "] " + message);
    }
}
