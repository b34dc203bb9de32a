package com.market.spider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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

/** All five markets through Main, against the market sites' stand-in (stubs/markets.py) on port 80. */
public class MainCrawlTest {
	private static final String[] NAMES = { "yingyongbao", "wandoujia", "market360", "baidu", "android" };

	@Test(timeout = 420000)
	public void crawlsAllMarketsWithinTheQuotaAndReportsOnce() throws Exception {
		File data = new File("data");
		TestApks.delete(data);
		// In name order: the quota of 3 takes the first three, of which one is no zip.
		File apks = Files.createTempDirectory("apks").toFile();
		byte[] safe = TestApks.apk("CAMERA"), risky = TestApks.apk("INTERNET", "READ_SMS", "SEND_SMS", "CAMERA", "RECORD_AUDIO");
		Files.write(new File(apks, "a.apk").toPath(), TestApks.NO_ZIP);
		Files.write(new File(apks, "b.apk").toPath(), safe);
		Files.write(new File(apks, "c.apk").toPath(), risky);
		Files.write(new File(apks, "d.apk").toPath(), TestApks.apk());

		Process sites = new ProcessBuilder("python3", System.getProperty("basedir") + "/stubs/markets.py", apks.getPath())
				.inheritIO().start();
		try {
			waitForPort80();
			Main.main(new String[] { "-n", "3", "-s" });
			JSONArray report = waitForReport(new File(data, "report"));

			Map<String, Integer> distribute = new HashMap<String, Integer>();
			distribute.put("safe", 1);
			distribute.put("risky", 1);
			TreeSet<String> kept = new TreeSet<String>(Arrays.asList(TestApks.md5(safe), TestApks.md5(risky)));
			TreeSet<String> names = new TreeSet<String>();
			for (int i = 0; i < report.size(); i++) {
				JSONObject market = report.getJSONObject(i);
				names.add(market.getString("name"));
				assertEquals(market.toString(), (90 + 50) / 2f, market.getFloatValue("avgValue"), 0.01);
				assertEquals(market.toString(), distribute, market.getObject("distribute", Map.class));
				File[] days = new File(data, market.getString("name")).listFiles();
				assertEquals(1, days.length);
				assertEquals(kept, new TreeSet<String>(Arrays.asList(days[0].list())));
			}
			assertEquals(new TreeSet<String>(Arrays.asList(NAMES)), names);
		} finally {
			sites.destroy();
			TestApks.delete(apks);
		}
	}

	private static void waitForPort80() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("localhost", 80)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("the market sites' stand-in did not start on port 80");
	}

	private static JSONArray waitForReport(File dir) throws Exception {
		while (true) {
			File[] reports = dir.listFiles();
			if (reports != null && reports.length == 1) {
				try {
					JSONArray report = JSON.parseArray(new String(Files.readAllBytes(reports[0].toPath()), "UTF-8"));
					assertNotNull(report);
					return report;
				} catch (Exception e) {
					// still being written
				}
			}
			Thread.sleep(1000);
		}
	}
}
