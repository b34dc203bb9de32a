/*
 * Crawls the app list endpoint of the Yingyongbao market, which returns JSON, and collects apk
 * URLs for a pipeline. The constructor divides the per-market quota over the 22 list URLs and
 * rounds each share up to pages of 20. addstartUrls queues each page by its offset in pageContext.
 * process reads apkUrl from every entry in the response and caps the running total through a
 * shared counter. Each start overload runs the crawl on a new thread and shuts the pipeline down
 * after it ends.
 */
package com.market.spider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.codecraft.webmagic.Page;
import us.codecraft.webmagic.Site;
import us.codecraft.webmagic.Spider;
import us.codecraft.webmagic.processor.PageProcessor;

/**
 * 应用宝网站抓取
 * 
 */
public class YingyongbaoSpider implements PageProcessor {

	/**
	 * Matches a list endpoint URL up to its empty pageContext value; group 1 captures the
	 * categoryId.
	 */
	public static final String URL_LIST = "^http://android\\.app\\.qq\\.com/myapp/cate/appList\\.htm\\?orgame=1&categoryId=(\\d+)&pageSize=20&pageContext=";

	/**
	 * Also used as the Site domain below.
	 */
	public static final String HOST = "http://android.app.qq.com/";

	private Logger logger = LoggerFactory.getLogger(getClass());
	private Options options;

	/**
	 * Each URL ends with pageContext= so that addstartUrls can append a page offset.
	 */
	private static String[] start_urls = {
			"http://android.app.qq.com/myapp/cate/appList.htm?orgame=1&categoryId=100&pageSize=20&pageContext=",
			"http://android.app.qq.com/myapp/cate/appList.htm?orgame=1&categoryId=101&pageSize=20&pageContext=",
			"http://android.app.qq.com/myapp/cate/appList.htm?orgame=1&categoryId=102&pageSize=20&pageContext=",
			"http://android.app.qq.com/myapp/cate/appList.htm?orgame=1&categoryId=103&pageSize=20&pageContext=",
			"http://android.app.qq.com/myapp/cate/appList.htm?orgame=1&categoryId=104&pageSize=20&pageContext=",
			"http://android.app.qq.com/myapp/cate/appList.htm?orgame=1&categoryId=105&pageSize=20&pageContext=",
			"http://android.app.qq.com/myapp/cate/appList.htm?orgame=1&categoryId=106&pageSize=20&pageContext=",
			"http://android.app.qq.com/myapp/cate/appList.htm?orgame=1&categoryId=107&pageSize=20&pageContext=",
			"http://android.app.qq.com/myapp/cate/appList.htm?orgame=1&categoryId=108&pageSize=20&pageContext=",
			"http://android.app.qq.com/myapp/cate/appList.htm?orgame=1&categoryId=109&pageSize=20&pageContext=",
			"http://android.app.qq.com/myapp/cate/appList.htm?orgame=1&categoryId=110&pageSize=20&pageContext=",
			"http://android.app.qq.com/myapp/cate/appList.htm?orgame=1&categoryId=111&pageSize=20&pageContext=",
			"http://android.app.qq.com/myapp/cate/appList.htm?orgame=1&categoryId=112&pageSize=20&pageContext=",
			"http://android.app.qq.com/myapp/cate/appList.htm?orgame=1&categoryId=113&pageSize=20&pageContext=",
			"http://android.app.qq.com/myapp/cate/appList.htm?orgame=1&categoryId=114&pageSize=20&pageContext=",
			"http://android.app.qq.com/myapp/cate/appList.htm?orgame=1&categoryId=115&pageSize=20&pageContext=",
			"http://android.app.qq.com/myapp/cate/appList.htm?orgame=1&categoryId=116&pageSize=20&pageContext=",
			"http://android.app.qq.com/myapp/cate/appList.htm?orgame=1&categoryId=117&pageSize=20&pageContext=",
			"http://android.app.qq.com/myapp/cate/appList.htm?orgame=1&categoryId=118&pageSize=20&pageContext=",
			"http://android.app.qq.com/myapp/cate/appList.htm?orgame=1&categoryId=119&pageSize=20&pageContext=",
			"http://android.app.qq.com/myapp/cate/appList.htm?orgame=1&categoryId=122&pageSize=20&pageContext=",
			"http://android.app.qq.com/myapp/cate/appList.htm?orgame=2&categoryId=0&pageSize=20&pageContext="
	};
	/**
	 * Equals the pageSize=20 in every start URL. It is both the page length used for the page
	 * count and the step between pageContext offsets.
	 */
	private static final int num_each_page = 20;
	private final int pages;
	private static final int numOfCategory = start_urls.length;
	// 记录抓取的数量
	private final AtomicInteger counter = new AtomicInteger(0);

	/**
	 * With the default 500, 500/22 is 22 remainder 16, so each URL gets 23, and 23/20 rounded up
	 * is 2 pages.
	 */
	public YingyongbaoSpider(Options opt) {
		options = opt;
		int num_each_categoty = options.getNum_each_Market() / numOfCategory
				+ (options.getNum_each_Market() % numOfCategory == 0 ? 0 : 1);
		pages = num_each_categoty / num_each_page
				+ (num_each_categoty % num_each_page == 0 ? 0 : 1);
	}

	/**
	 * Same settings as the other markets: 5000 ms between requests, up to 5 retries and
	 * browser-like headers.
	 */
	private Site site = Site.me().setDomain(HOST).setSleepTime(5000)
			.setRetryTimes(5)
			.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
			.addHeader("Accept-Language", "zh-CN,zh;q=0.8,en;q=0.6")
			.setUserAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_2) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.65 Safari/537.31");

	@Override
	public void process(Page page) {
		// The loop expects the response body to be a JSON object holding an obj array; each
		// element's apkUrl is added as it is, with no filtering.
		JSONObject obj = JSON.parseObject(page.getRawText());
		JSONArray list = obj.getJSONArray("obj");// 一页的apk列表
		List<String> urls = new ArrayList<String>(num_each_page);
		for (int i = 0; i < list.size(); i++) {
			String url = list.getJSONObject(i).getString("apkUrl");
			urls.add(url);
		}

		// Locked so concurrent pages cannot overshoot. With quota 500, 495 already counted and 20
		// urls, only the first 5 are passed and the counter is set to 500. After that, every page
		// passes an empty sublist.
		synchronized (counter) {
			if (counter.get() + urls.size() > options.getNum_each_Market()) {
				page.putField(
						"urls",
						urls.subList(0,
								options.getNum_each_Market() - counter.get()));
				counter.set(options.getNum_each_Market());
			} else {
				page.putField("urls", urls);
				counter.addAndGet(urls.size());
			}
		}

		page.putField("isSave", options.isSave());
	}

	@Override
	public Site getSite() {
		return site;
	}

	/**
	 * Offsets start at 0 and step by num_each_page, so with 2 pages each of the 22 URLs is queued
	 * with pageContext=0 and pageContext=20.
	 */
	private void addstartUrls(Spider spider) {
		for (String originUrl : start_urls) {
			for (int i = 0; i < pages; i++) {
				spider.addUrl(originUrl + i * num_each_page);
			}
		}
	}

	/**
	 * Returns at once; the crawl blocks inside the new thread, and the pipeline is shut down only
	 * after run returns.
	 */
	public static void start(final Options opt, final String time) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ApkPipeline pipeline = new ApkPipeline("data/yingyongbao" + "/"
						+ time + File.separator, "yingyongbao");
				YingyongbaoSpider yingyongbaoSpider = new YingyongbaoSpider(opt);

				Spider spider = Spider.create(yingyongbaoSpider);
				yingyongbaoSpider.addstartUrls(spider);
				spider.addPipeline(pipeline).run();
				pipeline.shutdown();
				System.out.println("yingyongbao Spider Done");
			}
		}).start();
	}

	/**
	 * Same crawl, then the pipeline's report is passed to the callback after shutdown.
	 */
	public static void start(final Options opt, final String time,
			final Main.shutdownIface callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ApkPipeline pipeline = new ApkPipeline("data/yingyongbao" + "/"
						+ time + File.separator, "yingyongbao");
				YingyongbaoSpider yingyongbaoSpider = new YingyongbaoSpider(opt);

				Spider spider = Spider.create(yingyongbaoSpider);
				yingyongbaoSpider.addstartUrls(spider);
				spider.addPipeline(pipeline).run();
				pipeline.shutdown();

				callback.shutdown(pipeline.report());
				System.out.println("yingyongbao Spider Done");
			}
		}).start();
	}
}
