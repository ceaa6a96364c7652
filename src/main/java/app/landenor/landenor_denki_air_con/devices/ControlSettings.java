package app.landenor.landenor_denki_air_con.devices;

/**
 * Mirrors a swing, mode or fan choice made on the ControlMore_Control screen onto the cards of the
 * "more" page, so they show it before the unit reports it.
 */
public class ControlSettings {

    public static void setSwing(byte level) {
        ControlCardViewHolder.updateSwing(level);
        SwingViewHolder.setLevelViews(level);
    }

    public static void setMode(byte mode) {
        ControlCardViewHolder.updateMode(mode);
        ModeViewHolder2.setModeIcons(mode);
    }

    public static void setFanSpeed(byte speed) {
        ControlCardViewHolder.updateFan(speed);
        FanViewHolder.updateFan(speed);
    }
}
