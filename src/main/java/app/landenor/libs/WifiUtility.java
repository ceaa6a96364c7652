/*
 * Keeps a byte image of an air conditioner's registers and reads and writes it by exchanging ASCII
 * frames with the unit's Wi-Fi module over TCP. Each round starts in syncWithDevice, which opens
 * wifiSocket. It then either drains pending setting changes through sendPendingCommand into
 * sendBytesCommand or sendStringCommand, or polls fixed register blocks through requestRegister,
 * and it closes the socket at the end. Every reply lands in the shared receiveBuffer, and
 * storeRegisters decodes it into registerData at offsets found through registerMap.
 * copyRegistersToState then spreads registerData into AirStatus fields and sets airInfoReceived,
 * which syncWithDevice requires before it sends any pending command. All state is static and
 * shared by every caller.
 */
package app.landenor.libs;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;

import app.landenor.AirSystem.DataView;
import app.landenor.AirSystem.StringBlock;
import app.landenor.landenor_denki_air_con.AppState;

import org.apache.http.util.EncodingUtils;

/**
 * Every outgoing frame has one layout: the command prefix, then commandId and a register address
 * as four hex digits each, then a payload, one checksum character and CR LF. The checksum is the
 * byte sum of everything before it, inverted and masked to seven bits. For "REQ+200010011D" the
 * bytes sum to 780, 780 & 0x7F is 12, and 127 - 12 gives 115.
 */
public class WifiUtility {
	/**
	 * Each entry gives a register address, its byte offset in registerData, its size in bytes and
	 * a label. Within a group each offset is the previous offset plus the previous size, so 0x2001
	 * at 154 with size 2 is followed by 0x2002 at 156. Offset 153 belongs to no register.
	 * storeRegisters decodes sizes 1 and 2 as two hex characters per byte, and copies sizes 14 and
	 * 32 as raw characters, one per byte. A new entry needs an offset inside the 708 bytes of
	 * registerData.
	 */
	public static RegisterDef[] registers = {
		new RegisterDef(0x1001, 0, 1, "Power status"),
		new RegisterDef(0x1002, 1, 1, "Setting temperature"),
		new RegisterDef(0x1003, 2, 1, "Room temperature"),
		new RegisterDef(0x1004, 3, 1, "Setting %RH"),
		new RegisterDef(0x1005, 4, 1, "Room %RH"),
		new RegisterDef(0x1006, 5, 1, "Indoor Fan"),
		new RegisterDef(0x1007, 6, 1, "Option"),
		new RegisterDef(0x1008, 7, 1, "Indoor Mid-coil(Inlet) temperature"),
		new RegisterDef(0x1009, 8, 1, "Indoor Outlet temperature"),
		new RegisterDef(0x100A, 9, 1, "Indoor %demand"),
		new RegisterDef(0x100B, 10, 1, "Indoor Capacity"),
		new RegisterDef(0x100C, 11, 1, "Indoor Status (LED code)"),
		new RegisterDef(0x100D, 12, 1, "Indoor Protection"),
		new RegisterDef(0x100E, 13, 1, "Outdoor Mid-coil temperature"),
		new RegisterDef(0x100F, 14, 1, "Outdoor Outlet temperature"),
		new RegisterDef(0x1010, 15, 1, "Discharge Pipe temperature1"),
		new RegisterDef(0x1011, 16, 1, "Ambient temperature"),
		new RegisterDef(0x1012, 17, 1, "Suction Pipe temperature"),
		new RegisterDef(0x1013, 18, 1, "Control Device temperature"),
		new RegisterDef(0x1014, 19, 1, "Compressor1 Actual speed (RPS)"),
		new RegisterDef(0x1015, 20, 1, "Compressor1 Current (A)"),
		new RegisterDef(0x1016, 21, 1, "Outdoor Fan"),
		new RegisterDef(0x1017, 22, 1, "Unit capacity"),
		new RegisterDef(0x1018, 23, 1, "% Demand Running1"),
		new RegisterDef(0x1019, 24, 1, "System Status Compressor1"),
		new RegisterDef(0x101A, 25, 1, "Protection Status System1"),
		new RegisterDef(0x101B, 26, 1, "Protection Status System2"),
		new RegisterDef(0x101C, 27, 1, "Protection Status System3"),
		new RegisterDef(0x101D, 28, 1, "Inverter driver Error message1"),
		new RegisterDef(0x101E, 29, 1, "Max. Running demand"),
		new RegisterDef(0x101F, 30, 1, "Indoor Option1"),
		new RegisterDef(0x1020, 31, 1, "Indoor Option2 "),
		new RegisterDef(0x1021, 32, 1, "Type of indoor"),
		new RegisterDef(0x1022, 33, 1, "Model of indoor"),
		new RegisterDef(0x1023, 34, 1, "Indoor Feature"),
		new RegisterDef(0x1050, 35, 1, "Log error 1"),
		new RegisterDef(0x1051, 36, 1, "Log error 2"),
		new RegisterDef(0x1052, 37, 1, "Log error 3"),
		new RegisterDef(0x1053, 38, 1, "Log error 4"),
		new RegisterDef(0x1054, 39, 1, "Log error 5"),
		new RegisterDef(0x1055, 40, 1, "Energy saving active"),
		new RegisterDef(0x1056, 41, 1, "Time for Cooling (Hour)"),
		new RegisterDef(0x1057, 42, 1, "Time for Cooling (Minute)"),
		new RegisterDef(0x1058, 43, 1, "Offset Setting Temperature - 1st Hour"),
		new RegisterDef(0x1059, 44, 1, "Offset Setting Temperature - 2nd Hour"),
		new RegisterDef(0x105A, 45, 1, "Offset Setting Temperature - 3rd Hour"),
		new RegisterDef(0x105B, 46, 1, "Offset Setting Temperature - 4th Hour"),
		new RegisterDef(0x105C, 47, 1, "Offset Setting Temperature - 5th Hour"),
		new RegisterDef(0x105D, 48, 1, "Offset Setting Temperature - 6th Hour"),
		new RegisterDef(0x105E, 49, 1, "Offset Setting Temperature - 7th Hour"),
		new RegisterDef(0x105F, 50, 1, "Offset Setting Temperature - 8th Hour"),
		new RegisterDef(0x1060, 51, 1, "Offset Setting Temperature - 9th Hour"),
		new RegisterDef(0x1061, 52, 1, "Offset Setting Temperature - 10th Hour"),
		new RegisterDef(0x1062, 53, 1, "Offset Setting Temperature - 11th Hour"),
		new RegisterDef(0x1063, 54, 1, "Offset Setting Temperature - 12th Hour"),
		new RegisterDef(0x1070, 55, 1, "Wifi board software version"),
		new RegisterDef(0x1071, 56, 1, "EEPROM check data"),
		new RegisterDef(0x4001, 57, 1, "Log data room temperature 1"),
		new RegisterDef(0x4002, 58, 1, "Log data room temperature 2"),
		new RegisterDef(0x4003, 59, 1, "Log data room temperature 3"),
		new RegisterDef(0x4004, 60, 1, "Log data room temperature 4"),
		new RegisterDef(0x4005, 61, 1, "Log data room temperature 5"),
		new RegisterDef(0x4006, 62, 1, "Log data room temperature 6"),
		new RegisterDef(0x4007, 63, 1, "Log data room temperature 7"),
		new RegisterDef(0x4008, 64, 1, "Log data room temperature 8"),
		new RegisterDef(0x4009, 65, 1, "Log data room temperature 9"),
		new RegisterDef(0x400A, 66, 1, "Log data room temperature 10"),
		new RegisterDef(0x400B, 67, 1, "Log data room temperature 11"),
		new RegisterDef(0x400C, 68, 1, "Log data room temperature 12"),
		new RegisterDef(0x400D, 69, 1, "Log data room temperature 13"),
		new RegisterDef(0x400E, 70, 1, "Log data room temperature 14"),
		new RegisterDef(0x400F, 71, 1, "Log data room temperature 15"),
		new RegisterDef(0x4010, 72, 1, "Log data room temperature 16"),
		new RegisterDef(0x4011, 73, 1, "Log data room temperature 17"),
		new RegisterDef(0x4012, 74, 1, "Log data room temperature 18"),
		new RegisterDef(0x4013, 75, 1, "Log data room temperature 19"),
		new RegisterDef(0x4014, 76, 1, "Log data room temperature 20"),
		new RegisterDef(0x4015, 77, 1, "Log data room temperature 21"),
		new RegisterDef(0x4016, 78, 1, "Log data room temperature 22"),
		new RegisterDef(0x4017, 79, 1, "Log data room temperature 23"),
		new RegisterDef(0x4018, 80, 1, "Log data room temperature 24"),
		new RegisterDef(0x5001, 81, 1, "Log data room %RH 1"),
		new RegisterDef(0x5002, 82, 1, "Log data room %RH 2"),
		new RegisterDef(0x5003, 83, 1, "Log data room %RH 3"),
		new RegisterDef(0x5004, 84, 1, "Log data room %RH 4"),
		new RegisterDef(0x5005, 85, 1, "Log data room %RH 5"),
		new RegisterDef(0x5006, 86, 1, "Log data room %RH 6"),
		new RegisterDef(0x5007, 87, 1, "Log data room %RH 7"),
		new RegisterDef(0x5008, 88, 1, "Log data room %RH 8"),
		new RegisterDef(0x5009, 89, 1, "Log data room %RH 9"),
		new RegisterDef(0x500A, 90, 1, "Log data room %RH 10"),
		new RegisterDef(0x500B, 91, 1, "Log data room %RH 11"),
		new RegisterDef(0x500C, 92, 1, "Log data room %RH 12"),
		new RegisterDef(0x500D, 93, 1, "Log data room %RH 13"),
		new RegisterDef(0x500E, 94, 1, "Log data room %RH 14"),
		new RegisterDef(0x500F, 95, 1, "Log data room %RH 15"),
		new RegisterDef(0x5010, 96, 1, "Log data room %RH 16"),
		new RegisterDef(0x5011, 97, 1, "Log data room %RH 17"),
		new RegisterDef(0x5012, 98, 1, "Log data room %RH 18"),
		new RegisterDef(0x5013, 99, 1, "Log data room %RH 19"),
		new RegisterDef(0x5014, 100, 1, "Log data room %RH 20"),
		new RegisterDef(0x5015, 101, 1, "Log data room %RH 21"),
		new RegisterDef(0x5016, 102, 1, "Log data room %RH 22"),
		new RegisterDef(0x5017, 103, 1, "Log data room %RH 23"),
		new RegisterDef(0x5018, 104, 1, "Log data room %RH 24"),		
		new RegisterDef(0x6001, 105, 1, "Log data ambient temperature 1"),
		new RegisterDef(0x6002, 106, 1, "Log data ambient temperature 2"),
		new RegisterDef(0x6003, 107, 1, "Log data ambient temperature 3"),
		new RegisterDef(0x6004, 108, 1, "Log data ambient temperature 4"),
		new RegisterDef(0x6005, 109, 1, "Log data ambient temperature 5"),
		new RegisterDef(0x6006, 110, 1, "Log data ambient temperature 6"),
		new RegisterDef(0x6007, 111, 1, "Log data ambient temperature 7"),
		new RegisterDef(0x6008, 112, 1, "Log data ambient temperature 8"),
		new RegisterDef(0x6009, 113, 1, "Log data ambient temperature 9"),
		new RegisterDef(0x600A, 114, 1, "Log data ambient temperature 10"),
		new RegisterDef(0x600B, 115, 1, "Log data ambient temperature 11"),
		new RegisterDef(0x600C, 116, 1, "Log data ambient temperature 12"),
		new RegisterDef(0x600D, 117, 1, "Log data ambient temperature 13"),
		new RegisterDef(0x600E, 118, 1, "Log data ambient temperature 14"),
		new RegisterDef(0x600F, 119, 1, "Log data ambient temperature 15"),
		new RegisterDef(0x6010, 120, 1, "Log data ambient temperature 16"),
		new RegisterDef(0x6011, 121, 1, "Log data ambient temperature 17"),
		new RegisterDef(0x6012, 122, 1, "Log data ambient temperature 18"),
		new RegisterDef(0x6013, 123, 1, "Log data ambient temperature 19"),
		new RegisterDef(0x6014, 124, 1, "Log data ambient temperature 20"),
		new RegisterDef(0x6015, 125, 1, "Log data ambient temperature 21"),
		new RegisterDef(0x6016, 126, 1, "Log data ambient temperature 22"),
		new RegisterDef(0x6017, 127, 1, "Log data ambient temperature 23"),
		new RegisterDef(0x6018, 128, 1, "Log data ambient temperature 24"),
		new RegisterDef(0x8001, 129, 1, "Log data running time 1"),
		new RegisterDef(0x8002, 130, 1, "Log data running time 2"),
		new RegisterDef(0x8003, 131, 1, "Log data running time 3"),
		new RegisterDef(0x8004, 132, 1, "Log data running time 4"),
		new RegisterDef(0x8005, 133, 1, "Log data running time 5"),
		new RegisterDef(0x8006, 134, 1, "Log data running time 6"),
		new RegisterDef(0x8007, 135, 1, "Log data running time 7"),
		new RegisterDef(0x8008, 136, 1, "Log data running time 8"),
		new RegisterDef(0x8009, 137, 1, "Log data running time 9"),
		new RegisterDef(0x800A, 138, 1, "Log data running time 10"),
		new RegisterDef(0x800B, 139, 1, "Log data running time 11"),
		new RegisterDef(0x800C, 140, 1, "Log data running time 12"),
		new RegisterDef(0x800D, 141, 1, "Log data running time 13"),
		new RegisterDef(0x800E, 142, 1, "Log data running time 14"),
		new RegisterDef(0x800F, 143, 1, "Log data running time 15"),
		new RegisterDef(0x8010, 144, 1, "Log data running time 16"),
		new RegisterDef(0x8011, 145, 1, "Log data running time 17"),
		new RegisterDef(0x8012, 146, 1, "Log data running time 18"),
		new RegisterDef(0x8013, 147, 1, "Log data running time 19"),
		new RegisterDef(0x8014, 148, 1, "Log data running time 20"),
		new RegisterDef(0x8015, 149, 1, "Log data running time 21"),
		new RegisterDef(0x8016, 150, 1, "Log data running time 22"),
		new RegisterDef(0x8017, 151, 1, "Log data running time 23"),
		new RegisterDef(0x8018, 152, 1, "Log data running time 24"),
		
		new RegisterDef(0x2001, 154, 2, "System Power input"),
		new RegisterDef(0x2002, 156, 2, "EXV Position"),
		new RegisterDef(0x2003, 158, 2, "Timer on"),
		new RegisterDef(0x2004, 160, 2, "Timer off"),
		new RegisterDef(0x2005, 162, 2, "Run Time after cleaning"),
		new RegisterDef(0x2006, 164, 2, "Engineering Display"),
		new RegisterDef(0x7001, 166, 2, "Log data energy consumtion 1"),
		new RegisterDef(0x7002, 168, 2, "Log data energy consumtion 2"),
		new RegisterDef(0x7003, 170, 2, "Log data energy consumtion 3"),
		new RegisterDef(0x7004, 172, 2, "Log data energy consumtion 4"),
		new RegisterDef(0x7005, 174, 2, "Log data energy consumtion 5"),
		new RegisterDef(0x7006, 176, 2, "Log data energy consumtion 6"),
		new RegisterDef(0x7007, 178, 2, "Log data energy consumtion 7"),
		new RegisterDef(0x7008, 180, 2, "Log data energy consumtion 8"),
		new RegisterDef(0x7009, 182, 2, "Log data energy consumtion 9"),
		new RegisterDef(0x700A, 184, 2, "Log data energy consumtion 10"),
		new RegisterDef(0x700B, 186, 2, "Log data energy consumtion 11"),
		new RegisterDef(0x700C, 188, 2, "Log data energy consumtion 12"),
		new RegisterDef(0x700D, 190, 2, "Log data energy consumtion 13"),
		new RegisterDef(0x700E, 192, 2, "Log data energy consumtion 14"),
		new RegisterDef(0x700F, 194, 2, "Log data energy consumtion 15"),
		new RegisterDef(0x7010, 196, 2, "Log data energy consumtion 16"),
		new RegisterDef(0x7011, 198, 2, "Log data energy consumtion 17"),
		new RegisterDef(0x7012, 200, 2, "Log data energy consumtion 18"),
		new RegisterDef(0x7013, 202, 2, "Log data energy consumtion 19"),
		new RegisterDef(0x7014, 204, 2, "Log data energy consumtion 20"),
		new RegisterDef(0x7015, 206, 2, "Log data energy consumtion 21"),
		new RegisterDef(0x7016, 208, 2, "Log data energy consumtion 22"),
		new RegisterDef(0x7017, 210, 2, "Log data energy consumtion 23"),
		new RegisterDef(0x7018, 212, 2, "Log data energy consumtion 24"), 
		
		new RegisterDef(0x3001, 214, 14, "Air condition name"),
		new RegisterDef(0x3002, 228, 14, "Air condition pass word"),
		new RegisterDef(0x3003, 242, 14, "Air condition serial"),
		new RegisterDef(0x3100, 256, 32, "Network Mode"),
		new RegisterDef(0x3101, 288, 32, "Router SSID name"),
		new RegisterDef(0x3102, 320, 32, "Router Pass word"),
		
		new RegisterDef(0x3103, 352, 32, "Router SSID name 1"),
		new RegisterDef(0x3104, 384, 32, "Router SSID name 2"),
		new RegisterDef(0x3105, 416, 32, "Router SSID name 3"),
		new RegisterDef(0x3106, 448, 32, "Router SSID name 4"),
		new RegisterDef(0x3107, 480, 32, "Router SSID name 5"),
		new RegisterDef(0x3108, 512, 32, "Router SSID name 6"),
		new RegisterDef(0x3109, 544, 32, "Router SSID name 7"),
		new RegisterDef(0x310A, 576, 32, "Router SSID name 8"),
		new RegisterDef(0x310B, 608, 32, "Router SSID name 9"),
		
		new RegisterDef(0x3200, 640, 32, "Wifi module SSID name"),
		new RegisterDef(0x3201, 672, 32, "Wifi module Mac Address"),
		
		new RegisterDef(0x1024, 704, 1, "Water Inlet"),
		new RegisterDef(0x1025, 705, 1, "Water Outlet"),
		new RegisterDef(0x1026, 706, 1, "Water setting temp"),
		new RegisterDef(0x1027, 707, 1, "Water temp")

	};
	/**
	 * Keys are addresses autoboxed to Integer; storeRegisters looks up address + i, which also
	 * boxes to Integer, so keys match by value.
	 */
	public static Hashtable registerMap = new Hashtable();
	/**
	 * Register image indexed by RegisterDef offset; copyRegistersToState reads it at fixed
	 * offsets, which must agree with the registers table.
	 */
	public static byte[] registerData = null;
	/**
	 * Shared by requestRegister, sendBytesCommand and sendStringCommand; storeRegisters reads the
	 * reply from here, so decoding has to finish before the next exchange overwrites it. One read
	 * fills at most 1024 bytes.
	 */
	public static byte[] receiveBuffer = null;
	/**
	 * Indexed by the slotNum given to requestRegister, which sends nothing when that slot is not
	 * active.
	 */
	public static ConnectionSlot []slot = null;
	/**
	 * The current connection, or null when closed; syncWithDevice opens it, requestRegister
	 * replaces it after an error, and closeSocket sets it back to null.
	 */
	public static Socket wifiSocket = null;
	/**
	 * sendPendingCommand logs its power and mode bytes next to the requested ones.
	 */
	public static DataView deviceStatus = null;
	public static StringBlock parameterSet = null;
	public static boolean initialState = false;
	public static int errorCount= 0;
	
	static {
		int i;
		// Runs once when the class loads; if two entries shared an address, the later one would
		// win.
		registerMap.clear();
		for (i = 0; i < registers.length; i++) {
			registerMap.put(registers[i].address, registers[i]);			
		}
		
		// 708 bytes cover offsets 0 to 707, the last being the one-byte register at offset 707.
		registerData = new byte[708];
		receiveBuffer = new byte[1024];
		
		// The polls in syncWithDevice use indices 0 to 14, while sendPendingCommand passes 18 and
		// 19 to the send methods.
		slot = new ConnectionSlot[20];
		for (i = 0; i < slot.length; i++) {
			slot[i] = new ConnectionSlot();
		}
		wifiSocket = null;
		deviceStatus = new DataView();
		parameterSet = new StringBlock();
		initialState = false;
		errorCount = 0;
	}
	
	// -------------------------------------------------------------------------------
	public static Socket openSocket()
	{
		InetSocketAddress socketAddress = null;	
		Socket socket = null;
		String mesg =null;
		
		try {
			Log.d("WiFiUtility", "Socket connect : " + AppState.getServerAddress() 
					+ ":" + AppState.getServerPort());
			// The host is resolved when the address is built; connect below then waits at most
			// 1500 ms.
			socketAddress = new InetSocketAddress(AppState.getServerAddress(), AppState.getServerPort());
			socket = new Socket();				
			// A connect that takes longer than 1500 ms throws SocketTimeoutException, an
			// IOException, which lands in the catch below.
			socket.connect(socketAddress,1500);	
			socket.setKeepAlive(true); // enable KeepAlive					
			// A read that gets no data for 1500 ms throws SocketTimeoutException, so a silent
			// module makes the single read in each send or request method throw rather than block.
			socket.setSoTimeout(1500); // timeout 1500ms
			
			return socket;
						
		} catch (UnknownHostException e) {
			mesg = e.getMessage();
		} catch (IOException e) {
			mesg = e.getMessage();
		}
		
		// Any caught failure is logged and null is returned; syncWithDevice treats null as no
		// connection, and requestRegister stores it straight into wifiSocket.
		Log.w("WiFiUtility", mesg);
		socket = null;
		
		return socket;
	}

	//
	// storeRegisters
	//
	// Input: int id - ID//
	//        int address - Starting address
	//        int count - Number of data
	//        int len - Length of the received message
	//
	// Output: NONE//
	public static void storeRegisters(int id, int address, int count, int len)
	{
		// pos starts at 11, just past a nine-character reply prefix such as RRES+2000 and the
		// two-digit length field. Writes stop once pos reaches len - 3, which leaves the checksum
		// character and CR LF unread. Example: a 29-register reply for 0x1001 has dataLen 58 (hex
		// 3A), the checksum at 69 and CR LF at 70 and 71. So len is 72, and pos runs from 11 to
		// 68, exactly 29 pairs.
		try {
			// Store the Register
			int pos = 11;
			
			// Walks count consecutive addresses from address. Callers pass the reply's length
			// field as count, so the loop can reach addresses beyond the data; the pos limit then
			// blocks each further write.
			for (int i = 0; i < count; i++) {
				RegisterDef rd = (RegisterDef) registerMap.get(address + i);
				
				// An address missing from the table does not advance pos, so the next mapped
				// address reads the characters that follow.
				if (rd == null) {
					continue;
				}
				
				// Each byte of a one- or two-byte register comes from two hex characters, so "1A"
				// stores 26 and "FF" stores -1 as a signed byte.
				if(rd.size == 1 || rd.size == 2) {				
					for(int j=0; j < rd.size; j++) {
						// Breaks only the inner loop; each later register tests the same limit
						// again and stores nothing.
						if(pos >= (len - 2 - 1)) break;						
						String str1 = "" + (char)receiveBuffer[pos] + (char)receiveBuffer[pos + 1];
						// A non-hex character makes parseInt throw NumberFormatException, which
						// ends the whole store through the catch and keeps the bytes already
						// written.
						registerData[rd.offset + j] = (byte) (Integer.parseInt(str1, 16) & 0xFF);

						pos +=2;
					}
				} else {					
					// Larger registers are copied one received character per byte, with no hex
					// decoding.
					for(int j=0; j < rd.size; j++) {						
						if(pos >= (len - 2 - 1)) break;												
						registerData[rd.offset + j] = (byte)receiveBuffer[pos];
						
						pos++;
					}					
				}	
				
			}
			
		} catch (Exception e) {
			Log.d("WiFiUtility", "SetRegister Exception=" + e.getMessage());
			return;
		}
	}
	
	//
	// copyRegistersToState
	//
	// Input: airInfo - Air state//
	//
	// Output: NONE//
	public static void copyRegistersToState(AirStatus airInfo)
	{
		// Sensor status
		airInfo.modeState.setSlot0((byte)(registerData[0] >> 4)); //Power status   
		// Offset 0 holds two fields, high nibble to slot 0 and low nibble to slot 1, so 0x13 gives
		// 1 and 3. The shift works on a signed byte, so a value of 0x80 or more gives a negative
		// high nibble.
		airInfo.modeState.setSlot1((byte)(registerData[0] & 0x0F)); //Operation mode
		airInfo.modeState.setSlot2((byte)(registerData[1])); //Setting temperature 
		airInfo.modeState.setSlot3((byte)(registerData[2])); //Room temperature 
		airInfo.modeState.setSlot4((byte)(registerData[3])); //Setting %RH
		airInfo.modeState.setSlot5((byte)(registerData[4])); //Room Humidity
		
		// The fan byte is split the same way; sendPendingCommand joins the two halves back into
		// one byte for address 0x1006.
		airInfo.modeState.setSlot6((byte)(registerData[5] >> 4)); //Indoor Fan, upper nibble
		airInfo.modeState.setSlot7((byte)(registerData[5] & 0x0F)); //Indoor Fan, lower nibble
		airInfo.modeState.setSlot8((byte)(registerData[6]));// Option		
		// Slots 9 to 12, 14 and 25 are written as zero on every copy.
		airInfo.modeState.setSlot9((byte)(0x00));
		airInfo.modeState.setSlot10((byte)(0x00));
		airInfo.modeState.setSlot11((byte)(0x00));
		airInfo.modeState.setSlot12((byte)(0x00));
		// Offset 29 holds register 0x101E, which is also copied into modeState slot 76 and
		// timerState slot 28.
		airInfo.modeState.setSlot13((byte)(registerData[29])); // Max. Running demand
		airInfo.modeState.setSlot14((byte)(0x00));

		airInfo.modeState.setSlot15((byte)(registerData[7]));// Indoor MID coil temp
		airInfo.modeState.setSlot16((byte)(registerData[8]));// Indoor Outlet temp
		airInfo.modeState.setSlot17((byte)(registerData[9]));// Indoor %demand
		
		// Two-byte registers are big-endian: the high byte is shifted left by 8, and the low byte
		// is masked with 0xFF so its sign does not spread. Bytes 0x01 and 0x2C give 300.
		airInfo.modeState.setWord18((short)(registerData[156]<<8 | (registerData[157] & 0xFF)));// EXV Position 
		
		// Masking with 0x00FF widens the byte as unsigned, so 0xC8 becomes 200 rather than -56.
		airInfo.modeState.setWord20((short)(registerData[10] & 0x00FF)); // Indoor Capacity
		airInfo.modeState.setWord22((short)(registerData[11] & 0x00FF)); // Indoor Status (LED code)
		
		airInfo.modeState.setSlot24((byte)(registerData[12])); // Indoor Protection
		airInfo.modeState.setSlot25((byte)(0x00));
		
		airInfo.modeState.setSlot26((byte)(registerData[706])); // Water setting temp.
		airInfo.modeState.setSlot27((byte)(registerData[707])); // Water temp.
		
		airInfo.modeState.setWord28((short)(registerData[162]<<8 | (registerData[163] & 0xFF))); //Run Time after cleaning
		airInfo.modeState.setWord30((short)(registerData[158]<<8 | (registerData[159] & 0xFF))); // Timer on
		airInfo.modeState.setWord32((short)(registerData[160]<<8 | (registerData[161] & 0xFF))); // Timer off
		
		// Copies 13 of the 14 bytes of each string register into modeState.data. The serial at 242
		// goes to 34, the name at 214 to 48 and the password at 228 to 62, a stride of 14.
		for (int i = 0; i < 13; i++) { //Air condition serial
			airInfo.modeState.data[i+34] = (byte)(registerData[i + 242]);
		}
		
		for (int i = 0; i < 13; i++) { //Air condition name
			airInfo.modeState.data[i+48] = (byte)(registerData[i + 214]);
		}
		
		for (int i = 0; i < 13; i++) { //Air condition password
			airInfo.modeState.data[i+62] = (byte)(registerData[i + 228]);
		}
		
		airInfo.modeState.setSlot76((byte)(registerData[29])); // Run demand limit
		airInfo.modeState.setSlot77((byte)(registerData[30])); // Indoor Option1
		airInfo.modeState.setSlot78((byte)(registerData[31])); // Indoor Option2		
		airInfo.modeState.setSlot79((byte)(registerData[32])); // Indoor Type
		airInfo.modeState.setSlot80((byte)(registerData[33])); // Indoor Model
		airInfo.modeState.setSlot81((byte)(registerData[34])); // Indoor Feature 
		
		airInfo.modeState.setWord82((short)(registerData[164]<<8 | (registerData[165] & 0xFF))); // Engineering Display
		
		// timerState takes the outdoor and compressor readings from offsets 13 to 29, plus the
		// water inlet and outlet at 704 and 705.
		airInfo.timerState.setSlot0(registerData[13]); // Outdoor Mid-coil temperature	
		airInfo.timerState.setSlot1(registerData[14]); // Outdoor Outlet temperature
		airInfo.timerState.setSlot2(registerData[15]); // Discharge Pipe temperature1
		airInfo.timerState.setSlot3(registerData[16]); // Ambient temperature
		airInfo.timerState.setSlot4(registerData[17]); // Suction Pipe temperature	
		airInfo.timerState.setSlot5(registerData[18]); // Control Device temperature
		airInfo.timerState.setSlot6((byte)(0x00));

		airInfo.timerState.setSlot7(registerData[704]); // Water Inlet
		airInfo.timerState.setSlot8(registerData[705]); // Water Outlet
		airInfo.timerState.setSlot9(registerData[19]); // Compressor1 Actual speed (RPS)

		airInfo.timerState.setWord10((short)(registerData[20] & 0x00FF));// Compressor1 Current (A) 

		// Outdoor fan is split into high and low nibbles like the indoor fan at offset 5.
		airInfo.timerState.setSlot12((byte)(registerData[21] >> 4)); // outdoor fan
		airInfo.timerState.setSlot13((byte)(registerData[21] & 0x0F));
		airInfo.timerState.setWord14((short)(registerData[22] & 0x00FF)); // Unit capacity

		airInfo.timerState.setSlot16(registerData[23]); // % Demand Running1		
		airInfo.timerState.setSlot17(registerData[24]); // System Status Compressor1 
		// Offsets 25 and 26 are cast to short without a mask, so a byte of 0x80 or more becomes
		// negative.
		airInfo.timerState.setWord18((short)(registerData[25])); // Protection Status System1
		
		airInfo.timerState.setWord20((short)(registerData[26])); // Protection Status System2 
		
		airInfo.timerState.setSlot22(registerData[27]); // Protection Status System3

		airInfo.timerState.setSlot23((byte)(0x00));			

		airInfo.timerState.setSlot24(registerData[28]); // Inverter driver Error message1
		airInfo.timerState.setSlot25((byte)(0x00));

		// System power is built from offsets 154 and 155, and the same value goes into commonState
		// short 22 below.
		airInfo.timerState.setWord26((short)(registerData[154]<<8 | (registerData[155] & 0xFF))); // System power 
		airInfo.timerState.setSlot28(registerData[29]); // Max. Running demand 
		
		airInfo.timerState.setSlot29(registerData[35]); // Log error 1
		airInfo.timerState.setSlot30(registerData[36]); // Log error 2
		airInfo.timerState.setSlot31(registerData[37]); // Log error 3
		airInfo.timerState.setSlot32(registerData[38]); // Log error 4
		airInfo.timerState.setSlot33(registerData[39]); // Log error 5

		// commonState bytes 0 to 14 take offsets 40 to 54 in order, which are registers 0x1055 to
		// 0x1063; byte 15 takes offset 55.
		airInfo.commonState.setByte0((byte)(registerData[40])); // Energy saving active
		airInfo.commonState.setByte1((byte)(registerData[41])); // Time for Cooling (Hour)
		airInfo.commonState.setByte2((byte)(registerData[42])); // Time for Cooling (Minute)
		airInfo.commonState.setByte3((byte)(registerData[43])); // Offset setting temperature, 1st to 12th hour
		airInfo.commonState.setByte4((byte)(registerData[44]));
		airInfo.commonState.setByte5((byte)(registerData[45]));
		airInfo.commonState.setByte6((byte)(registerData[46]));
		airInfo.commonState.setByte7((byte)(registerData[47]));
		airInfo.commonState.setByte8((byte)(registerData[48]));
		airInfo.commonState.setByte9((byte)(registerData[49]));
		airInfo.commonState.setByte10((byte)(registerData[50]));
		airInfo.commonState.setByte11((byte)(registerData[51]));			
		airInfo.commonState.setByte12((byte)(registerData[52]));
		airInfo.commonState.setByte13((byte)(registerData[53]));
		airInfo.commonState.setByte14((byte)(registerData[54]));
		airInfo.commonState.setByte15((byte)(registerData[55])); // Wifi board software version

		// From each 24-entry log only the first entry is copied: offsets 57, 81, 105 and 129.
		airInfo.commonState.setByte16((byte)(registerData[57])); // Room temperature log 
		airInfo.commonState.setByte17((byte)(registerData[81])); // Room %RH log
		airInfo.commonState.setByte18((byte)(registerData[105])); // Ambient temperature log
		airInfo.commonState.setByte19((byte)(registerData[129])); // Running time log
				
		// Only offset 166, the high byte of the first energy log register, goes into this short,
		// sign-extended.
		airInfo.commonState.setShort20((short)(registerData[166])); // Energy consumption log
		airInfo.commonState.setShort22((short)(registerData[154]<<8 | (registerData[155] & 0xFF))); // System power 
	
		// Bytes 24 to 29 and 62 to 63 are zeroed on either side of the 32-byte module SSID, which
		// is copied from offset 640 into bytes 30 to 61.
		for (int i = 0; i < 6; i++) {
			airInfo.commonState.bytes[i + 24] = (byte)(0);
		}
		
		for (int i = 0; i < 32; i++) { //SSID
			airInfo.commonState.bytes[i + 30] = (byte)(registerData[i + 640]);
		}
		
		for (int i = 0; i < 2; i++) {
			airInfo.commonState.bytes[i + 62] = (byte)(0);
		}
		
		// Runs after every field is filled, and only then is the flag set; syncWithDevice checks
		// airInfoReceived before it sends any pending command.
		airInfo.syncCommandFrame();		
		airInfo.airInfoReceived = true;
		
	}

	public static boolean sendStringCommand(int slotNum, InputStream input, OutputStream output, String cmdStr, int commandId, int regNumber, String info)
	{
		// check holds the request byte sum and is reused for the reply sum; received becomes the
		// return value.
		int check = 0;
		int count = 0;
		boolean received = false;
		
		try {
			// cmdStr "CMD+" with commandId 0x2000 and regNumber 0x3001 gives "CMD+20003001"; info
			// follows as plain text, with no hex encoding and no length field.
			String header = String.format("%s%04X%04X", cmdStr, commandId, regNumber);
			String  str = header + info;
			byte[] infoString = EncodingUtils.getAsciiBytes(str);
			
			// The checksum covers the header and info together.
			for (int i = 0; i < infoString.length; i++) { //Checksum
				check += infoString[i];
			}
			
			// The seven-bit mask keeps the checksum a single ASCII character, 0 to 127.
			str += ((char)((~check) & 0x7F));
			str += "\r\n";
			byte[] buf = EncodingUtils.getAsciiBytes(str);
			
			// The payload may hold a password, so only the header is logged
			Log.w("WiFiUtility", "info=" + header);
			
			output.write(buf);
			// Makes a single read, so a reply split across reads is parsed from its first part
			// only. A read past the 1500 ms socket timeout throws into the catch and returns
			// false.
			count = input.read(receiveBuffer);	
			
			if (count > 0) {
				String mesg = "";
				for (int i = 0; i < count; i++) {
					mesg += (char) receiveBuffer[i];
				}
				Log.i("WiFiUtility", "mesg=" + mesg);
				
				// A reply was read, so the command counts as sent
				received = true;
				
				// A reply is stored only when it begins with CRES+ followed by the same four hex
				// digits of commandId; anything else is logged and ignored.
				str = String.format("CRES+%04X", commandId);
				int datap = mesg.indexOf(str);

				if (datap == 0) {
					// The two hex characters after the prefix give the data length. A reply
					// shorter than that makes substring throw, and the catch absorbs it while
					// received stays true.
					String sub = mesg.substring(str.length(), str.length() + 2);
					int dataLen = Integer.parseInt(sub, 16);
					// With datap 0 the data starts at 11, so mesglen = 11 + dataLen is the
					// position of the checksum character.
					int index = datap + str.length() + 2;

					int mesglen = dataLen + index;

					check = 0;
					// Same rule as the request: the bytes from 0 to mesglen - 1 are summed,
					// inverted and masked to seven bits, then compared with the byte at mesglen.
					for (int i = datap; i < mesglen; i++) { //Checksum check
						check += receiveBuffer[i];
					}

					if ((char) ((~check) & 0x7F) == ((char) receiveBuffer[mesglen])) {
						// regNumber is the first register written, dataLen is passed as the
						// register count, and count is the read length that bounds decoding.
						storeRegisters(commandId, regNumber, dataLen, count);
					}
				} 
			}
		} catch (Exception err) {
			Log.d("WiFiUtility", "Exception=" + err.getMessage());
		}	
		
		// True whenever any bytes were read, whatever the prefix or checksum check found.
		return received;
	}
		
	public static boolean sendBytesCommand(int slotNum, InputStream input, OutputStream output, String cmdStr, int commandId, int regNumber, byte []info)
	{
		int check = 0;
		int count = 0;
		boolean received = false;
		
		try {
			// Same header layout as sendStringCommand, but the payload follows as hex digits
			// instead of text.
			String  str = String.format("%s%04X%04X", cmdStr, commandId, regNumber);
			for(int i=0; i<info.length;i++) {
				// Each byte becomes two uppercase hex digits. Formatter treats a negative byte as
				// unsigned, so -1 becomes "FF", and 0x13 becomes "13".
				str += String.format("%02X", info[i]);
			}
			byte[] infoString = EncodingUtils.getAsciiBytes(str);
		
			for (int i = 0; i < infoString.length; i++) { //Checksum
				check += infoString[i];
			}
			
			str += ((char)((~check) & 0x7F));
			str += "\r\n";
			byte[] buf = EncodingUtils.getAsciiBytes(str);
			
			// Logs the whole frame, payload and checksum included.
			Log.w("WiFiUtility", "info=" + str);
			
			output.write(buf);
			// A single read with the same 1500 ms timeout as in sendStringCommand.
			count = input.read(receiveBuffer);	
			
			if (count > 0) {
				String mesg = "";
				for (int i = 0; i < count; i++) {
					mesg += (char) receiveBuffer[i];
				}
				Log.i("WiFiUtility", "mesg=" + mesg);
				
				// A reply was read, so the command counts as sent
				received = true;
				
				// Reply handling matches sendStringCommand: CRES+ with commandId at position 0,
				// the length field, the checksum, then storeRegisters.
				str = String.format("CRES+%04X", commandId);
				int datap = mesg.indexOf(str);

				if (datap == 0) {
					String sub = mesg.substring(str.length(), str.length() + 2);
					int dataLen = Integer.parseInt(sub, 16);
					int index = datap + str.length() + 2;

					int mesglen = dataLen + index;

					check = 0;
					for (int i = datap; i < mesglen; i++) { //Checksum check
						check += receiveBuffer[i];
					}

					if ((char) ((~check) & 0x7F) == ((char) receiveBuffer[mesglen])) {
						storeRegisters(commandId, regNumber, dataLen, count);
					}
				} 
			}
		} catch (Exception err) {
			Log.d("WiFiUtility", "Exception=" + err.getMessage());
		}	
		
		// True whenever any reply bytes arrived.
		return received;
	}	
	
	// -------------------------------------------------------------------------------
	public static boolean requestRegister(int slotNum, String cmdStr, int commandId, int regNumber, int count)
	{	
		InputStream input = null;
		OutputStream output = null;
		
		// Starts as false and turns true only once a reply has been read.
		boolean returnState = false;	//Failure state
		
		// A slot that is not active, or a null wifiSocket, returns false with nothing sent.
		if (!slot[slotNum].active) {
			return returnState;
		}
		
		if (wifiSocket == null) {
			return returnState;
		}
		
		try {
		    // If getting the streams fails, the trace is printed and the streams stay null, so the
		    // write below throws and the catch reconnects.
		    input = wifiSocket.getInputStream();
		    output = wifiSocket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try	{
	
			int count1 = 0;
			// count goes out as two hex digits, so it must be 0 to 255; 29 becomes "1D".
			String  str = String.format("%s%04X%04X%02X", cmdStr, commandId, regNumber, count);
			byte[] infoString = EncodingUtils.getAsciiBytes(str); //ASCII to byte
	
			for (int i = 0; i < infoString.length; i++) { //Checksum
				count1 += infoString[i];
			}
			
			str += ((char)((~count1) & 0x7F));
			str += "\r\n";
			byte[] buf = EncodingUtils.getAsciiBytes(str);
			
			Log.i("WiFiUtility", "Getinfo=" + str);
			
			// Send to the Ethernet Client
			output.write(buf);
	
			// Read the response from the server
			int readCount = input.read(receiveBuffer);
			
			Log.i("WiFiUtility", "Getinfo2=" + str);
			
			// A read of -1 (end of stream) or 0 returns false without reconnecting; a timeout
			// instead throws and reconnects.
			if (readCount <= 0) {
				Log.i("WiFiUtility", "Getinfo2 = Input read Error.");
				return returnState;
			}
			
			String mesg = "";
			for (int i = 0; i < readCount; i++) {
				mesg += (char) receiveBuffer[i];
			}
			
			// Success only means that some reply arrived; the caller is not told whether any
			// registers were stored.
			returnState = true;  //success state
			
			// Replies to a read request begin with RRES+ where command replies begin with CRES+.
			str = String.format("RRES+%04X", commandId); //Received packet check
			int datap = mesg.indexOf(str);

			// The prefix must open the buffer; a match found later in the text is ignored.
			if (datap == 0) {
				Log.i("WiFiUtility", "mesg=" + mesg);
				String sub = mesg.substring(str.length(), str.length() + 2);
				int dataLen = Integer.parseInt(sub, 16); //HEX to dec

				int index = datap + str.length() + 2;

				int mesglen = dataLen + index;
				count1 = 0;
				for (int i = datap; i < mesglen; i++) { //Get the checksum
					count1 += receiveBuffer[i];
				}
				
				// Store the registers only when the checksum matches
				if ((char) ((~count1) & 0x7F) == ((char) receiveBuffer[mesglen])) {
					// dataLen, the count of data characters, is passed as the register count, and
					// storeRegisters bounds its writes by readCount.
					storeRegisters(commandId, regNumber, dataLen, readCount);					
				}				
			}
			
		} catch (Exception err) {
			Log.d("WiFiUtility", "Exception=" + err.getMessage());
			
			//Socket reconnect
	    	closeSocket();
			// The new socket, or null if opening fails, becomes wifiSocket. Later polls in the
			// same round use it or stop at the null check.
			wifiSocket = openSocket(); 
		}		
		return returnState;
	}
	
	// -------------------------------------------------------------------------------
	public static boolean sendPendingCommand(AirStatus airInfo, InputStream input, OutputStream output)
	{
		// Holds the result of the last send made in this call, or false if nothing was sent.
		boolean state = false;
		byte[] buffer = new byte[1];
		byte[] buffer2 = new byte[2];
		
		// Per call, only the first set flag in this chain is sent, in index order; the Wi-Fi
		// string chain below runs on its own in the same call.
		if (airInfo.flags[0]) {
			Log.e("WiFiUtility", "pwr_stat = " + airInfo.sensorState.getBit4() + "," + deviceStatus.getBit4());			
			Log.e("WiFiUtility", "oper_mode = " + airInfo.sensorState.getByte5() + "," + deviceStatus.getByte5());
			
			// Power from getByte4 fills the high nibble and mode from getByte5 the low nibble,
			// mirroring the split of offset 0. Power 1 with mode 3 sends 0x13. Each value must
			// stay within 0 to 15 to keep to its nibble.
			buffer[0] = (byte)(airInfo.sensorState.getByte4() << 4 | airInfo.sensorState.getByte5());			
			// Each handled flag is cleared and commandSendCount set to 1 whatever the send
			// returns, so a flag does not survive a failed send.
			state = sendBytesCommand(19, input, output, "CMD+", 0x2000, 0x1001, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[0] = false;
			
		} else if (airInfo.flags[1]) {			
			buffer[0] = airInfo.sensorState.getByte6();			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x1002, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[1] = false;
		} else if (airInfo.flags[2]) {			
			buffer[0] = airInfo.sensorState.getByte7();			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x1004, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[2] = false;
			
		} else if (airInfo.flags[3]) {			
			// Fan high and low halves are packed the same way for 0x1006.
			buffer[0] = (byte)(airInfo.sensorState.getByte8() << 4 | airInfo.sensorState.getByte9());			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x1006, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[3] = false;
			
		} else if (airInfo.flags[4]) {			
			buffer[0] = airInfo.sensorState.getByte10();			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x1007, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[4] = false;
			
		} else if (airInfo.flags[5]) {			
			buffer[0] = airInfo.sensorState.getByte11();			
			// Flags 5 to 9 send sensorState bytes 11 to 15 to 0x1050 through 0x1054.
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x1050, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[5] = false;
			
		} else if (airInfo.flags[6]) {			
			buffer[0] = airInfo.sensorState.getByte12();			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x1051, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[6] = false;
			
		} else if (airInfo.flags[7]) {			
			buffer[0] = airInfo.sensorState.getByte13();			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x1052, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[7] = false;
			
		} else if (airInfo.flags[8]) {			
			buffer[0] = airInfo.sensorState.getByte14();			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x1053, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[8] = false;
			
		} else if (airInfo.flags[9]) {			
			buffer[0] = airInfo.sensorState.getByte15();			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x1054, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[9] = false;
			
		} else if (airInfo.flags[10]) {			
			// Flags 10 to 23 send sensorState bytes 17 to 30 to 0x1056 through 0x1063, and flag 24
			// sends byte 16 to 0x1055.
			buffer[0] = airInfo.sensorState.getByte17();			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x1056, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[10] = false;
			
		} else if (airInfo.flags[11]) {			
			buffer[0] = airInfo.sensorState.getByte18();			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x1057, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[11] = false;
			
		} else if (airInfo.flags[12]) {			
			buffer[0] = airInfo.sensorState.getByte19();			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x1058, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[12] = false;
			
		} else if (airInfo.flags[13]) {			
			buffer[0] = airInfo.sensorState.getByte20();			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x1059, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[13] = false;
			
		} else if (airInfo.flags[14]) {			
			buffer[0] = airInfo.sensorState.getByte21();			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x105A, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[14] = false;
			
		} else if (airInfo.flags[15]) {			
			buffer[0] = airInfo.sensorState.getByte22();			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x105B, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[15] = false;			

		} else if (airInfo.flags[16]) {			
			buffer[0] = airInfo.sensorState.getByte23();			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x105C, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[16] = false;		
			
		} else if (airInfo.flags[17]) {			
			buffer[0] = airInfo.sensorState.getByte24();			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x105D, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[17] = false;
			
		} else if (airInfo.flags[18]) {			
			buffer[0] = airInfo.sensorState.getByte25();			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x105E, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[18] = false;
			
		} else if (airInfo.flags[19]) {			
			buffer[0] = airInfo.sensorState.getByte26();			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x105F, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[19] = false;
			
		} else if (airInfo.flags[20]) {			
			buffer[0] = airInfo.sensorState.getByte27();			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x1060, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[20] = false;
			
		} else if (airInfo.flags[21]) {			
			buffer[0] = airInfo.sensorState.getByte28();			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x1061, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[21] = false;
			
		} else if (airInfo.flags[22]) {			
			buffer[0] = airInfo.sensorState.getByte29();			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x1062, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[22] = false;
			
		} else if (airInfo.flags[23]) {			
			buffer[0] = airInfo.sensorState.getByte30();			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x1063, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[23] = false;
			
		} else if (airInfo.flags[24]) {			
			buffer[0] = airInfo.sensorState.getByte16();			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x1055, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[24] = false;
			
		} else if (airInfo.flags[25]) {			
			buffer[0] = airInfo.sensorState.getByte42();			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x101F, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[25] = false;
			
		} else if (airInfo.flags[26]) {			
			// Two-byte values go high byte first: 300 (0x012C) sends 0x01 then 0x2C, which appear
			// as "012C".
			buffer2[0] = (byte)(airInfo.sensorState.getShort36() >> 8);
			buffer2[1] = (byte)(airInfo.sensorState.getShort36() & 0x00FF);
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x2003, buffer2);
			airInfo.commandSendCount = 1;
			airInfo.flags[26] = false;
			
		} else if (airInfo.flags[27]) {			
			buffer2[0] = (byte)(airInfo.sensorState.getShort38() >> 8);
			buffer2[1] = (byte)(airInfo.sensorState.getShort38() & 0x00FF);
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x2004, buffer2);
			airInfo.commandSendCount = 1;
			airInfo.flags[27] = false;
			
		} else if (airInfo.flags[28]) {			
			buffer2[0] = (byte)(airInfo.sensorState.getShort40() >> 8);
			buffer2[1] = (byte)(airInfo.sensorState.getShort40() & 0x00FF);
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x2005, buffer2);
			airInfo.commandSendCount = 1;
			airInfo.flags[28] = false;					
		} else if (airInfo.flags[32]) {			
			buffer[0] = airInfo.sensorState.getByte45();			
			state = sendBytesCommand(18, input, output, "CMD+", 0x2000, 0x1026, buffer);
			airInfo.commandSendCount = 1;
			airInfo.flags[32] = false;
			
		} else if (airInfo.flags[33]) {	
			// trim strips leading and trailing characters at or below space before the name goes
			// out as plain text.
			String str = new String(airInfo.modeSettings.getName()).trim();
			state = sendStringCommand(18, input, output, "CMD+", 0x2000, 0x3001, str);
			airInfo.commandSendCount = 1;
			airInfo.flags[33] = false;
			
		} 
		
		// Password takes priority over SSID, and at most one of them goes per call; network mode
		// is sent only when neither is pending.
		if (airInfo.routerPasswordChanged) {
			String str = new String(airInfo.errorState.getString64());			
			state = sendStringCommand(18, input, output, "CMD+", 0x2000, 0x3102, str);
			airInfo.commandSendCount = 1;
			airInfo.routerPasswordChanged = false;
		} else if (airInfo.routerSsidChanged) {	
			String str = new String(airInfo.errorState.getString32());
			state = sendStringCommand(18, input, output, "CMD+", 0x2000, 0x3101, str);
			airInfo.commandSendCount = 1;
			airInfo.routerSsidChanged = false;			
		} else {
			if (airInfo.networkModeChanged) {	
				String str = new String (airInfo.errorState.getString0());
				state = sendStringCommand(18, input, output, "CMD+", 0x2000, 0x3100, str);
				airInfo.commandSendCount = 1;
				airInfo.networkModeChanged = false;						
			}
			// multiCommandFlag is cleared only on this path, that is, when neither password nor
			// SSID was pending at this call.
			airInfo.multiCommandFlag = false;
		}
		
		return state;
	}
	
	public static void closeSocket()
	{
		Log.w("WiFiUtility", "Close Socket");
		// When wifiSocket is already null this only logs; otherwise wifiSocket ends as null
		// whether or not close throws.
		if(wifiSocket != null) {		   
            try {                
            	wifiSocket.close();
            	wifiSocket = null;
            	Log.w("WiFiUtility", "Socket is close");
            } catch (IOException ex) {
                Log.w("WiFiUtility", "Socket IOException");
                wifiSocket = null;
            } finally {
                wifiSocket = null;
            }
        }
	}
	
	// -------------------------------------------------------------------------------
	public static boolean syncWithDevice(AirStatus airInfo)
	{		
		InputStream input = null;
		OutputStream output = null;
		boolean multiCmd = false;
		
		try	{
		
			Log.d("WiFiUtility", "Create Client Socket.");
			// wifiSocket is usually null at this point, because the finally below closes it after
			// every round, so each round opens a new connection.
			if(wifiSocket == null) {
				wifiSocket = openSocket();			
			}
			
			// No connection: returns false without touching airInfo.
			if(wifiSocket == null) {
				return false;
			}
			
		    input = wifiSocket.getInputStream();
		    output = wifiSocket.getOutputStream();		    		    

			// Commands go out only after a status copy has set airInfoReceived, and only while
			// commandPending is set.
			if(airInfo.airInfoReceived && airInfo.commandPending) {	
				
				// multiCmd becomes true when any flag is set, and that skips the status poll below
				// for this round.
				for(int i=0; i < airInfo.flags.length; i++) {
					if(airInfo.flags[i]) {
						multiCmd = true;
					}
				}
				// sendPendingCommand runs once per flag index, set or not, and each call sends the
				// lowest set flag, so every set flag is sent within this loop. Each call can also
				// send one Wi-Fi string.
				for(int i=0; i < airInfo.flags.length; i++) {
					if(airInfo.flags[i]) {
						multiCmd = true;
					}	
					// A verb or Wi-Fi string given since pollStatus took the frame goes out with its own value.
					airInfo.sensorState.copyFrom(airInfo.sensorData);
					airInfo.errorState.copyFrom(airInfo.errorData);
					sendPendingCommand(airInfo, input, output);
				}				
			}
						
			// Polling runs when no flag was set, including rounds where only a Wi-Fi string was
			// pending or commands were held back.
			if (multiCmd == false) {
				// 29 registers from 0x1001 fill offsets 0 to 28. Each poll's result is ignored, so
				// one failing block does not stop the others.
				requestRegister(0, "REQ+", 0x2000, 0x1001, 29);
				
				requestRegister(1, "REQ+", 0x2000, 0x1050, 5);
				
				// Five two-byte registers from 0x2001 fill offsets 154 to 163.
				requestRegister(2, "REQ+", 0x2000, 0x2001, 5);
				
				// The name, password and serial (14 raw bytes each), then the module SSID and MAC
				// (32 each).
				requestRegister(3, "REQ+", 0x2000, 0x3001, 3);
				requestRegister(4, "REQ+", 0x2000, 0x3200, 2);
				
				requestRegister(5, "REQ+", 0x2000, 0x1055, 15);
				requestRegister(6, "REQ+", 0x2000, 0x1070, 2);
				// Registers 0x101E to 0x1023 fill offsets 29 to 34: the demand limit and the
				// indoor option, type, model and feature bytes.
				requestRegister(7, "REQ+", 0x2000, 0x101E, 6);
											
				// Each log block has 24 entries. The energy log at 0x7001 holds two-byte
				// registers, so its reply carries 96 hex characters, which still fits the
				// two-digit length.
				requestRegister(9, "REQ+", 0x2000, 0x4001, 24);
				requestRegister(10, "REQ+", 0x2000, 0x5001, 24);
				requestRegister(11, "REQ+", 0x2000, 0x6001, 24);
				requestRegister(12, "REQ+", 0x2000, 0x7001, 24);
				requestRegister(13, "REQ+", 0x2000, 0x8001, 24);
				
				// The four water registers fill offsets 704 to 707.
				requestRegister(14, "REQ+", 0x2000, 0x1024, 4);
			}

		} catch (Exception e) {
			// An exception here, for example from getting the streams, returns false, and the
			// finally still closes the socket.
			e.printStackTrace();
			return false;

		} finally {
			closeSocket();
		}
		
		// True means the round ran; it does not say whether any poll or command got a reply.
		return true;
	}
	

}
