/*
 * Queues analytics events and crash reports in a local SQLite-backed table, one row per session,
 * and uploads the rows of earlier sessions to the server. initAnalyticsSession must run first: it
 * builds the session metadata, inserts the session row and caches the group and crash switches.
 * addEventLog and addCrashLog then append JSON items to that row on background AsyncTasks, and
 * every database access holds the SDK lock from ControllerEngine. updateFlags writes the server's
 * switches to settings. A Handler timer, first started when the singleton is created, runs
 * SendReportToServer, which takes one earlier row, deletes it or posts it and deletes it on
 * completion, then schedules itself again.
 */
package com.bravotra.android.core.logging;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.bravotra.android.core.Constants;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.networking.AsyncCallback;
import com.bravotra.android.core.networking.BravoTraRequest;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single instance reached through getInstance; all session state lives in its fields and is shared
 * by every caller.
 */
public class ReportsQueueManager {
	
	private static ReportsQueueManager singleton;
	
	private Context mCtx = null;
	/**
	 * Row id of the current session's record, or -1 until the insert in initAnalyticsSession
	 * succeeds; the event and crash tasks append to this row.
	 */
	private long mSessionRowID = -1;
	/**
	 * Null means no session yet: addEventLog and addCrashLog refuse to log while it is null, and
	 * SendReportToServer skips the row whose GUID matches it.
	 */
	private String mSessionGUID = null;
	private String mSessionStartTime = null;
	/**
	 * Whole hours from UTC, truncated by integer division.
	 */
	private long mSessionUTC = 0;
	private String mSessionAppID = null;
	private String mSessionAppName = null;
	private String mSessionAppVer = null;
	private String mSessionSdkVer = null;
	private String mSessionUserAgent = null;
	private String mSessionPlatform = null;
	/**
	 * Maps event group name to the inventory hash last passed for it; AddEventAsyncTask copies the
	 * matching hash into each event as InvH.
	 */
	private JSONObject mInventoryHashDict = null;
	
	/**
	 * Groups allowed to log, read from settings at session start; null lets every group through.
	 */
	private Set<String> mSessionEventGroupsSet = null;
	/**
	 * Crash switch read at session start; a later updateFlags call changes only the stored
	 * setting, not this value.
	 */
	private boolean mSessionReportCrash = false;
	
	/**
	 * Starts a session on the first call and on later calls only records invh for eventGroup; a
	 * null ctx makes it a no-op. The first call gathers package name, version, label and user
	 * agent, creates a random GUID, reads the event-group and crash switches, then inserts the
	 * session row.
	 */
	public void initAnalyticsSession(Context ctx, String invh, String eventGroup) {
		if (ctx == null) return;
		mCtx = ctx;
		DLog.v("BravoTraAnalytics", "dbg: ### start logging session ###");
		
		// case 1: a new 'FlatItem' record was already created, so only need to add this inventory hash to the 'inventory hash' dictionary
		if (mSessionGUID != null) {
			// just add (or update) the inventory hash
			if (mInventoryHashDict == null) {
				mInventoryHashDict = new JSONObject();
			}
			
			// On failure the group simply keeps no hash and the call goes on.
			try {
				mInventoryHashDict.put(eventGroup, invh);
			} catch (JSONException e) {
			}
		}
		
		// case 2: a new 'FlatItem' record was not yet created, so create a new one to insert to db
		if (mSessionGUID == null) {
			// all we need to do here is create a new record and save it re DB
			Date now = new Date();
			SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss.SSS");
			TimeZone tz = TimeZone.getDefault();
			// getOffset includes daylight saving at this instant; integer division truncates, e.g.
			// +5:30 gives 19800000 / 3600000 = 5 and -3:30 gives -3.
			int nHoursDiffFromUTC = tz.getOffset(now.getTime()) / (60 * 60 * 1000);
			
			String ver = "";
			String nam = "";
			String pkg = ctx.getPackageName();
			PackageInfo packagInfo;
			try {
				// If the package lookup throws, ver and nam stay empty strings and the session is
				// still created.
				packagInfo = ctx.getPackageManager().getPackageInfo (pkg, 0);
				ver = packagInfo.versionName;
				ApplicationInfo applicationInfo = ctx.getApplicationInfo();
				if (applicationInfo != null) {
					int stringId = applicationInfo.labelRes;
					// labelRes 0 means no label resource, so fall back to the plain label, then to
					// the Application class name.
					if (stringId == 0) {
						if (applicationInfo.nonLocalizedLabel != null) {
							nam = applicationInfo.nonLocalizedLabel.toString();
						}
						else if (applicationInfo.name != null) {
							nam = applicationInfo.name;
						}
					}
					else {
						nam = ctx.getString(stringId);
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
			}

			String userAgent = BravoTraReport.getUserAgent(ctx);

			// The GUID is set before the DB insert, so even if the insert fails, later calls take
			// case 1 and mSessionRowID stays -1.
			mSessionGUID = UUID.randomUUID().toString();
			mSessionStartTime = df2.format(now);
			mSessionUTC = nHoursDiffFromUTC;
			mSessionAppID = pkg;
			mSessionAppName = nam;
			mSessionAppVer = ver;
			mSessionSdkVer = Constants.BRAVOTRA_SDK_VERSION;
			mSessionUserAgent = userAgent;
			mSessionPlatform = "Android";
			mInventoryHashDict = new JSONObject();
			try {
				mInventoryHashDict.put(eventGroup, invh);
			} catch (JSONException e) {
			}

			mSessionEventGroupsSet = BravotraSettings.getInstance(mCtx).getAnalyticsPrefReportEventGroups(mCtx);
			mSessionReportCrash = BravotraSettings.getInstance(mCtx).getAnalyticsPrefReportCrashEvents(mCtx);
			
			// Every DB open and close in this class runs between aquireSdkLock and releaseSdkLock;
			// here each exception is caught inside, so the release is still reached.
			ControllerEngine.aquireSdkLock();
			ReportsQueueDB reportsDB = new ReportsQueueDB(mCtx);
			if (reportsDB != null) {
				sReportsFlatItem newRec = createReportFlatItem(mCtx);
				newRec.validate();
				try {
					reportsDB.open();
					mSessionRowID = reportsDB.createReportItem(newRec);
					reportsDB.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			ControllerEngine.releaseSdkLock();
		}
	}

	/**
	 * Called from the upload callback once the server answers; removes the uploaded row.
	 */
	private void DeleteSessionReportFromDB(long rowID) {
		// delete the session record from DB
		ControllerEngine.aquireSdkLock();
		ReportsQueueDB reportsDB = new ReportsQueueDB(mCtx);
		if (reportsDB != null) {
			try {
				reportsDB.open();
				reportsDB.deleteMessageItem(rowID);
				reportsDB.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		ControllerEngine.releaseSdkLock();
	}
	
	/**
	 * Parses a server JSON string for three optional switches and writes them to BravotraSettings.
	 * Under analytics each key is an event group: YES in any case adds it to the allowed set, any
	 * other string removes it, and settings are written only if the set changed. A JSONException
	 * stops parsing and skips every switch after the failing point.
	 */
	public void updateFlags(String ad) {
		if (mCtx == null) return;
		
		try {
			JSONObject adJson = new JSONObject(ad);

			if (adJson != null) {
				// try to read the analytics json
				if (adJson.has("analytics")) {

					JSONObject analytics = adJson.getJSONObject("analytics");
					if (analytics != null) {
						DLog.v("BravoTraAnalytics", "dbg: ### analytics: " + analytics.toString());
						Set<String> currVal = BravotraSettings.getInstance(mCtx).getAnalyticsPrefReportEventGroups(mCtx);
						boolean hadChange = false;
						Iterator<String> iter = analytics.keys();
			            while (iter.hasNext()) {
			                String eventGroup = iter.next();
			                String value;
			                try {
				                value = analytics.getString(eventGroup);
				                if (value != null) {
			                		boolean newVal = value.equalsIgnoreCase("YES");
									if (newVal) {
										if (!currVal.contains(eventGroup)) {
											hadChange = true;
											currVal.add(eventGroup);
										}
									}
									else {
										if (currVal.contains(eventGroup)) {
											hadChange = true;
											currVal.remove(eventGroup);
										}
									}
				                }
			                } catch (JSONException e) {
			                }
			            }
			            if (hadChange) {
							BravotraSettings.getInstance(mCtx).setAnalyticsPrefReportEventGroups(mCtx, currVal);
			            }
					}
				}
				
				// try to read the crashReport json
				if (adJson.has("crashReport")) {
					String crashReport = adJson.getString("crashReport");
					if (crashReport != null) {
						DLog.v("BravoTraAnalytics", "dbg: ### crashReport: " + crashReport);
	            		// Any crashReport value other than YES, ignoring case, turns crash
	            		// reporting off; mSessionReportCrash is not refreshed here, so the current
	            		// session keeps its old switch.
	            		boolean newVal = crashReport.equalsIgnoreCase("YES");
						BravotraSettings.getInstance(mCtx).setAnalyticsPrefReportCrashEvents(mCtx, newVal);
					}
				}
				
				// try to read the DMP json
				boolean bServerSaidNo = false;
				// Only an explicit NO disables DMP reporting; a missing key or any other value
				// leaves bServerSaidNo false and so stores true.
				if (adJson.has("DMP")) {
					String DMP = adJson.getString("DMP");
					if (DMP != null) {
						DLog.v("BravoTraAnalytics", "dbg: ### DMP: " + DMP);
	            		bServerSaidNo = DMP.equalsIgnoreCase("NO");
					}
				}
				// note that we switched logic here - the object is "Report DMP samples?" but the server sends "DMP: NO" or "DMP: YES".... so do the translation
				BravotraSettings.getInstance(mCtx).setAnalyticsPrefReportDMPEvents(mCtx, !bServerSaidNo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops the event unless a session exists and its group is allowed, then hands it to
	 * AddEventAsyncTask; atLine is expected in the shape getLineNumber returns.
	 */
	public void addEventLog(String eventText, String eventGroup, String atLine) {
		if (mSessionGUID == null) {
			DLog.v("BravoTraAnalytics", "dbg: ### ERR: analytics session not initialized yet ###");
			return;
		}
		
		if (mCtx == null) return;
		
		if (mSessionEventGroupsSet != null && !mSessionEventGroupsSet.contains(eventGroup)) {
			DLog.v("BravoTraAnalytics", "dbg: ### analytics '" + eventGroup + "' is OFF ###");
			return;
		}
		
		Date now = new Date();
		SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss.SSS");
		// The time is taken here on the caller's thread, so it records when the event happened
		// rather than when the background task runs.
		final String theTime = df2.format(now);
		AddEventAsyncTask tsk = new AddEventAsyncTask();
		if (tsk != null) {
			tsk.eventText = eventText;
			tsk.eventGroup = eventGroup;
			tsk.atLine = atLine;
			tsk.theTime = theTime;
			// From API 11 plain execute runs tasks one at a time, so the thread pool executor is
			// chosen to let event writes run in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eventText);
			}
			else {
				tsk.execute(eventText);
			}
		}
	}
	
	/**
	 * Builds one event JSON from the fields set by addEventLog and appends it to the session row;
	 * the params array is not read.
	 */
	private class AddEventAsyncTask extends AsyncTask<String, String, JSONObject> {
		public String eventText;
		public String eventGroup;
		public String atLine;
		public String theTime;
		
		@Override
		protected JSONObject doInBackground(String... params) {
			String Module = null;
			String File = null;
			String Line = null;

			int index1 = atLine.indexOf("(");
			int index2 = atLine.indexOf(")");
			// if we found the character '(' before ')', then will try to extract data
			if (index1 != -1 && index2 != -1 && index2 > index1) {
				// " at com.MyPackage_name.ClassName (FileName.java:40) " - normal format
				if (atLine.startsWith(" at ")) {
					Module = atLine.substring(4, index1);
				}
				// "com.MyPackage_name.ClassName (FileName.java:40) " - not starting with 'at '
				else {
					Module = atLine.substring(0, index1);
				}
				String inPrenthesis = atLine.substring(index1+1, index2);
				int index3 = inPrenthesis.indexOf(":");
				if (index3 != -1) {
					File = inPrenthesis.substring(0, index3);
					Line = inPrenthesis.substring(index3+1);
				}
				else {
					File = null;
					Line = inPrenthesis;
				}
			}
			
			JSONObject newLogItem;
			try {
				newLogItem = new JSONObject();
				newLogItem.put("Time", theTime);
				// org.json put with a null value removes the key, so File, Module or Line left
				// null are simply absent from the item.
				newLogItem.put("File", File);
				newLogItem.put("Module", Module);
				newLogItem.put("Line", Line);
				newLogItem.put("Event", eventText);
				newLogItem.put("group", eventGroup);
				if (mInventoryHashDict != null) {
					try {
						// getString throws when the group has no stored hash; the catch then just
						// leaves InvH out.
						String invH = mInventoryHashDict.getString(eventGroup);
						if (invH != null) {
							newLogItem.put("InvH", invH);
						}
					} catch (JSONException e) {
					}
				}
				
				DLog.v("BravoTraAnalytics", "dbg: ### addEvent: " + newLogItem.toString());
				ControllerEngine.aquireSdkLock();
				ReportsQueueDB reportsDB = new ReportsQueueDB(mCtx);
				if (reportsDB != null) {
					try {
						reportsDB.open();
						reportsDB.addLogItemToMessage(mSessionRowID, newLogItem);
						reportsDB.close();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				ControllerEngine.releaseSdkLock();
				return newLogItem;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject newRec) {
			// do nothing..
		}
	};
	
	/**
	 * Returns " at " plus the caller's StackTraceElement, e.g. " at com.a.B.run(B.java:40) ", the
	 * shape AddEventAsyncTask parses. Index 3 points at the right frame only when called directly
	 * from the method being located.
	 */
	public static String getLineNumber() {
		// counting stack:
		// 1. Thread.currentThread().getStackTrace()
		// 2. getLineNumber()
		// 3. Method that wants the line number
	    int level = 3;  
	    StackTraceElement[] traces = Thread.currentThread().getStackTrace();      
	    return " at " + traces[level] + " ";       
	}  
	 
	/**
	 * Same guards as addEventLog, but gated by the crash switch cached at session start instead of
	 * by event group.
	 */
	public void addCrashLog(JSONObject crashData) {
		if (mSessionGUID == null) {
			DLog.v("BravoTraAnalytics", "dbg: ### ERR: analytics session not initialized yet ###");
			return;
		}

		if (mCtx == null) return;

		if (!mSessionReportCrash) {
			DLog.v("BravoTraAnalytics", "dbg: ### analytics 'report crash' is OFF ###");
			return;
		}
		
		Date now = new Date();
		SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss.SSS");
		final String theTime = df2.format(now);
		AddCrashAsyncTask tsk = new AddCrashAsyncTask();
		if (tsk != null) {
			tsk.crashJson = crashData;
			tsk.theTime = theTime;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, crashData);
			}
			else {
				tsk.execute(crashData);
			}
		}
	}

	/**
	 * crashJson must contain cause, error_message and stack; if any is missing, getString or
	 * getJSONArray throws and the crash is not stored. error_message is read only to enforce that.
	 */
	private class AddCrashAsyncTask extends AsyncTask<JSONObject, String, JSONObject> {
		public JSONObject crashJson;
		public String theTime;
		
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject newCrashItem;				
			try {
				String cause = crashJson.getString("cause");
				crashJson.getString("error_message");
				JSONArray arrStack = crashJson.getJSONArray("stack");
					
				newCrashItem = new JSONObject();
				newCrashItem.put("Time", theTime);
				newCrashItem.put("Reason", cause);
				// The stack array is stored as its JSON text, not as a nested array.
				newCrashItem.put("Stack", arrStack.toString());
					
				ControllerEngine.aquireSdkLock();
				ReportsQueueDB reportsDB = new ReportsQueueDB(mCtx);
				if (reportsDB != null) {
					try {
						reportsDB.open();
						reportsDB.addCrashItemToMessage(mSessionRowID, newCrashItem);
						reportsDB.close();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				ControllerEngine.releaseSdkLock();
				return newCrashItem;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject newRec) {
			// do nothing..
		}
	};

	/**
	 * Copies the session fields, so it must run after initAnalyticsSession has assigned them; the
	 * ctx argument is not read.
	 */
	private sReportsFlatItem createReportFlatItem(Context ctx) {
		sReportsFlatItem newRec = new sReportsFlatItem();
		newRec.sessionGUID = mSessionGUID;
		newRec.sessionStartTime = mSessionStartTime;
		newRec.sessionUTC = mSessionUTC;
		newRec.sessionAppID = mSessionAppID;
		newRec.sessionAppName = mSessionAppName;
		newRec.sessionAppVer = mSessionAppVer;
		newRec.sessionSdkVer = mSessionSdkVer;
		newRec.sessionUserAgent = mSessionUserAgent;
		newRec.sessionPlatform = mSessionPlatform;
		return newRec;
	}

	/**
	 * Each run handles at most one row that is not the current session: a row with an empty crash
	 * array is deleted, otherwise it becomes the upload body. Finding either case schedules
	 * another run, so a backlog drains one row per SEND_TO_SERVER_DELAY seconds; the network post
	 * happens only after the lock is released.
	 */
	private void SendReportToServer() {
		DLog.v("BravoTraAnalytics", "dbg: ### send queued data to server... ###");
		
		// step 1: read queued data from db
		JSONObject newRec = null;
		JSONObject error = null;
		long recRowID = -1;

		ControllerEngine.aquireSdkLock();
		// released in finally, so a failure while reading or deleting leaves no lock held
		try {
		ReportsQueueDB reportsDB = new ReportsQueueDB(mCtx);
	    if (reportsDB != null) {
    		Cursor cAll = null;
			try {
				reportsDB.open();
				cAll = reportsDB.fetchAllReportItems();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			// if some data is stored
    		if (cAll != null) {
    			// The loop body only runs on a non-empty cursor positioned at its first row.
    			if (ReportsQueueDB.TryGetCount(cAll) > 0 && ReportsQueueDB.TryMoveToFirst(cAll)) {
    				// this is for the case we found something non empty and need to actually upload to server
    				boolean bFoundSomthingToSend = false;
    				do {
    					// read the record
    					sReportsFlatItem rec = GetRecFromCursor(cAll);
    					if (rec != null) {
    						// check if it is not the current session - this check is needed to prevent sending of current session data
	        				if (mSessionGUID == null || !rec.sessionGUID.equalsIgnoreCase(mSessionGUID)) {
	    						bFoundSomthingToSend = true;
	    						// no crashes queued, so just delete the record
	    						if (rec.jsonArrayCrashes.equalsIgnoreCase("[]")) {
		        					DLog.v("BravoTraAnalytics", "dbg: ###");
		        					DLog.v("BravoTraAnalytics", "dbg: ### Report queue was empty, so not sent to server... ###");
		        					DLog.v("BravoTraAnalytics", "dbg: ###");
		        					reportsDB.deleteMessageItem(rec.rowID);
	    						}
	    						// the queue keeps some crashes or stats - will upload it to server
	    						else {
	    							recRowID = rec.rowID;
		    						newRec = new JSONObject();
		    						error = new JSONObject();
		    						try {
		    							error.put("AppVer", rec.sessionAppVer);
		    							error.put("UA", rec.sessionUserAgent);
		    							error.put("UTC", rec.sessionUTC);
		    							error.put("SdkVersion", rec.sessionSdkVer);
		    							error.put("AppID", rec.sessionAppID);
		    							error.put("AppName", rec.sessionAppName);
		    							error.put("GUID", rec.sessionGUID);
		    							error.put("Platform", rec.sessionPlatform);
		    							error.put("Crash", rec.jsonArrayCrashes);
		    							newRec.put("error", error);
		    							
		    		        			DLog.v("BravoTraAnalytics", "dbg: ###");
		    		        			DLog.v("BravoTraAnalytics", "dbg: ### Send: " + newRec.toString());
		    						} catch (JSONException e) {
		    							// some error creating the json, but should not happen?! if error, just break out of the loop
		    							cAll.close();
		    							// bFoundSomthingToSend is already true here, so the loop
		    							// condition ends before TryMoveToNext sees the nulled
		    							// cursor.
		    							cAll = null;
		    						}
		    						catch (Exception ee) {
		    							// some error creating the json, but should not happen?! if error, just break out of the loop
		    							cAll.close();
		    							cAll = null;
		    						}
	    						}
	        				}
    					}
    				} while (!bFoundSomthingToSend && ReportsQueueDB.TryMoveToNext(cAll));
    				
    				if (bFoundSomthingToSend) {
    					// Scheduled before the upload starts; the timer run cleared
    					// mSendToServerStartTime first, so this trigger is not ignored.
    					TriggerSendToServer();
    				}
    			}
    			if (cAll != null) {
    				cAll.close();
    			}
    		}
			reportsDB.close();
	    }
		} finally {
	    ControllerEngine.releaseSdkLock();
		}
		
	    // step 2: try to send the queued data to server
	    if (newRec != null) {
			final long theRowID = recRowID;
			BravoTraRequest req = new BravoTraRequest(Constants.SERVER_URL + Constants.LOGS_AND_ERRORS_PATH);
			// Length is the UTF-8 byte count of the body, which differs from the character count
			// for non-ASCII text.
			req.setHeader("Content-Length", String.valueOf(newRec.toString().getBytes(StandardCharsets.UTF_8).length));
			req.setHeader("Content-Type", "application/json");
			req.setData(newRec);

			req.post(new AsyncCallback() {
				public void onComplete(int code, Object response, Map<String, List<String>> headers) {
					DLog.v("BravoTraAnalytics", "dbg: ### Log sent to server... " + code);
					DLog.v("BravoTraAnalytics", "dbg: ###");
					// Deleted on any completed response whatever the status code; on error the row
					// stays in the table and a later run can pick it up again.
					DeleteSessionReportFromDB(theRowID);
				}

				public void onError(Exception e) {
					DLog.v("BravoTraAnalytics", "dbg: ### Error sending log to server: " + e.getMessage());
					DLog.v("BravoTraAnalytics", "dbg: ###");
				}
			});
		}
	}
	
	/**
	 * Reads one row by column name; returns null if the row is too large for the cursor window,
	 * and the caller then skips it.
	 */
	private sReportsFlatItem GetRecFromCursor(Cursor c) {
		try {
			sReportsFlatItem rec = new sReportsFlatItem();
			rec.sessionGUID = c.getString(c.getColumnIndex("report_session_GUID"));
			rec.sessionStartTime = c.getString(c.getColumnIndex("report_session_START_TIME"));
			rec.sessionUTC = c.getLong(c.getColumnIndex("report_session_UTC"));
			rec.sessionAppID = c.getString(c.getColumnIndex("report_session_APP_ID"));
			rec.sessionAppName = c.getString(c.getColumnIndex("report_session_APP_NAME"));
			rec.sessionAppVer = c.getString(c.getColumnIndex("report_session_APP_VER"));
			rec.sessionSdkVer = c.getString(c.getColumnIndex("report_session_SDK_VER"));
			rec.sessionUserAgent = c.getString(c.getColumnIndex("report_session_UA"));
			rec.sessionPlatform = c.getString(c.getColumnIndex("report_session_PLATFORM"));
			rec.jsonArrayLogs = c.getString(c.getColumnIndex("logs_array"));
			rec.jsonArrayCrashes = c.getString(c.getColumnIndex("crashes_array"));
			rec.rowID = c.getLong(c.getColumnIndex("_id"));
			rec.validate();
			return rec;
		} catch (SQLiteBlobTooBigException tbe) {
			DLog.e("BravotraSDK", "SQL blob too big error (get rec from cursor)");
		}
		return null;
	}
	
	/**
	 * new Handler() binds to the Looper of the thread that first creates the singleton, and that
	 * thread then runs every upload pass.
	 */
	private Handler mSendToServerHandler = new Handler();
	/**
	 * 0 means no run is pending; otherwise the time the pending run was posted.
	 */
	private long mSendToServerStartTime = 0;
	private long mSendToServerCounter = 0;
	
	/**
	 * Cancels a pending run and clears the marker so the next TriggerSendToServer can post again.
	 */
	private void StopSendToServer() {
		if (mSendToServerStartTime != 0) {
			mSendToServerHandler.removeCallbacks(mSendToServerTask);
			mSendToServerStartTime = 0;
		}
	}
	
	private void TriggerSendToServer() {
		// A non-zero start time marks a pending run, so repeated triggers do not stack extra
		// posts. The delay is SEND_TO_SERVER_DELAY seconds.
		if (mSendToServerStartTime == 0) {
			mSendToServerStartTime = System.currentTimeMillis();
			mSendToServerHandler.removeCallbacks(mSendToServerTask);
			mSendToServerHandler.postDelayed(mSendToServerTask, SEND_TO_SERVER_DELAY * 1000);
		}
	}
	
	private static final int SEND_TO_SERVER_DELAY = 4; // in sec
	
	/**
	 * The marker is cleared before sending so SendReportToServer can queue the next run. A
	 * SQLiteBlobTooBigException from the cursor is only logged; the chain then stops until another
	 * trigger.
	 */
	private Runnable mSendToServerTask = new Runnable() {
	      public void run() {
	         if (mSendToServerStartTime != 0) {
	     		mSendToServerHandler.removeCallbacks(mSendToServerTask);
					mSendToServerStartTime = 0;
					try {
						SendReportToServer();
					} catch (SQLiteBlobTooBigException tbe) {
						DLog.e("BravotraSDK", "SQL blob too big error (Send Report To Server)");
					}
	         }
	      }
	};
	
	/**
	 * Creating the instance starts the first upload pass SEND_TO_SERVER_DELAY seconds later, so
	 * rows left by earlier sessions get sent.
	 */
	private ReportsQueueManager()
    {
		singleton = this;
	
		TriggerSendToServer();
	}

	/**
	 * Creates the instance on the first call; the constructor also assigns singleton itself.
	 */
	public static ReportsQueueManager getInstance() {
		if (singleton == null) {
			singleton = new ReportsQueueManager();
		}
		return singleton;
	}
}
