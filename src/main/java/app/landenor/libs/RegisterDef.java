package app.landenor.libs;

/**
 * One register of the unit's ASCII register protocol: its address (e.g. 0x1001), where its bytes sit
 * in the register image, and how many bytes it holds (1, 2, 14 or 32).
 */
public class RegisterDef {
	public final int address;
	public final int offset;
	public final int size;
	public final String label;

	public RegisterDef(int address, int offset, int size, String label) {
		this.address = address;
		this.offset = offset;
		this.size = size;
		this.label = label;
	}
}
