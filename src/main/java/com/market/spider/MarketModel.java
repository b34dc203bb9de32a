/*
 * Mutable holder with a name, a float average and a map from string keys to integer values, each
 * exposed through a plain getter and setter.
 */
package com.market.spider;

import java.util.Map;

public class MarketModel {
	Map<String, Integer> distribute;
	String name;
	float avgValue;

	public float getAvgValue() {
		return avgValue;
	}

	public Map<String, Integer> getDistribute() {
		return distribute;
	}

	public String getName() {
		return name;
	}

	public void setAvgValue(float avgValue) {
		this.avgValue = avgValue;
	}

	public void setDistribute(Map<String, Integer> distribute) {
		this.distribute = distribute;
	}

	public void setName(String name) {
		this.name = name;
	}

}
