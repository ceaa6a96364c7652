package app.landenor.libs;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.LoginPrefs;

/**
 * A unit with model below 6 that is on the account but not on the home network. The verbs are those
 * of AirTcpConnection; each sync sends the command frame through the server's command relay, as
 * UnitAirClient.sendToServer does, and the server answers with the unit's state.
 */
public class LocalAirConnection extends AirTcpConnection
{
	private final Context context;

	public LocalAirConnection(Context context, AirStatus airStatus)
	{
		super(airStatus);
		this.context = context;
	}

	@Override
	public boolean connectAndSync()
	{
		int country = new LoginPrefs(context).getCountryCode();
		if (country > 2) country = 0;
		Map<String, String> params = new HashMap<>();
		params.put("cus_email", AppState.systemInfo.email);
		params.put("cus_token", AppState.systemInfo.token);
		params.put("air_serial", this.status.identity.serial);
		params.put("air_command", this.status.sensorState.toString());
		this.status.parseResponse(HttpClient.request(AppState.serverUrls[country] + AppState.commandPath, params));
		return this.status.airInfoReceived;
	}

	/** The relay's answer is already in the state blocks (parseResponse); there are no registers here. */
	@Override
	public void applyToUnit(AirStatus autoControlUnit)
	{
	}
}
