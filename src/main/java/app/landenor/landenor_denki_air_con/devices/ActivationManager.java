package app.landenor.landenor_denki_air_con.devices;

/**
 * The e-warranty activation of the unit that the control pager shows (ControlPagerFragment.device).
 */
public class ActivationManager {

    public static final Session session = new Session();

    public static class Session {
        public final State state = new State();
    }

    public static class State {
        public boolean activated;
    }

    /**
     * Hands the activation to the pager's unit and rebuilds its cards, so the warranty card shows
     * the activated warranty.
     */
    public static void complete() {
        ControlPagerFragment.device.status.warrantyActive = session.state.activated;
        ControlPagerFragment.setupAdapter();
    }
}
