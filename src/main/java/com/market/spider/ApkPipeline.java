/*
 * Downloads apk files from the links that spider pages yield, scores each one with an external
 * Python script, and keeps running totals for a per-market report. process queues one download
 * task per link on a five-thread pool. downloadFile streams each file to a temp file while taking
 * its MD5, then calls calculateScore; when saving is on, it copies the file into the output
 * directory under its hex digest. The download threads share the scores and degree counts and
 * update them under the pipeline's lock. Callers run shutdown after the crawl ends and report
 * after that, so the report includes every download.
 */
package com.market.spider;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.codecraft.webmagic.ResultItems;
import us.codecraft.webmagic.Task;
import us.codecraft.webmagic.pipeline.FilePipeline;

public class ApkPipeline extends FilePipeline {
	private Logger logger = LoggerFactory.getLogger(getClass());

	ExecutorService executor = Executors.newFixedThreadPool(5);
	/**
	 * Holds the Future of every queued download so shutdown can wait on each one.
	 */
	List<Future<Boolean>> tasks = new ArrayList<Future<Boolean>>();

	private String name;
	/**
	 * The number of scored apks, the sum of their scores and the count per degree together feed
	 * report.
	 */
	private int valuedCount = 0;
	private float totalValue = 0.0f;

	private Map<String, Integer> distribute = new HashMap<String, Integer>();
	
	public ApkPipeline() {
		super("data/");
	}

	public ApkPipeline(String path,String name) {
		super(path);
		this.name = name;
	}

	protected static char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Writes each byte as two lowercase hex digits, high nibble first. The & 0xf masks drop
	 * sign-extended bits, so byte 0xAF gives "af", and a 16-byte MD5 digest gives 32 characters.
	 */
	public String bufferToHex(byte src[]) {
		StringBuilder sb = new StringBuilder(src.length * 2);
		for (byte each : src) {
			char a = hexDigits[(each) & 0xf];
			char b = hexDigits[(each >> 4) & 0xf];
			sb.append(b);
			sb.append(a);
		}
		return sb.toString();
	}

	/**
	 * Returns false for a null or empty URL, for an output directory that can't be made, or for an
	 * apk the script can't score. IO and digest errors propagate to the caller.
	 */
	public boolean downloadFile(String url, boolean isSave)
			throws IOException, NoSuchAlgorithmException {
		if (url == null || "".equals(url))
			return false;

		// Every timeout is 5 seconds. A new client is built on each call and closed in the finally
		// block.
		RequestConfig defaultRequestConfig = RequestConfig.custom()
				.setSocketTimeout(5000).setConnectTimeout(5000)
				.setConnectionRequestTimeout(5000)
				.setStaleConnectionCheckEnabled(true).build();
		CloseableHttpClient httpclient = HttpClients.custom()
				.setDefaultRequestConfig(defaultRequestConfig).build();

		File tmpfile = null;
		try {
			File desPathFile = new File(path);
			if (!desPathFile.exists()) {
				// another download thread may have made it in the meantime
				if (!desPathFile.mkdirs() && !desPathFile.isDirectory()) {
					logger.error("mkdir failed:" + path);
					return false;
				}
			}

			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			InputStream in = entity.getContent();
			// The script reads the apk by path, so the body goes to a temp file first and is saved
			// only after it scores.
			tmpfile = File.createTempFile("app", ".apk");
			MessageDigest instance = MessageDigest.getInstance("MD5");// 获取md5信息
			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(tmpfile);
				int l = -1;
				final byte[] tmp = new byte[1024];
				while ((l = in.read(tmp)) != -1) {
					fout.write(tmp, 0, l);
					// The digest covers the same bytes as they are written, so the saved name
					// matches the content without a second read.
					instance.update(tmp, 0, l);
				}
				// 注意这里一定要把FileOutputStream flush并关闭,因为
				// 很多文件解析库都是用File去读取apk内容
				fout.flush();
			} finally {
				if (fout != null)
					fout.close();
				in.close();
			}

			if (calculateScore(tmpfile.getAbsolutePath()) == false) {
				return false;
			}

			if (isSave) {
				// Naming by content digest maps the same apk, downloaded twice, to one name.
				String fileName = bufferToHex(instance.digest());
				moveFile(tmpfile, path + fileName);
			}

			return true;
		} finally {
			// moveFile copies rather than renames, so the temp file is removed here on every
			// path: scored, refused, or ended by an IO error.
			if (tmpfile != null)
				tmpfile.delete();
			// closing the client closes its connections, so none stays open after the download
			httpclient.close();
		}
	}

	/**
	 * Copies only when no file named dstName exists. Because names are content digests, an
	 * existing file is left alone. src stays in place for the caller to delete.
	 */
	public void moveFile(File src, String dstName) throws IOException {
		if (!src.exists())
			return;

		File dst = new File(dstName);
		if (!dst.exists()) {
			if (!dst.createNewFile())
				return;
			moveFile(src, dst);
			return;
		}
	}

	/**
	 * Copies in 1024-byte chunks and leaves src untouched; finally closes the input stream, then
	 * the output stream.
	 */
	public void moveFile(File src, File dst) throws IOException {
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;

		try {
			inputStream = new FileInputStream(src);
			outputStream = new FileOutputStream(dst);

			final byte[] buffer = new byte[1024];
			int len = 0;

			while ((len = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}
		} finally {
			if (inputStream != null)
				inputStream.close();
			if (outputStream != null)
				outputStream.close();
		}
	}

	// 下载所有的apk文件
	@Override
	public void process(final ResultItems resultItems, Task task) {
		if (resultItems == null)
			return;

		final String downUrl = resultItems.get("url");
		List<String> downUrls = resultItems.get("urls");
		// A missing flag counts as false, so those results are downloaded and scored but not
		// saved.
		final boolean isSave = (resultItems.get("isSave") == null) ? false : resultItems.get("isSave");
		// A "urls" list takes precedence, and a single "url" is used only when the list is absent.
		// Each task catches its own exception and yields false, so a failed link never makes its
		// Future throw.
		if (downUrls != null) {
			for (final String url : downUrls) {
				tasks.add(executor.submit(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						try {
							return downloadFile(url, isSave);
						} catch (Exception e) {
							e.printStackTrace();
							return false;
						}
					}
				}));
			}
		} else if (downUrl != null) {
			tasks.add(executor.submit(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					try {
						return downloadFile(downUrl, isSave);
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				}
			}));
		}
	}

	/**
	 * Blocks on each Future in queue order. Errors are printed per task, so one failure doesn't
	 * stop the wait on the rest. The pool is shut down even if the loop throws.
	 */
	public void shutdown() {
		try {
			logger.info("[" + name + "]" + "start to shutdown");
			for (int i = 0; i < tasks.size(); ++i) {
				try {
					Future<Boolean> task = tasks.get(i);
					if (task.isDone() == false)
						task.get();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
			logger.info("[" + name + "]" + "finally shutdown");
			executor.shutdown();
		}
	}

	/**
	 * Call after shutdown so every score is counted. With no scored apks, 0.0f / 0 makes the
	 * average NaN.
	 */
	public MarketModel report() {
		logger.info("[" + name + "]" + "start to report!");
		MarketModel model = new MarketModel();
		model.setDistribute(distribute);
		model.setAvgValue(totalValue / valuedCount);
		model.setName(name);
		return model;
	}

	private static String pythonFile = "api.py";

	/**
	 * Runs "python api.py <path>" relative to the working directory and reads its output until it
	 * exits. Any stderr text counts as failure, and stdout is parsed as one JSON ApkModel.
	 */
	private boolean calculateScore(String path) {
		try {
			Process process = Runtime.getRuntime().exec(
					"python " + pythonFile + " " + path);

			final BufferedReader stdInput = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			final BufferedReader stdError = new BufferedReader(new InputStreamReader(
					process.getErrorStream()));

			// stderr is read on its own thread while stdout is read here, so the script never
			// blocks on a full pipe; both are read to the end before waiting for it to exit.
			final StringBuilder error = new StringBuilder();
			Thread errorReader = new Thread(new Runnable() {
				@Override
				public void run() {
					String line = null;
					try {
						while ((line = stdError.readLine()) != null) {
							error.append(line);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			errorReader.start();

			StringBuilder out = new StringBuilder();
			String result = null;
			try {
				while ((result = stdInput.readLine()) != null) {
					out.append(result);
				}
				errorReader.join();
			} finally {
				stdInput.close();
				stdError.close();
			}
			// Both streams are already read to the end, so this wait only collects the exit.
			process.waitFor();
			if (error.length() > 0)
				return false;

			logger.info("[" + name + "]" + "parse result:" + out.toString());
			ApkModel model = JSON.parseObject(out.toString(), ApkModel.class);
			if (model != null) {
				// Up to five download threads can reach this block at once, so the count, the sum
				// and the map change under one lock. Two apks of one degree and one of another
				// leave counts of 2 and 1.
				synchronized (this) {
					++valuedCount;
					totalValue += model.getScore();
					if (!distribute.containsKey(model.getDegree()))
						distribute.put(model.getDegree(), 1);
					else
						distribute.put(model.getDegree(),
								distribute.get(model.getDegree()) + 1);
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached on any exception and on a null parse result.
		logger.error("[" + name + "]" + "parse apk error: " + path);
		return false;
	}
}
