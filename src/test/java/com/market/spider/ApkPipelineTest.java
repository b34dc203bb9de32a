/*
 * Checks ApkPipeline against a local HTTP server that serves in-memory apk bytes by request path.
 * The tests cover how the report averages scores and counts degrees, how one copy of each content
 * is kept under its MD5 name, how files that can't be scored are skipped, what the save flag does,
 * whether connections are closed, and whether a script's very large output is read. Each test gets
 * a fresh server on a free port and its own temporary folder, and both are removed afterwards.
 */
package com.market.spider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import us.codecraft.webmagic.ResultItems;

public class ApkPipelineTest {
	/**
	 * Maps request paths to the exact bytes the server returns, so a test can compare kept files
	 * and hashes against them.
	 */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private HttpServer server;
	private File dir;

	@Before
	public void serveFiles() throws Exception {
		files.put("/safe", TestApks.apk("CAMERA"));
		files.put("/risky", TestApks.apk("INTERNET", "READ_SMS", "SEND_SMS", "CAMERA", "RECORD_AUDIO", "READ_CONTACTS"));
		// Same bytes as /safe under another URL, so the pipeline must notice identical content
		// rather than identical links.
		files.put("/copy", files.get("/safe").clone());
		files.put("/broken", TestApks.NO_ZIP);
		// Port 0 lets the system pick a free port, and url() reads it back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Each test keeps its files here; stop() deletes it recursively.
		dir = Files.createTempDirectory("kept").toFile();
	}

	@After
	public void stop() {
		server.stop(0);
		TestApks.delete(dir);
	}

	private String url(String name) {
		return "http://localhost:" + server.getAddress().getPort() + name;
	}

	@Test
	public void scoresKeepsEachContentOnceAndDropsWhatCantBeScored() throws Exception {
		// a folder that isn't there yet, which the parallel downloads make
		File kept = new File(dir, "market/day");
		// Files are kept under this folder as given, so the trailing separator makes names join
		// onto it.
		ApkPipeline pipeline = new ApkPipeline(kept.getPath() + File.separator, "market");
		pipeline.process(new ResultItems().put("urls", Arrays.asList(url("/safe"), url("/risky"), url("/broken")))
				.put("isSave", true), null);
		// A single "url" item on a second call must feed the same report as the "urls" list from
		// the first call.
		pipeline.process(new ResultItems().put("url", url("/copy")).put("isSave", true), null);
		// Waits for the parallel downloads, so report() and the folder are complete when read.
		pipeline.shutdown();

		MarketModel report = pipeline.report();
		assertEquals("market", report.getName());
		// Safe, risky and copy are scored (90, 40, 90); broken isn't a zip and is left out of both
		// the average and the count.
		assertEquals((90 + 40 + 90) / 3f, report.getAvgValue(), 0.01);
		Map<String, Integer> distribute = new HashMap<String, Integer>();
		distribute.put("safe", 2);
		distribute.put("risky", 1);
		assertEquals(distribute, report.getDistribute());

		String safe = TestApks.md5(files.get("/safe")), risky = TestApks.md5(files.get("/risky"));
		// The copy adds no third file: the kept names are only the two distinct MD5 hashes.
		assertEquals(new TreeSet<String>(Arrays.asList(safe, risky)), new TreeSet<String>(Arrays.asList(kept.list())));
		// The kept file must hold the downloaded bytes unchanged.
		assertArrayEquals(files.get("/risky"), Files.readAllBytes(new File(kept, risky).toPath()));
	}

	@Test
	public void withoutTheSaveFlagFilesAreScoredButNotKept() throws Exception {
		ApkPipeline pipeline = new ApkPipeline(dir.getPath() + File.separator, "market");
		pipeline.process(new ResultItems().put("urls", Arrays.asList(url("/risky"))), null);
		pipeline.shutdown();

		assertEquals(40f, pipeline.report().getAvgValue(), 0.01);
		// The file is still scored, but with no isSave item nothing is written.
		assertEquals(0, dir.list().length);
	}

	@Test
	public void downloadsLeaveNoConnectionOpen() throws Exception {
		ApkPipeline pipeline = new ApkPipeline(dir.getPath() + File.separator, "market");
		// Counts this process's open descriptors on Linux; each unclosed connection would add at
		// least one.
		int before = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; ++i)
			assertTrue(pipeline.downloadFile(url("/safe"), false));
		// Gives closed sockets time to be released before counting again.
		Thread.sleep(500);
		// Twenty downloads may leave only a few descriptors behind, so one leak per download would
		// fail this.
		assertTrue(new File("/proc/self/fd").list().length - before < 10);
	}

	@Test(timeout = 60000)
	public void aScriptThatPrintsMoreThanAPipeHoldsIsStillRead() throws Exception {
		File script = new File(dir, "loud.py");
		// 200000 spaces before the JSON fill a pipe buffer, so a reader that waits for the process
		// to exit before draining its output would hang until the timeout.
		Files.write(script.toPath(), "print(' ' * 200000 + '{\"score\": 50, \"degree\": \"normal\"}')\n".getBytes());
		Field pythonFile = ApkPipeline.class.getDeclaredField("pythonFile");
		pythonFile.setAccessible(true);
		Object given = pythonFile.get(null);
		// The static script path is swapped by reflection for this test and restored in the
		// finally block, so other tests use the real script.
		pythonFile.set(null, script.getPath());
		try {
			ApkPipeline pipeline = new ApkPipeline(new File(dir, "kept").getPath() + File.separator, "market");
			assertTrue(pipeline.downloadFile(url("/safe"), false));
			// An average of 50 shows that the JSON after the padding was parsed.
			assertEquals(50f, pipeline.report().getAvgValue(), 0.01);
		} finally {
			pythonFile.set(null, given);
		}
	}
}
