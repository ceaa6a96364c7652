package app.landenor.libs;

/**
 * One schedule or timer entry of a unit, under the names the server uses for it. Times are
 * "yyyy-MM-dd HH:mm:ss"; "-" means not set.
 */
public class ScheduleData {
	public String mgrId;
	public String time;
	public String utcZone;
	public String latitude;
	public String longitude;
	public String powerEvent;
	public String energyEvent;
	public String setTempEvent;
	public String groupEvent;
	public String enableEvent;
	/** Bitmask of weekdays as a number; bit 7 set means days are chosen. */
	public String weekday;
}
