// Stand-in for the Bukkit API (the real one is not served here): only what GetCase calls.
package org.bukkit.event;

public interface Listener {
}
