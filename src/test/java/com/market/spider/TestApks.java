/*
 * Builds in-memory apk samples for the tests, hashes bytes the way kept files are named, and
 * deletes folders recursively.
 */
package com.market.spider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Sample files for the tests: apks whose manifest asks for the given permissions. */
class TestApks {
	static final byte[] NO_ZIP = "no zip".getBytes(StandardCharsets.UTF_8);

	/**
	 * The zip holds one AndroidManifest.xml entry written as plain XML text, with one
	 * uses-permission element per name under the android.permission prefix.
	 */
	static byte[] apk(String... permissions) throws IOException {
		StringBuilder manifest = new StringBuilder("<manifest>");
		for (String each : permissions)
			manifest.append("<uses-permission android:name=\"android.permission.").append(each).append("\"/>");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			zip.write(manifest.append("</manifest>").toString().getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	static String md5(byte[] data) throws Exception {
		// Signum 1 keeps the digest positive and %032x pads to 32 lowercase hex digits, so a hash
		// with leading zero bytes keeps its full length.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	static void delete(File file) {
		// listFiles() is null for a plain file or a missing path, so those are just deleted; a
		// failed delete is ignored.
		File[] children = file.listFiles();
		if (children != null)
			for (File each : children)
				delete(each);
		file.delete();
	}
}
