/*
 * Single-method listener, so tests register it as a recording lambda.
 */
package fenrorex;

/**
 * Told when a tap starts focusing at (x, y) (result true) and when that focusing ends (result false).
 */
public interface FocusCallback {

    void onFocus(float x, float y, boolean result);
}
