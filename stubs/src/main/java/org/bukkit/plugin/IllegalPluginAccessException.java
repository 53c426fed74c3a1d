// Stand-in for Paper's org.bukkit.plugin.IllegalPluginAccessException: thrown when a disabled plugin schedules a task.
package org.bukkit.plugin;

public final class IllegalPluginAccessException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
