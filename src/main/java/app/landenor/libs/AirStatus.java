/*
 * Tracks one air-conditioner unit as paired byte blocks: the State blocks are filled from server
 * JSON reports, the Settings blocks are built for display, and sensorData is the outgoing frame
 * while sensorState is the reported frame. parseResponse decodes hex fields into the state blocks
 * and calls syncCommandFrame, which rebuilds sensorState and copies it into sensorData when no
 * command is pending. The send methods mark sensorData as a CMD+ command. pollStatus drops that
 * command after three ticks, and syncCommandFrame ends it early once the report matches the frame.
 */
package app.landenor.libs;

import android.util.Log;

import app.landenor.AirSystem.UnitAirClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AirStatus extends StatusBase
{
	public AirStatus() {
		commonSettings = new app.landenor.AirSystem.Config();
		modeSettings = new app.landenor.AirSystem.SettingsBlock();
		timerSettings = new app.landenor.AirSystem.ControlBlock();
		sensorData = new app.landenor.AirSystem.DataView();
		errorData = new app.landenor.AirSystem.StringBlock();

		commonState = new app.landenor.AirSystem.Config();
		modeState = new app.landenor.AirSystem.SettingsBlock();
		timerState = new app.landenor.AirSystem.ControlBlock();
		sensorState = new app.landenor.AirSystem.DataView();
		errorState = new app.landenor.AirSystem.StringBlock();

		energyA = new app.landenor.AirSystem.DataBlock();
		energyB = new app.landenor.AirSystem.ParamBlock();
		energyC = new app.landenor.AirSystem.StatusBlock();
		energyD = new app.landenor.AirSystem.ConfigBlock();
		energyE = new app.landenor.AirSystem.DataBlock();
		energyF = new app.landenor.AirSystem.ParamBlock();
		energyG = new app.landenor.AirSystem.StatusBlock();
		energyH = new app.landenor.AirSystem.ConfigBlock();
		
		// Sized to match the 36-step clearing loop in initCommand; applyStatus reads entries 33
		// and 34.
		flags = new boolean[36];

		identity = new DeviceSettings();
		commandQueue = new ArrayList<Object>();

		airInfoReceived = false;
		commandPending = false;
		multiCommandFlag = false;
		commandSendCount = 0;
		serverMode = false;
		serverAccount = false;
	}

	/**
	 * Decodes two hex digits per byte into the array from index 0, leaving later bytes untouched;
	 * a string needing more bytes than the array holds writes nothing. Example: "0aFF" sets
	 * bytes[0] to 10 and bytes[1] to -1, since parseInt gives 255 and the cast wraps it. An odd
	 * length makes the last substring run past the end and throw StringIndexOutOfBoundsException,
	 * and a non-hex pair throws NumberFormatException.
	 */
	public static void hexStringToBytes(byte[] bytes, String hex)
	{
		if(hex.length() > (bytes.length * 2))
			return;
		for(int i = 0; i < hex.length(); i = i + 2){
			bytes[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
		}
	}

	/**
	 * Puts the outgoing frame back to a REQ+ request and clears all command bookkeeping; a command
	 * ends this way on reset, on timeout in pollStatus and on a matching report in
	 * syncCommandFrame.
	 */
	private void initCommand()
	{		
		Log.e("AirConditionerInverter","InitCommand");
		sensorData.setBytes0(EncodingUtils.getAsciiBytes("REQ+"));
		commandPending = false;
		commandSendCount = 0;
		for (int i = 0; i < 36; i++)
			flags[i] = false;
	}

	// 初期化
	public void reset()
	{
		// Clearing this first makes both send methods ignore calls until parseResponse accepts a
		// new report for this unit.
		airInfoReceived = false;
		initCommand();
		sensorState.copyFrom(sensorData);
	}

	// コマンド送信
	public synchronized void sendCommandWithCallback(PollingTimer callback)
	{
		// Until parseResponse has accepted a report, which also loads sensorData with the reported
		// values, the call is ignored and nothing is marked pending.
		if(airInfoReceived == false)
			return;
		sensorData.setBytes0(EncodingUtils.getAsciiBytes("CMD+"));
		sensorData.setBit10_5((byte)1);
		commandPending = true;
		// Restarting the count gives the new command a fresh timeout window in pollStatus.
		commandSendCount = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		Log.i("AirConditionerInverter", "AirControl" + dateFormat.format(calendar.getTime()));
		if (callback != null)
			callback.flush();
	}

	/**
	 * Marks the frame as a CMD+ command the same way sendCommandWithCallback does, but restarts
	 * the UnitAirClient server sync timer, when an instance is set, instead of flushing a
	 * callback.
	 */
	public synchronized void sendRawCommand(String json)
	{
		if(airInfoReceived == false)
			return;
		sensorData.setBytes0(EncodingUtils.getAsciiBytes("CMD+"));
		sensorData.setBit10_5((byte)1);
		commandPending = true;
		commandSendCount = 0;
		if (UnitAirClient.instance != null)
			UnitAirClient.instance.resetServerSyncTimer();
	}

	// 待ち時間計測
	public synchronized void pollStatus()
	{
		if(commandPending){
			commandSendCount++;
			Log.d("AirConditionerInverter","command_send_cnt=" + commandSendCount);
			Log.d("AirConditionerInverter","multi_command_send_flg=" + multiCommandFlag);
			Log.d("AirConditionerInverter","server_mode=" + serverMode);
			Log.d("AirConditionerInverter","server_account=" + serverAccount);
			// The count reaches 1, 2, 3 on successive ticks, so the command is abandoned on the
			// third. With multiCommandFlag set it is abandoned only if serverMode or serverAccount
			// is also set; otherwise it stays pending and the count keeps growing.
			if(commandSendCount > 2){
				if(multiCommandFlag == false){
					initCommand();
				} else {			
					if(serverMode == true || serverAccount == true){
						initCommand();
					}
				}
			}
		}
		// Runs on every tick, pending or not, so both state copies follow the outgoing frame and
		// error block after each poll.
		sensorState.copyFrom(sensorData);
		errorState.copyFrom(errorData);
	}

	private ApiParams parser = new ApiParams();

	// ステータス受信
	public synchronized void parseResponse(String json)
	{
		
		String indoor = null;
		String outdoor = null;
		String energy = null;
		String air_serial = null;
		String code = null;
		
		// Root keys status, code and message are all required, and a missing one throws
		// JSONException. On CMD_SUCCESS the data key holds a JSON object as a string, which is
		// parsed a second time.
		try{
			JSONObject rootElement = new JSONObject(json);
	        String status = rootElement.getString("status");
	        code = rootElement.getString("code");
	        String message = rootElement.getString("message");
	        if(code.equals("CMD_SUCCESS")){
	        	//JSONを再解析インドア一覧を取得
	        	String str_model_element = rootElement.getString("data");
	        	JSONObject model_element = new JSONObject(str_model_element);
	        	air_serial = model_element.getString("air_serial");
	        	energy = model_element.getString("energy");
	        	indoor = model_element.getString("indoor");
	        	outdoor = model_element.getString("outdoor");
	        }
		} catch(JSONException e){	
			e.printStackTrace();
			// Clearing code keeps a CMD_SUCCESS reply whose data failed to parse from being
			// applied with fields still null.
			code = null;
		}
		// air_serial is set whenever code is CMD_SUCCESS, because getString throws instead of
		// returning null; a report for another serial is dropped. The decodes must run before
		// syncCommandFrame reads the state blocks, and airInfoReceived is set only afterwards, so
		// the first accepted report is copied into sensorData.
		if((code != null) && code.equals("CMD_SUCCESS") && air_serial.equals(identity.serial)){
			// A hex string too long for its block is skipped by hexStringToBytes, and the block
			// keeps its old bytes.
			hexStringToBytes(modeState.data, indoor);
			hexStringToBytes(timerState.data, outdoor);
			hexStringToBytes(commonState.bytes,energy);
			syncCommandFrame();
			airInfoReceived = true;
		}
	}
	
	/**
	 * Copies fixed fields of the three state blocks into sensorState bytes 4 to 45 and zeroes the
	 * tail. It then decides whether the outgoing frame follows the report and whether a pending
	 * command has been met.
	 */
	public void syncCommandFrame()
	{
	    sensorState.setByte4(modeState.getSlot0()); 
	    sensorState.setByte5(modeState.getSlot1());
	    sensorState.setByte6(modeState.getSlot2());
	    sensorState.setByte7(modeState.getSlot4());
	    sensorState.setByte8(modeState.getSlot6());
	    sensorState.setByte9(modeState.getSlot7());
	    sensorState.setByte10(modeState.getSlot8());
	    
	    sensorState.setByte16(commonState.getByte0());
	    sensorState.setByte17(commonState.getByte1());
	    sensorState.setByte18(commonState.getByte2());
	    
	    sensorState.setByte11(timerState.getSlot29());
	    sensorState.setByte12(timerState.getSlot30());
	    sensorState.setByte13(timerState.getSlot31());
	    sensorState.setByte14(timerState.getSlot32());
	    sensorState.setByte15(timerState.getSlot33());
	    
	    sensorState.setByte19(commonState.getByte3());
	    sensorState.setByte20(commonState.getByte4());
	    sensorState.setByte21(commonState.getByte5());
	    sensorState.setByte22(commonState.getByte6());
	    sensorState.setByte23(commonState.getByte7());
	    sensorState.setByte24(commonState.getByte8());
	    sensorState.setByte25(commonState.getByte9());
	    sensorState.setByte26(commonState.getByte10());
	    sensorState.setByte27(commonState.getByte11());
	    sensorState.setByte28(commonState.getByte12());
	    sensorState.setByte29(commonState.getByte13());
	    sensorState.setByte30(commonState.getByte14());
	    
	    sensorState.setByte31(modeState.getSlot25());
	    sensorState.setShort32(timerState.getWord26());
	    sensorState.setShort34(modeState.getWord18());
	    sensorState.setShort36(modeState.getWord30());
	    sensorState.setShort38(modeState.getWord32());
	    sensorState.setShort40(modeState.getWord28());
	    sensorState.setByte42(modeState.getSlot77());
	    sensorState.setByte45(modeState.getSlot26());
	    sensorState.setTail47(new byte[] { 0, 0 });
	    
        // A pending command keeps its own bytes in sensorData; otherwise, and before any report
        // has been accepted, the outgoing frame takes on the reported values.
        if (airInfoReceived == false || commandPending == false) {
            sensorData.copyFrom(sensorState);
        }
        
        Log.d("AirConditionerInverter","air_info_rx_flg=" + airInfoReceived);
        // Counts the positions where the two frames differ, despite its name; sensorState must be
        // at least as long as sensorData.
        int equal_count = 0;
        for (int i = 0; i < sensorData.bytes.length; ++i) {
			if(sensorData.bytes[i] != sensorState.bytes[i]){
				equal_count++;
			}
		}

		// No differing byte while a command is pending means the report shows every commanded
		// value, so the command ends under the same multiCommandFlag and server rules as the
		// timeout in pollStatus.
		if(commandPending == true && equal_count == 0){
			if(multiCommandFlag == false){
				initCommand();
			} else {			
				if(serverMode == true || serverAccount == true){
					initCommand();
				}
			}
			Log.d("AirConditionerInverter","Command OK.");
		}
	}
	
	/**
	 * Settings start from the last report. While a command is pending, the values from the
	 * outgoing frame are laid over them, so the settings show what is being sent. A name or
	 * password that a verb put here and no sync has sent yet (flags 33, 34) stays for the send.
	 */
	public synchronized void applyStatus()
	{
		// Read before the copies below replace modeSettings, so a name or key not yet sent can be
		// put back.
		byte[] name = modeSettings.getName(), key = modeSettings.getKey();
		commonSettings.copyFrom(commonState);
		modeSettings.copyFrom(modeState);
		timerSettings.copyFrom(timerState);
		if(flags[33]) modeSettings.setName(name);
		if(flags[34]) modeSettings.setKey(key);
		// The mapping is the reverse of syncCommandFrame, plus bits 0 to 3 of frame byte 10 and
		// frame bytes 43 and 44.
		if(commandPending){
			modeSettings.setSlot0(sensorData.getByte4());
			modeSettings.setSlot1(sensorData.getByte5());
			modeSettings.setSlot2(sensorData.getByte6());
			modeSettings.setSlot4(sensorData.getByte7());
			modeSettings.setSlot6(sensorData.getByte8());
			modeSettings.setSlot7(sensorData.getByte9());
			modeSettings.setBit0(sensorData.getBit10_0());
			modeSettings.setBit1(sensorData.getBit10_1());
			modeSettings.setBit2(sensorData.getBit10_2());
			modeSettings.setBit3(sensorData.getBit10_3());
		    commonSettings.setByte0(sensorData.getByte16());
			commonSettings.setByte1(sensorData.getByte17()); 
		    commonSettings.setByte2(sensorData.getByte18());
			timerSettings.setSlot29(sensorData.getByte11());
			timerSettings.setSlot30(sensorData.getByte12());
			timerSettings.setSlot31(sensorData.getByte13());
			timerSettings.setSlot32(sensorData.getByte14());
			timerSettings.setSlot33(sensorData.getByte15());
		    commonSettings.setByte3(sensorData.getByte19());
		    commonSettings.setByte4(sensorData.getByte20());
		    commonSettings.setByte5(sensorData.getByte21());
		    commonSettings.setByte6(sensorData.getByte22());
		    commonSettings.setByte7(sensorData.getByte23());
		    commonSettings.setByte8(sensorData.getByte24());
		    commonSettings.setByte9(sensorData.getByte25());
		    commonSettings.setByte10(sensorData.getByte26());
		    commonSettings.setByte11(sensorData.getByte27());
		    commonSettings.setByte12(sensorData.getByte28());
		    commonSettings.setByte13(sensorData.getByte29());
		    commonSettings.setByte14(sensorData.getByte30());
			modeSettings.setSlot25(sensorData.getByte31());
		    timerSettings.setWord26(sensorData.getShort32());
		    modeSettings.setWord18(sensorData.getShort34());
		    modeSettings.setWord30(sensorData.getShort36());
		    modeSettings.setWord32(sensorData.getShort38());
		    modeSettings.setWord28(sensorData.getShort40());
		    modeSettings.setSlot77(sensorData.getByte42());
		    modeSettings.setSlot12(sensorData.getByte43());
		    modeSettings.setSlot13(sensorData.getByte44());
		    modeSettings.setSlot26(sensorData.getByte45());
		}
	}
	
	/**
	 * Copies the three later energy blocks over the first three; energyD and energyH are left
	 * unchanged.
	 */
	public synchronized void applySecondaryStatus()
	{
		energyA.copyFrom(energyE);
		energyB.copyFrom(energyF);
		energyC.copyFrom(energyG);
	}
	
	public ArrayList<Object> commandQueue;
	public boolean airInfoReceived;
	public boolean commandPending;			//	CMD+送信準備					
	/**
	 * When true, a timeout or a matching report ends a pending command only if serverMode or
	 * serverAccount is also true.
	 */
	public boolean multiCommandFlag;
	public int commandSendCount;			//	CMD+送信開始からのタイム
	public boolean serverMode;
	public boolean serverAccount;
	public boolean networkModeChanged;
	public boolean routerSsidChanged;
	public boolean routerPasswordChanged;
	/** The unit's e-warranty is active. */
	public boolean warrantyActive;
	public boolean flagB;
	public boolean flagC;
	public boolean flagD;
	public boolean flags[];
	public DeviceSettings identity;
	public app.landenor.AirSystem.Config commonSettings;
	public app.landenor.AirSystem.SettingsBlock modeSettings;
	public app.landenor.AirSystem.ControlBlock timerSettings;
	public app.landenor.AirSystem.DataView sensorData;
	public app.landenor.AirSystem.StringBlock errorData;
	public app.landenor.AirSystem.Config commonState;
	public app.landenor.AirSystem.SettingsBlock modeState;
	public app.landenor.AirSystem.ControlBlock timerState;
	public app.landenor.AirSystem.DataView sensorState;
	public app.landenor.AirSystem.StringBlock errorState;
	public app.landenor.AirSystem.DataBlock energyA;
	public app.landenor.AirSystem.ParamBlock energyB;
	public app.landenor.AirSystem.StatusBlock energyC;
	public app.landenor.AirSystem.ConfigBlock energyD;
	public app.landenor.AirSystem.DataBlock energyE;
	public app.landenor.AirSystem.ParamBlock energyF;
	public app.landenor.AirSystem.StatusBlock energyG;
	public app.landenor.AirSystem.ConfigBlock energyH;
}
