/*
 * Drives a native scanning engine through BEngineJNI and reports every outcome to one static
 * TransferCallback. init loads the library, checks the engine data directory, copies bundled
 * assets when the loaded engine reports a version below 20220905 or one that cannot be parsed, and
 * answers through onInit. Scan, recover, file-check and pattern-update requests first consult the
 * shared StateMachine, and the directory, installed and full scans also the static ready flag,
 * then start a PackageScanner thread through startTask with a numeric mode. When a thread
 * finishes, onThread hands its EngineState to postMessage, which dispatches on that mode on the
 * main looper and may retry once after recopying assets.
 */
package net.melvivio.droidx3.engine.bengine;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.config.remote.LogFlags;
import app.config.remote.Logger;
import app.sdk.common.util.NetworkUtil;
import app.config.remote.StateMachine;
import app.crypto.Cipher;
import app.crypto.EngineCallback;
import app.crypto.EngineState;
import app.crypto.PackageScanner;
import app.crypto.ThreadListener;
import app.sdk.common.text.StringTable;
import app.sdk.common.api.AppRecord;
import app.sdk.common.api.EngineListener;
import app.sdk.common.api.FileEntry;
import app.sdk.common.api.TransferCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Implements EngineListener for callers and ThreadListener so that each PackageScanner started
 * here reports back through onThread.
 */
public class EngineUpdater implements EngineListener, ThreadListener<PackageScanner> {

	/**
	 * Set only by startupChecks; scanPackage answers null while it is still unset.
	 */
	private Context context;
	/**
	 * host, port, serverUrl and timeout are replaced by applyConfig during init and passed to
	 * UpdateEngine in runUpdate.
	 */
	private String host = StateMachine.decode("");
	private int port = 443;
	private String serverUrl = NetworkUtil.decode("");
	/**
	 * Engine identifier passed to every GetVersion and UpdateEngine call.
	 */
	private String engineName = StateMachine.decode("");
	/**
	 * Static guard: cleared when a directory, installed or full scan starts, and set again in
	 * onThread for any result other than mode 10, or by the scanner's exception handler while the
	 * machine is ACTIVE.
	 */
	private static boolean ready = true;
	/**
	 * Scan mode read from LogFlags in scanAll; 0 selects task mode 0 and any other value mode 8,
	 * and a busy reply reuses the value from the previous run.
	 */
	private int mode = 0;
	private int defaultResult = 2;
	/**
	 * Set by initEngine from errorCode; copyAssetsToData clears it on any failure.
	 */
	private static boolean upToDate = false;
	/**
	 * cancel sets 1 only while the machine is ACTIVE, and startupChecks waits for it to leave 1.
	 */
	private static int state =0 ; // 0~ initial, 1~ in updating
	/**
	 * Set from MeasurePatternSize in runUpdate and reported as both arguments of onProgress for
	 * mode 10 results.
	 */
	private static int patchSize=0;
	/**
	 * Static so the main-thread handler and the scanners' exception handlers reach the callback
	 * registered by init; removeCallback nulls it, and postMessage then drops results.
	 */
	private static TransferCallback cb;
	/**
	 * Overwritten by applyConfig with the LogFlags timeout divided by 1000, so 15000 becomes 15;
	 * integer division drops the remainder, and 999 gives 0.
	 */
	private static int timeout = 8;  // sec
	private static String version;
	/**
	 * Init error code: 101 for an unusable data directory, 102 when copying assets fails, and
	 * reset to 0 in initEngine before a copy; any positive value marks the engine as not up to
	 * date.
	 */
	private static int errorCode;
	/**
	 * Cleared before a mode 11 retry in postMessage.
	 */
	private HashMap<Long, String> pendingFiles = new HashMap<>();

	/**
	 * Resets the StateMachine to IDLE on construction.
	 */
	public EngineUpdater(){
		StateMachine.set(StateMachine.State.IDLE);
	}

	public static TransferCallback getCallback(){
		return cb;
	}

	/**
	 * Parses one line of engine output into r. A line starting with a decoded error prefix becomes
	 * an error record and is returned; any other line must split into exactly two fields, name and
	 * numeric value. Empty lines, lines with another field count, and records whose status is 0
	 * return null.
	 */
	private AppRecord entry(String s, AppRecord r){
		if(s.length() > 0){
			if (s.startsWith(NetworkUtil.decode(""))){
				Logger.error(StateMachine.decode(""), NetworkUtil.decode("")+s);
				// Drops the first two characters before splitting; a first token equal to a
				// decoded marker gives error code -2, anything else -1.
				String[] tks = s.substring(2).split(StateMachine.decode(""));
				if (NetworkUtil.decode("").equals(tks[0]))
					r.setErrorCode(-2);
				else
					r.setErrorCode(-1);
				return r;
			}else{
				String[] eachLine = s.split(StateMachine.decode(""));
				if(eachLine.length== 2){
					// A non-numeric second field makes parseInt throw NumberFormatException out of
					// this method. Values below 10, negatives included, give level 1 and the rest
					// level 2, so "3" gives 1 and "25" gives 2.
					if(Integer.parseInt(eachLine[1])<10)
						r.setLevel(1);
					else if(Integer.parseInt(eachLine[1])==0)
						r.setLevel(0);
					else
						r.setLevel(2);
					r.setName(eachLine[0]);
					r.setValue(eachLine[1]);
					// A parsed record whose status is still 0 is discarded as null.
					if(r.getStatus()==0){
						Logger.debug(NetworkUtil.decode(""),StateMachine.decode(""));
						return null;
					}
					return r;
				}else{
					Logger.debug(NetworkUtil.decode(""),
						StateMachine.decode(""));
				}
			}
		}
		return null;
	}

	static {
		StateMachine.decode("");
		NetworkUtil.decode("");
	}

	/**
	 * Synchronized so two initialisations cannot interleave their version reads and asset copies.
	 * It reads the engine version, records the asset and patch versions in LogFlags, and parses
	 * the first eight characters as a number to decide whether to copy the assets. It finishes by
	 * setting upToDate, returning the machine to IDLE and reporting errorCode through onInit.
	 */
	private synchronized void initEngine() {
		setState(0, StateMachine.decode(""));
		String rawVersion = BEngineJNI.GetVersion(engineName,
				0);
		String assetVersion = readAssetVersion(context);
		String patchVersion = "";
		// Only version strings longer than 11 characters are split; the first part stays the
		// engine version and the second becomes the patch version.
		if(rawVersion.length()>11){
			String[] parts=rawVersion.split(NetworkUtil.decode(""));
			if(parts.length>1){
				rawVersion = parts[0];
				patchVersion = parts[1];
			}
		}
		if(assetVersion.length() != 0)
			LogFlags.setAssetVersion(assetVersion);
		if(patchVersion.length() != 0)
			LogFlags.setPatchVersion(patchVersion);
		Logger.debug(StateMachine.decode(""),
				NetworkUtil.decode("")+rawVersion);
		Logger.debug(StateMachine.decode(""),
				NetworkUtil.decode("")+assetVersion);
		Logger.debug(StateMachine.decode(""),
				NetworkUtil.decode("")+patchVersion);

		int engineVersion = 0;
		// A version shorter than eight characters or not numeric leaves engineVersion at 0, which
		// forces the asset copy below.
		try {
			engineVersion = Integer.parseInt(rawVersion.substring(0,8));
		}catch (Exception e){

		}
		if(engineVersion < 20220905){
			Logger.debug(StateMachine.decode(""),
					engineVersion +NetworkUtil.decode(""));
			// Reset first so that 102 from a failed copy is the only error reported.
			errorCode = 0;
			copyAssetsToData(context);
			// Queried again so the version recorded below reflects the freshly copied files.
			rawVersion = BEngineJNI.GetVersion(engineName, 0);
			if(rawVersion.length()>11){
				String[] parts=rawVersion.split(StateMachine.decode(""));
				if(parts.length>1){
					rawVersion = parts[0];
				}
			}
		}
		version = rawVersion;
		Logger.debug(NetworkUtil.decode(""),
				StateMachine.decode("")+version);
		// A positive errorCode, such as 102 from the copy, marks the engine as outdated; 0 marks
		// it current.
		upToDate = (errorCode > 0) ? false : true;
		Logger.debug(NetworkUtil.decode(""),
				StateMachine.decode(""));
		StateMachine.set(StateMachine.State.IDLE);
		if(cb != null)
			cb.onInit(errorCode);
	}

	/**
	 * Builds a PackageScanner for the mode and passes o as that mode's argument: o unchanged for
	 * 0, 7, 8 and 10, a {name, sourceDir} array for 13, a path string for 4 and 14, and a list of
	 * paths for 5. Modes 9 and 11 get an empty EngineCallback plus their own exception handler.
	 */
	private void startTask(int engineMode,Object o) {
		PackageScanner pc = null;
		switch (engineMode){
			case 0:
			case 7:
				pc = new PackageScanner(this, context, engineMode, o, null);
				break;
			case 8:
			case 10:
				pc = new PackageScanner(this, context, engineMode, o, null);
				break;
			case 13:
				pc = new PackageScanner(this, context, engineMode, (String[]) o, null);
				break;
			case 14:
				pc = new PackageScanner(this, context, engineMode, (String) o, null);
				break;
			case 4:
				pc = new PackageScanner(this, context, engineMode, (String)o, null);
				break;
			case 5:
				pc = new PackageScanner(this, context, engineMode, (ArrayList)o, null);
				break;
			case 9:
				// The handler logs each stack frame and posts an EngineState with count -1 for
				// this mode unless some frame's method name equals a decoded marker.
				pc = new PackageScanner(this, context, engineMode, new EngineCallback() {
				}, null);
				pc.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread t, Throwable e) {
						// Handle the exception here
						Logger.error(NetworkUtil.decode(""),
								NetworkUtil.decode(""));
						StackTraceElement[] sc = e.getStackTrace();
						boolean wdetected = false;
						for(StackTraceElement s: sc){
							Logger.debug(NetworkUtil.decode(""),
									NetworkUtil.decode("")+s.getMethodName());
							if(s.getMethodName().equals(NetworkUtil.decode(""))){
								wdetected = true;
							}
						}
						// postMessage turns the -1 count into a single FileEntry carrying that
						// error code, delivered as the recover or file-check result.
						if(wdetected == false){
							EngineState es = new EngineState(EngineUpdater.this);
							EngineState.setCount(es, -1);
							EngineState.setLastCode(es, engineMode);
							postMessage(es);
						}
					}
				});
				break;
			case 11:
				pc = new PackageScanner(this, context, engineMode, new EngineCallback() {
				}, null);
				pc.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread t, Throwable e) {
						// Handle the exception here
						StackTraceElement[] sc = e.getStackTrace();
						boolean wdetected = false;
						for(StackTraceElement s: sc){
							Logger.debug(StateMachine.decode(""),
									StringTable.decode("")+s.getMethodName());
							if(s.getMethodName().equals(StateMachine.decode(""))){
								wdetected = true;
							}
						}
						if(wdetected == false){
							EngineState es = new EngineState(EngineUpdater.this);
							EngineState.setCount(es, -1);
							EngineState.setLastCode(es, engineMode);
							postMessage(es);
						}
					}
				});
				break;
		}
		// The listener is added before start so the thread cannot finish before it is registered.
		if(pc != null) {
			pc.addListener(this);
			pc.start();
		}
	}

	/**
	 * Copies each file listed under a decoded asset folder into a directory under the app data
	 * dir, creating that directory if absent. Both failure paths set errorCode 102 and clear
	 * upToDate.
	 */
	private void copyAssetsToData(Context context) {
		File dummyDir = null;
		try {
			AssetManager assetManager = context.getAssets();
			String[] files = assetManager.list(StateMachine.decode(""));
			dummyDir = new File(context.getApplicationInfo().dataDir+
					NetworkUtil.decode(""));
			if (!dummyDir.exists()) {
				// mkdir creates only this last level, so the data dir itself must already exist.
				dummyDir.mkdir();
			}
			for (int i = 0; i < files.length; i++) {
				InputStream in = null;
				OutputStream out = null;
				try {
					in = assetManager.open(StateMachine.decode("")+files[i]);
					out = new FileOutputStream(context.getApplicationInfo().dataDir
							+ NetworkUtil.decode("")+files[i]);
					copyStream(in, out);
					out.flush();

				} catch(Exception e) {
					Logger.error(NetworkUtil.decode(""), e.getMessage());
					upToDate = false;
					errorCode = 102;
					// Stops at the first file that fails; files copied so far stay in place, and
					// the finally block still closes both streams before the return takes effect.
					return;
				}
				finally {
					try {
						if (in != null) {
							in.close();
						}
						if (out != null) {
							out.close();
						}
					} catch (IOException ie) {
						Logger.error(StateMachine.decode(""), ie.getMessage());
					}
				}
			}
		} catch(Exception e) {
			// A failure outside the per-file loop, such as listing the assets, deletes the target
			// directory.
			upToDate = false;
			Logger.error(StateMachine.decode(""), e.getMessage());
			if (dummyDir != null) {
				deleteRecursive(dummyDir);
			}
			errorCode = 102;
		}
	}

	/**
	 * Applies the server URL and marks the machine LOADING, then polls up to 20 times at 100 ms,
	 * about two seconds, while state is 1 before loading the native library. A load failure
	 * reports 100 and an unusable data directory 101, each returning the machine to IDLE;
	 * otherwise initEngine reports through onInit.
	 */
	private void startupChecks(Context context_In, TransferCallback callback){
		context = context_In;
		String serverUrl_In = callback.getServerUrl();
		applyConfig(serverUrl_In);
		StateMachine.set(StateMachine.State.LOADING);
		for(int i=0;i!=20;i++){
			if(state == 1){
				try {
					Logger.debug(StateMachine.decode(""), NetworkUtil.decode(""));
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				break;
			}
		}
		Logger.debug(StateMachine.decode(""), NetworkUtil.decode(""));
		if(!BEngineJNI.loadEngine(context)){
			callback.onInit(100);
			StateMachine.set(StateMachine.State.IDLE);
			return;
		}
		String data_dir = context_In.getFilesDir().getAbsolutePath();
		// Keeps everything before the first occurrence of a decoded separator followed by the
		// package name; if that is absent, indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		data_dir = data_dir.substring(0,data_dir.indexOf(StateMachine.decode("")+context_In.getPackageName()));
		Logger.debug(NetworkUtil.decode(""), data_dir);
		BEngineJNI.SetDataDirPreFix(data_dir);

		if(checkDataDirWritable() == false) {
			errorCode = 101;
			callback.onInit(101);
			StateMachine.set(StateMachine.State.IDLE);
			return;
		}

		initEngine();
	}

	/**
	 * Appends each requested permission, then those declared on receivers and services, one per
	 * line; an uninstalled package throws NameNotFoundException to the caller.
	 */
	private void appendPermissions(PackageManager pm, String pkg, StringBuilder permissions)
			throws PackageManager.NameNotFoundException {
		PackageInfo mPackageInfo = pm.getPackageInfo(pkg,
				PackageManager.GET_PERMISSIONS);

		final String[] pkgPermissions = mPackageInfo.requestedPermissions;
		// Package name permissions
		if ((pkgPermissions != null) && (pkgPermissions.length != 0)) {

		for (String permission : pkgPermissions) {
			permissions.append(permission).append('\n');
		}

		}
		appendReceiverPermissions(pm, pkg, permissions);
		appendServicePermissions(pm, pkg, permissions);
	}

	/**
	 * A missing directory counts as usable, since copyAssetsToData creates it. An existing one
	 * must be a readable, writable directory whose direct entries are all readable and writable;
	 * subdirectories are not descended.
	 */
	private boolean checkDataDirWritable(){
		File dummyDir = new File(context.getApplicationInfo().dataDir+ NetworkUtil.decode(""));
		if(dummyDir.exists()){
			if (dummyDir.canRead() && dummyDir.canWrite() && dummyDir.isDirectory()){
				File[] fileList = dummyDir.listFiles();
				for(File f:fileList){
					if(f.canRead() == false || f.canWrite() == false)
						return false;
				}
			}else{
				return false;
			}
		}
		return true;
	}
	/**
	 * Deletes the entries directly inside rootDir and then rootDir itself, looping while it still
	 * exists. res turns false as soon as any delete fails, for example on a non-empty
	 * subdirectory, which ends the loop; a null listing from a non-directory is caught and also
	 * gives false.
	 */
	private boolean deleteRecursive(File rootDir){
		boolean res = false;
		try{
			while(rootDir.exists()){
				File[] files = rootDir.listFiles();
				res = true;
				for(File f:files)
					res = f.delete() && res;
				if(res && rootDir.isDirectory())
					res = rootDir.delete();
				if(!res)
					break;
			}
		}catch (Exception e){
			res = false;
			Logger.debug(NetworkUtil.decode(""),
					StateMachine.decode(""));
		}
		return res;
	}

	/**
	 * Returns false unless the LogFlags filter is enabled; filter type 0 looks the name up in the
	 * settings store and any other type looks up that type.
	 */
	private boolean hasPackage(String details){

		if(LogFlags.isFilterEnabled()){
			if(LogFlags.getFilterType() == 0){
				return LogFlags.SettingsStore.findByName(details) != null;
			}else{
				return LogFlags.SettingsStore.findByType(LogFlags.getFilterType()) != null;
			}
		}
		return false;
	}
	/**
	 * Static so scanners, cancel and startup share one value; the tag only labels the log line.
	 */
	public static void setState(int sType, String loggerTag){
		Logger.verbose(NetworkUtil.decode(""),
				loggerTag+StateMachine.decode("")+sType);
		state = sType;
	}

	/**
	 * Copies in 1 KB chunks until read returns -1; neither stream is closed here.
	 */
	private void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Appends receiver permissions in order but returns at the first receiver without one, so
	 * later receivers are not examined.
	 */
	private void appendReceiverPermissions(PackageManager pm, String pkg, StringBuilder permissions)
			throws PackageManager.NameNotFoundException {
		// Receiver permissions
		final PackageInfo recvPackageInfo = pm.getPackageInfo(pkg,
				PackageManager.GET_RECEIVERS);
		if (recvPackageInfo != null) {
			final ActivityInfo acts[] = recvPackageInfo.receivers;
			if (acts != null) {
				for (ActivityInfo act : acts) {
					if (act.permission != null && act.permission.length() > 0) {
						permissions.append(act.permission).append('\n');
					} else {
						return;
					}
				}
			}
		}
	}

	public static int getState(){
		return state;
	}

	public static int getPatchSize(){
		return patchSize;
	}

	/**
	 * Same walk as for receivers: stops at the first service without a permission.
	 */
	private void appendServicePermissions(PackageManager pm, String pkg, StringBuilder permissions)
			throws PackageManager.NameNotFoundException {
		// Service permissions
		final PackageInfo servPackageInfo = pm.getPackageInfo(pkg,
				PackageManager.GET_SERVICES);
		if (servPackageInfo != null) {
			final ServiceInfo svcs[] = servPackageInfo.services;
			if (svcs != null) {
				for (ServiceInfo svc : svcs) {
					if (svc.permission != null && svc.permission.length() > 0) {
						permissions.append(svc.permission).append('\n');
					} else {
						return;
					}
				}
			}
		}
	}

	/**
	 * Resets host and port to fixed values, keeps the caller's server URL and converts the
	 * LogFlags timeout from milliseconds to whole seconds.
	 */
	private void applyConfig(String serverUrl_In) {
		host = NetworkUtil.decode("");
		port = 443;
		serverUrl = serverUrl_In;
		timeout = LogFlags.getTimeout()/1000;
	}

	// 0: version changed, 1: version unchanged, 2: no result
	private int runUpdate(Context context) {
		// Without a network it returns 2 at once. The update host has a decoded prefix removed
		// first, and the local version is trimmed like in initEngine.
		int result = 2;
		if (NetworkUtil.isNetworkAvailable(context)) {
			String updateHost = host.startsWith(NetworkUtil.decode(""))
					? host.replaceFirst(StateMachine.decode(""), "") : host;
			Logger.info(NetworkUtil.decode(""),
					StateMachine.decode("") + updateHost + NetworkUtil.decode("") + port);
			Logger.info(StateMachine.decode(""),
					NetworkUtil.decode("") + serverUrl + StateMachine.decode("") + timeout);
			String localVersion = BEngineJNI.GetVersion(engineName, 0);
			if (localVersion.length() > 11) {
				String[] parts = localVersion.split(NetworkUtil.decode(""));
				if (parts.length > 1) {
					localVersion = parts[0];
				}
			}
			String appVersion = LogFlags.getAppVersion();
			String serverVersion;
			// With no app version in LogFlags, versionName and versionCode are joined by a decoded
			// separator.
			if (appVersion == null) {
				try {
					String versionName = context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
					int versionCode = context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
					appVersion = versionName + StateMachine.decode("") + versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					appVersion = "";
				} finally {
					// Placed in finally so the update still runs, with an empty app version, after
					// NameNotFoundException.
					serverVersion = BEngineJNI.UpdateEngine(this, serverUrl, updateHost, port, engineName, timeout, appVersion);
				}
			} else {
				Logger.debug(NetworkUtil.decode(""),
						StateMachine.decode("") + appVersion);
				serverVersion = BEngineJNI.UpdateEngine(this, serverUrl, updateHost, port, engineName, timeout, appVersion);
			}
			// The size is measured only for a usable reply; a null, empty or '*'-prefixed reply
			// gives 0 and leaves the result at 2.
			patchSize = measurePatternSize(context, serverVersion);
			if (serverVersion != null && serverVersion.length() >= 1 && serverVersion.charAt(0) != '*') {
				// Equal versions give 1; different ones adopt the server version and give 0, so
				// local A with server B stores B.
				if (localVersion.equals(serverVersion)) {
					Logger.debug(StateMachine.decode(""),
							localVersion + NetworkUtil.decode("") + serverVersion + StateMachine.decode(""));
					result = 1;
				} else {
					Logger.debug(NetworkUtil.decode(""),
							localVersion + StateMachine.decode("") + serverVersion + NetworkUtil.decode(""));
					localVersion = serverVersion;
					result = 0;
				}
			} else {
				Logger.debug(NetworkUtil.decode(""), serverVersion);
			}
			// Stored even when the reply was rejected, in which case it is the unchanged local
			// version.
			version = localVersion;
			LogFlags.setEngineVersion(localVersion);
			return result;
		}
		Logger.debug(StateMachine.decode(""), NetworkUtil.decode(""));
		return 2;
	}

	/**
	 * Uses the same acceptance test as the reply check in runUpdate.
	 */
	private int measurePatternSize(Context context, String updateResult) {
		return updateResult != null && updateResult.length() >= 1 && updateResult.charAt(0) != '*'
				? BEngineJNI.MeasurePatternSize(0) : 0;
	}

	public static boolean isUpToDate(){
		return upToDate;
	}

	/**
	 * Posts an empty message to a new main-looper Handler so the result is handled on the main
	 * thread, dispatching on the state's last mode: 10 is a pattern update, 9 recover, 11 file
	 * check, 12 status, 13 and 14 single apps, anything else scan results. All modes except 10 and
	 * 12 may retry once: assets are recopied, the machine goes IDLE and the same request is
	 * reissued with retry disabled, and the next delivered result enables retry again.
	 */
	private void postMessage(final EngineState es){
		Handler h = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Results are dropped when no callback is registered, for example after
				// removeCallback.
				if(EngineUpdater.getCallback() == null)
					return;
				if(EngineState.getLastCode(es) == 10){
					// A busy reply with count -100 becomes update result -100 and is recorded in
					// LogFlags.
					if(EngineState.getCount(es) == -100){
						EngineState.setOffset(es, EngineState.getCount(es));
						LogFlags.setUpdateError(-100);
					}
					// Progress is reported as complete, with patchSize for both current and total.
					EngineUpdater.getCallback().onProgress(getPatchSize(), getPatchSize());
					EngineUpdater.getCallback().onUpdateResult(EngineState.getOffset(es));
					StateMachine.set(StateMachine.State.IDLE);
				}else if(EngineState.getLastCode(es) == 9){
					// A negative count with no real results becomes one FileEntry carrying that
					// count, such as -1 from the thread's exception handler or -100 from a busy
					// reply.
					if(EngineState.getCount(es) < 0){
						FileEntry ff = new FileEntry();
						ff.setErrorCode(EngineState.getCount(es));
						EngineState.setThreads(es, new ArrayList<FileEntry>());
						EngineState.getThreads(es).add(ff);
					}
					boolean willRetry = false;
					if(LogFlags.isRetryEnabled()){
						if(hasPending(9)){
							willRetry = true;
						}
					}
					if(willRetry){
						// Retry is disabled before recovering again so a second failure is
						// delivered instead of looping.
						LogFlags.setRetryEnabled(false);
						copyAssetsToData(context);
						StateMachine.set(StateMachine.State.IDLE);
						recover();
					}else{
						StateMachine.set(StateMachine.State.IDLE);
						EngineUpdater.getCallback().onRecoverResult(EngineState.getThreads(es));
						LogFlags.setRetryEnabled(true);
					}
				}else if(EngineState.getLastCode(es) == 11){
					if(EngineState.getCount(es) < 0){
						FileEntry ff = new FileEntry();
						ff.setErrorCode(EngineState.getCount(es));
						EngineState.setThreads(es, new ArrayList<FileEntry>());
						EngineState.getThreads(es).add(ff);
					}
					boolean willRetry = false;
					if(LogFlags.isRetryEnabled()){
						if(hasPending(11)){
							willRetry = true;
						}
					}
					if(willRetry){
						LogFlags.setRetryEnabled(false);
						copyAssetsToData(context);
						StateMachine.set(StateMachine.State.IDLE);
						// Pending files are cleared so the repeated check starts empty.
						pendingFiles.clear();
						checkFiles();
					}else{
						StateMachine.set(StateMachine.State.IDLE);
						EngineUpdater.getCallback().onFileCheckResult(EngineState.getThreads(es));
						LogFlags.setRetryEnabled(true);
					}
				}else if(EngineState.getLastCode(es) == 12){
					EngineUpdater.getCallback().onStatus(EngineState.getItems(es), EngineState.getStatus(es), EngineState.getLabel(es));
				}else if(EngineState.getLastCode(es) == 13){
					if(EngineState.getCount(es) < 0){
						AppRecord rr = new AppRecord();
						rr.setErrorCode(EngineState.getCount(es));
						EngineState.setDecoders(es, new ArrayList<AppRecord>());
						EngineState.getDecoders(es).add(rr);
					}
					boolean willRetry = false;
					if(LogFlags.isRetryEnabled()){
						if(hasPending(13)){
							willRetry = true;
						}
					}
					if(willRetry){
						LogFlags.setRetryEnabled(false);
						copyAssetsToData(context);
						StateMachine.set(StateMachine.State.IDLE);
						// The retry passes true to skip the source-directory prefix check.
						scanPackage(EngineState.getLabel(es), true);
					}else{
						AppRecord res = null;
						if(EngineState.getDecoders(es) != null && EngineState.getDecoders(es).size() != 0){
							res = EngineState.getDecoders(es).get(0);
						}
						StateMachine.set(StateMachine.State.IDLE);
						LogFlags.setRetryEnabled(true);
						Logger.debug(AppRecord.decode(""), Cipher.decode(""));
						EngineUpdater.getCallback().onAppResult(res);
					}
				}else if(EngineState.getLastCode(es) == 14){
					if(EngineState.getCount(es) < 0){
						AppRecord rr = new AppRecord();
						rr.setErrorCode(EngineState.getCount(es));
						EngineState.setDecoders(es, new ArrayList<AppRecord>());
						EngineState.getDecoders(es).add(rr);
					}
					boolean willRetry = false;
					if(LogFlags.isRetryEnabled()){
						if(hasPending(14)){
							willRetry = true;
						}
					}
					if(willRetry){
						LogFlags.setRetryEnabled(false);
						copyAssetsToData(context);
						StateMachine.set(StateMachine.State.IDLE);
						scanFile(EngineState.getLabel(es));
					}else{
						StateMachine.set(StateMachine.State.IDLE);
						LogFlags.setRetryEnabled(true);
						AppRecord res = null;
						if(EngineState.getDecoders(es) != null && EngineState.getDecoders(es).size() != 0){
							res = EngineState.getDecoders(es).get(0);
						}
						EngineUpdater.getCallback().onAppResult(res);
						Logger.debug(AppRecord.decode(""), Cipher.decode(""));
					}
				}else{
					if(EngineState.getCount(es) < 0){
						AppRecord rr = new AppRecord();
						rr.setErrorCode(EngineState.getCount(es));
						EngineState.setDecoders(es, new ArrayList<AppRecord>());
						EngineState.getDecoders(es).add(rr);
					}
					boolean willRetry = false;
					if(LogFlags.isRetryEnabled()){
						if(hasPending(EngineState.getLastCode(es))){
							willRetry = true;
						}
					}
					if(willRetry){
						LogFlags.setRetryEnabled(false);
						copyAssetsToData(context);
						StateMachine.set(StateMachine.State.IDLE);
						// Modes 8 and 0 both reissue scanAll, which picks the task mode again from
						// LogFlags; -2 rescans the stored path list, or else the single stored
						// path.
						switch (EngineState.getLastCode(es)){
							case 7:
								scanInstalled();
								break;
							case 8:
								scanAll(true);
								break;
							case 0:
								scanAll(true);
								break;
							case -2:
								if(EngineState.getNames(es) != null)
									scanPaths(EngineState.getNames(es));
								else if(EngineState.getName(es) != null)
									scanPath(EngineState.getName(es));
								break;
						}
					}else{
						EngineUpdater.getCallback().onScanResult(EngineState.getDecoders(es));
						Logger.debug(AppRecord.decode(""), Cipher.decode(""));
						LogFlags.setRetryEnabled(true);
					}
				}

				// Busy replies and status updates leave the machine alone, so a busy reply does
				// not reset the operation still running; the retry check skips the reset right
				// after a retry was started.
				if (EngineState.getCount(es) != -100 && EngineState.getLastCode(es) != 12) {
					if (LogFlags.isRetryEnabled())
						StateMachine.set(StateMachine.State.IDLE);
				}
			}

			// A result needs a retry only when it is not a busy reply and its first entry, a
			// FileEntry for 9 and 11 and an AppRecord otherwise, has an error code below -1; codes
			// of -1 and above are delivered as they are.
			private boolean hasPending(int engineMode){
				if(EngineState.getCount(es) == -100)
					return false;
				if (engineMode == 9 || engineMode == 11) {
					if (EngineState.getThreads(es) != null && EngineState.getThreads(es).size() > 0 && EngineState.getThreads(es).get(0).getErrorCode() < -1) {
						return true;
					}
				} else {
					if (EngineState.getDecoders(es) != null && EngineState.getDecoders(es).size() > 0
							&& EngineState.getDecoders(es).get(0).getErrorCode() < -1) {
						return true;
					}
				}
				return false;
			}
		};

		// The message content is unused; handleMessage works only on es.
		h.sendEmptyMessage(0);
	}

	/**
	 * Reads up to 1024 bytes of a bundled asset and, when at least four arrive, takes the
	 * little-endian int at offset 4 as a decimal string, then joins its first eight digits and the
	 * next two with a decoded separator, so 1234567890 gives 12345678, the separator, then 90.
	 */
	private String readAssetVersion(Context ctx) {
		InputStream is = null;
		String readResult = "";
		try {
			is = ctx.getAssets().open(NetworkUtil.decode(""));
			byte[] buffer = new byte[1024];
			int res = 0;
			if(is != null){
				res = is.read(buffer);
				// With fewer than four bytes the result stays empty and the substring below
				// throws, caught, so "" is returned.
				if(res>=4){
					ByteBuffer bb = ByteBuffer.wrap(buffer, 4,8);
					bb.order(ByteOrder.LITTLE_ENDIAN);
					readResult = String.valueOf(bb.getInt());
				}
				// With fewer than ten digits this throws before the assignment, so the unformatted
				// digits are returned.
				readResult = readResult.substring(0,8) +
						StateMachine.decode("") + readResult.substring(8, 10);
			}
		} catch(IndexOutOfBoundsException | IOException | NullPointerException e) {
			Logger.error(NetworkUtil.decode(""), Arrays.toString(e.getStackTrace()));
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return readResult;
	}

	/**
	 * Receives a finished scanner: installs a handler that frees ready and resets state while
	 * ACTIVE, frees ready for any result except a pattern update, and posts the result to the main
	 * thread.
	 */
	@Override
	public void onThread(PackageScanner thread) {
		thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				// Handle the exception here
				if(StateMachine.get().equals(StateMachine.State.ACTIVE)){
					ready = true;
					setState(0, AppRecord.decode(""));
				}
			}
		});
		if(PackageScanner.getEngineState(thread) != null && EngineState.getLastCode(PackageScanner.getEngineState(thread)) != 10){
			ready = true;
			setState(0, NetworkUtil.decode(""));
		}
		postMessage(PackageScanner.getEngineState(thread));
	}

	/**
	 * A busy machine gets a -100 reply with mode 5. Each path loses one trailing decoded character
	 * when it ends with it, and only existing paths are kept; an empty list or a cleared ready
	 * flag returns false without starting.
	 */
	public boolean scanPaths(final ArrayList<String> details_In) {
		if (StateMachine.isBusy()) {
			EngineState es = new EngineState(this);
			EngineState.setCount(es, -100);
			EngineState.setLastCode(es, 5);
			postMessage(es);
			return false;
		}
		if(details_In == null || details_In.size() == 0) {
			return false;
		}
		ArrayList<String> clean = new ArrayList<String>();
		Iterator<String> iter = details_In.iterator();
		while(iter.hasNext()) {
			String per = iter.next();
			if(per.endsWith(StateMachine.decode(""))) {
				per = per.substring(0, per.length()-1);
			}
			try {
				File packageDir = new File(per);
				// Only existing paths
				if(packageDir.exists()) {
					clean.add(per);
				}else {
					Logger.debug(NetworkUtil.decode(""),StateMachine.decode("")+per);
				}
			}catch(NullPointerException e) {
			}
		}
		if(clean.size() == 0) {
			return false;
		}else {
			if(ready){
				ready = false;
				StateMachine.set(StateMachine.State.ACTIVE);
				startTask(5, clean);
				return true;
			}else{
				return false;
			}
		}
	}
	/**
	 * A FINISHED machine is taken as success without starting again. Otherwise a busy machine gets
	 * a -100 reply with mode 10, and an idle one is set FINISHED before mode 10 runs.
	 */
	@Override
	public boolean updatePattern() {
		if(StateMachine.get() == StateMachine.State.FINISHED){
			return true;
		}
		if (StateMachine.isBusy()) {
			EngineState es = new EngineState(this);
			EngineState.setCount(es, -100);
			EngineState.setLastCode(es, 10);
			postMessage(es);
			return false;
		}
		StateMachine.set(StateMachine.State.FINISHED);
		startTask(10, null);
		return true;
	}

	/**
	 * Returns false only when a cancel is already pending with state 1. While ACTIVE it sets state
	 * 1, which startupChecks waits on; otherwise it only logs and returns true.
	 */
	@Override
	public boolean cancel() {
		boolean result = false;
		if(state == 1){
			Logger.warn(NetworkUtil.decode(""),StateMachine.decode(""));
		}else{
			Logger.info(NetworkUtil.decode(""),StateMachine.decode(""));
			if(StateMachine.get().equals(StateMachine.State.ACTIVE)){
				setState( 1, NetworkUtil.decode(""));
			}
			result = true;
		}
		return result;
	}

	/**
	 * A busy machine gets a -100 reply with mode 11; otherwise the machine becomes UPDATING and
	 * mode 11 runs.
	 */
	@Override
	public boolean checkFiles(){
		if (StateMachine.isBusy()) {
			EngineState es = new EngineState(this);
			EngineState.setCount(es, -100);
			EngineState.setLastCode(es, 11);
			postMessage(es);
			return false;
		}
		StateMachine.set(StateMachine.State.UPDATING);
		startTask(11, null);
		return true;
	}

	/**
	 * Returns silently while ACTIVE; other busy states answer at once with an AppRecord for the
	 * package carrying -100. Otherwise it marks ACTIVE and answers null, back at IDLE, for a
	 * missing context, a null or decoded-marker name, an unknown package, or, unless
	 * bypassPackageCheck is set, a source dir under a decoded prefix.
	 */
	@Override
	public void scanPackage(final String pkgName, boolean bypassPackageCheck){
		if(StateMachine.get().equals(StateMachine.State.ACTIVE))return;
		if (StateMachine.isBusy()) {
			if(cb != null){
				AppRecord mrec = new AppRecord();
				mrec.setPackageName(pkgName);
				mrec.setErrorCode(-100);
				cb.onAppResult(mrec);
			}else{
				Logger.error(NetworkUtil.decode(""),StateMachine.decode(""));
				return;
			}
			return;
		}
		StateMachine.set(StateMachine.State.ACTIVE);
		if(context == null){
			cb.onAppResult(null);
			StateMachine.set(StateMachine.State.IDLE);
			return;
		}
		if(pkgName == null || NetworkUtil.decode("").equals(pkgName)){
			Logger.debug(StateMachine.decode(""),
					NetworkUtil.decode(""));
			cb.onAppResult(null);
			StateMachine.set(StateMachine.State.IDLE);
			return;
		}
		PackageManager pm = context.getPackageManager();
		String sourceDir = null;
		try {
			PackageInfo mPackageInfo = pm.getPackageInfo(pkgName,0);
			sourceDir = mPackageInfo.applicationInfo.sourceDir;
		}catch(PackageManager.NameNotFoundException ee) {
			Logger.debug(StateMachine.decode(""),
					NetworkUtil.decode(""));
			cb.onAppResult(null);
			StateMachine.set(StateMachine.State.IDLE);
			return;
		}

		if(bypassPackageCheck == false &&
				sourceDir != null &&
				sourceDir.startsWith(StateMachine.decode(""))) {
			cb.onAppResult(null);
			StateMachine.set(StateMachine.State.IDLE);
			return;
		}

		// Mode 13 receives the package name and its source dir as a two-element array.
		startTask(13, new String[]{pkgName, sourceDir});
	}

	/**
	 * Unlike most requests, an ACTIVE machine is not treated as busy here, so this can follow
	 * another scan; the ready flag still blocks a second concurrent start.
	 */
	@Override
	public boolean scanInstalled(){
		if (StateMachine.isBusy() && !StateMachine.get().equals(StateMachine.State.ACTIVE)) {
			EngineState es = new EngineState(this);
			EngineState.setCount(es, -100);
			EngineState.setLastCode(es, 7);
			postMessage(es);
			return false;
		}
		StateMachine.set(StateMachine.State.ACTIVE);
		if(ready){
			ready = false;
			startTask(7, null);
		}else{
			return false;
		}
		return true;
	}

	/**
	 * Always returns false; the outcome arrives later through onRecoverResult.
	 */
	@Override
	public boolean requestRecover() {
		recover();
		return false;
	}

	/**
	 * Stores the callback before startup so onInit and all later results reach it; startup runs on
	 * the calling thread, including its polling sleeps.
	 */
	@Override
	public void init(final Context context_In, final TransferCallback callback){
		EngineUpdater.cb = callback;
		startupChecks(context_In, callback);
	}

	/**
	 * As in scanInstalled, ACTIVE is not treated as busy. The busy reply uses the mode from the
	 * previous run; when ready, the mode is re-read from LogFlags, 0 running task 0 and any other
	 * value task 8.
	 */
	@Override
	public boolean scanAll(boolean bypassCheck) {
		boolean result = false;
		if (StateMachine.isBusy() && !StateMachine.get().equals(StateMachine.State.ACTIVE)) {
			Logger.verbose(NetworkUtil.decode(""),
					StateMachine.decode("")+StateMachine.get().name());
			EngineState es = new EngineState(this);
			EngineState.setCount(es, -100);
			EngineState.setLastCode(es, mode==0?0:8);
			postMessage(es);
			return false;
		}
		StateMachine.set(StateMachine.State.ACTIVE);
		if(ready){
			ready = false;
			mode = LogFlags.getScanMode();
			Logger.verbose(NetworkUtil.decode(""),
					StateMachine.decode("")+mode);
			if(mode==0) {
				startTask(0, null);
			}else {
				startTask(8, null);
			}
			result = true;
		}else{
			return false;
		}
		return result;
	}

	/**
	 * Accepts only an existing directory; a busy machine gets a -100 reply with mode 4, and a
	 * null, missing or non-directory path or a cleared ready flag returns false.
	 */
	@Override
	public boolean scanPath(final String path) {
		if (StateMachine.isBusy()) {
			EngineState es = new EngineState(this);
			EngineState.setCount(es, -100);
			EngineState.setLastCode(es, 4);
			postMessage(es);
			return false;
		}

		if(path == null) {
			return false;
		}
		File packageDir = new File(path);
		if(packageDir.exists() == false) {
			return false;
		}
		if(packageDir.isDirectory() == false) {
			return false;
		}
		if(ready){
			ready = false;
			StateMachine.set(StateMachine.State.ACTIVE);
			startTask(4, path);
		}else{
			return false;
		}
		return true;
	}

	/**
	 * Follows scanPackage's busy handling but starts mode 14 with the path unchecked.
	 */
	@Override
	public void scanFile(final String path){
		if(StateMachine.get().equals(StateMachine.State.ACTIVE)) return;
		if (StateMachine.isBusy()) {
			if(cb != null){
				AppRecord mrec = new AppRecord();
				mrec.setPath(path);
				mrec.setErrorCode(-100);
				cb.onAppResult(mrec);
			}else{
				Logger.error(NetworkUtil.decode(""),StateMachine.decode(""));
				return;
			}
			return;
		}
		StateMachine.set(StateMachine.State.ACTIVE);
		startTask(14, path);
	}

	/**
	 * Clears the callback whatever argument is given, so postMessage drops any later results.
	 */
	@Override
	public void removeCallback(final TransferCallback callback) {
		cb = null;
	}

	/**
	 * A busy machine gets a -100 reply with mode 9, which postMessage delivers as onRecoverResult
	 * with one FileEntry; otherwise the machine becomes RECOVERING and mode 9 runs.
	 */
	public void recover(){
		if (StateMachine.isBusy()) {
			EngineState es = new EngineState(this);
			EngineState.setCount(es, -100);
			EngineState.setLastCode(es, 9);
			postMessage(es);
			return;
		}
		StateMachine.set(StateMachine.State.RECOVERING);
		startTask(9, null);
	}
}
