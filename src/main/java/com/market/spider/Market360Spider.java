/*
 * Crawls category listing pages of the 360 app market and collects app download links, passing
 * them to a pipeline through page fields. The constructor turns the per-market quota from Options
 * into a page count per category, addstartUrls queues that many listing pages for every category,
 * and process pulls links from each fetched page. A counter shared by all pages stops the total
 * from passing the quota. Each start overload builds the spider and pipeline on a new thread,
 * blocks there on the crawl, then shuts the pipeline down.
 */
package com.market.spider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.codecraft.webmagic.Page;
import us.codecraft.webmagic.Site;
import us.codecraft.webmagic.Spider;
import us.codecraft.webmagic.processor.PageProcessor;

/**
 * 360应用市场网站抓取
 * 
 */
public class Market360Spider implements PageProcessor {

	/**
	 * Matches a category listing URL up to its page parameter; group 1 captures the numeric
	 * category id.
	 */
	public static final String URL_LIST = "^http://zhushou\\.360\\.cn/list/index/cid/(\\d+)/\\?page=";
	/**
	 * Matches a download anchor in a listing page; group 1 is its href, and process keeps only the
	 * text after url=.
	 */
	public static final String regx = "<a\\s+sid=\"\\d+\"\\s+href=\"(.+?)\"\\s+class=\"dbtn \\d+_btn normal\"";

	public static final String HOST = "http://zhushou.360.cn";
	private Logger logger = LoggerFactory.getLogger(getClass());
	private Options options;

	private static String[] start_urls = {
			"http://zhushou.360.cn/list/index/cid/11/?page=",
			"http://zhushou.360.cn/list/index/cid/12/?page=",
			"http://zhushou.360.cn/list/index/cid/14/?page=",
			"http://zhushou.360.cn/list/index/cid/15/?page=",
			"http://zhushou.360.cn/list/index/cid/16/?page=",
			"http://zhushou.360.cn/list/index/cid/17/?page=",
			"http://zhushou.360.cn/list/index/cid/18/?page=",
			"http://zhushou.360.cn/list/index/cid/102228/?page=",
			"http://zhushou.360.cn/list/index/cid/102230/?page=",
			"http://zhushou.360.cn/list/index/cid/102231/?page=",
			"http://zhushou.360.cn/list/index/cid/102232/?page=",

			"http://zhushou.360.cn/list/index/cid/102233/?page=",
			"http://zhushou.360.cn/list/index/cid/102139/?page=",
			"http://zhushou.360.cn/list/index/cid/2/?page="
	};
	/**
	 * Number of apps taken to be on one listing page; together with the category count it sets how
	 * many pages are queued.
	 */
	private static final int num_each_page = 49;
	private static final int numOfCategory = start_urls.length;
	private final int pages;

	// 记录抓取的数量
	private final AtomicInteger counter = new AtomicInteger(0);

	/**
	 * Splits the quota evenly over the categories, rounding up, then rounds that share up to whole
	 * pages. With the default 500 and 14 categories, 500/14 is 35 remainder 10, so 36 per
	 * category, and 36/49 rounds up to 1 page. A quota of 1000 gives 72 per category and 2 pages.
	 */
	public Market360Spider(Options opt) {
		options = opt;
		int num_each_categoty = options.getNum_each_Market() / numOfCategory
				+ (options.getNum_each_Market() % numOfCategory == 0 ? 0 : 1);
		pages = num_each_categoty / num_each_page
				+ (num_each_categoty % num_each_page == 0 ? 0 : 1);
	}

	/**
	 * Waits 5000 ms between requests and retries a failed download up to 5 times.
	 */
	private Site site = Site.me().setDomain("http://zhushou.360.cn")
			.setSleepTime(5000).setRetryTimes(5)
			.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
			.addHeader("Accept-Language", "zh-CN,zh;q=0.8,en;q=0.6")
			.setUserAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_2) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.65 Safari/537.31");

	@Override
	public void process(Page page) {
		Pattern pattern = Pattern.compile(regx, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(page.getRawText());

		List<String> urls = new ArrayList<String>();
		// If an href has no url=, indexOf returns -1, so the substring starts at index 3.
		while (matcher.find()) {
			String res = matcher.group(1);
			String url = res
					.substring(res.indexOf("url=") + "url=".length());
			urls.add(url);
		}

		// Locking the counter makes the check and the update one step across crawler threads. With
		// quota 500, 490 already counted and 49 new links, only the first 10 go out and the
		// counter becomes 500. Every later page then yields an empty sublist.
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
		
		// Sent along with the links so the pipeline can read the save setting for each page.
		page.putField("isSave", options.isSave());
	}

	/**
	 * Appends page numbers 1 to pages to every category URL, so 14 times pages URLs are queued.
	 */
	private void addstartUrls(Spider spider) {
		for (String originUrl : start_urls) {
			for (int i = 1; i <= pages; i++) {
				spider.addUrl(originUrl + i);
			}
		}
	}

	@Override
	public Site getSite() {
		return site;
	}

	/**
	 * Returns at once; the pipeline is shut down only after run returns inside the new thread.
	 */
	public static void start(final Options opt, final String time) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ApkPipeline pipeline = new ApkPipeline("data/market360" + "/"
						+ time + File.separator, "market360");
				Market360Spider market360Spider = new Market360Spider(opt);

				Spider spider = Spider.create(market360Spider);
				market360Spider.addstartUrls(spider);
				spider.addPipeline(pipeline).run();
				pipeline.shutdown();
				System.out.println("Market360 Spider Done");
			}
		}).start();
	}

	/**
	 * Same as the other overload, then hands the pipeline's report to the callback after shutdown.
	 */
	public static void start(final Options opt, final String time,
			final Main.shutdownIface callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ApkPipeline pipeline = new ApkPipeline("data/market360" + "/"
						+ time + File.separator, "market360");
				Market360Spider market360Spider = new Market360Spider(opt);

				Spider spider = Spider.create(market360Spider);
				market360Spider.addstartUrls(spider);
				spider.addPipeline(pipeline).run();
				pipeline.shutdown();

				callback.shutdown(pipeline.report());
				System.out.println("Market360 Spider Done");
			}
		}).start();
	}
}
