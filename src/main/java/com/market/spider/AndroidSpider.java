/*
 * Crawls a fixed set of category list pages of one apk market and passes the download links on
 * each page to an ApkPipeline. The constructor turns the per-market quota from Options into a
 * number of list pages per category, and addstartUrls queues those pages. process caps the links
 * so the whole crawl hands out no more than the quota. Each start method runs the crawl on its own
 * thread and waits for the pipeline's downloads; the callback variant then passes on the
 * pipeline's report.
 */
package com.market.spider;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.codecraft.webmagic.Page;
import us.codecraft.webmagic.Site;
import us.codecraft.webmagic.Spider;
import us.codecraft.webmagic.processor.PageProcessor;

/**
 * AndroidSpider crawls apk download links from the category list pages of apk.hiapk.com
 */
public class AndroidSpider implements PageProcessor {

	/**
	 * Matches a category list URL and captures the category in the named group cate; a path of
	 * /apps/Tools?sort=5 gives Tools.
	 */
	public static final String URL_LIST = "^http://apk\\.hiapk\\.com(/apps)?/(?<cate>\\w+)\\?sort=5";
	public static final String HOST = "http://apk.hiapk.com";
	private Logger logger = LoggerFactory.getLogger(getClass());
	private Options options;

	private static String[] start_urls = {
			"http://apk.hiapk.com/apps/Social?sort=5&pi=",
			"http://apk.hiapk.com/apps/MediaAndVideo?sort=5&pi=",
			"http://apk.hiapk.com/apps/Tools?sort=5&pi=",
			"http://apk.hiapk.com/apps/Communication?sort=5&pi=",
			"http://apk.hiapk.com/apps/Reading?sort=5&pi=",
			"http://apk.hiapk.com/apps/NewsAndMagazines?sort=5&pi=",
			"http://apk.hiapk.com/apps/AntiVirus?sort=5&pi=",
			"http://apk.hiapk.com/apps/Productivity?sort=5&pi=",
			"http://apk.hiapk.com/apps/Input?sort=5&pi=",
			"http://apk.hiapk.com/apps/DailyLife?sort=5&pi=",
			"http://apk.hiapk.com/apps/Finance?sort=5&pi=",
			"http://apk.hiapk.com/apps/TravelAndLocal?sort=5&pi=",
			"http://apk.hiapk.com/apps/Shopping?sort=5&pi=",
			"http://apk.hiapk.com/apps/Education?sort=5&pi=",
			"http://apk.hiapk.com/apps/HealthAndFitness?sort=5&pi=",
			"http://apk.hiapk.com/apps/Browser?sort=5&pi=",
			"http://apk.hiapk.com/apps/Personalization?sort=5&pi=",
			"http://apk.hiapk.com/apps/Photography?sort=5&pi=",
			"http://apk.hiapk.com/games?sort=5&pi=", };

	private static final int num_each_page = 10; // no more than it
	private final int pages; // number of pages to crawler
	private static final int numOfCategory = start_urls.length;

	/**
	 * Counts the links handed out so far across all pages; process compares it with the quota.
	 */
	private final AtomicInteger counter = new AtomicInteger(0);

	/**
	 * Both steps are ceiling divisions. With a quota of 500 and 19 categories, 500/19 is 26
	 * remainder 6, giving 27 links per category. Then 27/10 is 2 remainder 7, giving 3 pages per
	 * category and 57 pages in all.
	 */
	private AndroidSpider(Options opt) {
		this.options = opt;
		int num_each_categoty = options.getNum_each_Market() / numOfCategory
				+ ((options.getNum_each_Market() % numOfCategory == 0) ? 0 : 1);
		pages = num_each_categoty / num_each_page
				+ ((num_each_categoty % num_each_page == 0) ? 0 : 1);
	}

	private Site site = Site
			.me()
			.setDomain(HOST)
			.setSleepTime(5000)
			.setRetryTimes(5)
			.addHeader("Accept",
					"text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
			.addHeader("Accept-Language", "zh-CN,zh;q=0.8,en;q=0.6")
			.setUserAgent(
					"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_2) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.65 Safari/537.31");

	@Override
	public void process(Page page) {
		List<String> urls = page.getHtml()
				.xpath("//div[@class='button_bg button_1 right_mt']/a/@href")
				.all();
		// The check and the update must run as one step, so they share a lock even though counter
		// is atomic. Otherwise two pages could both pass the check and overshoot the quota. With
		// quota 500, counter 495 and 10 links, the page keeps the first 5 and counter becomes 500;
		// each later page then gets an empty list.
		synchronized (counter) {
			if (counter.get() + urls.size() > options.getNum_each_Market()) {
				page.putField("urls", urls.subList(0, options.getNum_each_Market() - counter.get()));
				counter.set(options.getNum_each_Market());
			} else {
				page.putField("urls", urls);
				counter.addAndGet(urls.size());
			}
		}
		// The pipeline reads this flag to decide whether to keep each downloaded apk on disk.
		page.putField("isSave", options.isSave());
	}

	@Override
	public Site getSite() {
		return this.site;
	}

	private void addstartUrls(Spider spider) {
		for (String originUrl : start_urls) {
			for (int i = 1; i <= pages; i++) {
				spider.addUrl(originUrl + i);
			}
		}
	}

	/**
	 * spider.run() blocks until the crawl ends, so shutdown waits for queued downloads only after
	 * that. This variant makes no report.
	 */
	public static void start(final Options opt,final String time) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				ApkPipeline pipeline = new ApkPipeline("data/android/" + time + File.separator,"android");
				AndroidSpider androidSpider = new AndroidSpider(opt);
				Spider spider = Spider.create(androidSpider);
				androidSpider.addstartUrls(spider);
				spider.addPipeline(pipeline).run();
				pipeline.shutdown();
				System.out.println("Android Spider Done");
			}
		}).start();
	}
	
	/**
	 * Same steps, but the report goes to the callback after shutdown, so it counts every finished
	 * download.
	 */
	public static void start(final Options opt,final String time, final Main.shutdownIface callback){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				ApkPipeline pipeline = new ApkPipeline("data/android/" + time + File.separator,"android");
				AndroidSpider androidSpider = new AndroidSpider(opt);
				Spider spider = Spider.create(androidSpider);
				androidSpider.addstartUrls(spider);
				spider.addPipeline(pipeline).run();
				pipeline.shutdown();
				callback.shutdown(pipeline.report());
				System.out.println("Android Spider Done");
			}
		}).start();
	}
}
