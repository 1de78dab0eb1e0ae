package gkey.gaimap.callbacks;

/** Receives each location fix for display: speed in km/h, the nearest marker's icon and its distance text. */
public interface SpeedCallback {
    /**
     * Called once per fix; speed is in km/h and iconInfo is ready-made display text.
     */
    void setSpeed(float speed, int icon, String iconInfo);
}
