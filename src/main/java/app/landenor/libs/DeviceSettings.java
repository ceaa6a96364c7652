package app.landenor.libs;

/**
 * What the app knows about one unit apart from its live state (AirStatus.identity): identity and
 * address on the network, model, account state, and the card list. One field per value.
 */
public class DeviceSettings {
	/** Serial number; also the unit's key on the server and its MQTT topic suffix. */
	public String serial = "";
	public String name = "";
	/** Address on the home network. */
	public String ip = "";
	public String ssid = "";
	/** Wi-Fi board version. */
	public String version = "";
	/** Parsed as an int: below 6 the unit speaks the register protocol, from 6 the frame protocol. */
	public String modelNumber = "";
	public String modelCode = "";
	public String typeCode = "";
	public String indoorId = "";
	/** Capacity, parsed as an int. */
	public String btu = "";
	/** "Online" or not, as the server reports it. */
	public String state = "";
	/** "1" when the unit answered on the home network, "0" when not. */
	public String stateCode = "";
	/** "1" when the unit is reachable through the server. */
	public String iot = "";
	public String indConf = "";
	/** Comma-separated list of the function cards shown for the unit. */
	public String functions = "";
	public String cardsEnabled = "";
	public String latitude = "";
	public String longitude = "";
}
