// Stand-in for Paper's org.bukkit.event.Event.
package org.bukkit.event;

import org.bukkit.Bukkit;

public abstract class Event {
    /** Hands the event to every registered handler; false when a cancellable event ended cancelled. */
    public boolean callEvent() {
        Bukkit.getServer().getPluginManager().callEvent(this);
        return !(this instanceof Cancellable cancellable && cancellable.isCancelled());
    }
}
