/*
 * Runs the full crawl end to end against a local Python server on port 80 that serves four sample
 * apk files for every market. One 360 spider is started directly, as another program would call
 * it, and then Main crawls all markets with a quota of 3 and saving on. The test then reads the
 * single report file and checks each market's average, degree counts and kept files.
 */
package com.market.spider;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** All five markets through Main, and one spider as another program starts it, against the market sites' stand-in (stubs/markets.py) on port 80. */
public class MainCrawlTest {
	private static final String[] NAMES = { "yingyongbao", "wandoujia", "market360", "baidu", "android" };

	@Test(timeout = 420000)
	public void crawlsAllMarketsWithinTheQuotaAndReportsOnce() throws Exception {
		// Clears earlier runs, so the report folder can only hold this run's report.
		File data = new File("data");
		TestApks.delete(data);
		// In name order: the quota of 3 takes the first three, of which one is no zip.
		File apks = Files.createTempDirectory("apks").toFile();
		byte[] safe = TestApks.apk("CAMERA"), risky = TestApks.apk("INTERNET", "READ_SMS", "SEND_SMS", "CAMERA", "RECORD_AUDIO");
		Files.write(new File(apks, "a.apk").toPath(), TestApks.NO_ZIP);
		Files.write(new File(apks, "b.apk").toPath(), safe);
		Files.write(new File(apks, "c.apk").toPath(), risky);
		// An apk with no permissions that the quota of 3 should never reach.
		Files.write(new File(apks, "d.apk").toPath(), TestApks.apk());

		// basedir is the project folder the build passes in; the server serves the files from the
		// apks folder.
		Process sites = new ProcessBuilder("python3", System.getProperty("basedir") + "/stubs/markets.py", apks.getPath())
				.inheritIO().start();
		try {
			waitForPort80();
			// what another program calls: the same crawl, with no report
			Options options = Options.createDefault();
			options.setNum_each_Market(3);
			options.setIsSave(true);
			Market360Spider.start(options, "call");
			Main.main(new String[] { "-n", "3", "-s" });
			File[] reports = waitForReport(new File(data, "report"));
			JSONArray report = JSON.parseArray(new String(Files.readAllBytes(reports[0].toPath()), "UTF-8"));
			// The report is named after the day folder that each market keeps its files in.
			String day = reports[0].getName().replace(".json", "");

			Map<String, Integer> distribute = new HashMap<String, Integer>();
			distribute.put("safe", 1);
			distribute.put("risky", 1);
			TreeSet<String> kept = new TreeSet<String>(Arrays.asList(TestApks.md5(safe), TestApks.md5(risky)));
			TreeSet<String> names = new TreeSet<String>();
			for (int i = 0; i < report.size(); i++) {
				JSONObject market = report.getJSONObject(i);
				names.add(market.getString("name"));
				// b scores 90 and c 50, while a isn't a zip and is left out, so every market
				// averages 70.
				assertEquals(market.toString(), (90 + 50) / 2f, market.getFloatValue("avgValue"), 0.01);
				assertEquals(market.toString(), distribute, market.getObject("distribute", Map.class));
				assertEquals(kept, new TreeSet<String>(Arrays.asList(new File(data, market.getString("name") + "/" + day).list())));
			}
			assertEquals(new TreeSet<String>(Arrays.asList(NAMES)), names);
			// Each of the five names appears, and no entry is repeated, so the report lists each
			// market exactly once.
			assertEquals(NAMES.length, report.size());
			assertEquals(kept, new TreeSet<String>(Arrays.asList(new File(data, "market360/call").list())));
		} finally {
			// Stops the server even if an assertion failed.
			sites.destroy();
			TestApks.delete(apks);
		}
	}

	private static void waitForPort80() throws InterruptedException {
		// Tries for about ten seconds, 100 attempts at 100 ms each.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("localhost", 80)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("the market sites' stand-in did not start on port 80");
	}

	/** Main writes the report once every spider has finished; a second more lets it end the write. */
	private static File[] waitForReport(File dir) throws Exception {
		// listFiles() is null until the folder exists; the test timeout bounds this wait.
		while (dir.listFiles() == null || dir.listFiles().length == 0)
			Thread.sleep(1000);
		Thread.sleep(1000);
		return dir.listFiles();
	}
}
