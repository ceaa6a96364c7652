/*
 * Pairs a unit name and its connected and enabled flags with a new AirStatus.
 */
package app.landenor.libs;

public class AirUnit
{
	public AirUnit() {
		name = null;
		connected = false;
		enabled = false;
		status = new AirStatus();
	}

	public String name;
	public boolean connected;
	public boolean enabled;
	public AirStatus status;
}
