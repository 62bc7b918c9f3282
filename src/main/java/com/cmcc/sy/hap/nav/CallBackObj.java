/*
 * Receives RTCM and ephemeris buffers, counts each kind, hex-dumps them at debug level and
 * forwards each to its NavSdk callback, or else to the shared NavSdk consumer. Lines given to
 * offerLog go into a static queue that the task started by startLogWriter drains into a daily file
 * after pruning week-old files.
 */
package com.cmcc.sy.hap.nav;

import android.util.Log;

import com.cmcc.sy.hap.inner.SdkLogger;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class CallBackObj {
	private static final String tag = "com.cmcc.sy.hap.nav.CallBackObj";
	/**
	 * Static, so counts are shared by every instance; only receiveCount is reset, through
	 * resetReceiveCount.
	 */
	private static AtomicLong receiveCount = new AtomicLong(0L), ephCount = new AtomicLong(0L);
	private static AtomicLong ephPutTimes = new AtomicLong(0L), iondPutTimes = new AtomicLong(0L);

	public void rtcm(byte[] buffer, int length, int status) {
		receiveCount.incrementAndGet();
		SdkLogger.debug("rtcmReceiveTimes:" + receiveCount.get() + ", rtcm len:" + length + ", status:" + status);
		SdkLogger.debug("rtcmData_hex:" + CallBackObj.toHex(buffer));
		// The callback wins over the consumer; when neither is set the buffer is only logged.
		if (NavSdk.getCallback() != null) {
			NavSdk.getCallback().rtcmConsumer(buffer, length, status);
		} else if (NavSdk.getConsumer() != null) {
			NavSdk.getConsumer().accept(buffer, length, status);
		}
	}

	public void eph(byte[] buffer, int length, int status) {
		ephCount.incrementAndGet();
		SdkLogger.debug("ephReceiveTimes:" + ephCount.get() + ", eph len:" + length + ", status:" + status);
		SdkLogger.debug("ephData_hex:" + CallBackObj.toHex(buffer));
		// Uses the second callback, but falls back to the same consumer as rtcm, so a consumer
		// sees both kinds without a way to tell them apart.
		if (NavSdk.getCallback2() != null) {
			NavSdk.getCallback2().rtcmConsumer(buffer, length, status);
		} else if (NavSdk.getConsumer() != null) {
			NavSdk.getConsumer().accept(buffer, length, status);
		}
	}

	/**
	 * Static and thread-safe, so lines offered before the writer starts stay queued until it runs.
	 */
	static Queue<String> logQueue = new LinkedBlockingQueue<>();
	public void offerLog(byte[] buf, int length) {
		if (buf == null || buf.length <= 0) {
			return;
		} 
		String lineString = new String(buf, Charset.forName("UTF-8"));
		Log.i(tag, "SdkCLog=>" + lineString);
		logQueue.add(lineString);
	}

	private static AtomicBoolean writerActive = new AtomicBoolean();
	static void startLogWriter(String dirString) {
		if (StringUtils.isEmpty(dirString)) {
			return ;
		}
		// The flag is never cleared, so later calls return here.
		if(writerActive.get()) {
			return;
		}
		writerActive.set(true);
		final String dirPath = dirString +"/";
		// The single task never ends, so its thread lives as long as the process.
		ExecutorService writeService = Executors.newSingleThreadExecutor();
		writeService.execute(() -> {
			FileOutputStream fos = null;
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				// Log file dates are in GMT+8, whatever the process's time zone.
				sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				Calendar cal = Calendar.getInstance(sdf.getTimeZone());
				cal.setTimeInMillis(System.currentTimeMillis());
				Date date = cal.getTime();
				
				File dir = new File(dirPath);
				
				// delete log files that are a week old or older
				File[] allFiles = dir.listFiles();
				if(allFiles != null && allFiles.length > 0) {
					for(File f : allFiles) {
						if(!f.isFile()) {
							continue;
						}
						if(!StringUtils.startsWith(f.getName(), "cmccAndroidSdkLog_")) {
							continue;
						}
						String dateString = f.getName();
						dateString = StringUtils.replace(dateString, "cmccAndroidSdkLog_", "");
						dateString = StringUtils.replace(dateString, ".txt", "");
						
						try {
							// Truncates now to the hour while the parsed file date is midnight
							// GMT+8.
							cal.set(Calendar.MILLISECOND, 0);
							cal.set(Calendar.SECOND, 0);
							cal.set(Calendar.MINUTE, 0);
							
							Date fileDate = sdf.parse(dateString);
							Date approxNowDate = cal.getTime();
							// 7 days is 604,800,000 ms, which fits in an int; a file named for
							// seven days ago is deleted from that day's midnight onward. Names
							// that fail to parse throw, are logged, and the file is kept.
							if(approxNowDate.getTime() - fileDate.getTime() >= (7 * 24 * 60 * 60 * 1000)) {
								f.delete();
							}
						} catch (Exception e) {
							Log.e(tag, e.getMessage());
						}
					}
				}
				
				// The date is fixed when the task starts, so lines written after midnight still go
				// to that day's file.
				File f = new File(dirPath + "cmccAndroidSdkLog_"+ sdf.format(date)+ ".txt");
				if(!f.exists()) {
					f.createNewFile();
				}
				fos = new FileOutputStream(f,true);
			} catch (Exception e1) {
				// If opening fails, fos stays null and queued lines are still polled and logged
				// but never written.
				Log.e(tag, e1.getMessage());
			}
			try {
				String lineToAppend = "";
				while (true) {
					// The queue is polled about once a second rather than blocked on.
					if(logQueue.isEmpty()) {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							Log.e(tag, e.getMessage());
						}
						continue;
					}
					
					lineToAppend = logQueue.poll();

					Log.d(tag, "lineToAppend=>" + lineToAppend);
					
					if(fos != null) {
						try {
							// Bytes are written as received, with no separator added between
							// lines.
							fos.write(lineToAppend.getBytes());
						} catch (Exception e) {
							Log.e(tag, e.getMessage());
						}
					}
				}
			} catch (Exception e) {
				Log.e(tag, e.getMessage());
			}
		});
	}

	
	public static native void printLog();

	public static void resetReceiveCount() {
		receiveCount.set(0L);
	}

	private static String hexDigits = "0123456789ABCDEF";

	/**
	 * byte[]类型转16进制字符串
	 */
	static String toHex(byte[] data) {
		if (data == null || data.length == 0) {
			return "";
		}
		String dataAsStr = "";
		// Each byte is masked to 0..255 and split into two nibbles that index hexDigits, so -1
		// becomes 255 and "FF "; every pair, the last included, is followed by a space.
		for (int i = 0; i < data.length; i++) {
			int transVal = data[i] & 0xff;
			String aHexCharPair = String.valueOf(hexDigits.charAt((transVal & 0xf0) >> 4))
					+ String.valueOf(hexDigits.charAt(transVal & 0x0f));
			dataAsStr += aHexCharPair + " ";
		}
		return dataAsStr;
	}
}
