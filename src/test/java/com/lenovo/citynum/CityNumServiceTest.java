package com.lenovo.citynum;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class CityNumServiceTest {
	/**
	 * The first line holds two versions: the first must match for InitModule to accept the file
	 * (2.0.0 is rejected), and the second is compared with the server's (1.0.2 counts as newer).
	 * Then come prefix and city pairs, CRLF-separated.
	 */
	private static final String DATA = "1.0.0 1.0.1\r\n1380013 北京\r\n0755 深圳\r\n";
	private static final String NEW_DATA = "1.0.0 1.0.2\r\n1390000 上海\r\n";
	/**
	 * Must be the MD5 of NEW_DATA's UTF-8 bytes as written by serve. Editing NEW_DATA without
	 * updating this makes the success assertions fail.
	 */
	private static final String NEW_DATA_MD5 = "63b6cd13457860d72ab7f1b738edc4a5";

	@Rule
	public TemporaryFolder updates = new TemporaryFolder();

	private final CityNumService service = CityNumService.getInstance();
	private final File dataFile = new File(CityNumService.FILE_NAME);
	private HttpServer server;

	@Before
	public void setUp() throws IOException {
		// Tests overwrite or delete this file, so each test starts from a fresh DATA.
		dataFile.getParentFile().mkdirs();
		write(dataFile, DATA);
	}

	@After
	public void tearDown() {
		service.release();
		if (server != null) {
			server.stop(0);
		}
		// Only one test writes temp.CGM, but a leftover copy would redirect later downloads.
		new File(dataFile.getParentFile(), "temp.CGM").delete();
	}

	private static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(UTF_8));
	}

	private void serve(String name, String text) throws IOException {
		write(new File(updates.getRoot(), name), text);
		// The server starts on the first serve only. Later calls just add files, which the handler
		// reads per request.
		if (server == null) {
			server = UpdateServer.start(updates.getRoot().getPath(), 0);
			// Routes every HttpURLConnection request to the local server whatever its host. The
			// properties stay set after the test.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		}
	}

	private String city(String number) {
		CityInfo info = new CityInfo();
		assertEquals(CityNumService.QUERY_ERROR_NO_ERR, service.onQuery(number, info));
		// Each prefix in the data carries a single name, so both fields must match.
		assertEquals(info.city_cn, info.city_en);
		return info.city_cn;
	}

	private int update() throws InterruptedException {
		List<Integer> results = new ArrayList<>();
		service.UpDateData(new Handler(Looper.getMainLooper(), msg -> results.add(msg.what)));
		// At most 500 × 10 ms, about 5 s. idle() delivers messages posted to the paused
		// Robolectric main looper.
		for (int i = 0; i < 500 && results.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Throws IndexOutOfBoundsException when no message arrived in time, failing the test.
		return results.get(0);
	}

	@Test
	public void initModuleOpensDatabase() {
		assertTrue(service.InitModule());
		assertTrue(service.checkHasInit());
	}

	@Test
	public void initModuleFailsWithoutFileOrWithOtherFormat() throws IOException {
		// The format field 2.0.0 differs from 1.0.0, so the file is rejected. Deleting it next
		// shows that a missing file also fails.
		write(dataFile, "2.0.0 1.0.1\r\n");
		assertFalse(service.InitModule());
		dataFile.delete();
		assertFalse(service.InitModule());
		assertFalse(service.checkHasInit());
	}

	@Test
	public void onQueryFindsMobileAndFixedLineNumbers() {
		service.InitModule();
		assertEquals("北京", city("13800138000"));
		assertEquals("深圳", city("075512345678"));
	}

	@Test
	public void onQueryGivesNullNameForUnknownNumber() {
		service.InitModule();
		// No prefix matches, yet the query still returns QUERY_ERROR_NO_ERR with a null name.
		assertNull(city("075"));
	}

	@Test
	public void onQueryAnswersErrorForNullNumber() {
		service.InitModule();
		assertEquals(CityNumService.QUERY_ERROR_NORMAL_ERROR, service.onQuery(null, new CityInfo()));
	}

	@Test
	public void releaseClosesDatabase() {
		service.InitModule();
		service.release();
		assertFalse(service.checkHasInit());
		// No Version.txt is served in this test, yet after release the check answers true.
		assertTrue(service.CheckNewServerVersion());
	}

	@Test
	public void checkNewServerVersionComparesFormatAndDataVersion() throws IOException {
		service.InitModule();
		serve("Version.txt", "1.0.0 1.0.2\n");
		assertTrue(service.CheckNewServerVersion());
		serve("Version.txt", "1.0.0 1.0.1\n");
		assertFalse(service.CheckNewServerVersion());
		// A newer data version does not count when the format version differs.
		serve("Version.txt", "2.0.0 1.0.2\n");
		assertFalse(service.CheckNewServerVersion());
		server.stop(0);
		// With the server stopped the request fails, and the check answers false.
		assertFalse(service.CheckNewServerVersion());
	}

	@Test
	public void upDateDataReplacesFileOnlyWhenMd5Matches() throws Exception {
		service.InitModule();
		serve("phone_city.bin", NEW_DATA);
		serve("md5.txt", "00000000000000000000000000000000\n");
		// The digest does not match NEW_DATA, so the update fails and the old data still answers.
		assertEquals(CityNumService.UPDATE_RESULT_FAILED, update());
		assertEquals("北京", city("13800138000"));
		serve("md5.txt", NEW_DATA_MD5 + "\n");
		assertEquals(CityNumService.UPDATE_RESULT_SUCCESS, update());
		// 13900001234 starts with the new prefix 1390000.
		assertEquals("上海", city("13900001234"));
	}

	@Test
	public void upDateDataTakesUrlFromTempCgm() throws Exception {
		// The file is served as other.bin, not phone_city.bin, so success proves the URL came from
		// temp.CGM. The md5.txt here has no trailing newline, and InitModule is never called.
		serve("other.bin", NEW_DATA);
		serve("md5.txt", NEW_DATA_MD5);
		write(new File(dataFile.getParentFile(), "temp.CGM"), "http://updates.example/callerloc/other.bin\n");
		assertEquals(CityNumService.UPDATE_RESULT_SUCCESS, update());
		assertEquals("上海", city("13900001234"));
	}
}
