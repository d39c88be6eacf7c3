// Stand-in for the Bukkit API (the real one is not served here): only what GetCase calls.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
