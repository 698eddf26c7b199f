/*
 * A timer task that sends one request frame to the device each time it runs, picking the frame by
 * its command code. Before sending, it reads the connection's running flag. It sets that flag
 * after every send, and PacketReader clears it when a reply of the current phase arrives, so a
 * flag still set means the last request went unanswered. Unanswered runs are counted in flagT and
 * reported through sendStatusMessage.
 */
package app.comm;

import java.util.TimerTask;

final class CommandTask extends TimerTask {

	public final int command;
	final CommService connection;
	
	public CommandTask(CommService connection,int cmd) {
		this.command = cmd;
		this.connection = connection;
	}
	
	@Override
	public final void run() {	
		// Every branch starts with this check: the first unanswered run is tolerated, runs two and
		// three send status message 0, and from the fourth on flagT stays at 4 and status message
		// 1 is sent each time; an answered run resets flagT to 0.
		switch (this.command) {
		case 0: {
			byte[] cmd = null;
			if (this.connection.running) {
				connection.flagT++;
				if (connection.flagT <= 1) {} 
				else if (connection.flagT >= 4) {
					connection.flagT = 4;
					connection.sendStatusMessage(1);
				} else {
					connection.sendStatusMessage(0);
				}
			} else {
				connection.flagT = 0;
			}
			cmd = CommService.buildCommand((byte)0x01);
			connection.sendBytes(cmd);
			// Setting running only after the send lets the next run see whether a reply arrived in
			// between.
			connection.running = true;
			return;
		}
		case 1: {
			byte[] cmd = null;
			if (this.connection.running) {
				connection.flagT++;
				if (connection.flagT <= 1) {} else if (connection.flagT >= 4) {
					connection.flagT = 4;
					connection.sendStatusMessage(1);
				} else {
					connection.sendStatusMessage(0);
				}
			} else {
				connection.flagT = 0;
			}
			// The peak reading goes out little-endian after the 0x55 0xAA header and the length 5,
			// 0. For a reading of 600 the data bytes are 0x58 and 0x02, and the length 5 plus the
			// four header bytes gives the 9-byte frame.
			short count = ServiceHelper.sensorRegistry.peak.reading;
			cmd = new byte[9];
			cmd[0] = (byte)0x55;
			cmd[1] = (byte)0xAA;
			cmd[2] = (byte)0x05;
			cmd[3] = (byte)0x00;
			cmd[4] = (byte)0x05;
			cmd[5] = (byte)0x01;
			cmd[6] = (byte)count;
			cmd[7] = (byte)(count/256);
			cmd[8] = CommService.checksum(cmd);
			connection.sendBytes(cmd);
			connection.running = true;
			return;
		}
		case 2: {
			byte[] cmd = null;
			if (connection.running) {
				connection.flagT++;
				if (connection.flagT <= 1) {} else if (connection.flagT >= 4) {
					connection.flagT = 4;
					connection.sendStatusMessage(1);
				} else {
					connection.sendStatusMessage(0);
				}
			} else {
				connection.flagT = 0;
			}
			// Two requests go out back to back, type 1 then type 2, before the flag is set.
			cmd = CommService.buildCommand((byte)0x01);
			connection.sendBytes(cmd);
			cmd = CommService.buildCommand((byte)0x02);
			connection.sendBytes(cmd);
			connection.running = true;
			return;
		}
		case 3: {
			byte[] cmd = null;
			if (connection.running) {
				connection.flagT++;
				if (connection.flagT <= 1) {} else if (connection.flagT >= 4) {
					connection.flagT = 4;
					connection.sendStatusMessage(1);
				} else {
					connection.sendStatusMessage(0);
				}
			} else {
				connection.flagT = 0;
			}
			cmd = CommService.buildCommand((byte)0x04);
			connection.sendBytes(cmd);
			connection.running = true;
			return;
		}
		case 4: {
			byte[] cmd = null;
			if (connection.running) {
				connection.flagT++;
				if (connection.flagT <= 1) {} else if (connection.flagT >= 4) {
					connection.flagT = 4;
					connection.sendStatusMessage(1);
				} else {
					connection.sendStatusMessage(0);
				}
			} else {
				connection.flagT = 0;
			}
			cmd = CommService.buildCommand((byte)0x08);
			connection.sendBytes(cmd);
			connection.running = true;
			return;
		}
		default: {
			if (connection.running) {
				connection.flagT++;
				if (connection.flagT <= 1) {} else if (connection.flagT >= 4) {
					connection.flagT = 4;
					connection.sendStatusMessage(1);
				} else {
					connection.sendStatusMessage(0);
				}
			} else {
				connection.flagT = 0;
			}
			byte[] cmd = CommService.buildCommand((byte)0x01);
			connection.sendBytes(cmd);
			connection.sendSetCommand();
			connection.running = true;
			return;
		}
		}
	}
}
