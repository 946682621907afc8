/*
 * Drives ProtocolHandler over both serial providers against a RobotPair, comparing pair.next()
 * with the command each call should have sent as well as checking the handler's connection state.
 * talkToRobot runs the shared connect, servo and disconnect sequence; other tests cover an aborted
 * link that connects again, and failure on a missing port or a robot that never answers.
 * Settings.props is static shared state, so it is cleared before each test.
 */
package allevo.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import allevo.RobotPair;
import allevo.Settings;

public class ProtocolHandlerTest {

	@BeforeEach
	void clearSettings() {
		Settings.props.clear();
	}

	private void talkToRobot(ConnectionProvider provider, RobotPair pair) throws Exception {
		ProtocolHandler protocol = new ProtocolHandler(provider);
		assertTrue(protocol.connect());
		assertEquals("CONNECT", pair.next());
		assertTrue(protocol.isConnected());
		// a slow first answer makes CONNECT go out again; its extra answers must come before the
		// next send, or the reader waits for that send to end
		Thread.sleep(500);
		assertTrue(protocol.sendServo((byte)120, (byte)-56));
		// The data byte -56 read as unsigned is 256 - 56 = 200, which is what the robot side
		// prints.
		assertEquals("SERVO 120 200", pair.next());
		// disconnect(false) must still send DISCONNECT before isConnected turns false.
		protocol.disconnect(false);
		assertEquals("DISCONNECT", pair.next());
		assertFalse(protocol.isConnected());
	}

	@Test
	void gnuIoProviderTalksToTheRobot() throws Exception {
		try (RobotPair pair = new RobotPair(true)) {
			talkToRobot(new SerialGnuIoProvider(pair.pcPort, 9600), pair);
		}
	}

	@Test
	void javaxCommProviderTalksToTheRobot() throws Exception {
		try (RobotPair pair = new RobotPair(true)) {
			talkToRobot(new SerialJavaxCommProvider(pair.pcPort, 9600), pair);
		}
	}

	@Test
	void anAbortedLinkEndsAtOnceAndConnectsAgain() throws Exception {
		try (RobotPair pair = new RobotPair(true)) {
			ProtocolHandler protocol = new ProtocolHandler(new SerialGnuIoProvider(pair.pcPort, 9600));
			final CountDownLatch ended = new CountDownLatch(1);
			protocol.addConnectionListener(new ConnectionListener() {
				public void onConnection() {
				}
				public void onDisconnection() {
					ended.countDown();
				}
			});
			assertTrue(protocol.connect());
			assertEquals("CONNECT", pair.next());
			Thread.sleep(500);
			assertTrue(protocol.sendServo((byte)80, (byte)120));
			assertEquals("SERVO 80 120", pair.next());
			// disconnect(true) aborts; the latch shows onDisconnection fired within 5 seconds, and
			// only then does the same handler connect again.
			protocol.disconnect(true);
			assertTrue(ended.await(5, TimeUnit.SECONDS));
			assertTrue(protocol.connect());
			assertEquals("CONNECT", pair.next());
			protocol.disconnect(false);
		}
	}

	@Test
	void connectFailsOnAMissingPortAndOnASilentRobot() throws Exception {
		assertFalse(new ProtocolHandler(new SerialGnuIoProvider("/dev/no-such-port", 9600)).connect());
		assertFalse(new ProtocolHandler(new SerialJavaxCommProvider("/dev/no-such-port", 9600)).connect());
		// With RobotPair(false) no answer comes back, so connect has to give up and return false.
		try (RobotPair pair = new RobotPair(false)) {
			ProtocolHandler protocol = new ProtocolHandler(new SerialGnuIoProvider(pair.pcPort, 9600));
			assertFalse(protocol.connect());
		}
	}
}
