/*
 * Crawls a fixed set of category list pages of one apk market and passes the download links on
 * each page to an ApkPipeline. The constructor derives how many list pages per category the quota
 * in Options needs, and addstartUrls queues them. process caps the links at that quota across all
 * pages. Each start method runs the crawl and then waits for the pipeline's downloads on a thread
 * of its own.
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
 * BaiduSpider crawls apk download links from the category list pages of shouji.baidu.com
 */
public class BaiduSpider implements PageProcessor {

	/**
	 * Captures the numeric category in the named group cate; a path of /software/501/list_3.html
	 * gives 501.
	 */
	public static final String URL_LIST = "^http://shouji\\.baidu\\.com/(software)?(game)?/(?<cate>\\d+)/list_\\d+\\.html$";
	private Logger logger = LoggerFactory.getLogger(getClass());
	private Options options;

	private static String[] start_urls = {
			"http://shouji.baidu.com/software/501/list_",
			"http://shouji.baidu.com/software/502/list_",
			"http://shouji.baidu.com/software/503/list_",
			"http://shouji.baidu.com/software/504/list_",
			"http://shouji.baidu.com/software/505/list_",
			"http://shouji.baidu.com/software/506/list_",
			"http://shouji.baidu.com/software/507/list_",
			"http://shouji.baidu.com/software/508/list_",
			"http://shouji.baidu.com/software/509/list_",
			"http://shouji.baidu.com/software/510/list_",
			"http://shouji.baidu.com/game/400/list_" };

	private static final int num_each_page = 40; // no more than it
	private final int pages; // number of pages to crawler
	private static final int numOfCategory = start_urls.length;

	private final AtomicInteger counter = new AtomicInteger(0);

	/**
	 * Both steps are ceiling divisions. With a quota of 500 and 11 categories, 500/11 is 45
	 * remainder 5, giving 46 links per category. Then 46/40 is 1 remainder 6, giving 2 pages per
	 * category and 22 pages in all.
	 */
	public BaiduSpider(Options opt) {
		options = opt;
		int num_each_categoty = options.getNum_each_Market() / numOfCategory
				+ ((options.getNum_each_Market() % numOfCategory == 0) ? 0 : 1);
		pages = num_each_categoty / num_each_page
				+ ((num_each_categoty % num_each_page == 0) ? 0 : 1);
	}

	private Site site = Site
			.me()
			.setDomain("http://shouji.baidu.com")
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
				.xpath("//span[@class='inst-btn inst-btn-small quickdown']/@data_url").all();
		// Check and update share one lock, so concurrent pages can't both pass the check and
		// exceed the quota. With quota 500, counter 480 and 40 links, the page keeps the first 20
		// and counter becomes 500; each later page gets an empty list.
		synchronized (counter) {
			if (counter.get() + urls.size() > options.getNum_each_Market()) {
				page.putField("urls", urls.subList(0, options.getNum_each_Market() - counter.get()));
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
		return this.site;
	}

	/**
	 * With 2 pages, each prefix yields list_1.html and list_2.html.
	 */
	private void addstartUrls(Spider spider) {
		for (String originUrl : start_urls) {
			for (int i = 1; i <= pages; i++) {
				spider.addUrl(originUrl + i + ".html");
			}
		}
	}

	/**
	 * run() blocks until the crawl ends, and only then does shutdown wait on the downloads. No
	 * report is made.
	 */
	public static void start(final Options opt,final String time) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				ApkPipeline pipeline = new ApkPipeline("data/baidu/" + time + File.separator,"baidu");
				BaiduSpider baiduSpider = new BaiduSpider(opt);
				Spider spider = Spider.create(baiduSpider);
				baiduSpider.addstartUrls(spider);
				spider.addPipeline(pipeline).run();
				pipeline.shutdown();
				System.out.println("Baidu Spider Done");
			}
		}).start();
	}
	
	/**
	 * The report is taken after shutdown, so the callback sees every finished download.
	 */
	public static void start(final Options opt,final String time, final Main.shutdownIface callback){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				ApkPipeline pipeline = new ApkPipeline("data/baidu/" + time + File.separator,"baidu");
				BaiduSpider baiduSpider = new BaiduSpider(opt);
				Spider spider = Spider.create(baiduSpider);
				baiduSpider.addstartUrls(spider);
				spider.addPipeline(pipeline).run();
				pipeline.shutdown();
				callback.shutdown(pipeline.report());
				System.out.println("Baidu Spider Done");
			}
		}).start();
	}

}
