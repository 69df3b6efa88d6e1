/*
 * Runs a fixed sequence of network diagnostic items on a background thread, writes their output to
 * a timestamped log file on external storage, and passes each item's log lines to the listener on
 * the main thread. startDiagnose starts a thread that sets running, calls runDiagnose, clears
 * running and posts onFinished. runDiagnose opens the report stream, which also records
 * reportPath. It then runs the device and network info items once, and five per-host items for
 * each host the callback returns, all writing to that one stream. If no report file can be opened,
 * an empty progress message is posted and no item runs, but onFinished is still posted.
 */
package com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.diagnose.DiagnoseConfig;
import com.qihoo.gamecenter.sdk.common.util.IoUtil;
import com.qihoo.gamecenter.sdk.common.util.StorageUtil;
import com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item.DeviceInfoItem;
import com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item.DnsItem;
import com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item.HttpItem;
import com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item.NetworkInfoItem;
import com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item.PingItem;
import com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item.TcpItem;
import com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item.TraceRouteItem;
import com.qihoo.gamecenter.sdk.support.utils.LogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DiagnoseLogicImpl implements Diagnoser {
	
	private Context context;
	private boolean running = false;
	private String reportPath = null;
	private DiagnoseConfig.Callback callback;
	private Listener listener;
	/**
	 * Bound to the main looper, so listener callbacks run on the UI thread even though the
	 * diagnosis runs on its own thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Passed to every item so that their output reaches the listener; onResult adds a newline so
	 * each item's result is set apart from the next item's lines.
	 */
	private com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item.base.DiagnoseItem.LogListener logListener = new com.qihoo.gamecenter.sdk.support.netdiagnose.diagnose.item.base.DiagnoseItem.LogListener() {

		@Override
		public void onLog(String log) {
			notifyProgress(log);
		}

		@Override
		public void onResult(boolean success, String log) {
			notifyProgress(log + "\n");
		}
	};
	
	public DiagnoseLogicImpl(Context context, DiagnoseConfig.Callback callback, Listener listener) {
		// Keeping the application context means the background thread does not keep a passed-in
		// Activity alive.
		this.context = context.getApplicationContext();
		this.callback = callback;
		this.listener = listener;
	}
	
	@Override
	public final void startDiagnose() {
		LogUtil.log("DiagnoseLogicImpl", "startDiagnose entry!");
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The flag is set inside the new thread, so isRunning can still return false for a
				// short time after startDiagnose returns.
				running = true;
				runDiagnose();
				running = false;
				// runDiagnose catches every Throwable, so onFinished is posted after both
				// successful and failed runs.
				notifyFinished();
			}
		});
		thread.start();
	}
	
	@Override
	public void stopDiagnose() {
		
	}
	
	@Override
	public final boolean isRunning() {
		return running;
	}
	
	@Override
	public final String getReportPath() {
		// Null until a report file has been opened; after that it holds the path of the most
		// recently opened file.
		return reportPath;
	}
	
	private final void runDiagnose() {
		OutputStream os = null;
		try {
			os = openReportStream(context);
			// Null when external storage is unavailable or too full, or when the file cannot be
			// created.
			if (os == null) {
				notifyProgress("");
				return;
			}
			
			new DeviceInfoItem().setOutput(os).setup(context, logListener).execute();
			new NetworkInfoItem().setOutput(os).setup(context, logListener).execute();

			String[] dnsList = callback.getHosts();
			// With a null or empty host list, the report holds only the device and network info.
			if (dnsList != null && dnsList.length > 0) {
				// For each host the items run in the order ping, HTTP, DNS, TCP, traceroute, and
				// each appends to the same stream.
				for (String dns : dnsList) {
					new PingItem(dns).setOutput(os).setup(context, logListener).execute();
					new HttpItem(dns).setOutput(os).setup(context, logListener).execute();
					new DnsItem(dns).setOutput(os).setup(context, logListener).execute();
					new TcpItem(dns).setOutput(os).setup(context, logListener).execute();
					new TraceRouteItem(dns).setOutput(os).setup(context, logListener).execute();
				}
			}
			
			os.flush();
		} catch (Throwable th) {
			th.printStackTrace();
			LogUtil.logError("DiagnoseLogicImpl", "diagnose error: ", th);
		} finally {
			if (os != null) {
				IoUtil.close(os);
			}
		}
	}
	
	private void notifyProgress(final String log) {
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onProgress(log);
				}
			});
		}
	}
	
	private void notifyFinished() {
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onFinished();
				}
			});
		}
	}
	
	private OutputStream openReportStream(Context context) {
		BufferedOutputStream outputStream = null;
		try {
			String reportFilePath = genReportFilePath(context);
			if (!TextUtils.isEmpty(reportFilePath)) {
				FileOutputStream fileStream = new FileOutputStream(reportFilePath);
				outputStream = new BufferedOutputStream(fileStream);
				// Set only after the file has opened, so a failed open leaves the previous value.
				reportPath = reportFilePath;
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return outputStream;
	}
	
	private String genReportFilePath(Context context) {
		String name = buildReportName();
		String path = name + ".log";
		// external storage must be available with more than 2 MB free
		if (StorageUtil.isExternalStorageAvailable() && StorageUtil.getAvailableSize() > 1024 * 1024 * 2) {
			// The name is the start time to the millisecond plus ".log", placed at the root of the
			// external storage directory.
			path = Environment.getExternalStorageDirectory().getPath() + File.separator + path;
		} else {
			path = null;
			notifyProgress("");
		}
		LogUtil.log("DiagnoseLogicImpl", "genReportFilePath: ", path);
		return path;
	}
	
	private String buildReportName() {
		Date now = new Date(System.currentTimeMillis());
		// A new SimpleDateFormat is made on each call because the class is not thread-safe. The
		// millisecond field gives runs started in different milliseconds different file names.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
		return sdf.format(now);
	}
}
