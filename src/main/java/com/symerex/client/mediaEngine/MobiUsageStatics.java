/*
 * Keeps one process-wide AndroidUsageStatistics instance and acts as its DRM callback. The
 * constructor shuts down any earlier instance, then builds a new one with itself and the DRM
 * options, and the helpers reach it through getInstance. An init report (type 0) may first post a
 * profile switch on Ralritix STB devices. It is then either forwarded as a registration result
 * (type 1), or it triggers registration, which posts the public key to the rights server and hands
 * the returned JSON to register. Reports that reach the end of the handler are passed on to the
 * caller's callback.
 */
package com.symerex.client.mediaEngine;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.symerex.client.mediaEngine.utils.AndroidUtil;
import com.symerex.client.sys.usagestatics.AndroidUsageStatistics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MobiUsageStatics implements AndroidUsageStatistics.MDACallback {
	private static final String TAG = "MobiUsageStatics";
	/**
	 * Appended to the app's data directory, giving dataDir + "/appversion", the file that
	 * _checkAppVersion reads and writes.
	 */
	private static final String APPVERSIONFILE = "/appversion";

	/**
	 * Static, so every MobiUsageStatics object shares it; the most recently constructed object
	 * shuts down and replaces the previous instance.
	 */
	private static AndroidUsageStatistics m_instance = null;
	private MobiMediaEngine.DrmOptions m_drmOpts = null;
	private Context m_ctx = null;
	private AndroidUsageStatistics.MDACallback m_notify = null;

	/**
	 * The previous instance is shut down before the new one is made. The new instance gets this
	 * object as its callback, so its reports come back through onMDACallback.
	 */
	public MobiUsageStatics(Context ctx, MobiMediaEngine.DrmOptions drmOpts, AndroidUsageStatistics.MDACallback customCallback) {
		_debugMsg("[MobiUsageStatics] Init");

		if (m_instance != null) {
			ReleaseInstance();
		}
		this.m_ctx = ctx;
		this.m_drmOpts = drmOpts;
		this.m_notify = customCallback;
		// The new instance's worker thread calls back into getInstance(), which waits until the instance is set.
		synchronized (MobiUsageStatics.class) {
			m_instance = new AndroidUsageStatistics(m_ctx, this, m_drmOpts);
		}

		_debugMsg("[MobiUsageStatics] Singleton Created");
	}

	public String version() {
		return "2.0";
	}

	/**
	 * Locks the class, the same monitor the constructor holds while assigning, so a caller blocks
	 * until that assignment is done. Returns null after ReleaseInstance until the next constructor
	 * runs.
	 */
	public static synchronized AndroidUsageStatistics getInstance() {
		return m_instance;
	}

	/**
	 * Shuts the instance down before clearing the field. Afterwards getInstance returns null, so
	 * the DRM helpers below need a new object constructed before they run again.
	 */
	public static void ReleaseInstance() {
		if (m_instance != null) {
			_debugMsg("[MobiUsageStatics] Singleton Released");
			m_instance.shutdown();

			m_instance = null;
		}
	}

	@Override
	public void onMDACallback(int type, boolean state, String code) {
		_debugMsg("[MobiUsageStatics] onMDACallback(" + type + ", " + state + ", " + code + ")");

		switch (type) {
		case 0:/* INIT */
			_debugMsg(" DRM init: registered = " + state + " error= " + code);

			// On these devices the profile switch is posted on every init, whatever the state and
			// code are.
			if (AndroidUtil.IsRalritixSTBDevice()) {
				{
					_switchProfileID();
				}
			}

			// Hardware DRM skips registration. Because of the return, the listener receives only
			// the forwarded type 1, never this type 0.
			if (m_drmOpts.isHardwareDRM()) {
				onMDACallback(1, state, code); /* forward DRM init */
				return;
			}

			// Not registered and no error code, so registration runs now; it reports its own
			// failures as type 1.
			if ((state == false) && (code == null)) {
				// Lazy Register
				_registerDRM();
			}
			else {
				// An error code with state false is passed on as a failed registration carrying
				// that code.
				if ((state == false) && (code != null)) {
					onMDACallback(1, false, code); /* forward DRM error */
				}
				else {
					// Registered but did app_version changed??
					if ((m_drmOpts.getAppVersion() != null) && (_checkAppVersion(m_drmOpts.getAppVersion()))) {
						// Re-posts the public key only when a stored version exists and differs.
						// On first run, _checkAppVersion writes the file and returns false.
						_updateAppVersonOnLM();
					}
					onMDACallback(1, true, null); /* forward DRM success */
				}
			}
			break;
		case 1: /* REGISTER */
			_debugMsg("[MobiUsageStatics] REGISTRATION is done " + " status = " + state + " code= " + code);
			break;
		default:
			break;
		}

		// For type 0, this runs after any nested type 1 forward has already notified the listener.
		m_notify.onMDACallback(type, state, code);
	}

	@Override
	protected void finalize() throws Throwable {
		_debugMsg("[MobiUsageStatics] Destroyed");
		super.finalize();
	}

	/**
	 * Only calls toString and discards the result, so no text is written anywhere.
	 */
	private static void _debugMsg(Object message) {
		message.toString();
	}

	private String _getAppVersion() {
		// The fallback "5.0.0" applies when the options carry no version. It is sent in URLs and
		// written to the version file.
		return (m_drmOpts.getAppVersion() != null) ? m_drmOpts.getAppVersion() : "5.0.0";
	}

	/**
	 * Builds the URL by replacing every "register" in the rights server URL with "switchprofile",
	 * so ".../register/" becomes ".../switchprofile/", followed by profile id + "/" + device id +
	 * "/?app_version=5.0.0". Nothing is posted when no device id is available. The body is empty,
	 * only the status is checked, and every failure is swallowed, so init handling continues
	 * either way.
	 */
	private void _switchProfileID() {

		_debugMsg("[MobiUsageStatics] _switchProfileID called");
		if (_getDRMInfo("MDA_GetDeviceId", "DeviceId") != null) {
			String deviceId = _getDRMInfo("MDA_GetDeviceId", "DeviceId");
			String url = m_drmOpts.getRMServer().replace("register", "switchprofile") + m_drmOpts.getProfileId() + "/" + deviceId + "/?app_version=" + _getAppVersion();
			_debugMsg("[MobiUsageStatics] url: " + url);
			try {
				OutputStreamWriter wr = null;
				final URL registerUrl = new URL(url);

				final HttpURLConnection conn = (HttpURLConnection) registerUrl.openConnection();
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				conn.setRequestProperty("Authorization", "Bearer " + m_drmOpts.getToken());

				wr = new OutputStreamWriter(conn.getOutputStream());
				wr.write("");
				wr.flush();

				// Both 200 and 201 count as success, and the response body is never read.
				if (conn.getResponseCode() == 200 || conn.getResponseCode() == 201) {
					_debugMsg("switch profile GOT RESPONSE for switch profile ");
					wr.close();

				} else {
					_debugMsg("switch profile GETTING CERT failed: GOT BAD CODE =" + conn.getResponseCode());
					wr.close();
				}

			} catch (final Exception e) {
				e.printStackTrace();
				_debugMsg("POST SWITCH PROFILE FAILED: GOT error message =" + e.getMessage());
			}
		}
	}

	private void _updateAppVersonOnLM() {
		_debugMsg("[MobiUsageStatics] _updateAppVersonOnLM called");
		String pubKey = _getDRMInfo("MDA_GetPublicKey", "PublicKey");
		String deviceId = _getDRMInfo("MDA_GetDeviceId", "DeviceId");
		String tas = _getDRMInfo("MDA_GetCaSPKI", "CaSPKI");
		String url = m_drmOpts.getRMServer();
		// Same URL and body as _registerDRM, but only the status code is read, so nothing is
		// reported or registered.
		url += m_drmOpts.getProfileId() + "/" + deviceId + "/" + m_drmOpts.getType() + "?tas=" + tas + "&app_version="
				+ _getAppVersion();
		_debugMsg("[MobiUsageStatics] url: " + url);

		try {
			OutputStreamWriter wr = null;
			final URL registerUrl = new URL(url);

			final HttpURLConnection conn = (HttpURLConnection) registerUrl.openConnection();

			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setRequestProperty("User-Agent", "MK_Android_Native");
			conn.setRequestProperty("Authorization", "Bearer " + m_drmOpts.getToken());

			wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(pubKey);
			wr.flush();
			_debugMsg("[MobiUsageStatics] app version update response code = " + conn.getResponseCode());
			wr.close();

		} catch (final Exception e) {
			e.printStackTrace();
			_debugMsg("[MobiUsageStatics] GETTING CERT failed: error =" + e.getMessage());
		}
	}

	/**
	 * Fetches the public key, device id and CA value from the instance, posts the key, and on 200
	 * or 201 hands the whole response text to register. Any other status is reported as a failed
	 * type 1 with the status as its code, such as "403". Any exception is reported as a failed
	 * type 1 with its message.
	 */
	private void _registerDRM() {
		_debugMsg("[MobiUsageStatics] _registerDRM called");
		String pubKey = _getDRMInfo("MDA_GetPublicKey", "PublicKey");
		String deviceId = _getDRMInfo("MDA_GetDeviceId", "DeviceId");
		String tas = _getDRMInfo("MDA_GetCaSPKI", "CaSPKI");
		String url = m_drmOpts.getRMServer();
		url += m_drmOpts.getProfileId() + "/" + deviceId + "/" + m_drmOpts.getType() + "?tas=" + tas + "&app_version="
				+ _getAppVersion();
		// The return value is ignored. The call writes the version file on first run, so a later
		// init can detect a changed version.
		_checkAppVersion(_getAppVersion());
		_debugMsg("[MobiUsageStatics] url: " + url);

		try {
			OutputStreamWriter wr = null;
			final URL registerUrl = new URL(url);

			final HttpURLConnection conn = (HttpURLConnection) registerUrl.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setRequestProperty("User-Agent", "MK_Android_Native");
			conn.setRequestProperty("Authorization", "Bearer " + m_drmOpts.getToken());

			wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(pubKey);
			wr.flush();

			if (conn.getResponseCode() == 200 || conn.getResponseCode() == 201) {
				final BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line = "";
				String certj = "";
				// Lines are joined without separators before JSON parsing.
				while ((line = br.readLine()) != null) {
					certj += line;
				}
				wr.close();
				br.close();
				_debugMsg(" GOT RESPONSE certj = " + certj);
				final JSONObject jsObj = new JSONObject(certj);
				// getString throws when "cert" is missing, which lands in the catch below and is
				// reported as a failed registration.
				final String appId = jsObj.getString("cert");
				if (appId != null) {
					// Passes the full JSON text, not just the cert value.
					getInstance().register(this, certj);
				}

			} else {
				// This nested call notifies the listener of the failure before the log line and
				// close below.
				onMDACallback(1, false, Integer.toString(conn.getResponseCode()));
				_debugMsg("GETTING CERT failed: GOT BAD CODE =" + conn.getResponseCode());
				wr.close();
			}

		} catch (final Exception e) {
			e.printStackTrace();

			onMDACallback(1, false, e.getMessage());
			_debugMsg("GETTING CERT failed: GOT error message =" + e.getMessage());
		}
	}

	/**
	 * Reads a value from the current instance, so it needs a live one; after ReleaseInstance,
	 * getInstance returns null.
	 */
	private String _getDRMInfo(String methodId, String infoKey) {
		return getInstance().getDRMInfo(methodId, infoKey);
	}

	/**
	 * Returns true when the stored version differs ignoring case, e.g. stored "5.0.0" against
	 * "5.0.1", or when file access fails; false on first run, when the file is created, and always
	 * false on Ralritix STB devices. The file is written only when absent, so after a change this
	 * keeps returning true.
	 */
	private boolean _checkAppVersion(final String appVersion) {
		boolean ret = false;
		if (!AndroidUtil.IsRalritixSTBDevice()) {
			String versionNum = "";
			String appDataDir = AndroidUtil.getDataPath() + "/files";
			_debugMsg("app data dir is " + appDataDir);
			try {
				PackageInfo pi = m_ctx.getPackageManager().getPackageInfo(m_ctx.getPackageName(), 0);
				// The AndroidUtil path above is only logged; the package's own data directory
				// replaces it before the file path is built.
				appDataDir = pi.applicationInfo.dataDir;

				final String verPath = appDataDir + APPVERSIONFILE;
				File verF = null;
				verF = new File(verPath);

				// First run: the version is written and ret stays false.
				if (!verF.exists()) {
					final BufferedWriter fwr = new BufferedWriter(new FileWriter(verF));
					fwr.write(appVersion);
					fwr.close();
				} else {
					final BufferedReader frd = new BufferedReader(new FileReader(verF));
					String line = null;
					while ((line = frd.readLine()) != null) {
						versionNum += line;
					}
					frd.close();
					// Multi-line content is compared as one joined string.
					if (versionNum.equalsIgnoreCase(appVersion) != true) {
						ret = true;
					}
				}
			} catch (final Exception e) {
				_debugMsg("WARNING: failed to created app_version ");
				// Any failure counts as a change, so init will re-post the app version.
				ret = true;
			}
		}
		return ret;
	}
}
