/*
 * Runs the client end to end against the MathServices stub. Before all tests, the stub starts in
 * its own JVM, and the tests wait until ports 9292 and 9291 accept connections. Each test writes
 * its input lines to a temp file and launches ClientApplication in a child JVM, passing the file's
 * URI as input.url. It then checks the child's merged stdout and stderr text. After all tests, the
 * stub process is destroyed.
 */
package com.dalvenex.client.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientApplicationTest {

	private static final String JAVA = System.getProperty("java.home") + "/bin/java";
	/**
	 * Matches the TimeTaken field, whole or decimal, such as 12 or 0.53.
	 */
	private static final String TIME = "\\d+(\\.\\d+)?";

	private static Process services;

	@TempDir
	Path dir;

	@BeforeAll
	static void startServices() throws Exception {
		services = new ProcessBuilder(JAVA, "stubs/MathServices.java").inheritIO().start();
		for (int port : new int[] { 9292, 9291 }) {
			// Tries each port up to 301 times, 100 ms apart (about 30 seconds), then rethrows the
			// last connection failure.
			for (int tries = 0;; tries++) {
				try (Socket socket = new Socket("localhost", port)) {
					break;
				} catch (Exception e) {
					if (tries == 300) {
						throw e;
					}
					Thread.sleep(100);
				}
			}
		}
	}

	@AfterAll
	static void stopServices() {
		services.destroy();
	}

	/**
	 * run the program in a child JVM, as it ends with System.exit
	 */
	private String run(String input) throws Exception {
		Path file = Files.writeString(dir.resolve("input.txt"), input);
		Process client = new ProcessBuilder(JAVA, "-Dinput.url=" + file.toUri(), "-cp",
				System.getProperty("java.class.path"), ClientApplication.class.getName()).redirectErrorStream(true).start();
		// Reads all output before waitFor, so the child never blocks on a full pipe.
		String output = new String(client.getInputStream().readAllBytes());
		client.waitFor();
		return output;
	}

	@Test
	void printsBothLogsForEachNumber() throws Exception {
		String output = run("5\n3\n");
		String header = " log start -+\nRequestId,TimeTaken,Number,Result\n";
		// Request ids count from 1 in each log, and n=5 yields five Fibonacci numbers, 0 1 1 2 3.
		assertTrue(Pattern.compile("Fibonacci" + header + "1," + TIME + ",5,\\[0 1 1 2 3\\]\n2," + TIME + ",3,\\[0 1 1\\]\n")
				.matcher(output).find(), output);
		assertTrue(Pattern.compile("Factorial" + header + "1," + TIME + ",5,120\n2," + TIME + ",3,6\n")
				.matcher(output).find(), output);
	}

	@Test
	void lineThatIsNoNumberPrintsTheErrorAndNoLog() throws Exception {
		String output = run("5\nfive\n");
		assertTrue(output.contains("NumberFormatException"), output);
		// Expects no log header at all, even though the first line, 5, is valid.
		assertFalse(output.contains("log start"), output);
	}
}
