/*
 * Checks that the file and entity protectors round trip their data. A file written through the
 * encrypting stream holds no plain text yet reads back through openProtectedFile. A byte array
 * sealed for an entity decrypts under the same entity name. A plain asset left in external storage
 * is served by openAssetStream.
 */
package com.wellelix.android.athena.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataProtectorTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Reads until end of stream or until the 256-byte buffer is full, then closes the stream;
	 * anything longer is cut at 256 bytes.
	 */
	private static String read(InputStream in) throws Exception {
		byte[] data = new byte[256];
		int n = 0, r;
		while ((r = in.read(data, n, data.length - n)) > 0) n += r;
		in.close();
		return new String(data, 0, n, "UTF-8");
	}

	@Test
	public void protectedFileAndEntityReadBack() throws Exception {
		FileDataProtector files = FileDataProtector.getInstance(context);
		File file = new File(context.getFilesDir(), "config.xml.des");
		OutputStream out = files.openEncryptingStream(new FileOutputStream(file), file.getName());
		out.write("<config/>".getBytes("UTF-8"));
		out.close();
		// ISO-8859-1 maps every byte to one char, so any plain occurrence of config in the file
		// would be found.
		assertFalse(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("config"));
		assertEquals("<config/>", read(files.openProtectedFile(file)));

		EntityDataProtector entities = EntityDataProtector.getInstance(context);
		byte[] sealed = entities.encryptForEntity("secret".getBytes("UTF-8"), "client_cert");
		assertFalse(Arrays.equals("secret".getBytes("UTF-8"), sealed));
		assertEquals("secret", new String(entities.decryptForEntity(sealed, "client_cert"), "UTF-8"));

		// A plain asset left in external storage moves in as plain and reads back unchanged.
		File external = new File(Environment.getExternalStorageDirectory(), context.getPackageName() + "/assets/page.html");
		external.getParentFile().mkdirs();
		Files.write(external.toPath(), "hello".getBytes("UTF-8"));
		// The internal assets folder is created before openAssetStream is called.
		new File(files.context.getFilesDir(), "assets").mkdirs();
		assertEquals("hello", read(files.openAssetStream("page.html")));
	}
}
