/*
 * Common base for status objects, holding one ready flag that starts false.
 */
package app.landenor.libs;

public abstract class StatusBase
{
	public StatusBase() {
		this.ready = false;
	}

	public boolean ready;
}
