package allevo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A socat pty pair with the robot stand-in on one end; the program opens pcPort.
 */
public class RobotPair implements AutoCloseable {
	public final String pcPort;
	private final Process socat;
	private Process robot;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	private String last;

	public RobotPair(boolean withRobot) throws Exception {
		// nanoTime gives each pair its own directory, so pairs never share link names.
		File dir = new File("pty-" + System.nanoTime()).getAbsoluteFile();
		dir.mkdirs();
		String robotPort = new File(dir, "robot").getPath();
		pcPort = new File(dir, "pc").getPath();
		// raw with echo=0 passes bytes through unchanged and sends nothing back to the writer.
		socat = new ProcessBuilder("socat", "pty,link=" + robotPort + ",raw,echo=0", "pty,link=" + pcPort + ",raw,echo=0").start();
		// Waits up to 5 s (50 × 100 ms) for socat to create both links. It goes on even if they
		// never appear.
		for (int i = 0; i < 50 && !(new File(robotPort).exists() && new File(pcPort).exists()); i++)
			Thread.sleep(100);
		if (!withRobot) return;
		robot = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "robot.BoeBotStandIn", robotPort).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(robot.getInputStream()));
		Thread reader = new Thread() {
			public void run() {
				try {
					for (String line; (line = out.readLine()) != null; ) lines.add(line);
				} catch (Exception e) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		next();
	}

	/**
	 * The robot's next line of output, or null after 5 seconds. A packet sent again while its
	 * answer was on the way shows twice, so a line that repeats the last one is skipped.
	 */
	public String next() throws InterruptedException {
		String line = lines.poll(5, TimeUnit.SECONDS);
		while (line != null && line.equals(last)) line = lines.poll(5, TimeUnit.SECONDS);
		// A timeout stores null, so a line after it is never taken as a repeat.
		last = line;
		return line;
	}

	public void close() {
		if (robot != null) robot.destroy();
		socat.destroy();
	}
}
