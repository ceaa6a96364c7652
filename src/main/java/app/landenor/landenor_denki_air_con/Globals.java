package app.landenor.landenor_denki_air_con;

/**
 * Flags of the unit screens.
 */
public class Globals {
    /** Set when the app runs without the servers. */
    public static boolean offlineMode;
}
