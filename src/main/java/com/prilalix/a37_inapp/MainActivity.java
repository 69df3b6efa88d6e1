/*
 * Bridges a Unity game to a payment and account SDK. onCreate loads the default preferences,
 * configures the helper server classes, initializes the SDK and registers listeners for account
 * switching and returning to login. A successful login or account change passes gid, time and the
 * app key to MakeMD5.MD5 to build a sign, and hands the values to ServerConnect37, which verifies
 * the token and stores the player name. Role info for the SDK is built from the preferences
 * "lName", "lLevel" and "createTime". After a payment starts, a Handler-driven task calls
 * ServerConnectResult every two seconds, up to 30 times, until the static purchased flag is true,
 * and results go back to Unity through UnitySendMessage.
 */
package com.prilalix.a37_inapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.belvazo.msdk.BelvaZoCore;
import com.belvazo.msdk.api.SQResultListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Unity调用Android时所用的Activity, 该类提供支付接口(收费点从这里调用)
 */
public class MainActivity extends UnityPlayerActivity {

	private static final String TAG = "ManiActivity";
	private static MainActivity activity = null;
	private static boolean flag = false;
	/**
	 * Number of polling rounds the task has run; reset to 0 before each new polling run and capped
	 * at 30 by the task.
	 */
	private static int count = 0;
	/**
	 * Fallback time source for TimeThread when the preference "time_url" is absent; only the Date
	 * header of the response is used.
	 */
	private static String webUrl = "https://www.baidu.com/";
	/**
	 * Counts only the first onResume, going from 0 to 1, so every later resume takes the branch
	 * that restarts polling or reports the purchase.
	 */
	static int oncall = 0;
	/**
	 * Set true by a successful login or account change and false on back-to-login; polling from
	 * onResume and startHandler starts only while it is true.
	 */
	static boolean isLogin = false;
	/**
	 * Read by the polling task, onResume and startHandler: while false polling goes on, once true
	 * they send CheckPurchaseCallBack to Unity; this file never writes it.
	 */
	public static boolean purchased = false;
	/**
	 * Device time in seconds taken at the end of onCreate; getSerTime adds the seconds elapsed
	 * since then to serTime.
	 */
	private static int startTime;
	private static int currentTime;
	/**
	 * Server time in seconds stored by TimeThread; it stays 0 when the fetch fails or never runs,
	 * and getSerTime then falls back to device time.
	 */
	private static int serTime = 0;

	/**
	 * Set in onCreate; the static helpers read and write through pref and editor, so none of them
	 * may run before onCreate.
	 */
	private static SharedPreferences pref;
	private static SharedPreferences.Editor editor;

	/**
	 * Passed to SDK init and appended after gid and time in the string given to MakeMD5.MD5 for
	 * the token verification sign.
	 */
	private String appkey = "YOUR_BELVAZO_APP_KEY";// 用于请求服务器
	/**
	 * uid and id only cache the last values read from preferences by getUid and getId.
	 */
	private static int uid;
	private static String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		pref = PreferenceManager.getDefaultSharedPreferences(activity);
		editor = pref.edit();
		// Reset on each start; onPay later sets it from its channel argument.
		editor.putBoolean("isPlay", false);
		editor.commit();
		// The helpers get this activity as context before any SDK listener registered below can
		// call into them.
		ServerConnectLemonjam.config(activity);
		ServerConnectResult.config(activity);
		ServerConnect37.config(activity);
		VersionUtils.config(activity);
		BelvaZoCore.getInstance().setDebug(false);

		// The app's version name goes to the SDK log; a missing package only prints the stack
		// trace.
		try {
			String version = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
			BelvaZoCore.sendLog(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Init results are ignored, both callbacks are empty.
		BelvaZoCore.getInstance().init(this, appkey, new SQResultListener() {

			@Override
			public void onSuccess(Bundle arg0) {

			}

			@Override
			public void onFailture(int arg0, String arg1) {

			}
		});

		// 跟换账号监听
		BelvaZoCore.getInstance().setSwitchAccountListener(new SQResultListener() {
			@Override
			public void onSuccess(Bundle bundle) {
				Slog.v("setSwitchAccountListener成功");
				UnityPlayer.UnitySendMessage("GameLogic", "Sign",
						"success");
				// gid and pid arrive as strings; a missing or non-numeric value makes
				// Integer.parseInt throw NumberFormatException here.
				int gid = Integer.parseInt(bundle.getString("gid"));
				int pid = Integer.parseInt(bundle.getString("pid"));
				int itime = getSerTime();
				String token = bundle.getString("token");
				MakeMD5.MD5(
						bundle.getString("gid") + itime + appkey);
				MakeMD5.MD5(bundle.getString("gid")
						+ itime + appkey);
				// The hashed input is gid, time and appkey joined as text, e.g. gid "1001" and
				// time 1600000000 give "10011600000000" followed by the app key.
				String sign2 = MakeMD5.MD5(bundle.getString("gid") + itime
						+ appkey);
				// Verification runs on a background thread started inside ServerConnect37.init and
				// is not awaited; unlike login, this path leaves isLogin unchanged.
				ServerConnect37.init(pid, gid, itime, sign2, token);
			}

			@Override
			public void onFailture(int arg0, String arg1) {
				UnityPlayer.UnitySendMessage("GameLogic", "Sign", "failed");
			}
		});

		// 返回游戏登录入口
		BelvaZoCore.getInstance().setBackToGameLoginListener(
				new SQResultListener() {
					@Override
					public void onSuccess(Bundle bundle) {
						UnityPlayer.UnitySendMessage("GameLogic", "SignOut",
								"success");
						// Marks the player logged out, then opens the SDK account change flow at
						// once, whose success sets isLogin back to true.
						isLogin = false;
						changeAccount();
					}

					@Override
					public void onFailture(int arg0, String arg1) {
						UnityPlayer.UnitySendMessage("GameLogic", "Sign", "failed");
					}
				});

		// Server time is fetched only when a network is up; otherwise serTime stays 0 and
		// getSerTime returns device time.
		if (NetworkUtils.isNetworkConnected(activity)) {
			new TimeThread().start();
		}
		// Base of the elapsed offset that getSerTime adds to the server time.
		startTime=getSystemTime();
	}

	/**
	 * Reports a new level 1 role to the SDK, using the stored "lName" as both role id and name,
	 * and saves the current server time as "createTime" for later role reports.
	 */
	public static void createRole(){
		HashMap<String, String> infos = new HashMap<String, String>();

			infos.put("serverId", "PrilaLix_Blocks");
			infos.put("serverName", "谜方");
			infos.put("roleId", getId());
			infos.put("roleName", getId());
			infos.put("roleLevel", "1");
			infos.put("balance", "0");
			infos.put("partyName", "");
			infos.put("vipLevel", "0");
			infos.put("roleCTime", getSerTime()+"");
			infos.put("roleLevelMTime", "-1");

			infos.put("roleCTime", getSerTime()+"");
			infos.put("roleLevelMTime", "-1");

		editor.putInt("createTime",getSerTime());
		editor.commit();
		BelvaZoCore.getInstance().creatRoleInfo(infos);

	}

	/**
	 * Reports the stored role to the SDK; roleLevelMTime is seconds since creation, e.g.
	 * createTime 1000 and server time 1600 give "600". Without a stored createTime both values
	 * start from 0, so roleLevelMTime equals the full server time.
	 */
	public static void submitData(){
		HashMap<String, String> infos = new HashMap<String, String>();
		infos.put("serverId", "PrilaLix_Blocks");
		infos.put("serverName", "谜方");
		infos.put("roleId",getId());
		infos.put("roleName", getId());
		infos.put("roleLevel", String.valueOf(pref.getInt("lLevel",1)));
		infos.put("balance", "0");
		infos.put("partyName","");
		infos.put("vipLevel", "0");
		infos.put("roleCTime", pref.getInt("createTime",0)+"");
		infos.put("roleLevelMTime",(getSerTime()-pref.getInt("createTime",0))+"");
		BelvaZoCore.getInstance().submitRoleInfo(infos);
	}

	/**
	 * Carries the same fields as submitData but is sent as a level-up; Commit runs it on the UI
	 * thread after saving the new level.
	 */
	public static void upgradeData(){
		HashMap<String, String> infos = new HashMap<String, String>();
		infos.put("serverId", "PrilaLix_Blocks");
		infos.put("serverName", "谜方");
		infos.put("roleId", getId());
		infos.put("roleName", getId());
		infos.put("roleLevel", String.valueOf(pref.getInt("lLevel",1)));
		infos.put("balance", "0");
		infos.put("partyName", "");
		infos.put("vipLevel", "0");
		infos.put("roleCTime", pref.getInt("createTime",0)+"");
		infos.put("roleLevelMTime",(getSerTime()-pref.getInt("createTime",0))+"");

		infos.put("roleCTime", pref.getInt("createTime",0)+"");
		infos.put("roleLevelMTime",(getSerTime()-pref.getInt("createTime",0))+"");
		BelvaZoCore.getInstance().upgradeRoleInfo(infos);
	}

	/**
	 * Writes the name, level and five purchase counters in a single commit.
	 */
	public static void setPramas(String lName,int level,int purchaseCount,int purchaseSum,int startPurachase,int finishPurachase,int failedPurachase){
		editor.putString("lName",lName);
		editor.putInt("lLevel",level);
		editor.putInt("purchaseCount",purchaseCount);
		editor.putInt("purchaseSum",purchaseSum);
		editor.putInt("startPurachase",startPurachase);
		editor.putInt("finishPurachase",finishPurachase);
		editor.putInt("failedPurachase",failedPurachase);
		editor.commit();
	}

	/**
	 * Keeps the stored name and level and overwrites only the counters; login and Commit pass all
	 * zeros to reset them. A missing level becomes 0 here, while submitData and upgradeData read
	 * it with default 1.
	 */
	public static void setPramas(int purchaseCount,int purchaseSum,int startPurachase,int finishPurachase,int failedPurachase){
		String lName = pref.getString("lName","");
		int level = pref.getInt("lLevel",0);
		setPramas(lName,level,purchaseCount,purchaseSum,startPurachase,finishPurachase,failedPurachase);
	}

	/**
	 * Returns "" until ServerConnect37 stores "Blocks" plus the verified uid under "lName".
	 */
	public static String getId(){
		id = pref.getString("lName","");
		return id;
	}
	/**
	 * Returns the uid stored after token verification, or the fixed default when none is stored.
	 */
	public static int getUid(){
		uid = pref.getInt("uid",1234567890);
		return uid;
	}

	/**
	 * Resets the purchase counters, then runs the SDK login on the UI thread; on success it sets
	 * isLogin, tells Unity, and sends pid, gid, time, sign and token to ServerConnect37, whose
	 * verification stores the name and calls startHandler.
	 */
	public void login(){
		setPramas(0,0,0,0,0);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BelvaZoCore.getInstance().login(MainActivity.this,
						new SQResultListener() {
							@Override
							public void onSuccess(Bundle bundle) {
								UnityPlayer.UnitySendMessage("GameLogic", "Sign", "success");
								isLogin = true;
								int gid = Integer.parseInt(bundle.getString("gid"));
								int pid = Integer.parseInt(bundle.getString("pid"));
								int itime = getSerTime();
								String token = bundle.getString("token");
								MakeMD5.MD5(bundle.getString("gid") + itime + appkey);
								MakeMD5.MD5(bundle.getString("gid") + itime + appkey);
								String sign2 = MakeMD5.MD5(bundle.getString("gid") + itime + appkey);
								// Points ServerConnect37 at this activity again before init reads
								// preferences through it.
								ServerConnect37.config(activity);
								ServerConnect37.init(pid, gid, itime, sign2, token);

							}

							@Override
							public void onFailture(int arg0, String arg1) {
								Slog.v("steve","登录失败");
								UnityPlayer.UnitySendMessage("GameLogic", "Sign", "failed");
								Slog.v("steve","登录失败");
							}
						});
			}
		});
	}
	/**
	 * Follows the same success path as login through the SDK account change flow, but leaves the
	 * purchase counters as they are.
	 */
	public void changeAccount(){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BelvaZoCore.getInstance().changeAccount(MainActivity.this,
						new SQResultListener() {
							@Override
							public void onSuccess(Bundle bundle) {
								isLogin = true;
								UnityPlayer.UnitySendMessage("GameLogic", "Sign", "success");
								int gid = Integer.parseInt(bundle.getString("gid"));
								int pid = Integer.parseInt(bundle.getString("pid"));
								int itime = getSerTime();
								String token = bundle.getString("token");
								MakeMD5.MD5(bundle.getString("gid") + itime + appkey);
								MakeMD5.MD5(bundle.getString("gid") + itime + appkey);
								String sign2 = MakeMD5.MD5(bundle.getString("gid") + itime + appkey);
								ServerConnect37.config(activity);
								ServerConnect37.init(pid, gid, itime, sign2, token);
							}

							@Override
							public void onFailture(int arg0, String arg1) {
								UnityPlayer.UnitySendMessage("GameLogic", "Sign", "failed");
							}
						});
			}
		});
	}


	/**
	 * 订单支付
	 * @param channel 为null时记录isPlay为true，失败回调发给GameLogic；否则失败回调发给lvs
	 */
	public  void onPay(String channel) {
		// Resets the round counter and polls at once; the task then repeats every 2 seconds for at
		// most 30 rounds, about one minute.
		count = 0;
		mHandler.postDelayed(task,0);
		if(channel!=null){
			editor.putBoolean("isPlay",false);
		}else{
			editor.putBoolean("isPlay",true);
		}
		editor.commit();
		// The order id is a fixed prefix plus the current time in milliseconds, and the level sent
		// is the stored "lastLevel", default 1. The success callback is empty, so an unlock is
		// reported only by the polling task.
		BelvaZoCore.getInstance().pay(
				this,
				"LemonjamBlocks" + System.currentTimeMillis(),
				"解锁所有关卡",
				"关卡",
				"S001",
				"谜方",
				"谜方支付",getId() ,
				"Lemonjam",
				pref.getInt("lastLevel",1),
				3.0f,
				10,
				new SQResultListener() {
					@Override
					public void onSuccess(Bundle bundle) {

					}

					@Override
					public void onFailture(int arg0, String arg1) {
						if(channel!=null){
							UnityPlayer.UnitySendMessage("lvs", "PurchaseFailCallBack", "");
						}else {
							UnityPlayer.UnitySendMessage("GameLogic", "PurchaseFailCallBack", "");
						}
					}
				});
	}

	/**
	 * On confirm it calls QuitGame, which only posts a second exit dialog to the UI thread, and
	 * System.exit runs right after without waiting for it.
	 */
	public  void showExit() {
		BelvaZoCore.getInstance().showExitDailog(this,
				new SQResultListener() {
					@Override
					public void onSuccess(Bundle bundle) {
						QuitGame();
						System.exit(0);
					}

					@Override
					public void onFailture(int arg0, String arg1) {

					}
				});
	}

	/**
	 * Saves the new level, resets the counters, calls ServerConnectLemonjam.commit, then reports
	 * the level-up to the SDK on the UI thread.
	 */
	public void Commit(int level){
		editor.putInt("lLevel",level);
		editor.commit();
		setPramas(0,0,0,0,0);
		ServerConnectLemonjam.commit();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				upgradeData();
			}
		});
	}

	/**
	 * 分享游戏，可附带图片
	 */
	public  void ShareApp(String msg,String title,String imgPath) {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		File f = new File(imgPath);
		sharingIntent.setType("text/plain");//此处可发送多种文件
		if (f != null && f.exists() && f.isFile()) {
			sharingIntent.setType("image/jpg");
			Uri u = Uri.fromFile(f);
			sharingIntent.putExtra(Intent.EXTRA_STREAM, u);
		}
		// Lets the receiving app read the attached Uri.
		sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Game");
		sharingIntent.putExtra(Intent.EXTRA_TEXT,
				msg);
		startActivity(Intent.createChooser(sharingIntent,
				title));
	}

	/**
	 * 用户在play store给予好评
	 */
	public  void RateApp(String  bundleName) {
		Uri uri = Uri.parse("market://details?id=" + bundleName);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}



	/**
	 * Shows the SDK exit dialog on the UI thread; confirming brings up the home screen and then
	 * ends the process.
	 */
	public void QuitGame(){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BelvaZoCore.getInstance().showExitDailog(MainActivity.this,
						new SQResultListener() {
							@Override
							public void onSuccess(Bundle bundle) {
								Intent intent = new Intent(Intent.ACTION_MAIN);
								intent.addCategory(Intent.CATEGORY_HOME);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								// The home intent starts before the process is killed, so the
								// launcher is what the user sees next.
								activity.startActivity(intent);
								android.os.Process.killProcess(android.os.Process.myPid());
								System.exit(0);
							}

							@Override
							public void onFailture(int arg0, String arg1) {
							}
						});
			}
		});
	}
	public void shareWithText(String text) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		shareIntent.setType("text/plain");
		startActivity(Intent.createChooser(shareIntent, "\u9352\u55d5\u97e9\u9352\ufffd"));
	}

	// SDK SUPPORT COOPERATION
	@Override
	protected void onStart() {
		// Each lifecycle callback here calls the superclass first, then forwards the same event to
		// the SDK.
		super.onStart();
		BelvaZoCore.getInstance().onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		BelvaZoCore.getInstance().onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		BelvaZoCore.getInstance().onResume();
		Slog.v("steve","onResume");
		// Skipped on the first resume; on each later one, if not yet purchased, polling restarts
		// from round 0 after 1 second when logged in, otherwise Unity is told about the unlock
		// right away.
		if(oncall>0){
			Slog.v("steve","onResume:"+oncall);
			if(!purchased){
				count=0;
				if(isLogin){
					mHandler.postDelayed(task,1000);
				}
			}else {
				UnityPlayer.UnitySendMessage("GameLogic", "CheckPurchaseCallBack","解锁关卡");
			}
		}else{
			oncall++;
			Slog.v("steve","onResume:"+oncall);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		BelvaZoCore.getInstance().onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		BelvaZoCore.getInstance().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BelvaZoCore.getInstance().onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		BelvaZoCore.getInstance().onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		BelvaZoCore.getInstance().onNewIntent(intent);
	}
	/**
	 * Reads the server clock once from the Date header of a request to "time_url" or webUrl, and
	 * stores it in serTime as seconds.
	 */
	class TimeThread extends Thread{
		@Override
		public void run() {
			try {
				URL url = new URL(pref.getString("time_url", webUrl));
				URLConnection uc = url.openConnection();
				uc.connect();
				// getDate returns 0 when the header is missing; "0" parses as 0, which getSerTime
				// treats as no server time.
				long millis = uc.getDate();
				if (uc instanceof HttpURLConnection) {
					((HttpURLConnection) uc).disconnect();
				}
				String time = String.valueOf(millis);
				// Keeping the first 10 digits of a 13 digit millisecond value drops its last
				// three, e.g. 1600000000123 becomes 1600000000 seconds.
				if(time.length()>=10){
					time = time.substring(0, 10);
				}
				if(isNumeric(time)){
					serTime = Integer.parseInt(time);
					Slog.v("获取的本机时间戳是数字:"+serTime);
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
				e.printStackTrace();
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	/**
	 * Built with the activity on the main thread, so message 1 runs ServerConnectResult.commit
	 * there; any other what value is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: {
					Slog.v("steve", "轮询");
					ServerConnectResult.commit();
				}
				break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * One polling round: below 30 rounds and not purchased, it triggers a check and reschedules
	 * itself 2 seconds later; once purchased it tells Unity and stops; after round 30 it stops
	 * without telling Unity.
	 */
	private Runnable task = new Runnable() {
		@Override
		public void run() {
			if (count < 30) {
				if(!purchased){
					mHandler.sendEmptyMessage(1);
					mHandler.postDelayed(this, 2000);
					count++;
				}else {
					UnityPlayer.UnitySendMessage("GameLogic", "CheckPurchaseCallBack", "解锁关卡");
				}

			} else {
				mHandler.removeCallbacks(task);
			}
		}
	};
	/**
	 * Drops any pending polling round; count is left unchanged.
	 */
	public void cancel(){
		mHandler.removeCallbacks(task);
	}
	/**
	 * Estimated server time in seconds: serTime plus device seconds elapsed since onCreate, e.g.
	 * serTime 1600000000, startTime 1599999000 and current 1599999060 give 1600000060. Until
	 * serTime reaches the fixed threshold, device time is returned instead.
	 */
	public static int getSerTime(){
		currentTime = getSystemTime();
		int offsetTime = currentTime - startTime;
		if(serTime<1517297727) {
			return getSystemTime();
		}
		return serTime + offsetTime;
	}
	/**
	 * 判断字符串是否是整数
	 */
	public static boolean isNumeric(String value) {
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			System.out.println("异常：\""+value+"\"不是数字/整数...");
			return false;
		}
	}
	/**
	 * Device time in whole seconds, from the first 10 digits of the millisecond clock; returns 0
	 * if those digits do not fit an int.
	 */
	public static int getSystemTime(){
		long millis = System.currentTimeMillis();
		String time = String.valueOf(millis);

		if(time.length()>=10){
			time = time.substring(0, 10);
		}
		int wtime = 0;
		if(isNumeric(time)){
			wtime = Integer.parseInt(time);
			Slog.v("获取的本机时间戳是数字："+wtime);
		}
		return wtime;
	}

	/**
	 * Called by ServerConnect37 after verification: when logged in it restarts polling from round
	 * 0, or reports the unlock at once if purchased is already true.
	 */
	public void startHandler(){
		if(isLogin){
			if(!purchased){
				count=0;
				mHandler.postDelayed(task,0);
			}else {
				UnityPlayer.UnitySendMessage("GameLogic", "CheckPurchaseCallBack", "解锁关卡");
			}
		}
	}
}
