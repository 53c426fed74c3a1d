// Stand-in for Paper's org.bukkit.event.hanging.HangingBreakEvent.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.CancellableEvent;

public final class HangingBreakEvent extends CancellableEvent {
    private final Hanging hanging;

    /**
     * The cause is ignored here, while Paper keeps it for getCause.
     */
    public HangingBreakEvent(Hanging hanging, RemoveCause cause) {
        this.hanging = hanging;
    }

    public Hanging getEntity() {
        return hanging;
    }

    public enum RemoveCause {
        PHYSICS
    }
}
