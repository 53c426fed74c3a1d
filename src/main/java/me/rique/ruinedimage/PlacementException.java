/*
 * Checked exception whose message gives the player the reason a placement step failed.
 */
package me.rique.ruinedimage;

public final class PlacementException extends Exception {
    private static final long serialVersionUID = 1L;

    public PlacementException(String message) {
        super(message);
    }
}
