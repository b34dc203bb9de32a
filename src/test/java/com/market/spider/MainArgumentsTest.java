/*
 * Runs Main.main with bad or help arguments and checks what it prints to standard output. run()
 * also fails a test if the call leaves any new thread running, which shows that no crawl started.
 * Help and market mistakes print the guide, while number mistakes only log an error line.
 */
package com.market.spider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MainArgumentsTest {
	private static final String GUIDE = "Guider:";

	/** Runs Main with the arguments and returns what it printed; fails if a spider thread started. */
	private static String run(String... args) {
		// Threads alive before the call; any thread present afterwards but not here counts as
		// started by Main.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Log lines such as "ERROR Main - ..." show up in this captured output, so the logger
		// writes to System.out too.
		System.setOut(new PrintStream(printed, true));
		try {
			Main.main(args);
		} finally {
			// Restored in finally, so a failing call can't leave stdout captured for later tests.
			System.setOut(out);
		}
		Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		assertEquals("threads started by " + String.join(" ", args), new HashSet<Thread>(), started);
		return printed.toString();
	}

	@Test
	public void helpPrintsTheGuide() {
		String out = run("-h", "-m", "baidu");
		assertTrue(out, out.startsWith(GUIDE));
		assertTrue(out, out.contains("-m [yingyongbao|wandoujia|360|baidu|android]"));
	}

	@Test
	public void marketMistakesPrintAnErrorAndTheGuide() {
		String out = run("-m");
		assertTrue(out, out.startsWith("error: you should specify the market name"));
		assertTrue(out, out.contains(GUIDE));
		// A valid -n before the unknown market doesn't stop the market error.
		out = run("-n", "3", "-m", "foo");
		assertTrue(out, out.contains("error unknow market"));
		assertTrue(out, out.contains(GUIDE));
	}

	@Test
	public void numberMistakesAreLogged() {
		assertTrue(run("-n").contains("ERROR Main - you should specify the number"));
		String out = run("-n", "abc");
		assertTrue(out, out.contains("ERROR Main - you should input a number"));
		// Number mistakes only log; unlike market mistakes they don't print the guide.
		assertTrue(out, !out.contains(GUIDE));
	}
}
