/*
 * Crawls software and game category pages of the Wandoujia market and collects download links for
 * a pipeline. The constructor splits the per-market quota over the software categories plus one
 * extra share for all games, then turns each share into a number of listing pages. addstartUrls
 * queues those pages. process rewrites each install link into a download link and uses a shared
 * counter to cap the running total at the quota. Each start overload runs the crawl on a new
 * thread and shuts the pipeline down once it ends.
 */
package com.market.spider;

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
 * 豌豆荚网站抓取
 * 
 */
public class WandoujiaSpider implements PageProcessor {

	public static final String URL_LIST = "^http://www\\.wandoujia\\.com/category/(\\d+)_\\d*";

	public static final String HOST = "http://www.wandoujia.com";
	private Logger logger = LoggerFactory.getLogger(getClass());
	private Options options;

	private static String[] start_urls = {
			"http://www.wandoujia.com/category/382_",
			"http://www.wandoujia.com/category/384_",
			"http://www.wandoujia.com/category/386_",
			"http://www.wandoujia.com/category/388_",
			"http://www.wandoujia.com/category/390_",
			"http://www.wandoujia.com/category/392_",
			"http://www.wandoujia.com/category/394_",
			"http://www.wandoujia.com/category/396_",
			"http://www.wandoujia.com/category/398_",
			"http://www.wandoujia.com/category/400_",
			"http://www.wandoujia.com/category/402_",
			"http://www.wandoujia.com/category/404_",
			"http://www.wandoujia.com/category/406_",
			"http://www.wandoujia.com/category/408_",
			"http://www.wandoujia.com/category/410_",
			"http://www.wandoujia.com/category/412_",
			"http://www.wandoujia.com/category/414_",
			"http://www.wandoujia.com/category/416_"
	};
	/**
	 * Game sub-categories share one category's part of the quota between them, which is why
	 * numOfCategory adds 1 and not their count.
	 */
	private static String[] game_urls = {

	"http://www.wandoujia.com/category/241_",
	"http://www.wandoujia.com/category/237_",
	"http://www.wandoujia.com/category/251_",
	"http://www.wandoujia.com/category/255_",
	"http://www.wandoujia.com/category/257_",
	"http://www.wandoujia.com/category/249_",

	"http://www.wandoujia.com/category/253_",
	"http://www.wandoujia.com/category/245_",
	"http://www.wandoujia.com/category/243_",
	"http://www.wandoujia.com/category/239_",
	"http://www.wandoujia.com/category/247_"

	}; 
	private static final int num_each_page = 24;
	private final int pages;// 软件应用中的页数
	/**
	 * The 18 software categories plus a single share covering all game sub-categories.
	 */
	private static final int numOfCategory = start_urls.length + 1;
	// 记录抓取的数量
	private final AtomicInteger counter = new AtomicInteger(0);
	private int pageForGame;// 游戏类别下的页面数量

	/**
	 * With the default 500, 500/19 is 26 remainder 6, so each share is 27, and software pages are
	 * 27/24 rounded up, which is 2. The game share is split over 11 sub-categories: 27/11 rounded
	 * up is 3 apps each, and 3/24 rounded up gives 1 page per game sub-category.
	 */
	public WandoujiaSpider(Options opt) {
		options = opt;
		int num_each_categoty = options.getNum_each_Market() / numOfCategory
				+ (options.getNum_each_Market() % numOfCategory == 0 ? 0 : 1);
		pages = num_each_categoty / num_each_page
				+ (num_each_categoty % num_each_page == 0 ? 0 : 1);

		pageForGame = num_each_categoty / game_urls.length
				+ (num_each_categoty % game_urls.length == 0 ? 0 : 1);
		pageForGame = pageForGame / num_each_page
				+ (pageForGame % num_each_page == 0 ? 0 : 1);
	}

	private Site site = Site.me().setDomain("http://www.wandoujia.com")
			.setSleepTime(5000).setRetryTimes(5)
			.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
			.addHeader("Accept-Language", "zh-CN,zh;q=0.8,en;q=0.6")
			.setUserAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_2) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.65 Safari/537.31");

	@Override
	public void process(Page page) {
		// The class match is exact, trailing space included, so an anchor whose class attribute
		// differs at all is not picked up.
		List<String> tmpurls = page
				.getHtml()
				.xpath("//a[@class=\"i-source install-btn \"]/@href").all();
		List<String> urls = new ArrayList<String>(tmpurls.size());
		for (String each : tmpurls) {
			// Replaces everything from the last binding onward with download. An href without
			// binding makes lastIndexOf return -1, and substring then throws
			// StringIndexOutOfBoundsException.
			urls.add(each.substring(0, each.lastIndexOf("binding"))
					+ "download");
		}

		// The check and the update happen under one lock, so concurrent pages cannot push the
		// total past the quota. Once the quota is reached, every later page passes an empty
		// sublist.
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
	 * Software pages use pages and game pages use pageForGame; both are numbered from 1 and
	 * appended after the underscore.
	 */
	private void addstartUrls(Spider spider) {
		for (String originUrl : start_urls) {
			for (int i = 1; i <= pages; i++) {
				spider.addUrl(originUrl + i);
			}
		}
		for (String eachUrl : game_urls) {
			for (int i = 1; i <= pageForGame; i++) {
				spider.addUrl(eachUrl + i);
			}
		}
	}

	/**
	 * Runs the crawl on a new thread. run blocks there until every queued page is done, and only
	 * then is the pipeline shut down.
	 */
	public static void start(final Options opt, final String time) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ApkPipeline pipeline = new ApkPipeline("data/wandoujia" + "/"
						+ time + File.separator, "wandoujia");
				WandoujiaSpider wandoujiaSpider = new WandoujiaSpider(opt);

				Spider spider = Spider.create(wandoujiaSpider);
				wandoujiaSpider.addstartUrls(spider);
				spider.addPipeline(pipeline).run();
				pipeline.shutdown();
				System.out.println("Wandoujia Spider Done");
			}
		}).start();
	}

	/**
	 * Same as the two-argument overload, then hands the pipeline's report to the callback once the
	 * pipeline is shut down.
	 */
	public static void start(final Options opt, final String time, final Main.shutdownIface callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ApkPipeline pipeline = new ApkPipeline("data/wandoujia" + "/"
						+ time + File.separator, "wandoujia");
				WandoujiaSpider wandoujiaSpider = new WandoujiaSpider(opt);
				
				Spider spider = Spider.create(wandoujiaSpider);
				wandoujiaSpider.addstartUrls(spider);
				spider.addPipeline(pipeline).run();
				pipeline.shutdown();
				
				callback.shutdown(pipeline.report());
				System.out.println("Wandoujia Spider Done");
			}
		}).start();
	}

}
