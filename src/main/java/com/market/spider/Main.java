/*
 * Parses command-line options and starts one crawler thread per chosen market, or for all five
 * known markets when none is named. Every crawler shares one Options object, one date stamp and
 * one callback. The callback gathers each market's report and writes them together to a JSON file
 * once the number of reports equals the number of markets started.
 */
package com.market.spider;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
	private static List<String> marketList = new ArrayList<String>();
	private static final List<String> markets;
	/**
	 * Fixed when the class loads, so every spider writes under the same date directory and report
	 * name, even if a run crosses midnight.
	 */
	private static final String TIME;
	private static Logger logger = LoggerFactory.getLogger(Main.class);
	private static List<MarketModel> reports = new ArrayList<MarketModel>();
	private static shutdownIface defaultcallback;
	
	static{
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		TIME = sdf.format(date);
		markets = new ArrayList<String>();
		markets.add("yingyongbao");
		markets.add("wandoujia");
		markets.add("360");
		markets.add("baidu");
		markets.add("android");
		
		// collects each spider's report and writes them all once every started spider has finished
		defaultcallback = new shutdownIface() {
			@Override
			public void shutdown(MarketModel model) {
				// Spider threads call this concurrently, so the list and the size check share the
				// class lock. With -m given twice, marketList has two entries and the file is
				// written when the second report arrives.
				synchronized(Main.class){
					reports.add(model);
					if (marketList.size() == 0){
						if (reports.size() == markets.size()){
							report(reports);
						}
					}else{
						if(reports.size() == marketList.size()){
							report(reports);
						}
					}
					logger.info("One spider has finished!! " + model.getName());
				}
			}
		};
	}

	/**
	 * Printed for -h and after a bad -m. A missing or non-numeric -n value only logs an error.
	 */
	private static void help() {
		System.out.println("Guider:");
		System.out.println("         -h      查看帮助");
		System.out
				.println("         -m [yingyongbao|wandoujia|360|baidu|android]");
		System.out
				.println("                 ָ指定爬取特定应用市场，【】内为可选应用市场参数，-m参数可重复声明，以达到爬取多个市场目的;若没有声明则爬取所有市场");
		System.out.println("         -n      ָ指定应用市场中爬取应用数量，默认为500");
		System.out.println("         -s      保存apk");
	}

	public interface shutdownIface {
		void shutdown(MarketModel model);
	}

	/**
	 * Parses every argument before any spider starts, so a bad -m or -n value returns with nothing
	 * running. Unrecognized arguments are skipped one at a time.
	 */
	public static void main(String[] argv) {
		int length = argv.length;
		int index = 0;
		Options options = Options.createDefault();
		PropertyConfigurator.configure(Main.class.getClassLoader()
				.getResource("log4j.properties"));
		while (index < length) {
			if (argv[index].equals("-m")) {
				if (++index >= length) {
					System.out
							.println("error: you should specify the market name");
					help();
					return;
				}
				String marketString = argv[index];
				++index;
				if (markets.contains(marketString) == false) {
					System.out.println("error unknow market");
					help();
					return;
				}
				marketList.add(marketString);
			} else if (argv[index].equals("-h")) {
				help();
				return;
			} else if (argv[index].equals("-n")) {
				if (++index >= length) {
					logger.error("you should specify the number");
					return;
				}
				int num;
				try {
					// A non-numeric value throws NumberFormatException, which ends the run here.
					num = Integer.valueOf(argv[index]);
					++index;
				} catch (Exception e) {
					logger.error("you should input a number");
					return;
				}
				logger.info("num for each category is " + num);
				options.setNum_each_Market(num);
			} else if (argv[index].equals("-s")) {
				++index;
				options.setIsSave(true);
			} else {
				++index;
			}
		}

		// Naming a market twice starts it twice, and the callback waits for both reports.
		if (marketList.size() > 0) {
			for (String each : marketList)
				start(each, options);
		} else {
			start("yingyongbao", options);
			start("wandoujia", options);
			start("360", options);
			start("baidu", options);
			start("android", options);
		}
	}

	/**
	 * main has already checked each name against markets, so no branch is left unmatched.
	 */
	private static void start(String market, Options opt) {
		if (market.equals("android")) {
			AndroidSpider.start(opt, TIME,defaultcallback);
		} else if (market.equals("baidu")) {
			BaiduSpider.start(opt, TIME,defaultcallback);
		} else if (market.equals("360")) {
			Market360Spider.start(opt, TIME,defaultcallback);
		} else if (market.equals("wandoujia")) {
			WandoujiaSpider.start(opt, TIME,defaultcallback);
		} else if (market.equals("yingyongbao")) {
			YingyongbaoSpider.start(opt, TIME,defaultcallback);
		}
	}

	/**
	 * Serializes all reports as one JSON array. FileOutputStream replaces any earlier contents,
	 * and getBytes uses the platform default charset.
	 */
	private static void report(List<MarketModel> list) {
		String output = JSONArray.toJSONString(list);
		File file = new File("data/report/" + TIME + ".json");
		if (file.getParentFile().exists() == false){
			file.getParentFile().mkdirs();
		}

		try {
			if (file.exists() == false)
				file.createNewFile();

			FileOutputStream out = new FileOutputStream(file);
			out.write(output.getBytes());
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
