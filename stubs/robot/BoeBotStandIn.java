/*
 * Stand-in for the BoeBot robot, a device: it takes the path of the robot's end of a pty pair,
 * reads ProtocolHandler's 5-byte packets (header -1, sequence number, command, two data bytes),
 * prints each command it gets and answers every packet with a 5-byte packet that carries the
 * next sequence number.
 */
package robot;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import allevo.connection.Chunk;

public class BoeBotStandIn {

	public static void main(String[] args) throws IOException {
		InputStream in = new FileInputStream(args[0]);
		OutputStream out = new FileOutputStream(args[0]);
		byte[] packet = new byte[5];
		System.out.println("Robot listening on " + args[0]);
		while (true) {
			// wait for the header, then read the rest of the packet
			int b = in.read();
			if (b < 0) break;
			if ((byte)b != -1) continue;
			packet[0] = -1;
			for (int c = 1; c < 5; c++) {
				b = in.read();
				if (b < 0) return;
				packet[c] = (byte)b;
			}
			switch (packet[2]) {
				case Chunk.CONNECT:
					System.out.println("CONNECT");
					break;
				case Chunk.SERVO:
					System.out.println("SERVO " + (packet[3] & 0xff) + " " + (packet[4] & 0xff));
					break;
				case Chunk.DISCONNECT:
					System.out.println("DISCONNECT");
					break;
				default:
					System.out.println("UNKNOWN " + (packet[2] & 0xff));
			}
			System.out.flush();
			packet[1]++;
			out.write(packet);
			out.flush();
		}
	}
}
