/*
 * Wraps the native "citycode" library as a singleton that looks up a location name for a phone
 * number and refreshes the data file that library reads. InitModule runs the native init once,
 * guarded by the static hasInit flag, and caches three data version numbers. CheckNewServerVersion
 * downloads a version file and compares its numbers against that cache. UpDateData runs
 * DownloadData on a worker thread: it downloads to a temp file, checks its MD5, swaps it in as the
 * data file, clears hasInit and reinitializes, then posts the outcome to the caller's Handler.
 */
package com.lenovo.citynum;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CityNumService {

	/** Message what: update succeeded. */
	public static final int UPDATE_RESULT_SUCCESS = 0x8001;
	/**
	 * Sent in msg.what when the download, the MD5 check or the file swap fails.
	 */
	public static final int UPDATE_RESULT_FAILED = 0x8002;

	
	public static final int ERR_TOO_SHORT = 0x9001;
	public static final int ERR_NO_DATABASE = 0x9002;
	
	private final String FILE_VERSION_SERVER = "http://updates.example/callerloc/Version.txt";
	private final String FILE_SERVER = "http://updates.example/callerloc/phone_city.bin";
	private final String FILE_MD5_SERVER = "http://updates.example/callerloc/md5.txt";
	
	/**
	 * Static and shared by every caller. release and DownloadData clear it so that the next
	 * InitModule runs the native init again.
	 */
	static boolean hasInit = false;
	
	private static final String FILE_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/";
	public static final String FILE_NAME = FILE_PATH + "phone_city.bin";
	private final String FILE_VERSION_DATA = FILE_PATH + "version.cgm";
	/**
	 * Downloads land in these temp paths, so the live data file stays in place until the MD5 check
	 * passes.
	 */
	private final String FILE_NAME_TEMP = FILE_NAME + ".temp";
	private final String FILE_NAME_MD5_TEMP = FILE_NAME + ".md5" + ".temp";

	/**
	 * The version file must begin with these three numbers (1.0.0) before its data version is
	 * compared.
	 */
	private static final int PHONE_CITY_FORMAT_VER_1 = 1;
	private static final int PHONE_CITY_FORMAT_VER_2 = 0;
	private static final int PHONE_CITY_FORMAT_VER_3 = 0;

	public static final int QUERY_ERROR_NO_ERR = 0x7000;
	public static final int QUERY_ERROR_INIT_FAILED = 0x7001;
	public static final int QUERY_ERROR_TOO_SHORT = 0x7002;
	public static final int QUERY_ERROR_NORMAL_ERROR = 0x7004;

	/**
	 * Holds the data version reported by the native library at init, in the order major, minor,
	 * patch.
	 */
	private int[] data_version = new int[3];

	private static final int POS_VERSION = 0;
	private FileInputStream file_is = null;
	private BufferedInputStream buf_is;
	private CityInfo[] city_pool;
	
	private static final String TAG = "CityNumService";
	
	private static CityNumService sMe = new CityNumService();
	
	static {
        System.loadLibrary("citycode");
    }

    private native boolean init();
	private native String getLocName(String number);
	private native int getDataVersion(int k);

	private CityNumService() {
	}

	/**
	 * Acts only when a stream is held. If close throws, file_is and hasInit keep their values.
	 */
	public void release() {
		if( file_is != null){
			try {
				file_is.close();
				file_is = null;

				hasInit = false;
			}
			catch( Exception e ) {
			}
		}
	}

	/**
	 * Copies the single native result into both fields. Any exception, including one from a null
	 * cityinfo, maps to QUERY_ERROR_NORMAL_ERROR.
	 */
	public int onQuery(String num, CityInfo cityinfo)
	{
		try {
			// the native lookup returns one name, used for both fields
			String name = getLocName(num);
			cityinfo.city_cn = name;
			cityinfo.city_en = name;
			return QUERY_ERROR_NO_ERR;
		} catch (Exception e) {
			e.printStackTrace();
			return QUERY_ERROR_NORMAL_ERROR;
		}
	}
	/**
	 * The versions are read even when init returns false.
	 */
	public boolean InitModule() {
		if( hasInit ){
			log("has init");
			return true;
		}
		
		hasInit = init();
		data_version[0] = getDataVersion(0);
		data_version[1] = getDataVersion(1);
		data_version[2] = getDataVersion(2);
		
		return hasInit;
	}

	/**
	 * Reports that an update is available without downloading anything when no stream is held.
	 */
	public boolean CheckNewServerVersion() {
		if ( file_is == null) {
			return true;
		}
		if (!DownloadVersionData()) {//download version.txt failed, do not update
			return false;
		}
		
		String version = GetFileContent(FILE_VERSION_DATA);
		log("version data" + version);
		// Each non-digit becomes a tab and runs of tabs are split. For example, "1.0.0 2.3.4"
		// becomes [1,0,0,2,3,4]: three format numbers followed by three data version numbers.
		String version_digit = version.replaceAll("\\D", "\t");
		String[] version_numbers = version_digit.split("\t+");
		if (Integer.parseInt(version_numbers[0]) == PHONE_CITY_FORMAT_VER_1
				&& Integer.parseInt(version_numbers[1]) == PHONE_CITY_FORMAT_VER_2
				&& Integer.parseInt(version_numbers[2]) == PHONE_CITY_FORMAT_VER_3) {

			int version_1 = Integer.parseInt(version_numbers[3]);
			int version_2 = Integer.parseInt(version_numbers[4]);
			int version_3 = Integer.parseInt(version_numbers[5]);

			log("Server version" + version_1 + "." + version_2 + "." + version_3);
			log("locate version" + data_version[0] + "." + data_version[1] + "." + data_version[2]);
			// Compares major, then minor, then patch. Server 2.3.4 against local 2.3.1 returns
			// true at the patch step, and equal versions return false.
			if (version_1 > data_version[0])
				return true;
			if (version_1 < data_version[0])
				return false;

			if (version_2 > data_version[1])
				return true;
			if (version_2 < data_version[1]) {
				return false;
			}

			if (version_3 > data_version[2])
				return true;
			if (version_3 < data_version[2])
				return false;

			return false;
		} else {
			log("wrong format version");
		}
		return false;
	}

	/**
	 * Returns true right away; the real result arrives later in msg.what. The Message is obtained
	 * on the caller's thread and sent from the worker thread.
	 */
	public boolean UpDateData(final Handler handler) {
		// download the file over HTTP in the background
		final Message msg = handler.obtainMessage();
		Thread t = new Thread() {
			public void run() {
				boolean result = DownloadData(msg);

				if (result) {
					msg.what = UPDATE_RESULT_SUCCESS;
				} else {
					msg.what = UPDATE_RESULT_FAILED;
				}

				handler.sendMessage(msg);
			}
		};

		t.start();

		return true;
	}

	private boolean DownloadData(Message msg) {
		DownLoadFile df = new DownLoadFile();
		try {
			// read temp.CGM
			String file_server = GetFileContent(FILE_PATH + "temp.CGM");
			if (file_server == null || file_server.length() == 0) {
				file_server = FILE_SERVER;
			}

			if (!df.down_file2(FILE_NAME_TEMP, file_server)) {
				log("download file failed");
				return false;
			}
		} catch (IOException e) {
			log("download file error");
			e.printStackTrace();
			return false;
		}

		try {
			if( !DownloadMd5File() ) {
				return false;
			}
			
			// The local digest and the downloaded MD5 text are compared case-insensitively.
			if (!CompareMd5Match(FILE_NAME_TEMP, GetMd5StringFromFile())) {
				log("md5 does not match");
				return false;
			}
		} catch (Exception e) {
			log("get md file error");
			e.printStackTrace();
			return false;
		} finally {
			// always delete the md5 temp file
			try {
				// Runs on every path, including success, so the MD5 temp file never persists.
				File filemd5 = new File(FILE_NAME_MD5_TEMP);
				filemd5.delete();
			} catch (Exception e) {

			}

		}

		try {
			// The old file is deleted before the rename. Clearing hasInit forces InitModule to
			// re-run the native init against the new file and refresh data_version.
			File data_file = new File(FILE_NAME);
			data_file.delete();
			File temp_file = new File(FILE_NAME_TEMP);
			temp_file.renameTo(data_file);
			hasInit = false;
			InitModule();
			onDownloadFinish(0);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private boolean DownloadMd5File() {
		try {
			DownLoadFile df = new DownLoadFile();

			if (df.down_file2(FILE_NAME_MD5_TEMP, FILE_MD5_SERVER)) {
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private String GetMd5StringFromFile() {
		return GetFileContent(FILE_NAME_MD5_TEMP);
	}

	/**
	 * Fails if no digest can be computed. A null md5 also fails, because equalsIgnoreCase(null)
	 * returns false.
	 */
	private boolean CompareMd5Match(String filename, String md5) {
		String fileMd5 = MyMD5.md5sum(filename);
		log("file md5 = " + fileMd5);
		log("md5 in server = " + md5);

		if (fileMd5 == null) {
			return false;
		}

		if (fileMd5.equalsIgnoreCase(md5)) {
			return true;
		}

		return false;
	}

	private boolean DownloadVersionData() {
		DownLoadFile df = new DownLoadFile();

		try {
			if (df.down_file2(FILE_VERSION_DATA, FILE_VERSION_SERVER)) {
				return true;
			}
			log("download file failed");
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

	}

	private void onDownloadFinish(int result) {
		log("download finish");
	}

	/**
	 * Lines are joined without separators, so "a\nb" returns "ab". Returns null on any
	 * IOException, including a missing file.
	 */
	private String GetFileContent(String path) {
		String data;
		StringBuffer str = new StringBuffer("");
		try {
			FileInputStream in = new FileInputStream(path);
			InputStreamReader isr = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(isr);

			while ((data = br.readLine()) != null) {
				str.append(data);
			}
			br.close();

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return str.toString();
	}

	/**
	 * Reopens FILE_NAME on every call and closes any earlier stream first. Returns 0 for an empty
	 * or unopenable file; otherwise returns the count read from offset pos, or -1 at end of file.
	 * Closing buf_is also closes file_is, though the field keeps its reference.
	 */
	private int ReadCnt(byte[] buf, int cnt, int pos, String name) {
		int len = -1;

		try {
			if (file_is != null) {
				file_is.close();
			}

			file_is = new FileInputStream(FILE_NAME);
			if (file_is != null && file_is.available() == 0) {
				file_is.close();
				file_is = null;
			}
			if (file_is == null)
				return 0;
		} catch (IOException e) {
			file_is = null;
			return 0;
		}

		try {
			buf_is = new BufferedInputStream(file_is);
			buf_is.skip(pos);
			len = buf_is.read(buf, 0, cnt);
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (buf_is != null) {
				try {
					buf_is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return len;
	}

	
	/**
	 * Copies bytes from offset pos up to and including the first CR LF pair into buf and returns
	 * that count. Opening and closing work the same way as in ReadCnt.
	 */
	private int ReadByte(byte[] buf, int pos, String name) {
		byte temp = 0;
		int len = 0;

		try {
			if (file_is != null) {
				file_is.close();
			}

			file_is = new FileInputStream(FILE_NAME);
			if (file_is != null && file_is.available() == 0) {
				file_is.close();
				file_is = null;
			}
			if (file_is == null)
				return 0;
		} catch (IOException e) {
			file_is = null;
			return 0;
		}

		try {
			buf_is = new BufferedInputStream(file_is);
			buf_is.skip(pos);
			temp = (byte) buf_is.read();

			if (temp == -1) {
				return 0;
			}

			buf[len++] = temp;

			// read up to and including the next CR LF
			do {
				temp = (byte) buf_is.read();
				buf[len++] = temp;
			} while (buf[len - 2] != 0x0d || buf[len - 1] != 0x0a);

		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (buf_is != null) {
				try {
					buf_is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return len;

	}
	
	private void log(String str){
		Log.v(TAG, str);
	}
	
	public static CityNumService getInstance() {
		return sMe;
	}
	
	/**
	 * Reads the static flag, so the answer is the same for every holder of the singleton.
	 */
	public boolean checkHasInit() {
		return hasInit;
	}
}
