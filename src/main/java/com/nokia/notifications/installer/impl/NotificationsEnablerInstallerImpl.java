/*
 * Checks whether the enabler MIDlet suite is installed with an accepted version and, when it is
 * missing, broken, outdated or an update is forced, installs it and then launches it in the
 * background. Each public entry point resets the shared instance state, records the listener,
 * display and calling MIDlet, works out whether the caller is a background MIDlet, and starts a
 * thread whose run method classifies the installation. An update either goes to the platform
 * through platformRequest after storing a restart request, or downloads the JAD and then the JAR
 * through Downloader callbacks, which uninstall the old suite and install the new one. Failures go
 * through reportError, which sends one fail report to the server and then shows an error dialog or
 * notifies the listener directly. The static accessors at the end let helper canvases and
 * runnables read and drive this same instance state.
 */
package com.nokia.notifications.installer.impl;

import com.nokia.mid.impl.jms.core.Installer;
import com.nokia.mid.impl.jms.core.InstallerException;
import com.nokia.mid.impl.jms.core.JADFile;
import com.nokia.mid.impl.jms.core.JARFile;
import com.nokia.mid.impl.jms.core.Launcher;
import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;
import com.nokia.mid.impl.jms.file.File;
import com.nokia.mid.impl.jms.file.FileSystem;
import com.nokia.mid.ui.lcdui.LCDUIUtils;
import com.nokia.notifications.installer.InstallListener;
import com.nokia.notifications.installer.NotificationsEnablerInstaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;

import unnamed.AppIdentifier;
import unnamed.ApplicationData;
import unnamed.AppStatusListener;
import unnamed.StatusSubscriber;
import unnamed.DeviceInfo;
import unnamed.DisplayUtil;
import unnamed.Equality;
import unnamed.FileUtil;
import unnamed.Localization;
import unnamed.MbException;
import unnamed.MidletInfo;
import unnamed.OmbClient;
import unnamed.OmbConnector;
import unnamed.OmbControlClient;
import unnamed.StorageDirs;

/**
 * One instance is reused across calls: reset clears the per-run fields, while tempDisplayable,
 * rmCode, the cancel command and platReqMutex stay for the instance's lifetime.
 */
public final class NotificationsEnablerInstallerImpl implements AppStatusListener,
		NotificationsEnablerInstaller, DownloadListener, Runnable,
		CommandListener {
	/**
	 * Indicates that the current installation is pre-installed.
	 */
	private static boolean preinstalled = false;
	public static String VERSION = "1.5.13";

	/**
	 * Major version of the installer.
	 */
	public static final int verMajor;

	/**
	 * Minor version of the installer.
	 */
	public static final int verMinor;

	/**
	 * Build number of the installer.
	 */
	public static final int verBuild;

	static {
		int[] tokens;

		// The version string must have at least three dot-separated numeric parts, or class
		// initialisation fails; "1.5.13" gives verMajor 1, verMinor 5 and verBuild 13, which are
		// later stored in a RestartRequest.
		tokens = DeviceInfo.parseInts(DeviceInfo.split(VERSION, '.'));
		verMajor = tokens[0];
		verMinor = tokens[1];
		verBuild = tokens[2];

	}

	/** Installation listener */
	private InstallListener listener;

	/** Display to show possible installation dialogs on */
	private Display display;

	/** Displayable to show after the installer UI */
	private Displayable nextDisplayable;

	/** Placeholder shown behind the installer dialogs */
	private Form tempDisplayable;

	/** Current installation status code */
	private int installStatus = 0;

	/** Set when the installation is stopped */
	private boolean quit;

	/** JAD file to install */
	private JADFile jad;

	/** Installation jar file size in kilobytes */
	private int jarSizeKb;

	/** Progress dialog */
	private Alert progressDialog;

	/** Error dialog */
	private Alert errorDialog;

	/** User cancel command */
	private Command cancel = new Command(Localization.get(6),
			Command.CANCEL, 0);

	/** Jad/jar downloader */
	private Downloader downloader;

	/** Installed midlet id */
	private int midletId;

	/** Installation result code */
	private int installResult;

	/** The MIDlet was started in the background */
	private boolean startedInBg;

	/** Is the running app a background MIDlet */
	private boolean isBgMidlet;

	/** Midlet to install notifications for */
	private MIDlet midlet;

	/** Update notifications even if already installed */
	private boolean forceUpdate;

	/** Only check the installation, do not update it */
	private boolean checkOnly;

	/** User cancelled installation. Indicates if user did quit the installation
	 using cancel */
	private boolean userCancel = false;

	/** Cancelling is no longer possible */
	private boolean cancelNotAllowed;

	/** Exit after the platform request is being handled */
	private volatile boolean handlingPlatReqExit;

	/** CAM client for app status notifications */
	private StatusSubscriber camc;

	/** Control access to handlingPlatReqExit */
	private Object platReqMutex = new Object();

	/** Initialisation failure */
	private boolean startupFailure = false;

	/** Launch installation status */
	private int launchInstallStatus = -1;

	/** Should launch after successful installation */
	private boolean launchAfterInstall = false;

	/** Launching should be done through platformRequest */
	private boolean launchPlatReq = false;

	/** Launch/exit pending flag to prevent multiple launches */
	private volatile boolean handlingLaunch = false;

	/** Directory of the current installation */
	private String oldDir = null;

	/** Contains jar attributes for NNA */
	private Integer oldJarAttributes = null;

	/** Contains jad attributes for NNA */
	private Integer oldJadAttributes = null;
	
	/** Contains installation destination directory */
	private String dstDir;

	/** Installed version */
	private String installedVersion = "none";

	/** Reason of failure */
	private String failReason = "none";

	/** MIDlet status of the installed suite, -1 if not found */
	private int jmsInstallationStatus = -1;

	/* Indicates whether error was reported to the server */
	private volatile boolean errorStatusReported = false;

	/* Indicates whether success was reported to the server */
	private volatile boolean successStatusReported = false;

	/* Indicates rm code of the device */
	private String rmCode = null;

	/** Number of the MIDlet to restart after the enabler is launched */
	private int restartMidletNumber = 0;

	/** Number of enabler JAD files found */
	private int noOfNNA = 0;

	/**
	 * The placeholder form is created once and stays behind every installer dialog; reset does not
	 * replace it.
	 */
	public NotificationsEnablerInstallerImpl() {
		tempDisplayable = new Form("");
		rmCode = DeviceInfo.getRmCode();
	}

	/**
	 * Shows localized text 2 as a soft notification over a fresh empty form; no installer state is
	 * touched.
	 */
	public final void showInstallerSoftNotification(final Display display) {
		DisplayUtil.showSoftNotification(display, new Form(""), Localization.get(2));
	}

	/**
	 * Full check-and-update run: checkOnly and forceUpdate both false, so run updates only when
	 * getInstallStatus is not 1, and nextDisplayable is restored when the installer UI is removed.
	 */
	public final void checkAndUpdateNapiEnabler(InstallListener listener,
			Displayable nextDisplayable, MIDlet midlet) {
		reset();
		this.listener = listener;
		this.display = Display.getDisplay(midlet);
		this.nextDisplayable = nextDisplayable;
		this.midlet = midlet;
		checkBgStatus();
		checkOnly = false;
		forceUpdate = false;
		new Thread(this).start();
	}

	/**
	 * Check-only run: no nextDisplayable is kept, and run reports 6 to the listener instead of
	 * updating when the installation is not valid.
	 */
	public final void checkNapiEnabler(InstallListener listener, MIDlet midlet) {
		reset();
		this.listener = listener;
		this.midlet = midlet;
		this.display = Display.getDisplay(midlet);
		checkBgStatus();
		checkOnly = true;
		forceUpdate = false;
		new Thread(this).start();
	}

	/**
	 * Forced update: forceUpdate makes run call startUpdate even when getInstallStatus returns 1.
	 */
	public final void updateNapiEnabler(InstallListener listener,
			Displayable nextDisplayable, MIDlet midlet) {
		reset();
		this.listener = listener;
		this.display = Display.getDisplay(midlet);
		this.nextDisplayable = nextDisplayable;
		this.midlet = midlet;
		checkBgStatus();
		checkOnly = false;
		forceUpdate = true;
		new Thread(this).start();
	}

	/**
	 * Reset the state of the installer instance. All member variables are set to
	 * default values.
	 */
	private void reset() {
		// preinstalled is static, so clearing it here affects every instance of the installer.
		preinstalled = false;
		listener = null;
		display = null;
		nextDisplayable = null;
		installStatus = 0;
		quit = false;
		jad = null;
		jarSizeKb = 0;
		progressDialog = null;
		errorDialog = null;
		downloader = null;
		midletId = 0;
		installResult = 0;
		startedInBg = false;
		isBgMidlet = false;
		midlet = null;
		forceUpdate = false;
		checkOnly = false;
		userCancel = false;
		cancelNotAllowed = false;
		handlingPlatReqExit = false;
		camc = null;
		oldDir = null;
		oldJarAttributes = null;
		oldJadAttributes = null;
		dstDir = null;
		installedVersion = "none";
		failReason = "none";
		jmsInstallationStatus = -1;
		errorStatusReported = false;
		successStatusReported = false;
		restartMidletNumber = 0;
		startupFailure = false;
		launchInstallStatus = -1;
		launchAfterInstall = false;
		launchPlatReq = false;
		handlingLaunch = false;
		noOfNNA = 0;
	}

	private void checkBgStatus() {
		try {
			// A MIDlet counts as background when the bg-memory-size attribute is present, unless
			// the bg-server check below overrides that.
			isBgMidlet = midlet
					.getAppProperty("Nokia-MIDlet-bg-memory-size") != null;

			String midletNumberStr = midlet
					.getAppProperty("Nokia-MIDlet-bg-server");
			if (midletNumberStr != null) {
				midletNumberStr = midletNumberStr.trim();
				// The bg-server attribute holds a suite MIDlet number: for example " 2 " is
				// trimmed to 2 and the "MIDlet-2" line is read. If its class name equals this
				// MIDlet's class, this MIDlet is the server and its number is kept for restarting;
				// otherwise the current MIDlet's own index is kept.
				final int midletNumber = Integer.parseInt(midletNumberStr);
				final String midletInfoLine = midlet.getAppProperty("MIDlet-"
						+ midletNumber);

				MidletInfo midletInfo = MidletInfo.parse(midletInfoLine);

				if (midletInfo == null) {
					throw new IllegalArgumentException("Midlet info is null!");
				}

				if (midletInfo.getClassName().compareTo(midlet.getClass().getName()) == 0) {
					// This MIDlet is the background server
					isBgMidlet = true;
					restartMidletNumber = midletNumber;
				} else {
					// Another MIDlet of the suite is the background server
					isBgMidlet = false;
					restartMidletNumber = MidletInfo.load(midlet).getIndex();
				}
			}

			if (!isBgMidlet) {
				startedInBg = false;
			} else {
				// startedInBg is true only for a background MIDlet whose display is not active; it
				// later blocks UI-based updates and skips dialogs.
				startedInBg = !LCDUIUtils.isDisplayActive(display);
			}
		} catch (final Throwable t) {
			// Any failure here, such as a non-numeric MIDlet number or a missing info line, is
			// kept as startupFailure, which run turns into reportError(3) before any lookup.
			startupFailure = true;
		}
	}

	/**
	 * Opens the <code>FileConnection</code> for the file indicating
	 * that base installation is pre-installed. Returns null if the
	 * connection can't be opened.
	 */
	private static FileConnection preinstalledFile() {
		// Callers own the returned connection and must close it; null means the marker file could
		// not be opened.
		StorageDirs.checkStorage();
		FileConnection file = null;
		try {
			file = FileUtil.openFile(FileUtil.defaultDir + "preinstalled.dat");
		} catch (final Exception e) {
		}
		return file;
	}

	/**
	 * Returns -1 when the registry lookup or version read throws, 2 when the suite is not
	 * registered, 4 when its status is not 3 or it has no version, 3 when the version fails
	 * checkVersion, and 1 otherwise. Along the way it sets noOfNNA, preinstalled, midletId,
	 * jmsInstallationStatus, the old directory and attributes, and installedVersion, which later
	 * steps and the status report use.
	 */
	private int getInstallStatus() {
		// Called for its side effect of counting matching JAD files into noOfNNA; the path itself
		// is read again below.
		getInstalledPath();
		FileConnection file = null;		
		if ((file = preinstalledFile()) != null  && file.exists()) {
			preinstalled = true;
		} else {
			// More than one NNA found: mark the installation as pre-installed
			if(noOfNNA > 1) {
				// When more than one enabler JAD is found, the marker file is created so that
				// later runs also treat the installation as pre-installed and take the platform
				// update path.
				if (file != null) {
					try {
						file.create();
						preinstalled = true;
					} catch (final IOException ex) {
					}
				}
			}
		}
		if (file != null) {
			FileUtil.closeQuietly(file);
		}

		try {
			// With several copies found, one uninstall is sent per copy through the status
			// subscriber; if any call throws, the fixed predefined JAD and JAR are deleted
			// directly instead.
			if (noOfNNA > 1) {
				int i = 0;
				while (i < noOfNNA) {
					uninstallWithCam();
					i++;
				}
			}
		} catch (Exception e) {
			deleteNNA();
		}

		MIDletSuite suite = null;
		try {
			suite = MIDletRegistry.getMIDletRegistry().findMIDletSuite(
					"Nokia",
					"Notifications");
		} catch (final Throwable t) {
			return -1;
		}

		if (suite == null) {
			return 2;
		}

		jmsInstallationStatus = suite.getMIDletStatus();

		// Only a fully installed suite is usable
		if (suite.getMIDletStatus() != 3) {
			return 4;
		}

		midletId = suite.getMIDletId();

		//Check if the preinstalled attribute is set
		try {
			File jadFile = File.getFile(suite.getJADFilePath());
			// Bit 4 in the JAD file's attributes also marks the installation as pre-installed.
			if ((jadFile.getAttributes() & 4) == 4) {
				preinstalled = true;
			}

		} catch (final Exception e) {
		}


		final String version;
		try {
			version = InstallerUtil.getJadVersion(midletId, getInstalledPath());
		} catch (final IOException e) {
			return -1;
		}

		if (version == null) {
			return 4;
		}
		try {
			// The suite is read as a File to keep its directory and the JAR and JAD attributes; on
			// any failure all three are cleared, so the reinstall falls back to the default
			// directories and copies no attributes.
			File fileConn = (File) suite;
			oldDir = fileConn.getParent();
			oldJarAttributes = new Integer(fileConn.getAttributes());
			oldJadAttributes = new Integer(File.getFile(suite.getJADFilePath()).getAttributes());
		} catch (final Throwable t) {
			oldDir = null;
			oldJarAttributes = null;
			oldJadAttributes = null;
		}

		installedVersion = version;
		if (!InstallerUtil.checkVersion(version)) {
			return 3;
		}


		// A valid installation removes the marker file; the status is 1 whether or not the delete
		// succeeds.
		if ((file = preinstalledFile())!= null  && file.exists()) {
			try {
				file.delete();
			} catch (final Exception e) {
				return 1;
			} finally {
				FileUtil.closeQuietly(file);
			}
		}

		return 1;
	}

	private void deleteNNA() {
		String napiJad = "file:///C:/predefjava/predefcollections/napi_ALL.jad";
		String filePath = "";
		String prefix = "file:///";
		if (napiJad.startsWith(prefix)) {
			filePath = napiJad.substring(prefix.length()).replace('/', '\\');
		}
		int fileNameLen = filePath.length();
		String tempJar = "";
		// The JAR name is built by dropping the final "d" of the JAD name and appending "r", so
		// "napi_ALL.jad" becomes "napi_ALL.jar".
		String jarFile = filePath.substring(0, fileNameLen - 1);
		String jadFile = filePath;
		tempJar = jarFile + "r";

		File tempJarFile = null;
		File jadFileFile = null;

		// Attributes are set to 4 before each delete; a failure at any step skips the remaining
		// steps without reporting anything.
		try {
			jadFileFile 		= File.getFile(jadFile);	
			jadFileFile.setAttributes(4);
			jadFileFile.delete();

			tempJarFile  = File.getFile(tempJar);
			tempJarFile.setAttributes(4);
			tempJarFile.delete();
		} catch (Exception e) {
		} 
	}

	public final void cancel() {
		// quit is polled by run, startUpdate and jarDownloadComplete on the worker thread, so a
		// cancel from the UI thread stops the run at its next check.
		quit = true;

		if (errorDialog != null) {
			errorDialog = null;
			removeInstallerUi();
		}

		if (progressDialog != null) {
			progressDialog = null;
			removeInstallerUi();
		}

		if (downloader != null) {
			downloader.cancel();
			downloader = null;
		}

		jad = null;

		if (camc != null) {
			camc.close();
			camc = null;
		}
	}

	/**
	 * Cancelling by the user yields result 4, sends the fail report before the listener is told,
	 * and the report carries downloadStoppedByUser=true.
	 */
	private void doUserCancel() {
		userCancel = true;
		installResult = 4;
		cancel();
		reportErrorStatus();
		listener.installResult(installResult);
	}

	public final void run() {
		// Checked before and after getInstallStatus, because a cancel can arrive during the
		// registry and file lookups.
		if (quit) {
			return;
		}

		if (startupFailure) {
			reportError(3);
			return;
		}

		installStatus = getInstallStatus();

		if (quit) {
			return;
		}

		if (installStatus == -1) {
			reportError(3);
			return;
		}

		// In check-only mode a valid installation is still launched if it is not already running;
		// anything else is reported as 6 without downloading.
		if (checkOnly) {
			if (installStatus != 1) {
				// Only checking of installer status requested and installation
				// not found/not correct one
				listener
						.installResult(6);
			} else {
				// Notifications installation exists and we are checking the
				// installation. No further checks
				tryToLaunch(1, false, false);
			}
			return;
		}

		if (forceUpdate
				|| installStatus != 1) {
			startUpdate();
		} else {
			// Notifications installed with a proper version, launch it
			tryToLaunch(1, false, false);
		}
	}

	private void tryToLaunch(final int status, final boolean afterInstall,
			final boolean launchPlatReq) {
		// A background MIDlet that is in the foreground does not launch from this thread. The
		// arguments are kept in fields exposed by the static accessors, a LaunchHandlingCanvas is
		// made current, and startLaunch later resumes with doTryToLaunch.
		if (isBgMidlet && !startedInBg) {
			this.launchInstallStatus = status;
			this.launchAfterInstall = afterInstall;
			this.launchPlatReq = launchPlatReq;

			// Enforce installer UI
			display.setCurrent(new NotificationsEnablerInstallerImpl$LaunchHandlingCanvas(this));
			return;
		}
		doTryToLaunch(status, afterInstall, launchPlatReq);
	}

	private void doTryToLaunch(final int status, final boolean afterInstall,
			final boolean launchPlatReq) {

		// The listener gets the caller's status, 1 for an existing install or 2 after installing,
		// only when launchEnabler succeeds; a failed launch becomes result 3.
		if (launchEnabler(midletId, afterInstall, launchPlatReq)) {
			listener.installResult(status);
		} else {
			reportError(3);
		}
	}

	private void reportError(final int result) {
		installResult = result;
		// Result 110008 (100000 + 10000 + I/O error 8, built in downloadFailed) is the one code
		// not sent to the server; every other code sends at most one fail report per run.
		if (installResult != 110008) {
			reportErrorStatus();
		}
		// In the foreground the listener is notified only after the user dismisses the error
		// dialog (see commandAction); in the background it is notified at once and the run's
		// resources are released.
		if (!startedInBg) {
			if (installResult == 5) {
				displayError(Localization.get(5));
			} else if (installResult == 8) {
				displayError(Localization.get(4));
			} else {
				displayError(Localization.get(1));
			}
		} else {
			listener.installResult(installResult);
			release(true);
		}
	}

	private void startUpdate() {
		// Updating needs dialogs, so a MIDlet started in the background gets result 7 and no
		// download starts.
		if (startedInBg) { // Updating needs the UI
			listener.installResult(7);
			return;
		}

		displayUi(getProgressDialog());
		final boolean platformUpdateRequired;
		// A pre-installed enabler always goes through the platform; otherwise the server is asked
		// whether to do so.
		if (preinstalled) {
			platformUpdateRequired = true;
		} else {
			final String reqUrl =
				"http://update.push.example/dist/use_platform_request.php?platform="
				+ DeviceInfo.urlEncode(System
						.getProperty("microedition.platform")) + "&RMCODE="
						+ rmCode + "&mcc=" + DeviceInfo.getNetworkId()
						+ "&currentNNA=" + installedVersion
						+ "&preinstalled=" + preinstalled +
						"&brokenInstallation=" + (installStatus == 4);

			if (downloader == null) {
				downloader = new Downloader(this);
			}

			final byte[] response = downloader.sendAndReceive(reqUrl, 10000);

			if (quit) {
				return;
			} else if (response == null) {
				final int httpError = downloader.getHttpError();
				final int ioeError = downloader.getIoeError();
				final String exceptionString = downloader.getLastException();
				// A null response with no HTTP error, no I/O error code and no exception is
				// treated as having no connection and also falls back to the platform route; any
				// recorded error stops the run through downloadFailed.
				if (httpError == -1 && ioeError == -1 && exceptionString == null) {
					// no internet connection
					platformUpdateRequired = true;
				} else {
					quit = true;
					failReason = exceptionString;
					// Normal case of all the download errors
					downloadFailed(httpError, ioeError);
					return;
				}
			} else {
				// Only a trimmed response of exactly "true" selects the platform route; any other
				// body means the installer downloads the files itself.
				platformUpdateRequired = "true".compareTo(new String(response)
						.trim()) == 0;
			}
		}

		if (quit) {
			return;
		}

		if (platformUpdateRequired) {
			try {
				// Store a restart request before handing over to the platform
				final int[] versionInts = {verMajor, verMinor, verBuild };

				MidletInfo midletInfo = MidletInfo.load(midlet);
				if (midletInfo == null) {
					throw new IllegalArgumentException("MidletInfo not available!");
				}
				String midletName = midletInfo.getMidletName();
				String midletVendor = midletInfo.getVendor();
				final RestartRequest restartRequest = new RestartRequest(
						versionInts, System.currentTimeMillis(), midletName,
						midletVendor, isBgMidlet, restartMidletNumber);
				restartRequest.storeRequest();

				final String jadUrl = "http://update.push.example/dist/jad";

				// Background MIDlets follow app status changes through CAM
				if (isBgMidlet) {
					// The subscriber is kept in camc so notifyAppStatus receives install and
					// launch events, and so cancel and release can close it.
					camc = StatusSubscriber.create();
					camc.subscribe(this);
				}

				midlet.platformRequest(composeUrl(jadUrl));
				display.setCurrent(new NotificationsEnablerInstallerImpl$TempCanvas(this));
				return;
			} catch (final ConnectionNotFoundException cnf) {
				// Error during install
				failReason = new StringBuffer().append("ConnectionNotFoundException :").append(cnf).toString();
				reportErrorStatus(); // Error notification for the server
			} catch (final Exception e) {
				failReason = new StringBuffer().append("Exception :").append(e).toString();
				reportErrorStatus(); // Error notification for the server
			}
			// Error during install
			reportError(3);
			return;
		}

		// Send request to download Jad first
		downloader = new Downloader(this);
		final String jadUrl = "http://update.push.example/dist/jad";
		downloader.downloadJadFile(composeUrl(jadUrl));
	}

	private Alert getProgressDialog() {
		// Built lazily and reused; the gauge runs indefinitely until updateProgress gives it a
		// maximum, and Cancel reaches commandAction through this listener.
		if (progressDialog == null) {
			progressDialog = new Alert(null, Localization.get(3),
					null, null);
			progressDialog.setTimeout(Alert.FOREVER);
			progressDialog.addCommand(cancel);
			progressDialog.setCommandListener(this);
			Gauge gauge = new Gauge(null, false, Gauge.INDEFINITE,
					Gauge.CONTINUOUS_RUNNING);
			progressDialog.setIndicator(gauge);
		}
		return progressDialog;
	}

	private void handlePlatReqExit(final boolean appLaunchedByCam) {
		synchronized (platReqMutex) {
			// A second call is ignored once handlingPlatReqExit is set; the placeholder form is
			// shown before either follow-up thread starts.
			if (handlingPlatReqExit) {
				return;
			}
		}

		display.setCurrent(tempDisplayable);

		// When the enabler itself was launched and this is a background MIDlet, the subscription
		// stays open; otherwise the flag is set and the subscriber is closed before the second
		// runnable runs.
		if (isBgMidlet && appLaunchedByCam) {
			new Thread(new NotificationsEnablerInstallerImplClosure(this)).start();
		} else {
			handlingPlatReqExit = true;

			if (camc != null) {
				camc.close();
			}

			new Thread(new NotificationsEnablerInstallerImplClosure2(this)).start();
		}
	}

	public final void notifyAppStatus(final String newStatus, final ApplicationData midletId) {
		MidletInfo midletInfo = MidletInfo.load(midlet);
		// Installed or Updated events for the enabler matter only to background MIDlets, which
		// release the dialogs but keep the subscriber open so the later Launched event still
		// arrives.
		if (midletId.name.equalsIgnoreCase("Notifications")
				&& midletId.vendor.equalsIgnoreCase("Nokia")
				&& (newStatus.equalsIgnoreCase("Installed") || newStatus
						.equalsIgnoreCase("Updated"))) {
			if (isBgMidlet) {
				release(false); // Keep alive
			} else {
				return;
			}
		} else if (midletId.name.equalsIgnoreCase("Notifications")
				&& midletId.vendor.equalsIgnoreCase("Nokia")
				&& newStatus.equalsIgnoreCase("Launched")) {
			handlePlatReqExit(true);
		} else if (midletId.name.equalsIgnoreCase(midletInfo.getMidletName())
				&& midletId.vendor.equalsIgnoreCase(midletInfo.getVendor())
				&& (newStatus.equalsIgnoreCase("Launched") || newStatus
						.equalsIgnoreCase("SwitchedToForeground"))) {
			// If the midlet we started is launched again, we know it's on the
			// foreground for sure
			handlePlatReqExit(false);
		}
	}

	public final void jadDownloadComplete(final JADFile file,
			final int availableMemory) {
		jad = file;
		final String jadVersion = jad
				.getProperty("MIDlet-Version");

		// A downloaded JAD whose version fails the same check used for the installed suite is
		// rejected before any space check or JAR download.
		if (jadVersion == null || !InstallerUtil.checkVersion(jadVersion)) {
			failReason = "checkVersion failed";
			reportError(3);
			return;
		}

		final String jarSizeStr = jad
				.getProperty("MIDlet-Jar-Size");
		final int jarBytes = Integer.parseInt(jarSizeStr);
		try {
			// A fresh install (status 2) needs twice the JAR size plus availableMemory; for
			// example, a 300000-byte JAR with 50000 reported needs 650000 here, and then 350000 in
			// the general check below.
			if (installStatus == 2
					&& isMemoryFull(jarBytes * 2 + availableMemory)) {
				reportError(8);
				return;
			}
			if (isMemoryFull(jarBytes + availableMemory)) {
				reportError(8);
				return;
			}
			// Integer division: 300000 bytes gives 292 KB, which is the maximum the progress gauge
			// uses.
			jarSizeKb = jarBytes / 1024;
			updateProgress(0, jarSizeKb);

			// Jad accepted, download the jar next
			final String jarUrl = "http://update.push.example/dist/jar";
			downloader.downloadJar(composeUrl(jarUrl));
		} catch (Exception e) {
			failReason = new StringBuffer().append("Exception :").append(e).toString();
			reportError(3);
		}
	}

	private static boolean isMemoryFull(final int spaceNeeded)
			throws IOException {

		String root = "file:///C:/predefjava/predefcollections";
		FileConnection file = null;
		boolean fileExist = false;
		boolean result = false;

		// The first directory is tried, and on any failure the second; when the second also fails,
		// an IOException goes to the caller's catch. Space exactly equal to the need counts as
		// full.
		while (!fileExist) {
			try {
				file = (FileConnection) Connector.open(root);

				if (file.exists()) {
					fileExist = true;
					if (file.availableSize() <= spaceNeeded) {
						result = true;
					}
				} else {
					// Fall back to the next directory below
					throw new IOException("Install directory not available");
				}
			} catch (final Throwable e) {
				fileExist = false;
				result = false;
				if (Equality.isEqual("file:///C:/predefjava/predefappsgames", root)) {
					throw new IOException("Install directory not available");
				}
				root = "file:///C:/predefjava/predefappsgames";
			} finally {
				FileUtil.closeQuietly(file);
			}
		}
		return result;
	}

	private void updateProgress(final int downloadedKb, final int fileSizeKb) {
		if (progressDialog == null) {
			return;
		}

		final String[] paramArr = {Integer.toString(downloadedKb),
				Integer.toString(fileSizeKb) };
		// Localized text 0 is filled with the downloaded and total kilobytes; setting the gauge
		// maximum to the total turns the running gauge into a determinate bar, so 146 of 292 shows
		// half.
		progressDialog.setString(Localization.format(
				0, paramArr));
		Gauge gauge = progressDialog.getIndicator();
		gauge.setMaxValue(fileSizeKb);
		gauge.setValue(downloadedKb);
	}

	public final void jarDownloadComplete(final JARFile jar) {
		updateProgress(jarSizeKb, jarSizeKb);

		try {
			// An existing suite (status not 2) must be shut down and uninstalled before the new
			// one is installed; a fresh install skips straight to choosing the directory.
			if (installStatus != 2) {

				// Ask a running enabler to shut down before uninstalling it
				OmbControlClient c = null;
				boolean connected = true;
				try {
					try {
						c = OmbConnector.connectControl();
					} catch (MbException anMbException) {
						// Only reason 10 is absorbed here, clearing connected so no shutdown is
						// sent and no wait follows; other reasons reach the MbException catch
						// below.
						if (anMbException.getReason() != 10) {
							throw anMbException;
						}
						// Enabler not running, nothing to shut down
						connected = false;
					}
					if (connected) {
						c.sendShutdown();
					}
				} finally {
					if (c != null) {
						c.close();
					}
				}

				if (connected) {
					// Give the enabler time to shut down
					final int sleepPeriod = 3000;
					synchronized(this) {
						try {
							this.wait(sleepPeriod);
						} catch (final InterruptedException e) {
							// Interruption does not matter
						}
					}
				}

				// This is the last point where a user cancel is honoured; from here on Cancel is
				// ignored because the old suite is about to be removed.
				if (quit) {
					return;
				}

				cancelNotAllowed = true;

				boolean uninstalled = false;
				String camExc = null;

				// Uninstall through CAM first, through JMS if that fails
				try {
					uninstalled = uninstallWithCam();
				} catch (final Exception e) {
					camExc = e.toString();
				}

				// The status-subscriber uninstall is tried first and the platform installer
				// second; the exception text from the first is kept for the error message if both
				// fail.
				if (!uninstalled) {
					final Installer jmsInstaller = Installer.getInstaller();
					uninstalled = jmsInstaller.uninstall(midletId);
				}

				if (!uninstalled) {
					throw new IOException("Both CAM and JMS uninstall failed" + ", CAM exception= " + camExc);
				}

				//Sleep for 3000ms
				final int sleep2Port = 3000;
				synchronized (this) {

					try {
						this.wait(sleep2Port);
					} catch (final InterruptedException e) {
						// Interruption does not matter
					}

				}
			}

			MIDletSuite ms = null;
			final String fileUrl = FileUtil.toFileUrl(oldDir);
			// The old suite's directory is preferred so the new suite replaces it in place;
			// otherwise the two predefined directories are tried in order, each check setting
			// dstDir on success.
			if (oldDir != null) {
				if (!initDstDirectory(fileUrl)) {
					if (!initDstDirectory("file:///C:/predefjava/predefcollections")) {
						if (!initDstDirectory("file:///C:/predefjava/predefappsgames")) {
							throw new IOException("Install directory not available");        
						}
					}
				}
			} else {
				if (!initDstDirectory("file:///C:/predefjava/predefcollections")) {
					if (!initDstDirectory("file:///C:/predefjava/predefappsgames")) {
						throw new IOException("Install directory not available");        
					}
				}
			}

			final Installer jmsInstaller = Installer.getInstaller();
			cancelNotAllowed = true;
			ms = jmsInstaller.install(
					FileUtil.toPath(dstDir, true),jad, jar, false);
			// The new suite's id replaces midletId, so the launch that follows targets the freshly
			// installed suite.
			ms.install(3);

			midletId = ms.getMIDletId();

			// The old JAR and JAD attributes are copied onto the new files, which keeps markers
			// such as the pre-installed bit read by getInstallStatus.
			inheritAttributes(oldJarAttributes, ms);
			if (oldJadAttributes != null) {
				inheritAttributes(oldJadAttributes, File.getFile(ms.getJADFilePath()));
			}
			// The success report is sent before launching, so a later launch failure can still add
			// a fail report for the same run.
			reportSuccessStatus();
			tryToLaunch(2, true, false);
		} catch (final InstallerException e) {
			failReason = new StringBuffer().append("Installation : ").append(e).append(": errorCode=").append(e.getErrorCode()).toString();
			reportError(3);
		} catch (final IOException e) {
			failReason = new StringBuffer().append("IOException : ").append(e).toString();
			reportError(3);
		} catch (final IllegalArgumentException e) {
			failReason = new StringBuffer().append("IllegalArgumentException : ").append(e).toString();
			reportError(3);
		} catch (final MbException mbe) {
			failReason = new StringBuffer().append("MbException : ").append(mbe).toString();
			reportError(3);
		} catch (final Exception e) {
			failReason = new StringBuffer().append("Exception : ").append(e).toString();
			reportError(3);
		}
	}

	private final boolean initDstDirectory(String dstDir){


		String tmpStr = "installer";
		byte[] content = tmpStr.getBytes();
		FileConnection fconn = null;
		boolean result = true;
		// dstDir is cleared first, so after a failed check it stays null and the caller can try
		// the next directory.
		this.dstDir = null;

		try {
			fconn = (FileConnection) Connector.open(dstDir);
			String folder = dstDir; 
			if (fconn.exists()) {
				// Check that the directory is writable with a temporary file
				String filename = null;
				int index = 0;
				boolean success = false;
				// Writability is probed with a throwaway file named from the current time plus an
				// increasing offset, retried until a write succeeds, then deleted before the
				// directory is accepted.
				while (!success) {
					long timeInMills = System.currentTimeMillis();
					timeInMills = timeInMills + index;
					index++;
					filename = timeInMills + "_installer.tmp";
					filename = FileUtil.joinPath(folder, filename);
					success = FileUtil.writeFile(filename, content);
				}
				FileUtil.deleteFile(filename);
				this.dstDir = dstDir;
			} else {
				result = false;
			}

		} catch (final Throwable ex) {
			result = false;
		} finally {
			FileUtil.closeQuietly((InputStream) null);
			FileUtil.closeQuietly((OutputStream) null);
			FileUtil.closeQuietly(fconn);
		}

		return result;
	}

	private boolean isEnablerRunning(boolean justInstalled) throws MbException {
		boolean enabling = false;
		OmbClient client = null;
		try {
			// An auto-start background MIDlet running in the background makes a single connection
			// attempt; otherwise connectWithRetry is given 3000 right after an install or 20000
			// otherwise, with 1000 as the sleep argument.
			if (InstallerUtil.isAutoStartMidlet(midlet) && isBgMidlet
					&& startedInBg) {
				client = (OmbClient)OmbConnector.connect();
			} else {
				long waitMs;
				long sleepMs = 1000;
				if (justInstalled) {
					waitMs = 3000;
				} else {
					waitMs = 20000;
				}
				client = (OmbClient)OmbConnector.connectWithRetry(waitMs, sleepMs);
			}
			enabling = true;
		} catch (final MbException anMbException) {
			// A connection means the enabler is running; reason 10 means it is not, and other
			// reasons propagate, so launchEnabler reports a failed launch.
			if (anMbException.getReason() == 10) {
				enabling = false;
			} else {
				throw anMbException;
			}
		} finally {
			if (client != null) {
				client.close();
			}
		}
		return enabling;
	}

	private boolean launchEnabler(final int midletId,
			final boolean justInstalled, final boolean launchPlatReq) {
		boolean launchResult = true;
		try {
			// An enabler that is already running counts as a successful launch, and the run's
			// resources are released.
			if (isEnablerRunning(justInstalled)) {
				// Notifications installation already running
				release(true); // Free listener and camc
				return true;
			}

			// Name and vendor of the current MIDlet, passed on for restarting it
			String midletName = null;
			String midletVendor = null;
			// Name and vendor are loaded unless this is a background MIDlet started in the
			// background without a platform request; in that case no restart attributes are passed
			// below.
			if (launchPlatReq || !isBgMidlet || (isBgMidlet && !startedInBg)) {
				MidletInfo midletInfo = MidletInfo.load(midlet);
				midletName = midletInfo.getMidletName();
				midletVendor = midletInfo.getVendor();
			}

			if (launchPlatReq) {
				if (isBgMidlet) {
					removeInstallerUi();
					release(true);
				}
				final boolean origIsBgMidlet = isBgMidlet;

				// The platform launch carries background launch mode plus this MIDlet's vendor,
				// name, MIDlet number and background flag, so the enabler can restart it; the 3 s
				// wait gives the launch time to happen.
				midlet.platformRequest("localapp://jam/launch?midlet-name=Notifications"
								+ ";midlet-vendor=Nokia"
								+ ";com.nokia.notifications.LaunchMode=bg"
								+ ";com.nokia.notifications.restart_vendor="
								+ midletVendor
								+ ";com.nokia.notifications.restart_name="
								+ midletName
								+ ";com.nokia.notifications.restart_midletNumber="
								+ restartMidletNumber
								+ ";com.nokia.notifications.restart_is_bg_app="
								+ (origIsBgMidlet ? "true"
										: "false"));

				synchronized (this) {
					final int sleepPeriod = 3000;
					try {
						this.wait(sleepPeriod);
					} catch (final InterruptedException e) {
						// No action needed.
					}
				}
			} else {
				// A foreground background MIDlet hides the installer UI and sends itself to the
				// background before launching, then waits an extra 3 s after the launch.
				if (isBgMidlet && !startedInBg) {
					removeInstallerUi();
					release(true);
					DisplayUtil.sendToBackground(display);
				}

				String level = "bg";
				String vendor2 = midletVendor;
				String midlet2 = midletName;
				final boolean origIsBgMidlet = isBgMidlet;

				final Hashtable attributes = new Hashtable();
				attributes.put("com.nokia.notifications.LaunchMode", level);
				// Restart attributes are added only when both name and vendor are known; the
				// launch mode is always set.
				if (midlet2 != null && vendor2 != null) {
					attributes.put(
							"com.nokia.notifications.restart_vendor",
							vendor2);
					attributes.put("com.nokia.notifications.restart_name",
							midlet2);
					attributes.put(
							"com.nokia.notifications.restart_midletNumber", String
							.valueOf(restartMidletNumber));
					attributes
					.put(
							"com.nokia.notifications.restart_is_bg_app",
							(origIsBgMidlet ? "true"
									: "false"));
				}

				Launcher.getLauncher().launchMIDlet(midletId, attributes,
						null);

				synchronized (this) {
					final int sleepPeriod = 3000;
					try {
						this.wait(sleepPeriod);
					} catch (final InterruptedException e) {
						// No action needed.
					}
				}

				// A background MIDlet in the foreground waits a while longer
				if (isBgMidlet && !startedInBg) {
					synchronized (this) {
						final int sleepPeriod = 3000;
						try {
							this.wait(sleepPeriod);
						} catch (final InterruptedException e) {
							// No action needed.
						}
					}
				}
			}
			launchResult = true;
		} catch (final Exception e) {
			launchResult = false;
			// On failure a foreground background MIDlet shows the placeholder form again between
			// two 3 s pauses, and the exception text becomes failReason for the coming fail
			// report.
			if (isBgMidlet && !startedInBg) {
				// Show the installer's placeholder form again
				doWait(3000);
				final Display display = this.display;
				final Form canvas = this.tempDisplayable;
				try {
					LCDUIUtils.setCurrentNoWaitForForeground(display, canvas);
				} catch (final Exception e1) {
				}
				doWait(3000);
			}
			failReason = new StringBuffer().append("Launch failed: ").append(e).toString();
		}
		return launchResult;
	}

	/**
	 * Waits on the instance monitor for up to ms milliseconds; an interrupt ends the wait early
	 * without error.
	 */
	private void doWait(long ms) {
		synchronized (this) {
			try {
				this.wait(ms);
			} catch (final InterruptedException e) {
				// No action needed.
			}
		}
	}

	private boolean uninstallWithCam() {
		boolean uninstalled = false;
		final StatusSubscriber c;
		// An open camc is reused and left open; a subscriber created here is closed in finally.
		// The result is true only when the uninstall call returns normally, and exceptions go to
		// the caller.
		if (camc != null) {
			c = camc;
		} else {
			c = StatusSubscriber.create();
		}

		try {
			String name = "Notifications";
			String vendor = "Nokia";
			if (name.length() > 100) {
				throw new IllegalArgumentException("Name string too long");
			}
			if (vendor.length() > 100) {
				throw new IllegalArgumentException("Vendor string too long");
			}
			c.uninstall(new AppIdentifier(
					name,
					vendor));
			uninstalled = true;
		} finally {
			if (camc == null) { // Close only a connection opened here
				c.close();
			}
		}
		return uninstalled;
	}

	public final void jarDownloadProgress(final int writtenKB) {
		updateProgress(writtenKB, jarSizeKb);
	}

	public final void downloadFailed(final int httpError, final int ioeError) {
		downloader = null;
		jad = null;

		// A user cancel has already reported and notified, so the error is dropped. A 404 maps to
		// 5.
		if (userCancel) {
			return;
		} else if (httpError == 404) {
			reportError(5);
		} else {
			// Other failures are coded from 100000: HTTP 500 gives 100500, I/O error 8 gives
			// 110008, and neither set gives 100000.
			int errorCode = 100000;
			if (httpError != -1) {
				errorCode += httpError;
			} else if (ioeError != -1) {
				errorCode += 10000 + ioeError;
			}
			reportError(errorCode);
		}
	}

	public final void commandAction(final Command c, final Displayable d) {
		if (c == cancel) {
			// Cancel has no effect once cancelNotAllowed is set, from the point uninstalling
			// begins.
			if (!cancelNotAllowed) {
				userCancel = true;
				doUserCancel();
			}
		} else if (c == Alert.DISMISS_COMMAND) {
			// Dismissing the error dialog is when the foreground listener finally receives the
			// stored installResult.
			removeInstallerUi();
			listener.installResult(installResult);
			release(true);
		}
	}

	private void displayUi(final Alert alert) {
		// After the alert closes, the placeholder form becomes current rather than the previous
		// screen.
		display.setCurrent(alert, tempDisplayable);
	}

	private void displayError(final String errorMessage) {
		errorDialog = new Alert(null, errorMessage, null,
				AlertType.ERROR);
		errorDialog.setTimeout(Alert.FOREVER);
		errorDialog.setCommandListener(this);
		displayUi(errorDialog);
	}

	private void removeInstallerUi() {
		// nextDisplayable is shown once and then cleared, so later calls fall back to the
		// placeholder.
		if (nextDisplayable != null) {
			display.setCurrent(nextDisplayable);
			nextDisplayable = null;
		} else {
			display.setCurrent(tempDisplayable);
		}
	}

	private static final void inheritAttributes(final Integer attribs,
			final File file) {
		// A null value means the attributes could not be read, so the file keeps its new
		// attributes.
		if (attribs != null) {
			file.setAttributes(attribs.intValue());
		}
	}

	private void release(final boolean errorLaunch) {
		jad = null;
		if (progressDialog != null) {
			progressDialog.setIndicator(null);
			progressDialog.setCommandListener(null);
			progressDialog.removeCommand(cancel);
			progressDialog = null;
		}
		if (errorDialog != null) {
			errorDialog.setCommandListener(null);
			errorDialog = null;
		}
		downloader = null;

		// Passing false keeps the status subscription open, as notifyAppStatus does after an
		// install event, so later launch events still arrive.
		if (errorLaunch && camc != null) {
			camc.close();
			camc = null;
		}
	}

	// Composes request string to be sent to the server
	private String composeUrl(final String baseUrl) {
		// Used for the JAD, JAR and platform-request URLs; the platform name is URL-encoded, while
		// the device code and network id are appended as returned.
		StringBuffer urlBuf = new StringBuffer();
		urlBuf.append(baseUrl).append("?platform=");
		urlBuf.append(DeviceInfo.urlEncode(System
				.getProperty("microedition.platform"))).append("&RMCODE=");
		urlBuf.append(rmCode);

		urlBuf.append("&mcc=");
		urlBuf.append(DeviceInfo.getNetworkId());

		return urlBuf.toString();
	}

	private String getInstalledPath() {
		String path = null;
		// The count is reset here and accumulates per match; the second system path is searched
		// only when the first has no match, so noOfNNA reflects a single directory.
		noOfNNA = 0;
		FileSystem fs = FileSystem.getFileSystem();
		String nnPath = fs
		.getSystemFilePath(12); 
		path = getFile(nnPath, "*.jad");
		// In case JAD location not found here, check the system collection path
		if (path == null) {
			nnPath = fs.getSystemFilePath(13);
			path = getFile(nnPath, "*.jad");
		}

		return path;
	}

	private String getFile(String path, String pattern) {
		String retPath = null;
		try {
			File dir = File.getFile(path);
			File[] files = dir.listContents(true, pattern);

			if (files != null) {
				File file = null;
				for (int i = 0; i < files.length; i++) {
					file = files[i];
					String name = file.getName();
					// Files whose names start with either enabler prefix are counted; when several
					// match, the path of the last one listed is returned.
					if (name.startsWith("napi_ALL") || name.startsWith("Notifications")) {
						retPath = file.getPath();
						noOfNNA++;
						
					}
				}
			}
		} catch (final Exception e) {
		}
		return retPath;
	}

	private synchronized void reportErrorStatus() {
		// Each run sends at most one fail report and one success report; reset clears both flags.
		if (errorStatusReported) { //A status was already reported no need to send another
			return;
		}

		errorStatusReported = true;
		reportStatus(false);//send error status
	}

	private synchronized void reportSuccessStatus() {
		if (successStatusReported) { //A status was already reported no need to send another
			return;
		}

		successStatusReported = true;
		reportStatus(true);//send success status
	}

	private synchronized void reportStatus(final boolean success) {

		final String url = composeReportStatusUrl( "http://update.push.example/dist/report_status.php", success);

		synchronized (this) {
			try {
				// The report is sent on its own thread while this thread waits up to 2 s on the
				// monitor, so a slow server delays the caller by at most that long.
				new NotificationsEnablerInstallerImplClosure3(url).start();
				wait(2000); //do not give more than 2 seconds to do the status report.
			} catch (Exception e) {
			}
		}

	}

	private synchronized String composeReportStatusUrl(final String reportStatusUrl,
			boolean reportType) {

		StringBuffer urlBuf = new StringBuffer();

		urlBuf.append(reportStatusUrl);
		urlBuf.append("?platform=");
		urlBuf.append(DeviceInfo.urlEncode(DeviceInfo.getPlatform()));
		urlBuf.append("&RMCODE=");
		urlBuf.append(rmCode);
		urlBuf.append("&uniqueIdentifier=");
		urlBuf.append(DeviceInfo.getImeiHash());
		urlBuf.append("&applicationName=");
		urlBuf.append(DeviceInfo.urlEncode(
				midlet.getAppProperty("MIDlet-Name")));
		urlBuf.append("&applicationVersion=");
		urlBuf.append(DeviceInfo.urlEncode(
				midlet.getAppProperty("MIDlet-Version")));
		// The report describes the whole run: original status, installed and requested versions,
		// user cancel, result code and failReason, which is URL-encoded.
		urlBuf.append("&reportType=").append(reportType ? "success" : "fail");
		urlBuf.append("&jmsInstallationStatus=").append(jmsInstallationStatus);
		urlBuf.append("&origInstallStatus=").append(installStatus);
		urlBuf.append("&installedVersion=").append(installedVersion);
		urlBuf.append("&requestedVersion=").append(VERSION);
		urlBuf.append("&downloadStoppedByUser=").append(userCancel);
		urlBuf.append("&apinstallResult=").append(installResult);
		urlBuf.append("&failReason=").append(DeviceInfo.urlEncode(failReason));
		urlBuf.append("&mcc=").append(DeviceInfo.getNetworkId());
		urlBuf.append("&reportStatusVersion=").append("1.0");

		return urlBuf.toString();
	}

	// Accessors for the helper classes of the installer

	static boolean isHandlingLaunch(NotificationsEnablerInstallerImpl impl) {
		return impl.handlingLaunch;
	}

	/**
	 * The setters and clearers return the value they stored so helper classes can use them inside
	 * expressions; reset clears handlingLaunch again.
	 */
	static boolean setHandlingLaunch(NotificationsEnablerInstallerImpl impl) {
		impl.handlingLaunch = true;
		return true;
	}

	static Form getTempDisplayable(NotificationsEnablerInstallerImpl impl) {
		return impl.tempDisplayable;
	}

	static Display getDisplay(NotificationsEnablerInstallerImpl impl) {
		return impl.display;
	}

	static Alert obtainProgressDialog(NotificationsEnablerInstallerImpl impl) {
		return impl.getProgressDialog();
	}

	static int getLaunchInstallStatus(NotificationsEnablerInstallerImpl impl) {
		return impl.launchInstallStatus;
	}

	static boolean isLaunchAfterInstall(NotificationsEnablerInstallerImpl impl) {
		return impl.launchAfterInstall;
	}

	static boolean isLaunchPlatReq(NotificationsEnablerInstallerImpl impl) {
		return impl.launchPlatReq;
	}

	static void startLaunch(NotificationsEnablerInstallerImpl impl, int status,
			boolean afterInstall, boolean launchPlatReq) {
		impl.doTryToLaunch(status, afterInstall, launchPlatReq);
	}

	static int clearLaunchInstallStatus(NotificationsEnablerInstallerImpl impl) {
		impl.launchInstallStatus = -1;
		return -1;
	}

	static boolean clearLaunchAfterInstall(NotificationsEnablerInstallerImpl impl) {
		impl.launchAfterInstall = false;
		return false;
	}

	static boolean clearLaunchPlatReq(NotificationsEnablerInstallerImpl impl) {
		impl.launchPlatReq = false;
		return false;
	}

	static void exitAfterPlatReq(NotificationsEnablerInstallerImpl impl, boolean appLaunchedByCam) {
		impl.handlePlatReqExit(appLaunchedByCam);
	}

	static boolean disallowCancel(NotificationsEnablerInstallerImpl impl) {
		impl.cancelNotAllowed = true;
		return true;
	}

	static void showUi(NotificationsEnablerInstallerImpl impl, Alert alert) {
		impl.displayUi(alert);
	}

	// Checks that the installed enabler has an accepted version
	static boolean isInstalledVersionValid(NotificationsEnablerInstallerImpl impl) {
		boolean valid = false;
		String installedPath = impl.getInstalledPath();
		if (installedPath != null) {
			String version = InstallerUtil.readJadVersion(installedPath);
			if (version != null && InstallerUtil.checkVersion(version)) {
				valid = true;
			}
		}
		return valid;
	}

	static void launchViaPlatReq(NotificationsEnablerInstallerImpl impl) {
		// Launches with status 2 through a platform request, still going through the
		// foreground-canvas check in tryToLaunch.
		impl.tryToLaunch(2, false, true);
	}

	static void cancelByUser(NotificationsEnablerInstallerImpl impl) {
		impl.doUserCancel();
	}

	static void reportInitFailure(NotificationsEnablerInstallerImpl impl) {
		impl.reportError(3);
	}
}
