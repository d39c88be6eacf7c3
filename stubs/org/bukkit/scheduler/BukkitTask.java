// Stand-in for the Bukkit API (the real one is not served here): only what GetCase calls.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
