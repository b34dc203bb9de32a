package com.market.spider;

/**
 * Holds the scoring script's answer for one apk file: its score and its degree.
 */
public class ApkModel {
	float score;
	String degree;

	public float getScore() {
		return score;
	}

	public String getDegree() {
		return degree;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public void setDegree(String degree) {
		this.degree = degree;
	}

}
