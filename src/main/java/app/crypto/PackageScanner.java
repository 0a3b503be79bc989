/*
 * Runs one scan request on its own thread, chosen by the integer code stored in an EngineState,
 * and leaves the results in that state for listeners to read. The constructor records the engine,
 * context, code and a code-specific payload; run calls doScan and then, in a finally block,
 * notifies every registered ThreadListener, which can fetch the results through getState. Codes 9
 * and 11 fill a FileEntry list from the native RootingCheck calls, and codes 1, 13 and 14 scan
 * single packages through ScanPackage. The remaining codes build a package list, start
 * ScanObjectsThread, poll GetEngineStatus and parse the final status string into AppRecord
 * objects. Progress is published as separate EngineState objects with code 12, handed to a_2.N.
 */
package app.crypto;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.config.remote.Logger;
import app.core.util.model.AppRecord;
import app.core.util.model.FileEntry;
import app.core.util.text.AppHost;
import app.core.util.strings.StringTable;
import net.melvivio.droidx3.engine.bengine.BEngineJNI;
import net.melvivio.droidx3.engine.bengine.a_2;

/**
 * Each instance performs one request; results stay in state after run returns, so a listener's
 * onThread callback is the point at which they are complete.
 */
public class PackageScanner extends Thread {


	/**
	 * Carries the request code in and the results (decoders, threads, label, status, offset) out;
	 * some branches overwrite the code during the scan.
	 */
	private EngineState state = null;
	public final a_2 engine;
	private Context context = null;
	/**
	 * Payload whose type depends on the code: a String for 4 and 14, an ArrayList of package names
	 * for 5, a list of RunningAppProcessInfo for 1, a String array of package name then source
	 * path for 13, and an EngineCallback for 11; the unguarded casts throw ClassCastException on a
	 * mismatch.
	 */
	private Object additional;
	public PackageScanner(final a_2 engine, final Context context, final int code, final Object additional) {
		this.engine = engine;
		this.context = context;
		this.additional = additional;
		state = new EngineState(engine);
		EngineState.setLastCode(state,code);
	}

	private void doScan()
	{
		// A false a_2.p(), or a null context together with code -1, ends the scan at once with
		// only a warning.
		if(!a_2.p() || (context==null && EngineState.getLastCode(state)==-1)){
			Logger.logWarning(AppHost.decode(""), StringTable.decode(""));
			return;
		}
		// Decoders start as null, so after codes 9, 10 and 11, or an unsupported code, a listener
		// sees null rather than a list.
		EngineState.setDecoders(state, null);
		// Only codes 0, 1, 2, 4, 5, 7, 8, 9, 10, 11, 13 and 14 proceed; any other code, such as
		// 12, returns with nothing set.
		if(!(EngineState.getLastCode(state) ==7 || EngineState.getLastCode(state) ==0 || EngineState.getLastCode(state) ==1 || EngineState.getLastCode(state) ==2 || EngineState.getLastCode(state) ==10
		|| EngineState.getLastCode(state) ==4 || EngineState.getLastCode(state) ==5 || EngineState.getLastCode(state) ==8 || EngineState.getLastCode(state) ==9
				|| EngineState.getLastCode(state) ==11 || EngineState.getLastCode(state) ==13 || EngineState.getLastCode(state) ==14 ) ) {
			return;
		}
		if( EngineState.getLastCode(state) ==10 ) {
			EngineState.setOffset(state, a_2.w(engine,context));
		}
		else if( EngineState.getLastCode(state) ==9 ) {
			// A null or empty native result leaves an empty, non-null threads list.
			String res = BEngineJNI.RootingCheck(context, 0);
			EngineState.setThreads(state,new ArrayList<FileEntry>());
			if(res != null && res.length() > 0){
				// An error reply yields a single entry: after the first two characters are
				// dropped, the first field decides between code -2 and code -1.
				if(res.startsWith( AppHost.decode("") )) {
					Logger.logError(StringTable.decode(""), AppHost.decode("") + res);
					res = res.substring(2);
					int iRetCode = 0;
					String[] strDump = res.split(StringTable.decode(""));
						FileEntry entry = new FileEntry();

						if(AppHost.decode("").equals(strDump[0])) {
							iRetCode = -2;
						}
						else {
							iRetCode = -1;
						}

						entry.setCode(iRetCode);

						EngineState.getThreads(state).add(entry);

				}
				else
				{

					// Each matching record holds code, path, name and version; a record with fewer
					// than four fields ends the loop, so later records are lost, and an
					// unparseable code becomes 0.
					String [] rets = res.split(StringTable.decode(""));
					for(String str : rets) {
						if (str.startsWith( AppHost.decode("") )) {
							String[] strDump = str.split(StringTable.decode(""));
							if(strDump.length<4) break;
							FileEntry entry = new FileEntry();
							try {
								int iRetCode = Integer.parseInt(strDump[0]);
								entry.setCode(iRetCode);
							} catch (Exception e) {
								entry.setCode(0);
							}
							entry.setPath(strDump[1]);
							entry.setName(strDump[2]);
							entry.setVersion(strDump[3]);

							EngineState.getThreads(state).add(entry);
						}
					}
				}
			}
		}
		else if( EngineState.getLastCode(state) ==11 ) {
			// The payload is registered as the callback before RootingCheckEx, and the results are
			// then read from the map that a_2.z returns.
			BEngineJNI.c((EngineCallback)additional);
			BEngineJNI.RootingCheckEx( 0);
			EngineState.setThreads(state,new ArrayList<FileEntry>());
			if(!a_2.z(engine).isEmpty()) {
				for(Long file_code: a_2.z(engine).keySet()) {
					// A negative key discards every entry gathered so far and leaves one entry, -2
					// for key -20 and -1 otherwise, then stops the loop.
					if (file_code < 0 ) {
						FileEntry entry = new FileEntry();
						int iRetCode = 0;
						if ((file_code) == -20) {
							iRetCode = -2;
						}
						else {
							iRetCode = -1;
						}
						entry.setCode(iRetCode);
						EngineState.getThreads(state).clear();
						EngineState.getThreads(state).add(entry);

						break;
					}
					String name_path = a_2.z(engine).get(file_code);
					String[] fileDecomp = name_path.split( AppHost.decode(""));
					// A value that splits into fewer than two parts stops the whole loop, not just
					// this key.
					if (fileDecomp.length < 2)
						break;
					FileEntry entry = new FileEntry();
					// The code keeps the key's low ten bits and forces bit 0x400; for key 3000,
					// 3000 % 1024 = 952 and 0x400 | 952 = 1976.
					int retcode =(int)( Math.abs(file_code )%1024);

					entry.setCode(0x00000400 | retcode );
					entry.setPath(fileDecomp[1]);
					entry.setName(fileDecomp[0]);
					EngineState.getThreads(state).add(entry);
				}

			}
			else {

				// With an empty map, this falls back to the plain RootingCheck reply; unlike code
				// 9, a non-error reply is folded into one entry.
				String res = BEngineJNI.RootingCheck(context, 0 );
				if (res != null && res.length() > 0) {

					if (res.startsWith(StringTable.decode(""))) {

						Logger.logError(AppHost.decode(""), StringTable.decode("") + res);
						res = res.substring(2);
						int iRetCode = 0;
						String[] strDump = res.split(AppHost.decode(""));
						FileEntry entry = new FileEntry();
						if (StringTable.decode("").equals(strDump[0])) {
							iRetCode = -2;

						}
						else {
							iRetCode = -1;
						}
						entry.setCode(iRetCode);

						EngineState.getThreads(state).add(entry);

					}

					else {
						// The limit starts above every category code, and the single entry is
						// added even when no record matched, leaving it with only default fields.
						int nMaxRet = 0x00003800;

						String[] rets = res.split(AppHost.decode(""));
						FileEntry entry = new FileEntry();

						for (String str : rets) {
							if (str.startsWith(StringTable.decode(""))) {
								String[] strDump = str.split(AppHost.decode(""));
								if (strDump.length < 4) break;
								int iRetCode = 0;
								try {
									iRetCode = Integer.parseInt(strDump[0]);
								} catch (Exception e) {
								}

								// A negative code sets only the entry's code and leaves nMaxRet
								// unchanged, so a later matching category record still overwrites
								// it.
								if (iRetCode < 0) {
									entry.setCode(iRetCode);
								}

								else {
									// the lowest matching code seen so far is kept in the entry
									String kind = strDump[2];
									if (kind.equals(StringTable.decode(""))) {
										if (strDump[1].endsWith(StringTable.decode(""))) {
											// The categories rank 0x2000 below 0x2800 below
											// 0x3000. Records giving 0x3000 and then 0x2000 leave
											// 0x2000 with the second record's fields, and a later
											// 0x2800 does not replace it.
											if (nMaxRet > 0x00002000) {
												nMaxRet = 0x00002000;
												entry.setCode(0x00002000);
												entry.setPath(strDump[1]);
												entry.setName(strDump[2]);
												entry.setVersion(strDump[3]);
											}
										}
										else {
											if (nMaxRet > 0x00003000) {
												nMaxRet = 0x00003000;
												entry.setCode(0x00003000);
												entry.setPath(strDump[1]);
												entry.setName(strDump[2]);
												entry.setVersion(strDump[3]);
											}

										}
									}
									else if (kind.equals(AppHost.decode(""))) {
										if (nMaxRet > 0x00002800) {
											nMaxRet = 0x00002800;
											entry.setCode(0x00002800);
											entry.setPath(strDump[1]);
											entry.setName(strDump[2]);
											entry.setVersion(strDump[3]);
										}
									}
									else if (kind.equals(StringTable.decode("")) || kind.equals(AppHost.decode(""))) {
										if (nMaxRet > 0x00003000) {
											nMaxRet = 0x00003000;
											entry.setCode(0x00003000);
											entry.setPath(strDump[1]);
											entry.setName(strDump[2]);
											entry.setVersion(strDump[3]);
										}
									}

								}
							}
						}
						EngineState.getThreads(state).add(entry);

					}
				}
			}
		}
		else {
			// Codes 0, 1, 2, 4, 5, 7, 8, 13 and 14 continue here.
			a_2.U(0, AppHost.decode(""));

			if ( EngineState.getLastCode(state) ==4)
			{
				BEngineJNI.SetFolderList((String) additional);
				// Switching to -2 skips the code-specific blocks below, yet -2 is not 5, so the
				// installed-package list is still collected and -2 reaches CountObjects and
				// ScanObjectsThread.
				EngineState.setLastCode(state,-2);
				EngineState.setName(state,(String) additional);

			}

			if ( EngineState.getLastCode(state) ==5)
			{
				// The names are joined with a newline after each one; for ["a", "b"] that gives
				// "a\nb\n". A payload that is not an ArrayList leaves the code at 5, which skips
				// package collection.
				if (additional instanceof ArrayList<?>) {
					ArrayList<String> pkgs = (ArrayList<String>) additional;
					StringBuilder packages = new StringBuilder();
					for (String pkg : pkgs) {
						packages.append(pkg).append('\n');
					}
					Logger.logDebug(StringTable.decode(""), AppHost.decode("") + packages);
					BEngineJNI.SetFolderList(packages.toString());
					EngineState.setLastCode(state,-2);
					EngineState.setNames(state, pkgs);
				}
			}

			// Scans the APK of each running process. The status holds the total process count, and
			// the branch returns early with whatever it has gathered as soon as a_2.n() is 1.
			if ( EngineState.getLastCode(state) ==1 ) {
				List<ActivityManager.RunningAppProcessInfo> list = (List<ActivityManager.RunningAppProcessInfo>) additional;
				EngineState.setDecoders(state,new ArrayList<AppRecord>());
				int nProgress = 0;
				AppRecord decoder = null;

				Logger.logDebug(StringTable.decode(""), AppHost.decode("") + list.size());
				EngineState.setStatus(state,list.size());
				for (ActivityManager.RunningAppProcessInfo pInfo : list) {
					if (a_2.n()== 1) {

						return;
					}
					decoder = new AppRecord();
					decoder.setPackageName(pInfo.processName);
					decoder.setKind(0);
					if (context != null) {
						PackageManager packageManager = context.getPackageManager();

						PackageInfo packageInfo = null;
						try {
							packageInfo = packageManager.getPackageInfo(pInfo.processName, 0);
						} catch (PackageManager.NameNotFoundException e) {
							// Processes without an installed package of that name are skipped, as
							// are those whose sourceDir starts with the decoded prefix below.
							Logger.logDebug(StringTable.decode(""), AppHost.decode(""));continue;
						}

						String originName = packageInfo.applicationInfo.sourceDir;
						if (originName != null && originName.startsWith(StringTable.decode("")))
							continue;
						decoder.setSourcePath(originName);
						String res = BEngineJNI.ScanPackage(originName,a_2.v(engine));
						Logger.logDebug(AppHost.decode(""), pInfo.processName + StringTable.decode("") + originName + AppHost.decode("") + res);
						// A blank scan result drops the process, and only kept records advance
						// nProgress; after 3 hits out of 10 processes, the position is 3 and the
						// status is 10.
						if (res != null && !res.trim().equals(""))
							decoder = a_2.C(engine,res, decoder);
						else
							decoder = null;
						if(decoder!=null) {
							EngineState.getDecoders(state).add(decoder);
							nProgress++;
							// Each kept record is published as a fresh state with code 12, the
							// total, the running count and the package name, so the request's own
							// state is left untouched.
							EngineState ses = new EngineState(engine);
							EngineState.setLastCode(ses,12);
							EngineState.setStatus(ses,EngineState.getStatus(state));
							EngineState.setPosition(ses,nProgress);
							EngineState.setLabel(ses,decoder.getPackageName());
							a_2.N(engine,ses);
						}
					}
				}
				return;

			}

			else if ( EngineState.getLastCode(state) ==13 ) {
				EngineState.setDecoders(state,new ArrayList<AppRecord>());
				// The package name is at index 0 and the source path at index 1; the label is set
				// only when the scan yields a record.
				String [] infos = (String []) additional;
				String pkgName = infos[0];
				String sourcePath = infos[1];
				AppRecord decoder = new AppRecord();
				decoder.setPackageName(pkgName);
				decoder.setKind(0);
				decoder.setSourcePath(sourcePath);
				String res = BEngineJNI.ScanPackage(sourcePath,a_2.v(engine));
				Logger.logDebug(StringTable.decode(""), pkgName + AppHost.decode("") + sourcePath + StringTable.decode("") + res);
				if (res != null && !res.trim().equals(""))
					decoder = a_2.C(engine,res, decoder);
				else
					decoder = null;
				if(decoder!=null) {
					EngineState.setLastCode(state,13);
					EngineState.setLabel(state,pkgName);
					EngineState.getDecoders(state).add( decoder);

				}
				return;
			}
			else if ( EngineState.getLastCode(state) ==14 ) {
				EngineState.setDecoders(state,new ArrayList<AppRecord>());
				AppRecord decoder = new AppRecord();
				String path = (String) additional;
				File file = new File( path);
				// A missing file also has length 0, so it is rejected here along with any file
				// under 1000 bytes, leaving a null label and an empty list.
				if( (file.length()<1000)){
					EngineState.setLabel(state,null);
					EngineState.getDecoders(state).clear();
					return;
				}
				if(context!=null) {
					PackageManager packageManager = context.getPackageManager();

					PackageInfo packageInfo = null;
					try {
						packageInfo = packageManager.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
					} catch (Exception e) {
						EngineState.setLabel(state,null);
						EngineState.getDecoders(state).clear();
						return;
					}
					// When the archive cannot be read, the package name stays unset but the file
					// is still scanned.
					if(packageInfo != null) {
						String sPkgname = packageInfo.applicationInfo.packageName;
						decoder.setPackageName(sPkgname);
					}

					decoder.setSourcePath(path);
					String res = BEngineJNI.ScanPackage(path,a_2.v(engine));
					Logger.logDebug(AppHost.decode(""), decoder.getDisplayName() + StringTable.decode("") + path + AppHost.decode("") + res);
					if (res != null && !res.trim().equals(""))
						decoder = a_2.C(engine,res, decoder);
					else
						decoder = null;
					if(decoder!=null) {
						EngineState.setLabel(state,path);
						EngineState.getDecoders(state).add( decoder);

					}

					return;
				}
				else {
					EngineState.setLabel(state,null);
					EngineState.getDecoders(state).clear();
					return;
				}

			}

			else if( EngineState.getLastCode(state) ==2) EngineState.setLastCode(state,-1);
			else if( EngineState.getLastCode(state) !=5 ) {
				// Any failure code from collectInstalledPackages aborts the scan with a null label
				// and an empty list.
				int iReCheck = collectInstalledPackages(0);
				if( iReCheck != 0 ){
					EngineState.setLabel(state,null);
					EngineState.getDecoders(state).clear();
					return;
				}
			}


			String sTemp1 = StringTable.decode(""), sTemp2 = null;

			// Code 7 is counted as code 4 but still scanned as code 7.
			if( EngineState.getLastCode(state) == 7)
			{
				sTemp2 = BEngineJNI.CountObjects(4 );
			}
			else {
				sTemp2 = BEngineJNI.CountObjects(EngineState.getLastCode(state));
			}

			// If the count is not an integer, including a null reply, the total falls back to 1.
			float fTemp1 = 1;
			try {
				fTemp1 = Integer.parseInt(sTemp2);
			} catch (Exception e) {
				Logger.logError(AppHost.decode(""), StringTable.decode("") + e.getMessage());
			}
			EngineState.setStatus(state,(int) fTemp1);

			BEngineJNI.ScanObjectsThread(EngineState.getLastCode(state), 2);

			String res = AppHost.decode("");
			int trial =0;
			// Polling continues while the status begins with a comma, so the first status without
			// one is what parseScanResult receives.
			while( res.length() > 0 && res.charAt(0) == ',') {
				// While a_2.n() is not 1, the loop sleeps 400 ms when the status has not changed
				// since the last poll and 100 ms when it has.
				if(a_2.n() != 1 || trial>3) {
					sTemp1 = BEngineJNI.GetEngineStatus(a_2.n());
					try {
						if (res.equals(sTemp1))
							Thread.sleep(400);
						else Thread.sleep(100);

					} catch (InterruptedException e) {
						Logger.logError(StringTable.decode(""), AppHost.decode("") + e.getMessage());
					}
					res = sTemp1;
				}
				else{ try {
					res = BEngineJNI.GetEngineStatus(a_2.n());
					Thread.sleep(300);
				} catch (InterruptedException e) {
					Logger.logError(StringTable.decode(""), AppHost.decode("") + e.getMessage());
				}
				}

				// An error status ends polling: its first two characters are dropped, and its
				// first field selects which of two values becomes the final result.
				if (res.startsWith(StringTable.decode(""))) {
					Logger.logError(AppHost.decode(""), StringTable.decode("") + res);

					res = res.substring(2);
					String[] strDump = res.split(AppHost.decode(""));
					if(StringTable.decode("").equals(strDump[0])) {
						res = AppHost.decode("");
					}
					else {
						res = StringTable.decode("");
					}
					break;

				}
				// During the first three passes the fetched status is thrown away and res is
				// reset, so progress is reported only from the fourth pass on.
				if(trial >=3 && a_2.n() != 1) {
					// no result yet; keep polling
					Logger.logInfo(StringTable.decode(""), AppHost.decode("") + res);
				}
				else if(trial<3 ) {
					res = AppHost.decode("");
					trial++;
					continue;
				}
				// The limit of 3 keeps a label that contains the separator whole, with field 1 as
				// the position and field 2 as the label; a malformed line is only printed.
				String[] strDump = res.split(StringTable.decode(""),3);

				try{
					if( a_2.n()==0) {
						EngineState ses = new EngineState(engine);
						EngineState.setLastCode(ses,12);
						EngineState.setStatus(ses,EngineState.getStatus(state));
						EngineState.setPosition(ses,Integer.parseInt(strDump[1]));
						EngineState.setLabel(ses,strDump[2]);
						a_2.N(engine,ses);
					}

				}catch (Exception e){

					e.printStackTrace();
				}
				trial++;
			}
			// A non-zero a_2.n() after polling leaves an empty list and skips parsing.
			if( a_2.n() != 0 ) {
				EngineState.setDecoders(state,new ArrayList<AppRecord>());

				return;
			}


			EngineState.setDecoders(state,parseScanResult(res));
		}
	}

	/**
	 * Returns -1 for a null PackageManager, -2 for a null list, -3 on an exception, and 0
	 * otherwise. On success it streams one opening PackageBuild call, one line per included app,
	 * and one closing call.
	 */
	private int collectInstalledPackages(final int type){
		PackageManager packageManager = null;
		List<ApplicationInfo> packages = null;
		try {


			if ((packageManager = context.getPackageManager()) == null)
				return -1;
			packages = context.getPackageManager().getInstalledApplications(0);

			if (packages == null) {
				return -2;
			}

		}catch (Exception e) {
			e.printStackTrace();
			return -3;
		}

		BEngineJNI.PackageBuild(type, AppHost.decode(""));

		for (int i = 0; i < packages.size(); i++) {
			String n = packages.get(i).packageName;
			boolean isSystem = (packages.get(i).flags & ApplicationInfo.FLAG_SYSTEM) != 0;


			StringBuilder lp = new StringBuilder(StringTable.decode(""));
			// Each line holds a prefix, then the package name and sourceDir separated by commas,
			// then a system or user marker, then the installer.
			lp.append(n).append(',').append(packages.get(i).sourceDir).append(',');
			if (isSystem) {
				// While includeSystemApps is 0, its initial value, system apps are left out.
				if (includeSystemApps == 0)
					continue;
				lp.append(AppHost.decode(""));
			} else
				lp.append(StringTable.decode(""));
			try {

				String source = "";
				// Below API 30 the installer name comes from getInstallerPackageName; from API 30
				// on, it is the initiating package from getInstallSourceInfo.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
					source = (packageManager.getInstallerPackageName(n));
				}
				else {
					InstallSourceInfo info = packageManager.getInstallSourceInfo(n);
					source = (info.getInitiatingPackageName());
				}


				// An app whose installer makes a_2.R true is omitted entirely, and a null
				// installer is appended as the text "null".
				if (source != null && a_2.R(engine, source)) {
					continue;
				}
				lp.append(source);

			} catch (Exception ignored) {
				ignored.printStackTrace();
			}
			lp.append(AppHost.decode(""));
			// Only type 1 lets a_2.M add more fields, and a failure there is logged while the line
			// is still sent.
			if(type == 1) {
				try {
						a_2.M(engine,packageManager,n,lp);
				}catch (Exception e){
					Logger.logError(StringTable.decode(""), e.getMessage());
				}
			}
			BEngineJNI.PackageBuild(type, lp.append( AppHost.decode("")).toString());
		}
		BEngineJNI.PackageBuild(type, StringTable.decode(""));
		
		return 0;
	}

	/**
	 * Returns the package name read from the archive, or an empty string when it cannot be read.
	 */
	private String getPackageNameFromApk(String filePath) {

		final PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageArchiveInfo(filePath, 0);

			if(pi!=null)
				return pi.applicationInfo.packageName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private ArrayList<AppRecord> parseScanResult(final String result){
		ArrayList<AppRecord> list = new ArrayList<AppRecord>();

		String res = result;
		if (res.startsWith( StringTable.decode(""))) {
			Logger.logError(AppHost.decode(""), StringTable.decode("") + res);

			// Here four characters are dropped, not two as in the polling loop. The remainder then
			// selects kind -2 or -1 for a single record.
			res = res.substring(4);

			AppRecord decoder = new AppRecord();
			if( AppHost.decode("").equals(res)) {
				decoder.setKind(-2);

			}

			else {
				decoder.setKind(-1);
			}
			list.add(decoder);
			return list;
		}


		String[] rets = res.split(StringTable.decode(""));
		int nCount = 0;
		// The final split piece is never parsed; five pieces give four records and a total of "4".
		String totalCount = Integer.toString(rets.length - 1);

		for (int i = 0; i < rets.length - 1; ++i) {
			String[] s_index = rets[i].split(AppHost.decode(""));
			// Records with fewer than four fields are skipped, and the loop carries on.
			if(s_index.length < 4) continue;
			AppRecord decoder = new AppRecord();

			String packageName = getPackageNameFromApk(s_index[1]);
			decoder.setPackageName(packageName);
			decoder.setSourcePath(s_index[1]);
			if (s_index[1].startsWith(StringTable.decode("")) || s_index[1].startsWith(AppHost.decode("")) )
				decoder.setKind(0);
			else
				decoder.setKind(1);

			// Field 3 sets the risk: 0 gives 0, values below 10 (negatives included) give 1, and
			// 10 or more gives 2, so "7" gives 1 and "12" gives 2. A non-numeric field throws, and
			// run logs the exception.
			if (Integer.parseInt(s_index[3])== 0)
				decoder.setRisk(0);
			else if (Integer.parseInt(s_index[3])< 10)
				decoder.setRisk(1);
			else
				decoder.setRisk(2);
			decoder.setVersion(s_index[2]);

			decoder.setSignature("");
			// Records whose getFlags() is 0 are neither kept nor counted.
			if(decoder.getFlags()!=0) {
				list.add(decoder);
				Logger.logDebug(StringTable.decode(""), AppHost.decode("") + (i+1) + StringTable.decode("") + totalCount + AppHost.decode("") + s_index[2] + StringTable.decode("") + s_index[1] + AppHost.decode("") + packageName);
				nCount++;
			}
		}


		Logger.logDebug(StringTable.decode(""), AppHost.decode("") + nCount);


		if (nCount==0)
			Logger.logDebug(StringTable.decode(""), AppHost.decode(""));


		return list;
	}


	/**
	 * Listeners receive the scanner in onThread and read its results through this accessor.
	 */
	public static EngineState getState(PackageScanner scanner){
		return scanner.state;
	}
	/**
	 * A copy-on-write set lets listeners be added from other threads while notification iterates
	 * over a snapshot; adding the same listener twice has no effect.
	 */
	private final Set<ThreadListener> listeners = new CopyOnWriteArraySet<ThreadListener>();
	private void notifyListeners() {
		for (ThreadListener listener : listeners ) {
			listener.onThread(this);
		}
	}
	/**
	 * A listener added after run has finished is never called.
	 */
	public final void addListener(ThreadListener listener){
		listeners.add(listener);
	}
	@Override
	public void run() {
		try{
			doScan();
		} catch (Exception e) {
			Logger.logError(AppHost.decode(""), e.getMessage());
		}
		finally{
			notifyListeners();
		}
	}
	private int includeSystemApps=0;
}
