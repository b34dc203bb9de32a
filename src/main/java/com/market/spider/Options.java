/*
 * Holds the settings each spider reads: whether pages are marked for saving, and how many links
 * one market may collect.
 */
package com.market.spider;

/**
 * 配置项
 */
public class Options {
	// 是否保存数据
	private boolean isSave = false;
	// 每个应用市场的抓取数量
	private int num_each_Market = 500;

	public boolean isSave() {
		return isSave;
	}

	public int getNum_each_Market(){
		return num_each_Market;
	}

	public void setIsSave(boolean isSave) {
		this.isSave = isSave;
	}

	public void setNum_each_Market(int num_each_Market) {
		this.num_each_Market = num_each_Market;
	}

	/**
	 * Gives the field defaults: isSave false and a quota of 500.
	 */
	public static Options createDefault() {
		return new Options();
	}
}
