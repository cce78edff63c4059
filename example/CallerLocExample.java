/*
 * The library used as a dialer would, against the update server's stand-in (stubs/UpdateServer.java):
 * mvn -B -q test -Dtest=CallerLocExample -Dupdates=FOLDER -Dnumbers=13800138000,075512345678
 * It prints and asserts nothing; its name keeps it out of `mvn -B test`.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import com.lenovo.citynum.CityInfo;
import com.lenovo.citynum.CityNumService;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class CallerLocExample {

	@Test
	public void run() throws Exception {
		// Serves the given folder on a free port. The default folder is relative to the working
		// directory.
		HttpServer server = UpdateServer.start(System.getProperty("updates", "stubs/callerloc"), 0);
		// HttpURLConnection honours these properties, so requests for the update host reach the
		// local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// Only the folder is created, not the data file, so InitModule may print false on a fresh
		// machine.
		new File(CityNumService.FILE_NAME).getParentFile().mkdirs();

		CityNumService service = CityNumService.getInstance();
		System.out.println("InitModule: " + service.InitModule());
		boolean newer = service.CheckNewServerVersion();
		System.out.println("CheckNewServerVersion: " + newer);
		if (newer) {
			List<Integer> results = new ArrayList<>();
			// UpDateData reports its result as msg.what. Only the first message is read below.
			service.UpDateData(new Handler(Looper.getMainLooper(), msg -> results.add(msg.what)));
			// Polls for up to about 10 s. Each idle() runs messages posted to Robolectric's paused
			// main looper, without which the Handler would never be called.
			for (int i = 0; i < 1000 && results.isEmpty(); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Any value other than UPDATE_RESULT_SUCCESS is printed as failed.
			System.out.println("UpDateData: " + (results.isEmpty() ? "no message"
					: results.get(0) == CityNumService.UPDATE_RESULT_SUCCESS ? "UPDATE_RESULT_SUCCESS" : "UPDATE_RESULT_FAILED"));
		}
		for (String number : System.getProperty("numbers", "13800138000,075512345678").split(",")) {
			CityInfo info = new CityInfo();
			int code = service.onQuery(number, info);
			// The code is printed in hex, and city_cn is null for a number with no matching
			// prefix.
			System.out.printf("%s: 0x%x %s%n", number, code, info.city_cn);
		}
		System.out.println("CheckNewServerVersion: " + service.CheckNewServerVersion());
		service.release();
		server.stop(0);
	}
}
