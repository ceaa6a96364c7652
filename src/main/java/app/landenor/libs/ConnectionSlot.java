package app.landenor.libs;

/**
 * One request slot of a register poll; a slot that is not active is skipped.
 */
public class ConnectionSlot {
	public boolean active = true;
}
