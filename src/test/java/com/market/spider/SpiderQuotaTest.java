/*
 * Feeds BaiduSpider hand-built list pages and checks that its quota holds across calls. The first
 * page's four links are cut to three, and a later page yields an empty list, while isSave is set
 * on every page.
 */
package com.market.spider;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import us.codecraft.webmagic.Page;
import us.codecraft.webmagic.Request;

public class SpiderQuotaTest {
	/**
	 * Builds a page with one download span per link; the links are read from the data_url
	 * attribute of spans with these classes.
	 */
	private static Page listPage(String... links) {
		StringBuilder html = new StringBuilder("<html><body>");
		for (String each : links)
			html.append("<span class=\"inst-btn inst-btn-small quickdown\" data_url=\"").append(each).append("\">get</span>");
		Page page = new Page();
		// A Baidu list-page address, so the spider treats the page as a list of apps.
		page.setRequest(new Request("http://shouji.baidu.com/software/501/list_1.html"));
		page.setRawText(html.append("</body></html>").toString());
		return page;
	}

	@Test
	public void theQuotaCutsTheFirstPageAndEmptiesTheRest() {
		Options options = Options.createDefault();
		options.setNum_each_Market(3);
		options.setIsSave(true);
		BaiduSpider spider = new BaiduSpider(options);

		Page first = listPage("http://a/1", "http://a/2", "http://a/3", "http://a/4");
		spider.process(first);
		assertEquals(Arrays.asList("http://a/1", "http://a/2", "http://a/3"), first.getResultItems().get("urls"));
		assertEquals(Boolean.TRUE, first.getResultItems().get("isSave"));

		Page later = listPage("http://a/5");
		spider.process(later);
		// The quota counts across process calls: the three links already taken leave none for this
		// page.
		assertEquals(0, ((List<?>) later.getResultItems().get("urls")).size());
		assertEquals(Boolean.TRUE, later.getResultItems().get("isSave"));
	}
}
