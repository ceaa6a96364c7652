/*
 * Keeps one unit's AirStatus in step with the device over a short-lived TCP connection that
 * carries ASCII frames, each ending in a 7-bit checksum character. A Handler tick wakes the
 * background ServerEventLoop thread, which calls syncUnit. syncUnit opens a socket and does one of
 * two things: it sends the commands queued in AirStatus.flags, or it reads register blocks into
 * registerData. It then closes the socket, and applyToUnit copies registerData into the unit's
 * state objects. The public setters only edit AirStatus fields, raise a flag and call
 * sendCommandWithCallback; sendPendingCommands builds the wire frames during a sync pass. refresh
 * starts the loop and reset stops it, and both use the enabled field as a stop flag.
 */
package app.landenor.libs;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;

import org.apache.http.util.EncodingUtils;

import app.landenor.AirSystem.DataView;
import app.landenor.AirSystem.StringBlock;
import app.landenor.AirSystem.Waiter;

/**
 * Works on one AirStatus per instance. The register table and the slots array are static, so every
 * instance shares them; socket, registerData and receiveBuffer belong to each instance.
 */
public class AirTcpConnection extends PollingTimer
{
	/**
	 * Must run on a thread with a Looper, because the no-argument android.os.Handler binds to the
	 * constructing thread's Looper. The ending call to refresh starts the tick and the server
	 * thread right away.
	 */
	@SuppressLint("LongLogTag")
	public AirTcpConnection(AirStatus airStatus)
	{
		this.logTag = "AirControlTCPConnect";
		this.serverThread = null;
		// Only a starting value: refresh calls setAir, which sets it to 20 before the constructor
		// returns.
		this.syncPeriod = 60;
		this.handler2 = new android.os.Handler();
		this.tickMillis = 100;
		this.tickCount = 0;
		this.syncTimer = new Waiter();
		this.synced = false;
		// The tick runs on handler2's thread every tickMillis. It reposts itself while isStopped()
		// is false, and counts ticks to decide when to wake the server loop.
		this.tickTask = new Runnable() {
			public void run() {
				// Reposts before counting, so the tick keeps going even if the code below throws.
				// Once reset sets enabled, this run still counts but schedules no further run.
				if (!isStopped()) {
					AirTcpConnection.this.handler2.postDelayed(this, AirTcpConnection.this.tickMillis);
				}
				tickCount += 1;
				// With syncPeriod 20 and tickMillis 100, this wakes syncTimer every 20 ticks,
				// about every 2 seconds. That matches the loop's own wait limit of 20 * 100 = 2000
				// ms.
				if (tickCount >= syncPeriod)
				{
					tickCount = 0;
					syncTimer.wake();
					Log.i("AirControlTCPConnect", "Timer Event Sync." + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime()));
				}
			}
		};
		this.random = new Random();
		this.slotIndex0 = 0;
		this.slotIndex1 = 1;
		this.slotIndex2 = 2;
		this.slotIndex3 = 3;
		this.slotIndex4 = 4;
		this.slotIndex5 = 5;
		this.slotIndex6 = 6 ;
		this.slotIndex7 = 7;
		this.slotIndex8 = 8;
		this.slotIndex9 = 9;
		this.slotIndex10 = 10;
		this.slotIndex11 = 11;
		this.slotIndex12 = 12;
		this.slotIndex13 = 13;
		this.slotIndex14 = 14;
		this.slotIndex15 = 15;
		this.slotIndex16 = 16;
		this.slotIndex17 = 17;
		this.slotIndex18 = 18;
		this.slotIndex19 = 19;
		this.slotIndex20 = 20;
		this.slotIndex21 = 21;
		this.slotIndex22 = 22;
		this.slotIndex23 = 23;
		this.slotIndex24 = 24;
		this.slotIndex25 = 25;
		this.slotIndex26 = 26;
		this.slotIndex27 = 27;
		this.slotIndex28 = 28;
		this.slotIndex29 = 29;
		this.slotIndex30 = 30;
		this.slotIndex31 = 31;
		this.slotIndex32 = 32;
		this.slotIndex33 = 33;
		this.slotIndex34 = 34;
		this.slotIndex35 = 35;
		// Sized to the register table: the last entry sits at offset 712 with size 2, so 712 + 2 =
		// 714 bytes hold every register.
		this.registerData = new byte[714];
		// A single read per exchange fills this buffer, and the response parsers index straight
		// into it by character position.
		this.receiveBuffer = new byte[1024];
		this.socket = null;
		this.deviceState = new DataView();
		this.controlState = new StringBlock();
		this.connecting = false;
		this.errorCount = 0;
		this.status = airStatus;
		this.retryCount = 2;
		Log.w("AirControlTCPConnectStart", "IP = " + this.status.identity.ip);
		Log.w("AirControlTCPConnectStart", "Name = " + this.status.identity.name);
		Log.w("AirControlTCPConnectStart", "Serial = " + this.status.identity.serial);
		// refresh also calls setAir, which closes any socket and resets the status before the
		// first sync.
		refresh();
	}

	/**
	 * Copies length bytes from buffer at start, trims surrounding whitespace, and compares the
	 * result exactly with the expected serial. For example, a 14-byte field "AB123         "
	 * padded with spaces matches "AB123".
	 */
	private boolean checkSerial(String serial, byte[] buffer, int start, int length)
	{
		byte[] data = new byte[length];
		int j = 0;
		while (j < length)
		{
			data[j] = buffer[start + j];
			j += 1;
		}
		// The String(byte[]) constructor decodes with the platform default charset. trim drops
		// padding and control characters at both ends, so a space-padded serial field still
		// matches.
		String received = new String(data).trim();
		Log.i(this.status.identity.serial, "CheckSerial = " + received);
		if (received.equals(serial)) {
			return true;
		}
		return false;
	}

	/**
	 * Runs one sync pass for the given unit on the server thread. It returns null whatever the
	 * outcome, so the result is seen only through the unit's state and the synced field.
	 */
	private String syncUnit(AirStatus autoControlUnit)
	{
		// Snapshots the current sensor and error frames before pollStatus, so deviceState can be
		// logged next to the new sensorState when power or mode is sent.
		this.deviceState.copyFrom(autoControlUnit.sensorState);
		this.controlState.copyFrom(autoControlUnit.errorState);
		autoControlUnit.pollStatus();
		
		// Forces this bit to 1 both in the snapshot and in the live sensor frame, so each pass
		// sends that bit set.
		this.deviceState.setBit10_5((byte) 1);
		autoControlUnit.sensorState.setBit10_5((byte) 1);
		Log.e("AirControlTCPConnect", "AirControlTCPConnect.Sync Before");
		// applyToUnit and applyStatus run only when connectAndSync returns true, which covers both
		// a command pass and a read pass.
		if (connectAndSync())
		{
			applyToUnit(autoControlUnit);
			autoControlUnit.applyStatus();
			
			this.synced = true;
		}
		Log.e("AirControlTCPConnect", "AirControlTCPConnect.Sync After");
		return null;
	}

	/**
	 * Does one exchange cycle on a socket that is closed again in the finally block, so each pass
	 * reconnects. It returns false only when no socket can be opened or an exception escapes.
	 * Failed or rejected register queries still end in true.
	 */
	public boolean connectAndSync()
	{
		boolean retval = false;
		try
		{
			Log.d("AirControlTCPConnect", "Create Client Socket.");
			// A socket left open by queryRegister's reconnect is reused here; otherwise a new one
			// is opened.
			if (this.socket == null) {
				this.socket = openSocket();
			}
			// openSocket returns null on an unknown host or an I/O failure; the finally block
			// still runs closeSocket, which does nothing for a null socket.
			if (this.socket == null) {
				return retval;
			}
			InputStream serverIn = this.socket.getInputStream();
			OutputStream serverOut = this.socket.getOutputStream();
			boolean commandSend = false;
			// Commands go out only after applyToUnit has set airInfoReceived at least once and
			// AirStatus has marked a command as pending.
			if (this.status.airInfoReceived && this.status.commandPending)
			{
				for (int i = 0; i < this.status.flags.length; i++)
				{
					if (this.status.flags[i]) {
						commandSend = true;
					}
				}
				// Runs one pass per flag slot. Each sendPendingCommands call clears at most one
				// device flag, so this loop can drain as many queued commands as the flags array
				// has entries.
				for (int i = 0; i < this.status.flags.length; i++)
				{
					if (this.status.flags[i]) {
						commandSend = true;
					}
					// A verb or Wi-Fi string given since pollStatus took the frame goes out with its own value.
					this.status.sensorState.copyFrom(this.status.sensorData);
					this.status.errorState.copyFrom(this.status.errorData);
					sendPendingCommands(serverIn, serverOut);
				}
			}
			// On a pass with no commands, slot 15 reads register 12291, the table's serial field.
			// Only a reply whose serial matches identity.serial lets the other blocks be read. A
			// missing socket or inactive slot gives false and skips them too.
			if (!commandSend && queryRegister(15, "REQ+", 8192, 12291, 1))
			{
				// Each call asks for count registers starting at address. For example, 29 from
				// 4097 covers table entries 4097 to 4125. Slots whose ConnectionSlot is not active
				// are skipped inside queryRegister.
				queryRegister(0, "REQ+", 8192, 4097, 29);
				queryRegister(1, "REQ+", 8192, 4176, 5);
				queryRegister(2, "REQ+", 8192, 8193, 8);
				queryRegister(3, "REQ+", 8192, 12289, 3);
				queryRegister(4, "REQ+", 8192, 12800, 2);
				queryRegister(5, "REQ+", 8192, 4181, 15);
				queryRegister(6, "REQ+", 8192, 4208, 2);
				queryRegister(7, "REQ+", 8192, 4126, 6);
				queryRegister(9, "REQ+", 8192, 16385, 24);
				queryRegister(10, "REQ+", 8192, 20481, 24);
				queryRegister(11, "REQ+", 8192, 24577, 24);
				queryRegister(12, "REQ+", 8192, 28673, 24);
				queryRegister(13, "REQ+", 8192, 32769, 24);
				queryRegister(14, "REQ+", 8192, 4132, 4);
			}
		}
		catch (Exception ex2)
		{
			ex2.printStackTrace();
			return retval;
		}
		finally
		{
			// Runs on every exit path, including the early return for a null socket, so no
			// connection outlives a pass.
			closeSocket();
		}
		return true;
	}
	
	/**
	 * Returns the enabled field, which works here as a stop flag: refresh sets it false and reset
	 * sets it true.
	 */
	private synchronized boolean isStopped()
	{
		return this.enabled;
	}

	/**
	 * Each refresh replaces serverThread, so a loop started earlier sees false after its next wait
	 * and exits.
	 */
	private synchronized boolean isCurrentLoop()
	{
		return this.serverThread == Thread.currentThread();
	}
	
	/**
	 * Only value 1 sets bit 0 of mode slot 0; any other value clears it. The new byte goes into
	 * sensorData byte 4 and flag 0 queues it. For example, slot 0 = 0x02 and value 1 gives 0x03.
	 */
	@Override
	public void handleByte(byte value) {
		int i = 0xFF & this.status.modeSettings.getSlot0();
		if (value == 1) {
			i |= 0x1;
		}
		else {
			i &= 0xFFFFFFFE;
		}
		this.status.flags[0] = true;
		this.status.sensorData.setByte4((byte)i);
		this.status.sendCommandWithCallback(this);
	}

	/**
	 * Stores the new name in modeSettings, refreshes identity.name from it, and queues flag 33.
	 * sendPendingCommands later sends the trimmed name as text to register 12289.
	 */
	@Override
	public void handleBytes(byte data[]) {
		this.status.flags[33] = true;
		this.status.modeSettings.setName(data);
		this.status.identity.name = new String(this.status.modeSettings.getName()).trim();
		this.status.sendCommandWithCallback(this);
	}

	/**
	 * Same path as handleByte, but on bit 2 (0x04) of mode slot 0. For example, 0x07 with on false
	 * becomes 0x03, written to sensorData byte 4 under flag 0.
	 */
	@Override
	public void handleFlag(boolean on) {
		int i = 0xFF & this.status.modeSettings.getSlot0();
		if (on) {
			i |= 0x4;
		}
		else {
			i &= 0xFFFFFFFB;
		}
		this.status.flags[0]=true;
		this.status.sensorData.setByte4((byte)i);
		this.status.sendCommandWithCallback(this);
	}

	// Stores the register values of a response into registerData; the data starts after the 11-character header
	public void updateRegisters(int command, int address, int count, int receivedLen) {
		int pos = 11;
		// count is the response's data length in characters, not a register count. Each step looks
		// up the next address, and the pos guard stops copying at the data's end.
		for (int i = 0; i < count; i++) {
			try {
				// Addresses with no table entry give null and are skipped without moving pos, so
				// the data for the next known address is read from the same position.
				RegisterDef register = (RegisterDef) registersByAddress.get(address + i);
				if (register != null) {
					if (register.size != 1 && register.size != 2) {
						// Long registers arrive as raw bytes
						for (int k = 0; k < register.size && pos < receivedLen - 2 - 1; k++, pos++) {
							this.registerData[register.offset + k] = this.receiveBuffer[pos];
						}
					} else {
						// Byte and word registers arrive as two hex characters per byte
						for (int k = 0; k < register.size && pos < receivedLen - 2 - 1; k++, pos += 2) {
							// Two ASCII hex digits make one byte. For example, "1A" parses to 26;
							// the 0xff mask keeps values up to "FF" as one byte, which the cast
							// stores as -1.
							String hex = "" + (char) this.receiveBuffer[pos] + (char) this.receiveBuffer[pos + 1];
							this.registerData[register.offset + k] = (byte) (Integer.parseInt(hex, 16) & 0xff);
						}
					}
				}
			} catch (Exception ex) {
				Log.d("AirControlTCPConnect", "SetRegister Exception=" + ex.getMessage());
				break;
			}
		}
	}

	/**
	 * Sends value as raw text after the command and address, with no length field. It returns
	 * false only when the write or read fails or nothing is read. A reply that does not start with
	 * CRES+ or fails the checksum still returns true.
	 */
	public boolean exchangeText(int slot, InputStream sin, OutputStream sout, String prefix, int command, int address, String value) {
		boolean result = true;
		int resCheckSum = 0;
		String cres;
		int received;
		try {
			// Both numbers are four uppercase hex digits. For example, command 8192 and address
			// 12289 give "CMD+20003001" followed by the text.
			String request = String.format("%s%04X%04X", prefix, Integer.valueOf(command), Integer.valueOf(address)) + value;
			byte[] asciiBytes = EncodingUtils.getAsciiBytes(request);
			int checksum = 0;
			int i = 0;
			while (i < asciiBytes.length) {
				checksum += asciiBytes[i];
				i += 1;
			}
			// The checksum character is the inverted low 7 bits of the sum of all ASCII bytes. For
			// example, a byte sum of 764 has low bits 124, so the character is 127 - 124 = 3.
			String frame = request + (char)(~checksum & 0x7F) + "\r\n";
			byte[] request2 = EncodingUtils.getAsciiBytes(frame);
			// The value may be a password, so only the header is logged
			Log.w(this.status.identity.serial, "info=" + String.format("%s%04X%04X", prefix, Integer.valueOf(command), Integer.valueOf(address)));
			sout.write(request2);
			// One read call takes whatever has arrived. The socket's 2-second read timeout turns
			// silence into an exception, which this method reports as false.
			received = sin.read(this.receiveBuffer);
			if (received <= 0) {
				return false;
			}
			cres = "";
			for (int i2 = 0; i2 < received; i2 = i2 + 1) {
				cres = cres + (char) receiveBuffer[i2];
			}
			Log.i(this.status.identity.serial, "mesg=" + cres);
		} catch (Exception ex2) {
			Log.d("AirControlTCPConnect", "Exception=" + ex2.getMessage());
			return false;
		}
		try {
			String header = String.format("CRES+%04X", Integer.valueOf(command));
			int i = cres.indexOf(header);
			// indexOf must return 0, so the header has to open the reply; a header found later in
			// the text counts as no match.
			if (i == 0) {
				// The two characters after the header give the data length in hex. For example,
				// "0E" gives 14, so the checksum byte is expected at 9 + 0 + 2 + 14 = 25.
				int dataLen = Integer.parseInt(cres.substring(header.length(), header.length() + 2), 16);
				int cresEndPos = header.length() + i + 2 + dataLen;
				while (i < cresEndPos) {
					resCheckSum += this.receiveBuffer[i];
					i += 1;
				}
				// Sums bytes 0 to cresEndPos - 1 of the reply and compares them with the character
				// at cresEndPos. The registers are updated only on a match.
				if ((char)(~resCheckSum & 0x7F) == (char)this.receiveBuffer[cresEndPos]) {
					updateRegisters(command, address, dataLen, received);
					return result;
				}
			}
			return result;
		} catch (Exception ex2) {
			Log.d("AirControlTCPConnect", "Exception=" + ex2.getMessage());
		}
		return result;
	}

	/**
	 * Works like exchangeText, but the payload is each data byte written as two hex digits, and
	 * the full frame is logged.
	 */
	public boolean exchangeBytes(int slot, InputStream sin, OutputStream sout, String prefix, int command, int address, byte[] data) {
		boolean result = true;
		int resCheckSum = 0;
		String cres;
		int received;
		try {
			String request = String.format("%s%04X%04X", prefix, Integer.valueOf(command), Integer.valueOf(address));
			int i = 0;
			while (i < data.length) {
				// Formatter adds 256 to a negative Byte, so each byte takes exactly two digits.
				// For example, -1 becomes "FF" and 0x12 becomes "12".
				request += String.format("%02X", Byte.valueOf(data[i]));
				i += 1;
			}
			byte[] asciiBytes = EncodingUtils.getAsciiBytes(request);
			int checksum = 0;
			i = 0;
			while (i < asciiBytes.length) {
				checksum += asciiBytes[i];
				i += 1;
			}
			String frame = request + (char)(~checksum & 0x7F) + "\r\n";
			byte[] request2 = EncodingUtils.getAsciiBytes(frame);
			Log.w(this.status.identity.serial, "info=" + frame);
			sout.write(request2);
			received = sin.read(this.receiveBuffer);
			if (received <= 0) {
				return false;
			}
			cres = "";
			for (int i2 = 0; i2 < received; i2 = i2 + 1) {
				cres = cres + (char) receiveBuffer[i2];
			}
			Log.i(this.status.identity.serial, "mesg=" + cres);
		} catch (Exception ex2) {
			Log.d("AirControlTCPConnect", "Exception=" + ex2.getMessage());
			return false;
		}
		try {
			String header = String.format("CRES+%04X", Integer.valueOf(command));
			int i = cres.indexOf(header);
			if (i == 0) {
				int dataLen = Integer.parseInt(cres.substring(header.length(), header.length() + 2), 16);
				int cresEndPos = header.length() + i + 2 + dataLen;
				while (i < cresEndPos) {
					resCheckSum += this.receiveBuffer[i];
					i += 1;
				}
				if ((char)(~resCheckSum & 0x7F) == (char)this.receiveBuffer[cresEndPos]) {
					updateRegisters(command, address, dataLen, received);
					return result;
				}
			}
			return result;
		} catch (Exception ex2) {
			Log.d("AirControlTCPConnect", "Exception=" + ex2.getMessage());
		}
		return result;
	}

	/**
	 * Reads count registers starting at address over the current socket, and parses an RRES+ reply
	 * into registerData. On a read or parse exception it replaces the socket with a fresh one. A
	 * serial mismatch in slot 15 is the only parsed reply that returns false.
	 */
	public boolean queryRegister(int slot, String prefix, int command, int address, int count) {
		// The slot index picks a static ConnectionSlot shared by every instance, and an inactive
		// slot makes the query a no-op.
		if (!AirTcpConnection.slots[slot].active) {
			return false;
		}
		if (this.socket == null) {
			return false;
		}
		OutputStream serverOut;
		InputStream serverIn;
		try {
			serverIn = this.socket.getInputStream();
			serverOut = this.socket.getOutputStream();
			Log.i(this.status.identity.serial, this.socket.getInetAddress().getHostAddress() + " " +	this.socket.getReuseAddress());
		} catch (IOException ex) {
			ex.printStackTrace();
			serverIn = null;
			serverOut = null;
		}
		boolean result = true;
		String cres;
		int receivedLen;
		try {
			// For the serial check, slot 15 with 8192, 12291 and count 1 gives "REQ+2000300301".
			// The count is two hex digits, so values above 255 would take more characters.
			String request = String.format("%s%04X%04X%02X", prefix, command, address, count);
			byte[] asciiBytes = EncodingUtils.getAsciiBytes(request);
			int checksum = 0;
			int i = 0;
			while (i < asciiBytes.length) {
				checksum += asciiBytes[i];
				i += 1;
			}
			// For "REQ+2000300301" the byte sum is 275 + 194 + 198 + 97 = 764, so the checksum
			// character is 3 before the CRLF.
			String frame = request + (char)(~checksum & 0x7F) + "\r\n";
			byte[] request2 = EncodingUtils.getAsciiBytes(frame);
			Log.i(this.status.identity.serial, "Getinfo=" + frame);
			serverOut.write(request2);
			serverOut.flush();
			int sendPort = this.socket.getLocalPort();
			// The 2-second SoTimeout set in openSocket makes a silent device end this read with an
			// exception, which goes to the reconnect path below.
			receivedLen = serverIn.read(this.receiveBuffer);
			Log.i(this.status.identity.serial, "Getinfo2=" + frame);
			Log.i(this.status.identity.serial, "read_size=" + receivedLen);
			String hostAddress = this.socket.getInetAddress().getHostAddress();
			int receivePort = this.socket.getLocalPort();
			// Besides an empty read, the reply is rejected when the connected host differs from
			// identity.ip or the local port has changed since the write.
			if (receivedLen <= 0 || (!hostAddress.equals(this.status.identity.ip) || receivePort != sendPort)) {
				Log.i("AirControlTCPConnect", "Getinfo2 = Input read Error.");
				return false;
			}
			int j = 0;
			cres = "";
			while (j < receivedLen) {
				cres += (char)receiveBuffer[j];
				j += 1;
			}
		} catch (Exception ex2) {
			Log.d("AirControlTCPConnect", "Exception=" + ex2.getMessage());
			// Reopens at once, so the next queryRegister in the same pass uses the new connection;
			// connectAndSync's finally block closes it afterwards.
			closeSocket();
			socket = openSocket();
			return false;
		}
		try {
			String header = String.format("RRES+%04X", Integer.valueOf(command));
			int resCheckSum = 0;
			int i = cres.indexOf(header);
			// A reply that does not begin with "RRES+" and the command in hex returns true without
			// touching registerData.
			if (i != 0) {
				return result;
			}
			Log.i(this.status.identity.serial, "mesg=" + cres);
			// Same layout as a command reply: after the 9-character header, two hex digits give
			// the data length. Data starts at index 11, which is where updateRegisters and
			// checkSerial begin reading.
			int dataLen = Integer.parseInt(cres.substring(header.length(), header.length() + 2), 16);
			int cresEndPos = header.length() + i + 2 + dataLen;
			while (i < cresEndPos) {
				resCheckSum = resCheckSum + receiveBuffer[i];
				i += 1;
			}
			if ((char)(~resCheckSum & 0x7F) == (char)this.receiveBuffer[cresEndPos]) {
				// Slot 15 carries the serial check. Its data is compared with identity.serial
				// before registerData is updated, and a mismatch makes connectAndSync skip the
				// other blocks.
				if (slot == 15) {
					result = checkSerial(this.status.identity.serial, this.receiveBuffer, header.length() + 2, dataLen);
					if (!result) {
						return result;
					}
				}
				updateRegisters(command, address, dataLen, receivedLen);
				return result;
			}
			return result;
		} catch (Exception ex2) {
			Log.d("AirControlTCPConnect", "Exception=" + ex2.getMessage());
			closeSocket();
			socket = openSocket();
		}
		return result;
	}

	/**
	 * Sends at most one device command, picked by the first set flag in this chain's order, plus
	 * at most one network string. Each flag is cleared after its exchange whether or not the
	 * exchange succeeded. The return value comes from the last exchange run.
	 */
	public boolean sendPendingCommands(InputStream sin, OutputStream sout) {
		byte[] data = new byte[1];
		byte[] data2 = new byte[2];
		boolean result;
		// Flag 0 goes first, and flag 35 is checked before flags 26 to 34, so when several flags
		// are set the ones lower in the chain wait for later calls.
		if (this.status.flags[0]) {
			Log.e("AirControlTCPConnect", "pwr_stat = " + (int) this.status.sensorState.getByte4() + "," + (int) this.deviceState.getByte4());
			Log.e("AirControlTCPConnect", "oper_mode = " + (int) this.status.sensorState.getByte5() + "," + (int) this.deviceState.getByte5());
			// Packs byte 4 into the high nibble and byte 5 into the low nibble of register 4097.
			// For example, 1 and 2 give 0x12, sent as "12"; a byte 5 above 15 would spill into the
			// high nibble.
			data[0] = (byte) (this.status.sensorState.getByte4() << 4 | this.status.sensorState.getByte5());
			result = exchangeBytes(19, sin, sout, "CMD+", 8192, 4097, data);
			this.status.commandSendCount = 1;
			this.status.flags[0] = false;
		} else if (this.status.flags[1]) {
			data[0] = this.status.sensorState.getByte6();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4098, data);
			this.status.commandSendCount = 1;
			this.status.flags[1] = false;
		} else if (this.status.flags[2]) {
			data[0] = this.status.sensorState.getByte7();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4100, data);
			this.status.commandSendCount = 1;
			this.status.flags[2] = false;
		} else if (this.status.flags[3]) {
			// Uses the same nibble packing as flag 0: byte 8 high, byte 9 low, sent to register
			// 4102. For example, 3 and 1 give 0x31.
			data[0] = (byte) (this.status.sensorState.getByte8() << 4 | this.status.sensorState.getByte9());
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4102, data);
			this.status.commandSendCount = 1;
			this.status.flags[3] = false;
		} else if (this.status.flags[4]) {
			data[0] = this.status.sensorState.getByte10();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4103, data);
			this.status.commandSendCount = 1;
			this.status.flags[4] = false;
		} else if (this.status.flags[5]) {
			data[0] = this.status.sensorState.getByte11();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4176, data);
			this.status.commandSendCount = 1;
			this.status.flags[5] = false;
		} else if (this.status.flags[6]) {
			data[0] = this.status.sensorState.getByte12();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4177, data);
			this.status.commandSendCount = 1;
			this.status.flags[6] = false;
		} else if (this.status.flags[7]) {
			data[0] = this.status.sensorState.getByte13();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4178, data);
			this.status.commandSendCount = 1;
			this.status.flags[7] = false;
		} else if (this.status.flags[8]) {
			data[0] = this.status.sensorState.getByte14();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4179, data);
			this.status.commandSendCount = 1;
			this.status.flags[8] = false;
		} else if (this.status.flags[9]) {
			data[0] = this.status.sensorState.getByte15();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4180, data);
			this.status.commandSendCount = 1;
			this.status.flags[9] = false;
		} else if (this.status.flags[10]) {
			data[0] = this.status.sensorState.getByte17();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4182, data);
			this.status.commandSendCount = 1;
			this.status.flags[10] = false;
		} else if (this.status.flags[11]) {
			data[0] = this.status.sensorState.getByte18();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4183, data);
			this.status.commandSendCount = 1;
			this.status.flags[11] = false;
		} else if (this.status.flags[12]) {
			data[0] = this.status.sensorState.getByte19();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4184, data);
			this.status.commandSendCount = 1;
			this.status.flags[12] = false;
		} else if (this.status.flags[13]) {
			data[0] = this.status.sensorState.getByte20();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4185, data);
			this.status.commandSendCount = 1;
			this.status.flags[13] = false;
		} else if (this.status.flags[14]) {
			data[0] = this.status.sensorState.getByte21();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4186, data);
			this.status.commandSendCount = 1;
			this.status.flags[14] = false;
		} else if (this.status.flags[15]) {
			data[0] = this.status.sensorState.getByte22();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4187, data);
			this.status.commandSendCount = 1;
			this.status.flags[15] = false;
		} else if (this.status.flags[16]) {
			data[0] = this.status.sensorState.getByte23();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4188, data);
			this.status.commandSendCount = 1;
			this.status.flags[16] = false;
		} else if (this.status.flags[17]) {
			data[0] = this.status.sensorState.getByte24();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4189, data);
			this.status.commandSendCount = 1;
			this.status.flags[17] = false;
		} else if (this.status.flags[18]) {
			data[0] = this.status.sensorState.getByte25();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4190, data);
			this.status.commandSendCount = 1;
			this.status.flags[18] = false;
		} else if (this.status.flags[19]) {
			data[0] = this.status.sensorState.getByte26();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4191, data);
			this.status.commandSendCount = 1;
			this.status.flags[19] = false;
		} else if (this.status.flags[20]) {
			data[0] = this.status.sensorState.getByte27();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4192, data);
			this.status.commandSendCount = 1;
			this.status.flags[20] = false;
		} else if (this.status.flags[21]) {
			data[0] = this.status.sensorState.getByte28();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4193, data);
			this.status.commandSendCount = 1;
			this.status.flags[21] = false;
		} else if (this.status.flags[22]) {
			data[0] = this.status.sensorState.getByte29();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4194, data);
			this.status.commandSendCount = 1;
			this.status.flags[22] = false;
		} else if (this.status.flags[23]) {
			data[0] = this.status.sensorState.getByte30();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4195, data);
			this.status.commandSendCount = 1;
			this.status.flags[23] = false;
		} else if (this.status.flags[24]) {
			data[0] = this.status.sensorState.getByte16();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4181, data);
			this.status.commandSendCount = 1;
			this.status.flags[24] = false;
		} else if (this.status.flags[25]) {
			data[0] = this.status.sensorState.getByte42();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4127, data);
			this.status.commandSendCount = 1;
			this.status.flags[25] = false;
		} else if (this.status.flags[35]) {
			data[0] = this.status.sensorState.getByte46();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4128, data);
			this.status.commandSendCount = 1;
			this.status.flags[35] = false;
		} else if (this.status.flags[26]) {
			// The short is split big-endian. For example, 300 = 0x012C gives {0x01, 0x2C}, sent as
			// "012C" to register 8195.
			data2[0] = (byte) (this.status.sensorState.getShort36() >> 8);
			data2[1] = (byte) (this.status.sensorState.getShort36() & 0xff);
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 8195, data2);
			this.status.commandSendCount = 1;
			this.status.flags[26] = false;
		} else if (this.status.flags[27]) {
			data2[0] = (byte) (this.status.sensorState.getShort38() >> 8);
			data2[1] = (byte) (this.status.sensorState.getShort38() & 0xff);
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 8196, data2);
			this.status.commandSendCount = 1;
			this.status.flags[27] = false;
		} else if (this.status.flags[28]) {
			data2[0] = (byte) (this.status.sensorState.getShort40() >> 8);
			data2[1] = (byte) (this.status.sensorState.getShort40() & 0xff);
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 8197, data2);
			this.status.commandSendCount = 1;
			this.status.flags[28] = false;
		} else if (this.status.flags[32]) {
			data[0] = this.status.sensorState.getByte45();
			result = exchangeBytes(18, sin, sout, "CMD+", 8192, 4134, data);
			this.status.commandSendCount = 1;
			this.status.flags[32] = false;
		} else if (this.status.flags[33]) {
			// The trimmed name is sent as plain text, not hex, to register 12289, using the bytes
			// that handleBytes stored.
			result = exchangeText(18, sin, sout, "CMD+", 8192, 12289, new String(this.status.modeSettings.getName()).trim());
			this.status.commandSendCount = 1;
			this.status.flags[33] = false;
		} else if (this.status.flags[34]) {
			// Like flag 33, but for the stored key, sent as text to register 12290.
			result = exchangeText(18, sin, sout, "CMD+", 8192, 12290, new String(this.status.modeSettings.getKey()).trim());
			this.status.commandSendCount = 1;
			this.status.flags[34] = false;
		} else {
			// With no device flag set the result is false, but a network string sent below
			// replaces it.
			result = false;
		}
		// Router password, then SSID, then network mode: only the first changed one is sent per
		// call. The strings come from errorState, which connectAndSync has just copied from
		// errorData.
		if (this.status.routerPasswordChanged) {
			result = exchangeText(18, sin, sout, "CMD+", 8192, 12546, new String(this.status.errorState.getString64()));
			this.status.commandSendCount = 1;
			this.status.routerPasswordChanged = false;
		} else if (this.status.routerSsidChanged) {
			result = exchangeText(18, sin, sout, "CMD+", 8192, 12545, new String(this.status.errorState.getString32()));
			this.status.commandSendCount = 1;
			this.status.routerSsidChanged = false;
		} else {
			if (this.status.networkModeChanged) {
				result = exchangeText(18, sin, sout, "CMD+", 8192, 12544, new String(this.status.errorState.getString0()));
				this.status.commandSendCount = 1;
				this.status.networkModeChanged = false;
			}
			// Cleared only when neither router string was sent on this call, including calls where
			// nothing was sent at all.
			this.status.multiCommandFlag = false;
		}
		return result;
	}

	/**
	 * Copies raw register bytes from registerData into modeState, timerState and commonState,
	 * using offsets from the register table. It then calls syncCommandFrame on the unit and marks
	 * airInfoReceived, which lets connectAndSync send commands from then on.
	 */
	public void applyToUnit(AirStatus autoControlUnit) {
		// Splits the 4097 register back into the two values that flag 0 packs. For example, 0x12
		// gives slot 0 = 1 and slot 1 = 2.
		autoControlUnit.modeState.setSlot0((byte) (this.registerData[0] >> 4));
		autoControlUnit.modeState.setSlot1((byte) (this.registerData[0] & 0xF));
		autoControlUnit.modeState.setSlot2(this.registerData[1]);
		autoControlUnit.modeState.setSlot3(this.registerData[2]);
		autoControlUnit.modeState.setSlot4(this.registerData[3]);
		autoControlUnit.modeState.setSlot5(this.registerData[4]);
		autoControlUnit.modeState.setSlot6((byte) (this.registerData[5] >> 4));
		autoControlUnit.modeState.setSlot7((byte) (this.registerData[5] & 0xF));
		autoControlUnit.modeState.setSlot8(this.registerData[6]);
		autoControlUnit.modeState.setSlot9((byte) 0);
		autoControlUnit.modeState.setSlot10((byte) 0);
		autoControlUnit.modeState.setSlot11((byte) 0);
		autoControlUnit.modeState.setSlot12((byte) 0);
		autoControlUnit.modeState.setSlot13((byte) this.registerData[29]);
		autoControlUnit.modeState.setSlot14((byte) 0);
		autoControlUnit.modeState.setSlot15(this.registerData[7]);
		autoControlUnit.modeState.setSlot16(this.registerData[8]);
		autoControlUnit.modeState.setSlot17(this.registerData[9]);
		// Word fields are built big-endian from two adjacent table bytes. For example, 0x01 at
		// offset 156 and 0x2C at offset 157 give 300.
		autoControlUnit.modeState.setWord18((short) (((this.registerData[156] & 0x000000FF) << 8) | (this.registerData[157] & 0x000000FF)));
		autoControlUnit.modeState.setWord20((short) (registerData[10] & 0xFF));
		autoControlUnit.modeState.setWord22((short) (registerData[11] & 0xFF));
		autoControlUnit.modeState.setSlot24(this.registerData[12]);
		autoControlUnit.modeState.setSlot25((byte) 0);
		autoControlUnit.modeState.setSlot26(this.registerData[706]);
		autoControlUnit.modeState.setSlot27(this.registerData[707]);
		autoControlUnit.modeState.setWord28((short) (((registerData[162] & 0x000000FF) << 8) | (registerData[163] & 0x000000FF)));
		autoControlUnit.modeState.setWord30((short) (((this.registerData[158] & 0x000000FF) << 8) | (this.registerData[159] & 0x000000FF)));
		autoControlUnit.modeState.setWord32((short) (((this.registerData[160] & 0x000000FF) << 8) | (this.registerData[161] & 0x000000FF)));
		// Copies the first 13 bytes of each 14-byte text register into modeState.data: the table's
		// serial (offset 242), name (214) and password (228) fields, placed at 34, 48 and 62.
		for (int i = 0; i < 13; i++)
		{
			autoControlUnit.modeState.data[(i + 34)] = ((byte)this.registerData[(i + 242)]);
		}
		for (int i = 0; i < 13; i++)
		{
			autoControlUnit.modeState.data[(i + 48)] = ((byte)this.registerData[(i + 214)]);
		}
		for (int i = 0; i < 13; i++)
		{
			autoControlUnit.modeState.data[(i + 62)] = ((byte)this.registerData[(i + 228)]);
		}
		// Offset 29 is copied here and also into slot 13 above and timer slot 28 below.
		autoControlUnit.modeState.setSlot76(this.registerData[29]);
		autoControlUnit.modeState.setSlot77((byte) this.registerData[30]);
		autoControlUnit.modeState.setSlot78(this.registerData[31]);
		autoControlUnit.modeState.setSlot79(this.registerData[32]);
		autoControlUnit.modeState.setSlot80(this.registerData[33]);
		autoControlUnit.modeState.setSlot81(this.registerData[34]);
		autoControlUnit.modeState.setWord82((short) (((this.registerData[164] & 0x000000FF) << 8) | (this.registerData[165] & 0x000000FF)));
		autoControlUnit.modeState.setWord84((short) (((this.registerData[708] & 0x000000FF) << 8) | (this.registerData[709] & 0x000000FF)));
		autoControlUnit.modeState.setWord86((short) (((this.registerData[710] & 0x000000FF) << 8) | (this.registerData[711] & 0x000000FF)));
		autoControlUnit.modeState.setWord88((short) (((this.registerData[712] & 0x000000FF) << 8) | (this.registerData[713] & 0x000000FF)));
		// timerState takes mostly single bytes from offsets 13 to 39. Some slots are written as 0
		// and some are split into nibbles.
		autoControlUnit.timerState.setSlot0(this.registerData[13]);
		autoControlUnit.timerState.setSlot1(this.registerData[14]);
		autoControlUnit.timerState.setSlot2(this.registerData[15]);
		autoControlUnit.timerState.setSlot3(this.registerData[16]);
		autoControlUnit.timerState.setSlot4(this.registerData[17]);
		autoControlUnit.timerState.setSlot5(this.registerData[18]);
		autoControlUnit.timerState.setSlot6((byte) 0);
		autoControlUnit.timerState.setSlot7(this.registerData[704]);
		autoControlUnit.timerState.setSlot8(this.registerData[705]);
		autoControlUnit.timerState.setSlot9(this.registerData[19]);
		autoControlUnit.timerState.setWord10((short) (this.registerData[20] & 0xFF));
		autoControlUnit.timerState.setSlot12((byte) (this.registerData[21] >> 4));
		autoControlUnit.timerState.setSlot13((byte) (this.registerData[21] & 0xF));
		autoControlUnit.timerState.setWord14((short) (this.registerData[22] & 0xFF));
		autoControlUnit.timerState.setSlot16(this.registerData[23]);
		autoControlUnit.timerState.setSlot17(this.registerData[24]);
		// These single bytes are widened by sign, so a stored 0xFF becomes -1; words 10 and 14
		// mask with 0xFF and become 255.
		autoControlUnit.timerState.setWord18((short) this.registerData[25]);
		autoControlUnit.timerState.setWord20((short) this.registerData[26]);
		autoControlUnit.timerState.setSlot22(this.registerData[27]);
		autoControlUnit.timerState.setSlot23((byte) 0);
		autoControlUnit.timerState.setSlot24(this.registerData[28]);
		autoControlUnit.timerState.setSlot25((byte) 0);
		// The two bytes at offset 154 also go into commonState short 22 below.
		autoControlUnit.timerState.setWord26((short) (((this.registerData[154] & 0x000000FF) << 8) | (this.registerData[155] & 0x000000FF)));
		autoControlUnit.timerState.setSlot28(this.registerData[29]);
		autoControlUnit.timerState.setSlot29(this.registerData[35]);
		autoControlUnit.timerState.setSlot30(this.registerData[36]);
		autoControlUnit.timerState.setSlot31(this.registerData[37]);
		autoControlUnit.timerState.setSlot32(this.registerData[38]);
		autoControlUnit.timerState.setSlot33(this.registerData[39]);
		// commonState bytes 0 to 15 copy offsets 40 to 55 one to one.
		autoControlUnit.commonState.setByte0(this.registerData[40]);
		autoControlUnit.commonState.setByte1(this.registerData[41]);
		autoControlUnit.commonState.setByte2(this.registerData[42]);
		autoControlUnit.commonState.setByte3(this.registerData[43]);
		autoControlUnit.commonState.setByte4(this.registerData[44]);
		autoControlUnit.commonState.setByte5(this.registerData[45]);
		autoControlUnit.commonState.setByte6(this.registerData[46]);
		autoControlUnit.commonState.setByte7(this.registerData[47]);
		autoControlUnit.commonState.setByte8(this.registerData[48]);
		autoControlUnit.commonState.setByte9(this.registerData[49]);
		autoControlUnit.commonState.setByte10(this.registerData[50]);
		autoControlUnit.commonState.setByte11(this.registerData[51]);
		autoControlUnit.commonState.setByte12(this.registerData[52]);
		autoControlUnit.commonState.setByte13(this.registerData[53]);
		autoControlUnit.commonState.setByte14(this.registerData[54]);
		autoControlUnit.commonState.setByte15(this.registerData[55]);
		// Offsets 57, 81, 105 and 129 are the first entries of the four 24-entry one-byte log
		// series in the table.
		autoControlUnit.commonState.setByte16(this.registerData[57]);
		autoControlUnit.commonState.setByte17(this.registerData[81]);
		autoControlUnit.commonState.setByte18(this.registerData[105]);
		autoControlUnit.commonState.setByte19(this.registerData[129]);
		autoControlUnit.commonState.setShort20((short) this.registerData[166]);
		autoControlUnit.commonState.setShort22((short) (((this.registerData[154] & 0x000000FF) << 8) | (this.registerData[155] & 0x000000FF)));
		for (int i=0; i < 6; i++) {
			autoControlUnit.commonState.bytes[i + 24] = (byte) 0;
		}
		// Takes the 32 bytes at offset 640 (table entry 12800) into commonState bytes 30 to 61.
		// The zero loops around it clear bytes 24 to 29 and 62 to 63.
		for (int i=0; i < 32; i++) {
			autoControlUnit.commonState.bytes[i + 30] = (byte) this.registerData[i + 640];
		}
		for (int i=0; i < 2; i++) {
			autoControlUnit.commonState.bytes[i + 62] = (byte) 0;
		}
		// airInfoReceived is set last, after every state field has been filled.
		autoControlUnit.syncCommandFrame();
		autoControlUnit.airInfoReceived = true;
	}

	/**
	 * Synchronized and idempotent: the field ends up null whether close succeeds, throws or there
	 * was no socket.
	 */
	public synchronized void closeSocket()
	{
		Log.w("AirControlTCPConnect","Close Socket");
		if (this.socket != null){
			try{
				this.socket.close();
				this.socket = null;
				Log.w("AirControlTCPConnect","Socket is close");
			}catch (IOException ex){
				Log.w("AirControlTCPConnect","Socket IOException");
				this.socket = null;
			}finally{
				this.socket = null;
			}
		}
	}

	/**
	 * Connects to identity.ip on the port from AppState, with keep-alive on. It returns null
	 * instead of throwing when the host is unknown or the connection fails.
	 */
	public Socket openSocket() {
		Socket sock = null;
		String message;
		try
		{
			Log.i(this.status.identity.serial, "Socket connect : " + this.status.identity.ip + ":" + app.landenor.landenor_denki_air_con.AppState.getPort());
			InetSocketAddress addr = new InetSocketAddress(this.status.identity.ip,
					app.landenor.landenor_denki_air_con.AppState.getPort());
			sock = new Socket();
			sock.setKeepAlive(true);
			// Both limits are 2000 ms: connect gives up after 2 s, and each later read throws
			// after 2 s without data.
			sock.setSoTimeout(2000);
			sock.connect(addr, 2000);
			return sock;
		}
		catch (UnknownHostException ex2)
		{
			message = ex2.getMessage();
		}
		catch (IOException ex2)
		{
			message = ex2.getMessage();
		}
		Log.w("AirControlTCPConnect", message);
		sock = null;
		return sock;
	}

	/**
	 * Restarts the sync machinery: it clears the stop flag, restarts the tick, and starts a new
	 * server thread named after the serial. An older loop then exits through isCurrentLoop.
	 */
	@Override
	public synchronized void refresh()
	{
		try
		{
			this.enabled = false;
			// Removes any pending tick before posting a new one, so repeated refresh calls do not
			// stack several ticks.
			this.handler2.removeCallbacks(this.tickTask);
			this.handler2.postDelayed(this.tickTask, this.tickMillis);
			this.serverThread = new Thread(new ServerEventLoop(), this.status.identity.serial);
			this.serverThread.start();
	
	        Log.i("AirControlTCPConnect", "Service started");
		}
		catch (Exception ex)
		{
			Log.e("AirControlTCPConnect", "Start Service error=" + ex.getMessage());
		}
    	// Runs even if starting the thread failed, so the socket is closed and syncPeriod is reset
    	// to 20 either way.
    	setAir();
	}

	/**
	 * Queues flag 1 with the byte in sensorData byte 6, which sendPendingCommands sends to
	 * register 4098.
	 */
	@Override
	public void receiveByte(byte value) {
		this.status.flags[1] = true;
		this.status.sensorData.setByte6(value);
		this.status.sendCommandWithCallback(this);
	}

	/**
	 * Sets or clears bits 0 and 1 (0x03) of mode slot 8 together and queues it under flag 4. For
	 * example, 0x80 with on true becomes 0x83.
	 */
	@Override
	public void receiveFlag(boolean on) {
		int i = 0xFF & this.status.modeSettings.getSlot8();
		if (on) {
			i |= 0x3;
		}
		else {
			i &= 0xFFFFFFFC;
		}
		this.status.flags[4]=true;
		this.status.sensorData.setByte10((byte)(i & 0xff));
		this.status.sendCommandWithCallback(this);
	}

	/**
	 * Sets the stop flag, waits up to 100 ms for the server thread, then closes the socket. A
	 * thread still waiting on syncTimer may finish later; it returns on its next check.
	 */
	@Override
	public synchronized void reset() {
		try
		{
			this.enabled = true;
			if (this.serverThread != null) {
				// The join is bounded, so reset cannot block for long while the loop waits up to
				// syncPeriod * tickMillis.
				this.serverThread.join(100L);
			}
			closeSocket();
			this.serverThread = null;
		}
		catch (Exception ex)
		{
			Log.e("AirControlTCPConnect", "Stop Service error=" + ex.getMessage());
		}
	}

	/**
	 * Shares flag 0 with the bit setters on byte 4; this value ends up in the low nibble of the
	 * 4097 byte.
	 */
	@Override
	public void sendByte( byte value) {
		this.status.flags[0] = true;
		this.status.sensorData.setByte5(value);
		this.status.sendCommandWithCallback(this);
	}

	/**
	 * Like receiveFlag on mode slot 8, but only bit 0 (0x01).
	 */
	@Override
	public void sendFlag(boolean on) {
		int i = 0xFF & this.status.modeSettings.getSlot8();
		if (on) {
			i |= 0x1;
		}
		else {
			i &= 0xFFFFFFFE;
		}
		this.status.flags[4]=true;
		this.status.sensorData.setByte10((byte)(i & 0xff));
		this.status.sendCommandWithCallback(this);
	}

	/**
	 * Stores the key in modeSettings and queues flag 34; it is sent as text to register 12290.
	 */
	@Override
	public void sendBytes(byte[] data) {
		this.status.flags[34] = true;
		this.status.modeSettings.setKey(data);
		this.status.sendCommandWithCallback(this);
	}

	/**
	 * Closes any open socket, sets the loop period to 20 ticks (2 seconds at 100 ms per tick), and
	 * resets the status.
	 */
	public void setAir() {
		closeSocket();
		Log.e("AirControlTCPConnect", "SetAir");
		if (this.status != null){
			this.syncPeriod = 20;
			this.status.reset();
			Log.e("AirControlTCPConnect", "InitCommunication");
		}
	}

	/**
	 * Sets bit 0 of mode slot 78, then clears bits 1 to 3 with 0xF1 before queuing flag 35. For
	 * example, 0x0E with on true gives 0x0F, which becomes 0x01.
	 */
	@Override
	public void setActive(boolean on) {
		int i = 0xFF & this.status.modeSettings.getSlot78();
		if (on) {
			i |= 0x1;
		} 
		else {
			i &= 0xFFFFFFFE;
		}
		this.status.sensorData.setByte46((byte)(i & 0xff & 0xF1));
		this.status.flags[35]=true;
		this.status.sendCommandWithCallback(this);
	}

	/**
	 * Reads bit 1 of mode slot 0, the bit that storeFlag writes.
	 */
	@Override
	public boolean isActive() {
		return (this.status.modeSettings.getSlot0() >> 1 & 0x1) == 1;
	}

	/**
	 * Toggles bit 6 (0x40) of mode slot 77 into sensorData byte 42 and queues flag 25, sent to
	 * register 4127.
	 */
	@Override
	public void setEnabled(boolean on) {
		int i = 0xFF & this.status.modeSettings.getSlot77();
		if (on) {
			i |= 0x40;
		} 
		else {
			i &= 0xFFFFFFBF;
		}
		this.status.flags[25]=true;
		this.status.sensorData.setByte42((byte)(i & 0xff));
		this.status.sendCommandWithCallback(this);
	}

	/**
	 * The shift binds tighter than the masks, so this is bit 4 of sensorData byte 42. isConnected,
	 * isBusy and isLocked read bits 5, 7 and 6 of the same byte.
	 */
	@Override
	public boolean isEnabled() {
		return (0xFF & this.status.sensorData.getByte42() >> 4 & 0x1) == 1;
	}

	/**
	 * Sends two bytes: slot 77 masked with 0x4F, which clears bits 4, 5 and 7, and slot 78 with
	 * bit 1 changed and bit 0 cleared. For example, slot 77 = 0xFF gives 0x4F, and slot 78 = 0x01
	 * with on true gives 0x02.
	 */
	@Override
	public void setConnected(boolean on) {
		int i = 0xFF & this.status.modeSettings.getSlot78();
		if (on) {
			i |= 0x2;
		} 
		else {
			i &= 0xFFFFFFFD;
		}
		this.status.flags[25]=true;
		this.status.flags[35]=true;
		this.status.sensorData.setByte42((byte)(this.status.modeSettings.getSlot77() & 0xFF & 0x4F));
		this.status.sensorData.setByte46((byte)(i & 0xFF & 0xFE));
		this.status.sendCommandWithCallback(this);
	}

	@Override
	public boolean isConnected() {
		return (0xFF & this.status.sensorData.getByte42() >> 5 & 0x1) == 1;
	}

	/**
	 * Same two-register update as setConnected, but on bit 2 (0x04) of mode slot 78.
	 */
	@Override
	public void setBusy(boolean on) {
		int i = 0xFF & this.status.modeSettings.getSlot78();
		if (on) {
			i |= 0x4;
		} 
		else {
			i &= 0xFFFFFFFB;
		}
		this.status.flags[25]=true;
		this.status.flags[35]=true;
		this.status.sensorData.setByte42((byte)(this.status.modeSettings.getSlot77() & 0xFF & 0x4F));
		this.status.sensorData.setByte46((byte)(i & 0xFF & 0xFE));
		this.status.sendCommandWithCallback(this);
	}

	@Override
	public boolean isBusy() {
		return (0xFF & this.status.sensorData.getByte42() >> 7 & 0x1) == 1;
	}

	/**
	 * Same two-register update as setConnected, but on bit 3 (0x08) of mode slot 78.
	 */
	@Override
	public void setOpen(boolean on) {
		int i = 0xFF & this.status.modeSettings.getSlot78();
		if (on) {
			i |= 0x8;
		} 
		else {
			i &= 0xFFFFFFF7;
		}
		this.status.flags[25]=true;
		this.status.flags[35]=true;
		this.status.sensorData.setByte42((byte)(0xFF & this.status.modeSettings.getSlot77() & 0x4F));
		this.status.sensorData.setByte46((byte)(i & 0xFF & 0xFE));
		this.status.sendCommandWithCallback(this);
	}

	@Override
	public boolean isOpen() {
		// Bit 0 of sensorData byte 46. The state checks that follow read bits 1, 2 and 3 of the
		// same byte.
		return (0xFF & this.status.sensorData.getByte46() >> 0 & 0x1) == 1;
	}

	/**
	 * Sets or clears bit 7 of mode slot 8 and queues flag 4. isOnline reads that same slot 8 bit.
	 */
	@Override
	public void setLocked(boolean on) {
		int i = 0xFF & this.status.modeSettings.getSlot8();
		if (on) {
			i |= 0x80;
		} 
		else {
			i &= 0xFFFFFF7F;
		}
		this.status.flags[4]=true;
		this.status.sensorData.setByte10((byte) (i & 0xff));
		this.status.sendCommandWithCallback(this);
	}

	@Override
	public boolean isLocked() {
		return (0xFF & this.status.sensorData.getByte42() >> 6 & 0x1) == 1;
	}

	@Override
	public boolean hasError() {
		return (0xFF & this.status.sensorData.getByte46() >> 1 & 0x1) == 1;
	}

	@Override
	public boolean hasWarning() {
		return (0xFF & this.status.sensorData.getByte46() >> 2 & 0x1) == 1;
	}

	@Override
	public boolean hasPower() {
		return (0xFF & this.status.sensorData.getByte46() >> 3 & 0x1) == 1;
	}
	
	@Override
	public boolean isOnline() {
		// Unlike most getters here, this one reads modeSettings slot 8, not sensorData.
		return (0xFF & this.status.modeSettings.getSlot8() >> 7 & 0x1) == 1;
	}

	/**
	 * Shares flag 3 with readByte: this byte is the high nibble of the 4102 value and readByte's
	 * is the low nibble.
	 */
	@Override
	public void writeByte(byte value) {
		this.status.flags[3] = true;
		this.status.sensorData.setByte8(value);
		this.status.sendCommandWithCallback(this);
	}

	/**
	 * Toggles bit 4 (0x10) of slot 77 into byte 42 and resends slot 78 with bits 1 to 3 cleared.
	 * Both flags 25 and 35 are raised.
	 */
	@Override
	public void writeFlag(boolean on) {
		byte i = this.status.modeSettings.getSlot77();
		if (on) {
		i = (byte) (0x10 | i);
		} else {
		i = (byte) (i & 0xFFFFFFEF);
		}
		this.status.sensorData.setByte42((byte)(i));
		this.status.sensorData.setByte46((byte)(this.status.modeSettings.getSlot78() & 0xF1));
		this.status.flags[25]=true;
		this.status.flags[35]=true;
		this.status.sendCommandWithCallback(this);
	}

	@Override
	public void readByte(byte value) {
		this.status.flags[3] = true;
		this.status.sensorData.setByte9(value);
		this.status.sendCommandWithCallback(this);
	}

	/**
	 * Same as writeFlag, but on bit 5 (0x20) of slot 77.
	 */
	@Override
	public void readFlag(boolean on) {
		byte i = this.status.modeSettings.getSlot77();
		if (on) {
		i = (byte)(0x20 | i);
		} else {
		i = (byte)(i & 0xFFFFFFDF);
		}
		this.status.sensorData.setByte42((byte)(i));
		this.status.sensorData.setByte46((byte)(this.status.modeSettings.getSlot78() & 0xF1));
		this.status.flags[25]=true;
		this.status.flags[35]=true;
		this.status.sendCommandWithCallback(this);
	}

	@Override
	public void setMuted(boolean on) {
		// The byte is sign-extended to int. Setting bit 7 or masking with 0x7F gives the right low
		// byte, and the cast below keeps only that byte.
		int i = this.status.modeSettings.getSlot77();
		if (on) {
			i = 0x80 | i;
		} else {
			i &= 0x7F;
		}
		this.status.sensorData.setByte42((byte)(i ));
		this.status.sensorData.setByte46((byte)(this.status.modeSettings.getSlot78() & 0xF1));
		this.status.flags[25]=true;
		this.status.flags[35]=true;
		this.status.sendCommandWithCallback(this);
	}

	/**
	 * Queues flag 2; byte 7 is sent unchanged to register 4100.
	 */
	@Override
	public void storeByte(byte value) {
		this.status.sensorData.setByte7(value);
		this.status.flags[2] = true;
		this.status.sendCommandWithCallback(this);
	}

	/**
	 * Same path as handleByte, but on bit 1 (0x02) of mode slot 0; isActive reads this bit back.
	 */
	@Override
	public void storeFlag(boolean on) {
		int i = 0xFF & this.status.modeSettings.getSlot0();
		if (on) {
			i |= 0x2;
		}
		else {
			i &= 0xFFFFFFFD;
		}
		this.status.flags[0]=true;
		this.status.sensorData.setByte4((byte)(i & 0xff));
		this.status.sendCommandWithCallback(this);
	}

	/**
	 * Forces an immediate sync: it restarts the tick count and wakes the server loop, just as a
	 * full tick period would.
	 */
	@Override
	public synchronized void flush() {
		this.tickCount = 0;
		this.syncTimer.wake();
		Log.i("AirControlTCPConnect", "Server Event Sync." + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime()));
	}
	
	private Runnable tickTask;
	private int tickMillis;
	private int tickCount;
	private Waiter syncTimer;
	private boolean synced;
	/**
	 * Counted in ticks, so the sync interval in milliseconds is syncPeriod * tickMillis.
	 */
	public int syncPeriod;
	private Handler handler2;
	/**
	 * Identifies the one live loop; only the thread stored here passes isCurrentLoop.
	 */
	protected Thread serverThread;
	public final String logTag;

    public int errorCount;
    public boolean connecting;
    public StringBlock controlState;
    public DataView deviceState;
    /**
     * Null between passes. It is set by connectAndSync or by queryRegister's reconnect, and
     * cleared by closeSocket.
     */
    private Socket socket;

    private byte[] receiveBuffer;
    private byte[] registerData;

    /**
     * Entries list address, offset into registerData, size and a description; sizes 1 and 2 are
     * sent as hex digits, larger sizes as raw bytes.
     */
    public static RegisterDef[] registers;

	/**
	 * Runs on the thread that refresh starts. Each round waits for a tick or flush, checks that it
	 * is still the current loop, then runs one syncUnit pass.
	 */
	public class ServerEventLoop implements Runnable
	{
		@Override
        @SuppressLint(value={"LongLogTag"})
		public void run(){
	          Log.i("AirControlTCPConnect", "Thread server is started.");
				Log.w("AirControlTCPConnect start","IP = "+ status.identity.ip);
				Log.w("AirControlTCPConnect start","Name = "+ status.identity.name);
				Log.w("AirControlTCPConnect start","Serial = "+ status.identity.serial);
	          while (true)
	          {
	            // Checked before each wait, so reset stops the loop at the start of the next
	            // round.
	            boolean stopped = isStopped();
	            if (stopped)
	              return;
	            try
	            {
	              // The limit is syncPeriod * tickMillis, 2000 ms after setAir, so a pass still
	              // runs if no wake arrives.
	              syncTimer.waitFor(syncPeriod * tickMillis);
	            }
	            catch (InterruptedException ex)
	            {
	              Log.i("AirControlTCPConnect", "Server Event wait timeout." + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime()));
	            }
	            // Checked after the wait, so a loop replaced by a newer refresh during its wait
	            // exits without syncing.
	            if (!isCurrentLoop())
	              return;
	            if (status == null)
	            {
	              Log.e("AirControlTCPConnect", "AirUnit == null");
	            }
	            else
	            {
	            	Log.i(status.identity.serial, "Socket IP : " + status.identity.ip + ":" + app.landenor.landenor_denki_air_con.AppState.getPort());
	            	syncUnit(status);
	            }
	          }
	    }
	}


	/**
	 * Static and shared by every connection. Indexes 15 and 0 to 14 are used by queries; indexes
	 * 18 and 19 are passed to the exchange methods.
	 */
	private static ConnectionSlot[] slots = new ConnectionSlot[20];
	static {
        int i = 0;
        // One-byte registers fill offsets 0 to 152, each at the offset equal to its index. Offset
        // 153 is left unused before the two-byte registers from 154.
        registers=new RegisterDef[207];
		registers[0] = new RegisterDef(4097,0,1,"Power status");
		registers[1] = new RegisterDef(4098,1,1,"Setting temperature");
		registers[2] = new RegisterDef(4099,2,1,"Room temperature");
		registers[3] = new RegisterDef(4100,3,1,"Setting %RH");
		registers[4] = new RegisterDef(4101,4,1,"Room %RH");
		registers[5] = new RegisterDef(4102,5,1,"Indoor Fan");
		registers[6] = new RegisterDef(4103,6,1,"Option");
		registers[7] = new RegisterDef(4104,7,1,"Indoor Mid-coil(Inlet) temperature");
		registers[8] = new RegisterDef(4105,8,1,"Indoor Outlet temperature");
		registers[9] = new RegisterDef(4106,9,1,"Indoor %demand");
		registers[10] = new RegisterDef(4107,10,1,"Indoor Capacity");
		registers[11] = new RegisterDef(4108,11,1,"Indoor Status (LED code)");
		registers[12] = new RegisterDef(4109,12,1,"Indoor Protection");
		registers[13] = new RegisterDef(4110,13,1,"Outdoor Mid-coil temperature");
		registers[14] = new RegisterDef(4111,14,1,"Outdoor Outlet temperature");
		registers[15] = new RegisterDef(4112,15,1,"Discharge Pipe temperature1");
		registers[16] = new RegisterDef(4113,16,1,"Ambient temperature");
		registers[17] = new RegisterDef(4114,17,1,"Suction Pipe temperature");
		registers[18] = new RegisterDef(4115,18,1,"Control Device temperature");
		registers[19] = new RegisterDef(4116,19,1,"Compressor1 Actual speed (RPS)");
		registers[20] = new RegisterDef(4117,20,1,"Compressor1 Current (A)");
		registers[21] = new RegisterDef(4118,21,1,"Outdoor Fan");
		registers[22] = new RegisterDef(4119,22,1,"Unit capacity");
		registers[23] = new RegisterDef(4120,23,1,"% Demand Running1");
		registers[24] = new RegisterDef(4121,24,1,"System Status Compressor1");
		registers[25] = new RegisterDef(4122,25,1,"Protection Status System1");
		registers[26] = new RegisterDef(4123,26,1,"Protection Status System2");
		registers[27] = new RegisterDef(4124,27,1,"Protection Status System3");
		registers[28] = new RegisterDef(4125,28,1,"Inverter driver Error message1");
		registers[29] = new RegisterDef(4126,29,1,"Max. Running demand");
		registers[30] = new RegisterDef(4127,30,1,"Indoor Option1");
		registers[31] = new RegisterDef(4128,31,1,"Indoor Option2 ");
		registers[32] = new RegisterDef(4129,32,1,"Type of indoor");
		registers[33] = new RegisterDef(4130,33,1,"Model of indoor");
		registers[34] = new RegisterDef(4131,34,1,"Indoor Feature");
		registers[35] = new RegisterDef(4176,35,1,"Log error 1");
		registers[36] = new RegisterDef(4177,36,1,"Log error 2");
		registers[37] = new RegisterDef(4178,37,1,"Log error 3");
		registers[38] = new RegisterDef(4179,38,1,"Log error 4");
		registers[39] = new RegisterDef(4180,39,1,"Log error 5");
		registers[40] = new RegisterDef(4181,40,1,"Energy saving active");
		registers[41] = new RegisterDef(4182,41,1,"Time for Cooling (Hour)");
		registers[42] = new RegisterDef(4183,42,1,"Time for Cooling (Minute)");
		registers[43] = new RegisterDef(4184,43,1,"Offset Setting Temperature - 1st Hour");
		registers[44] = new RegisterDef(4185,44,1,"Offset Setting Temperature - 2nd Hour");
		registers[45] = new RegisterDef(4186,45,1,"Offset Setting Temperature - 3rd Hour");
		registers[46] = new RegisterDef(4187,46,1,"Offset Setting Temperature - 4th Hour");
		registers[47] = new RegisterDef(4188,47,1,"Offset Setting Temperature - 5th Hour");
		registers[48] = new RegisterDef(4189,48,1,"Offset Setting Temperature - 6th Hour");
		registers[49] = new RegisterDef(4190,49,1,"Offset Setting Temperature - 7th Hour");
		registers[50] = new RegisterDef(4191,50,1,"Offset Setting Temperature - 8th Hour");
		registers[51] = new RegisterDef(4192,51,1,"Offset Setting Temperature - 9th Hour");
		registers[52] = new RegisterDef(4193,52,1,"Offset Setting Temperature - 10th Hour");
		registers[53] = new RegisterDef(4194,53,1,"Offset Setting Temperature - 11th Hour");
		registers[54] = new RegisterDef(4195,54,1,"Offset Setting Temperature - 12th Hour");
		registers[55] = new RegisterDef(4208,55,1,"Wifi board software version");
		registers[56] = new RegisterDef(4209,56,1,"EEPROM check data");
		registers[57] = new RegisterDef(16385,57,1,"Log data room temperature 1");
		registers[58] = new RegisterDef(16386,58,1,"Log data room temperature 2");
		registers[59] = new RegisterDef(16387,59,1,"Log data room temperature 3");
		registers[60] = new RegisterDef(16388,60,1,"Log data room temperature 4");
		registers[61] = new RegisterDef(16389,61,1,"Log data room temperature 5");
		registers[62] = new RegisterDef(16390,62,1,"Log data room temperature 6");
		registers[63] = new RegisterDef(16391,63,1,"Log data room temperature 7");
		registers[64] = new RegisterDef(16392,64,1,"Log data room temperature 8");
		registers[65] = new RegisterDef(16393,65,1,"Log data room temperature 9");
		registers[66] = new RegisterDef(16394,66,1,"Log data room temperature 10");
		registers[67] = new RegisterDef(16395,67,1,"Log data room temperature 11");
		registers[68] = new RegisterDef(16396,68,1,"Log data room temperature 12");
		registers[69] = new RegisterDef(16397,69,1,"Log data room temperature 13");
		registers[70] = new RegisterDef(16398,70,1,"Log data room temperature 14");
		registers[71] = new RegisterDef(16399,71,1,"Log data room temperature 15");
		registers[72] = new RegisterDef(16400,72,1,"Log data room temperature 16");
		registers[73] = new RegisterDef(16401,73,1,"Log data room temperature 17");
		registers[74] = new RegisterDef(16402,74,1,"Log data room temperature 18");
		registers[75] = new RegisterDef(16403,75,1,"Log data room temperature 19");
		registers[76] = new RegisterDef(16404,76,1,"Log data room temperature 20");
		registers[77] = new RegisterDef(16405,77,1,"Log data room temperature 21");
		registers[78] = new RegisterDef(16406,78,1,"Log data room temperature 22");
		registers[79] = new RegisterDef(16407,79,1,"Log data room temperature 23");
		registers[80] = new RegisterDef(16408,80,1,"Log data room temperature 24");
		registers[81] = new RegisterDef(20481,81,1,"Log data room %RH 1");
		registers[82] = new RegisterDef(20482,82,1,"Log data room %RH 2");
		registers[83] = new RegisterDef(20483,83,1,"Log data room %RH 3");
		registers[84] = new RegisterDef(20484,84,1,"Log data room %RH 4");
		registers[85] = new RegisterDef(20485,85,1,"Log data room %RH 5");
		registers[86] = new RegisterDef(20486,86,1,"Log data room %RH 6");
		registers[87] = new RegisterDef(20487,87,1,"Log data room %RH 7");
		registers[88] = new RegisterDef(20488,88,1,"Log data room %RH 8");
		registers[89] = new RegisterDef(20489,89,1,"Log data room %RH 9");
		registers[90] = new RegisterDef(20490,90,1,"Log data room %RH 10");
		registers[91] = new RegisterDef(20491,91,1,"Log data room %RH 11");
		registers[92] = new RegisterDef(20492,92,1,"Log data room %RH 12");
		registers[93] = new RegisterDef(20493,93,1,"Log data room %RH 13");
		registers[94] = new RegisterDef(20494,94,1,"Log data room %RH 14");
		registers[95] = new RegisterDef(20495,95,1,"Log data room %RH 15");
		registers[96] = new RegisterDef(20496,96,1,"Log data room %RH 16");
		registers[97] = new RegisterDef(20497,97,1,"Log data room %RH 17");
		registers[98] = new RegisterDef(20498,98,1,"Log data room %RH 18");
		registers[99] = new RegisterDef(20499,99,1,"Log data room %RH 19");
		registers[100] = new RegisterDef(20500,100,1,"Log data room %RH 20");
		registers[101] = new RegisterDef(20501,101,1,"Log data room %RH 21");
		registers[102] = new RegisterDef(20502,102,1,"Log data room %RH 22");
		registers[103] = new RegisterDef(20503,103,1,"Log data room %RH 23");
		registers[104] = new RegisterDef(20504,104,1,"Log data room %RH 24");
		registers[105] = new RegisterDef(24577,105,1,"Log data ambient temperature 1");
		registers[106] = new RegisterDef(24578,106,1,"Log data ambient temperature 2");
		registers[107] = new RegisterDef(24579,107,1,"Log data ambient temperature 3");
		registers[108] = new RegisterDef(24580,108,1,"Log data ambient temperature 4");
		registers[109] = new RegisterDef(24581,109,1,"Log data ambient temperature 5");
		registers[110] = new RegisterDef(24582,110,1,"Log data ambient temperature 6");
		registers[111] = new RegisterDef(24583,111,1,"Log data ambient temperature 7");
		registers[112] = new RegisterDef(24584,112,1,"Log data ambient temperature 8");
		registers[113] = new RegisterDef(24585,113,1,"Log data ambient temperature 9");
		registers[114] = new RegisterDef(24586,114,1,"Log data ambient temperature 10");
		registers[115] = new RegisterDef(24587,115,1,"Log data ambient temperature 11");
		registers[116] = new RegisterDef(24588,116,1,"Log data ambient temperature 12");
		registers[117] = new RegisterDef(24589,117,1,"Log data ambient temperature 13");
		registers[118] = new RegisterDef(24590,118,1,"Log data ambient temperature 14");
		registers[119] = new RegisterDef(24591,119,1,"Log data ambient temperature 15");
		registers[120] = new RegisterDef(24592,120,1,"Log data ambient temperature 16");
		registers[121] = new RegisterDef(24593,121,1,"Log data ambient temperature 17");
		registers[122] = new RegisterDef(24594,122,1,"Log data ambient temperature 18");
		registers[123] = new RegisterDef(24595,123,1,"Log data ambient temperature 19");
		registers[124] = new RegisterDef(24596,124,1,"Log data ambient temperature 20");
		registers[125] = new RegisterDef(24597,125,1,"Log data ambient temperature 21");
		registers[126] = new RegisterDef(24598,126,1,"Log data ambient temperature 22");
		registers[127] = new RegisterDef(24599,127,1,"Log data ambient temperature 23");
		registers[128] = new RegisterDef(24600,128,1,"Log data ambient temperature 24");
		registers[129] = new RegisterDef(32769,129,1,"Log data running time 1");
		registers[130] = new RegisterDef(32770,130,1,"Log data running time 2");
		registers[131] = new RegisterDef(32771,131,1,"Log data running time 3");
		registers[132] = new RegisterDef(32772,132,1,"Log data running time 4");
		registers[133] = new RegisterDef(32773,133,1,"Log data running time 5");
		registers[134] = new RegisterDef(32774,134,1,"Log data running time 6");
		registers[135] = new RegisterDef(32775,135,1,"Log data running time 7");
		registers[136] = new RegisterDef(32776,136,1,"Log data running time 8");
		registers[137] = new RegisterDef(32777,137,1,"Log data running time 9");
		registers[138] = new RegisterDef(32778,138,1,"Log data running time 10");
		registers[139] = new RegisterDef(32779,139,1,"Log data running time 11");
		registers[140] = new RegisterDef(32780,140,1,"Log data running time 12");
		registers[141] = new RegisterDef(32781,141,1,"Log data running time 13");
		registers[142] = new RegisterDef(32782,142,1,"Log data running time 14");
		registers[143] = new RegisterDef(32783,143,1,"Log data running time 15");
		registers[144] = new RegisterDef(32784,144,1,"Log data running time 16");
		registers[145] = new RegisterDef(32785,145,1,"Log data running time 17");
		registers[146] = new RegisterDef(32786,146,1,"Log data running time 18");
		registers[147] = new RegisterDef(32787,147,1,"Log data running time 19");
		registers[148] = new RegisterDef(32788,148,1,"Log data running time 20");
		registers[149] = new RegisterDef(32789,149,1,"Log data running time 21");
		registers[150] = new RegisterDef(32790,150,1,"Log data running time 22");
		registers[151] = new RegisterDef(32791,151,1,"Log data running time 23");
		registers[152] = new RegisterDef(32792,152,1,"Log data running time 24");
		// Two-byte registers take two offsets each. For example, 8193 occupies 154 and 155, and
		// applyToUnit combines those bytes big-endian.
		registers[153] = new RegisterDef(8193,154,2,"System Power input");
		registers[154] = new RegisterDef(8194,156,2,"EXV Position");
		registers[155] = new RegisterDef(8195,158,2,"Timer on");
		registers[156] = new RegisterDef(8196,160,2,"Timer off");
		registers[157] = new RegisterDef(8197,162,2,"Run Time after cleaning");
		registers[158] = new RegisterDef(8198,164,2,"Engineering Display");
		registers[159] = new RegisterDef(28673,166,2,"Log data energy consumtion 1");
		registers[160] = new RegisterDef(28674,168,2,"Log data energy consumtion 2");
		registers[161] = new RegisterDef(28675,170,2,"Log data energy consumtion 3");
		registers[162] = new RegisterDef(28676,172,2,"Log data energy consumtion 4");
		registers[163] = new RegisterDef(28677,174,2,"Log data energy consumtion 5");
		registers[164] = new RegisterDef(28678,176,2,"Log data energy consumtion 6");
		registers[165] = new RegisterDef(28679,178,2,"Log data energy consumtion 7");
		registers[166] = new RegisterDef(28680,180,2,"Log data energy consumtion 8");
		registers[167] = new RegisterDef(28681,182,2,"Log data energy consumtion 9");
		registers[168] = new RegisterDef(28682,184,2,"Log data energy consumtion 10");
		registers[169] = new RegisterDef(28683,186,2,"Log data energy consumtion 11");
		registers[170] = new RegisterDef(28684,188,2,"Log data energy consumtion 12");
		registers[171] = new RegisterDef(28685,190,2,"Log data energy consumtion 13");
		registers[172] = new RegisterDef(28686,192,2,"Log data energy consumtion 14");
		registers[173] = new RegisterDef(28687,194,2,"Log data energy consumtion 15");
		registers[174] = new RegisterDef(28688,196,2,"Log data energy consumtion 16");
		registers[175] = new RegisterDef(28689,198,2,"Log data energy consumtion 17");
		registers[176] = new RegisterDef(28690,200,2,"Log data energy consumtion 18");
		registers[177] = new RegisterDef(28691,202,2,"Log data energy consumtion 19");
		registers[178] = new RegisterDef(28692,204,2,"Log data energy consumtion 20");
		registers[179] = new RegisterDef(28693,206,2,"Log data energy consumtion 21");
		registers[180] = new RegisterDef(28694,208,2,"Log data energy consumtion 22");
		registers[181] = new RegisterDef(28695,210,2,"Log data energy consumtion 23");
		registers[182] = new RegisterDef(28696,212,2,"Log data energy consumtion 24");
		// Registers of 14 and 32 bytes are copied as raw bytes by updateRegisters, not parsed as
		// hex.
		registers[183] = new RegisterDef(12289,214,14,"Air condition name");
		registers[184] = new RegisterDef(12290,228,14,"Air condition pass word");
		registers[185] = new RegisterDef(12291,242,14,"Air condition serial");
		registers[186] = new RegisterDef(12544,256,32,"Network Mode");
		registers[187] = new RegisterDef(12545,288,32,"Router SSID name");
		registers[188] = new RegisterDef(12546,320,32,"Router Pass word");
		registers[189] = new RegisterDef(12547,352,32,"Router SSID name 1");
		registers[190] = new RegisterDef(12548,384,32,"Router SSID name 2");
		registers[191] = new RegisterDef(12549,416,32,"Router SSID name 3");
		registers[192] = new RegisterDef(12550,448,32,"Router SSID name 4");
		registers[193] = new RegisterDef(12551,480,32,"Router SSID name 5");
		registers[194] = new RegisterDef(12552,512,32,"Router SSID name 6");
		registers[195] = new RegisterDef(12553,544,32,"Router SSID name 7");
		registers[196] = new RegisterDef(12554,576,32,"Router SSID name 8");
		registers[197] = new RegisterDef(12555,608,32,"Router SSID name 9");
		registers[198] = new RegisterDef(12800,640,32,"Wifi module SSID name");
		registers[199] = new RegisterDef(12801,672,32,"Wifi module Mac Address");
		registers[200] = new RegisterDef(4132,704,1,"Water Inlet");
		registers[201] = new RegisterDef(4133,705,1,"Water Outlet");
		registers[202] = new RegisterDef(4134,706,1,"Water setting temp");
		registers[203] = new RegisterDef(4135,707,1,"Water temp");
		// Address 8198 also appears at entry 158. In the map below the later put wins, so 8198
		// resolves to offset 708.
		registers[204] = new RegisterDef(8198,708,2,"PM 2.5 Sensor 1");
		registers[205] = new RegisterDef(8199,710,2,"PM 2.5 Sensor 2");
		registers[206] = new RegisterDef(8200,712,2,"PM 2.5 Sensor 3");
		// Keys are boxed Integer addresses. updateRegisters looks them up with address + i, which
		// autoboxes to an equal key.
		registersByAddress = new Hashtable();
		AirTcpConnection.registersByAddress.clear();
		for (i=0; i <registers.length;i++)
			AirTcpConnection.registersByAddress.put(Integer.valueOf(registers[i].address),registers[i]);
		// Fills every slot with a new ConnectionSlot, so queryRegister can read the active field
		// without a null check.
		for (i = 0; i < slots.length; i++)
		{
			slots[i] = new ConnectionSlot();
		}
	}
	public static Hashtable registersByAddress;
	private final Random random;
	/**
	 * Each slotIndex field holds its own number, 0 to 35, set once in the constructor.
	 */
	public final int slotIndex0;
	public final int slotIndex1;
	public final int slotIndex10;
	public final int slotIndex11;
	public final int slotIndex12;
	public final int slotIndex13;
	public final int slotIndex14;
	public final int slotIndex15;
	public final int slotIndex16;
	public final int slotIndex17;
	public final int slotIndex18;
	public final int slotIndex19;
	public final int slotIndex2;
	public final int slotIndex20;
	public final int slotIndex21;
	public final int slotIndex22;
	public final int slotIndex23;
	public final int slotIndex24;
	public final int slotIndex25;
	public final int slotIndex26;
	public final int slotIndex27;
	public final int slotIndex28;
	public final int slotIndex29;
	public final int slotIndex3;
	public final int slotIndex30;
	public final int slotIndex31;
	public final int slotIndex32;
	public final int slotIndex33;
	public final int slotIndex34;
	public final int slotIndex35;
	public final int slotIndex4;
	public final int slotIndex5;
	public final int slotIndex6;
	public final int slotIndex7;
	public final int slotIndex8;
	public final int slotIndex9;
}
