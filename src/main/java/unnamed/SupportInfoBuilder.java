/*
 * Builds the plain-text diagnostic report and the subject line for a support request.
 * buildSupportInfo assembles the report line by line from LicenseStore account state, system
 * properties, the controller's socket and network fields, free space, clock correction, contact
 * and chat counts, usage statistics and dual-SIM state. Private helpers contribute the locale,
 * device and socket lines. Every value is read at call time.
 */
package unnamed;

import com.lanvedor.client.test.WhatsAppBG;

import javax.microedition.io.file.FileConnection;

public class SupportInfoBuilder
{
  private static String[] STATE_NAMES = new String[] { "UP", "SOCKET_ESTABLISHING", "XMPP_ESTABLISHING", "DOWN", "PASSWORD_FAIL" };

  /**
   * Short codes indexed by socket state, with state 0 as UP.
   */
  private static String[] STATE_CODES = new String[] { "UP", "SC", "XC", "DN", "PW" };

  /**
   * Produces the Socket Conn line: the state code, a reason label for any state other than 0, and
   * a formatted span. A state outside the code table leaves only the newline.
   */
  private static String buildSocketInfo()
  {
    String result = "";

    int socketState = MainController.getInstance().socket.state;
    long stateDuration = MainController.getInstance().socket.getStateDuration();
    String durationString = TimeFormatter2.formatDurationSpan(System.currentTimeMillis() - stateDuration, true);

    if ((socketState >= 0) && (socketState < STATE_CODES.length))
    {
      String line = result + "Socket Conn: " + STATE_CODES[socketState];
      // Error 20 maps to lost, 21 or 22 to roam, 24 to sim2, and anything else to none. For
      // example, state 3 with error 21 gives "Socket Conn: DN roam" followed by the span.
      if (socketState != 0)
      {
        int socketError = MainController.getInstance().socket.errorCode;
        if (socketError == 20)
          line = line + " lost";
        else if ((socketError == 21) || (socketError == 22))
          line = line + " roam";
        else if (socketError == 24)
          line = line + " sim2";
        else {
          line = line + " none";
        }
      }
      result = line + ' ' + durationString;
    }

    result = result + "\n";
    return result;
  }

  /**
   * Characters 0-1 of microedition.locale become the language and characters 3-4 the country, so
   * en-US gives LC US and LG en. Shorter values keep the zz/ZZ placeholders, and a null property
   * adds no lines.
   */
  private static String buildLocaleInfo()
  {
    String result = "";

    String locale = System.getProperty("microedition.locale");
    if (locale != null) {
      String languageCode = "zz";
      String countryCode = "ZZ";
      if (locale.length() >= 2)
        languageCode = locale.substring(0, 2);
      if (locale.length() >= 5) {
        countryCode = locale.substring(3, 5);
      }
      result = result + "LC: " + countryCode + "\n";
      result = result + "LG: " + languageCode + "\n";
    }

    return result;
  }

  /**
   * Splits microedition.platform at the first slash into model and OS, so X/1.0 gives Model X and
   * OS 1.0. Without a slash the whole value becomes the model and the OS line is left blank. A
   * null property omits both lines.
   */
  private static void appendDeviceInfo(StringBuffer sb)
  {
    sb.append("Manufacturer: Nokia\n");

    String platform = System.getProperty("microedition.platform");
    if (platform != null) {
      int idx = platform.indexOf("/");
      if (idx >= 0) {
        sb.append("Model: ");
        sb.append(platform.substring(0, idx));
        sb.append("\n");

        sb.append("OS: ");
        sb.append(platform.substring(idx + 1));
        sb.append("\n");
      }
      else {
        sb.append("Model: ");
        sb.append(platform);
        sb.append("\n");

        sb.append("OS: ");
        sb.append("\n");
      }
    }
  }

  /**
   * Appends sections in a fixed order. The context argument only selects the Context label; every
   * other value comes from shared singletons, stores and system properties.
   */
  protected static String buildSupportInfo(int context)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("--Support Info--\n\n");

    sb.append("Debug info: ");
    if (LicenseStore.hasAccountId())
    {
      // A pending account adds a marker, but the primary number and credential are still printed
      // after it.
      if (LicenseStore.hasPendingAccount())
      {
        sb.append("chnum unregistered ");
      }

      sb.append("+");
      sb.append(LicenseStore.getPrimaryNumber());
      sb.append(LicenseStore.getPrimaryCredential());
    }
    else {
      sb.append("unregistered");
    }
    sb.append("\n");

    sb.append("Version: ");
    sb.append(WhatsAppBG.getInstance().getMidletVersion());
    sb.append("\n");

    sb.append(buildLocaleInfo());

    sb.append("Context: ");
    // Contexts 1 to 7 map to fixed labels. Any other value prints unknown, or verify-unknown when
    // LicenseStore is ready.
    switch (context) {
    case 2:
      sb.append("verify-tma");
      break;
    case 3:
      sb.append("verify-tmg");
      break;
    case 4:
      sb.append("blocked");
      break;
    case 5:
      sb.append("verify-unexpected-error");
      break;
    case 6:
      sb.append("verify-entry-timed");
      break;
    case 7:
      sb.append("verify-voice-mismatch");
      break;
    case 1:
      sb.append("about");
      break;
    default:
      if (!LicenseStore.isReady())
        sb.append("unknown");
      else
        sb.append("verify-unknown");
    }
    if (LicenseStore.isReady())
    {
      sb.append(" +");
      sb.append("" + LicenseStore.getFallbackNumber() + LicenseStore.getSecondaryCredential());
    }
    sb.append("\n");

    sb.append("Carrier: ");
    // StringBuffer appends a null property as the text null.
    sb.append(System.getProperty("com.nokia.mid.spn"));
    sb.append("\n");

    appendDeviceInfo(sb);

    sb.append(buildSocketInfo());

    sb.append("Radio MCC-MNC: ");

    // Tries argument 4 first and falls back to 5. A pair counts only when both parts are non-null;
    // otherwise the line shows N/A.
    String mcc = DeviceInfo2.getMcc(4);
    String mnc = DeviceInfo2.getMnc(4);
    if ((mcc == null) || (mnc == null)) {
      mcc = DeviceInfo2.getMcc(5);
      mnc = DeviceInfo2.getMnc(5);
    }
    if ((mcc == null) || (mnc == null))
      sb.append("N/A");
    else {
      sb.append(mcc);
      sb.append("-");
      sb.append(mnc);
    }
    sb.append("\n");

    sb.append("SIM MCC-MNC: ");

    // The SIM line follows the same pattern, with arguments 0 then 1.
    mcc = DeviceInfo2.getMcc(0);
    mnc = DeviceInfo2.getMnc(0);
    if ((mcc == null) || (mnc == null)) {
      mcc = DeviceInfo2.getMcc(1);
      mnc = DeviceInfo2.getMnc(1);
    }
    if ((mcc == null) || (mnc == null))
      sb.append("N/A");
    else {
      sb.append(mcc);
      sb.append("-");
      sb.append(mnc);
    }
    sb.append("\n");

    String memoryCardRoot = System.getProperty("fileconn.dir.memorycard");

    sb.append("Free Space Built-In: ");
    FileConnection connection = null;

    // The private directory lives on the memory card, so there is no separate built-in figure
    if ((memoryCardRoot != null) && AppConstants.privateDirectory.startsWith(memoryCardRoot))
      sb.append("N/A");
    else {
      try {
        connection = AppUtils.openFileConnection(AppConstants.privateDirectory, 1);

        long fsAvailable = connection.availableSize();
        // Dividing by 1024000 turns 5120000 bytes into "5120000 (5 MB)"; integer division drops
        // any remainder.
        long fsAvailableMb = fsAvailable / 1024000L;
        sb.append(fsAvailable);
        sb.append(" (");
        sb.append(fsAvailableMb);
        sb.append(" MB)");
      } catch (Exception e) {
        sb.append("error");
      } finally {
        // Closed on every path before the same variable is reused for the removable card.
        AppUtils.closeConnection(connection);
      }
    }
    sb.append("\n");

    sb.append("Free Space Removable: ");
    if (memoryCardRoot != null) {
      try {
        connection = AppUtils.openFileConnection(memoryCardRoot, 1);

        long fsAvailable = connection.availableSize();
        long fsAvailableMb = fsAvailable / 1024000L;
        sb.append(fsAvailable);
        sb.append(" (");
        sb.append(fsAvailableMb);
        sb.append(" MB)");
      } catch (Exception e) {
        sb.append("error");
      } finally {
        AppUtils.closeConnection(connection);
      }
    }
    else {
      sb.append("Not present");
    }
    sb.append("\n\n");

    sb.append("Build Exp: ");
    sb.append(TimeFormatter2.formatTimestamp(LicenseStore.getInstallTime(), true));
    sb.append("\n");

    sb.append("App first start: ");
    sb.append(TimeFormatter2.formatTimestamp(LicenseStore.getLastAttemptTime(), true));
    sb.append("\n");

    MainController controller = MainController.getInstance();

    sb.append("App start: ");
    sb.append(TimeFormatter2.formatTimestamp(controller.startTime, true));
    sb.append("\n");

    sb.append("Device Now: ");
    long deviceNow = System.currentTimeMillis();
    sb.append(TimeFormatter2.formatTimestamp(deviceNow, true));
    sb.append("\n");

    sb.append("Corrected Now: ");
    // Printed only when MetricsManager reports a synced clock. The sign is written separately,
    // then the offset span, then the device time minus the offset; an offset of 2000 ms prints +
    // and a time two seconds before Device Now.
    if (MetricsManager.getInstance().isSynced()) {
      long diff = MetricsManager.getInstance().getClockOffset();
      if (diff >= 0L)
        sb.append("+");
      else if (diff < 0L) {
        sb.append("-");
      }
      sb.append(TimeFormatter2.formatDurationSpan(diff, true));
      sb.append(" = ");
      sb.append(TimeFormatter2.formatTimestamp(deviceNow - diff, true));
    } else {
      sb.append("unknown");
    }
    sb.append("\n");

    if (controller.apnInfo != null) {
      sb.append("Active APN: ");
      sb.append(controller.apnInfo.getApnName());
      sb.append("\n");
    }

    sb.append("Log submission: ");
    long lastLog = LicenseStore.getLastCheckTime();
    // A stored value of 0 means no log has ever been submitted.
    if (lastLog == 0L)
      sb.append("never");
    else {
      sb.append(TimeFormatter2.formatTimestamp(lastLog, true));
    }
    sb.append("\n");

    if (!LicenseStore.isColdSynced()) {
      sb.append("Init progress: Not cold synced");
      sb.append("\n");
    }

    sb.append("WA/All count: ");
    // The favorites count comes from a freshly loaded instance. The database count is guarded on
    // its own and prints err on any Throwable.
    Favorites favs = new Favorites();
    favs.load();
    int favCount = favs.size();
    sb.append(favCount);
    sb.append("/");
    try
    {
      int dbCount = CachedRecord.size();
      sb.append(dbCount);
    }
    catch (Throwable t) {
      sb.append("err");
    }
    sb.append("\n");

    sb.append("CH count: ");
    ChatStore store = controller.chatStore;
    if (store != null)
      sb.append(store.size());
    else {
      sb.append("unknown (not initialized)");
    }

    // The XMPP age is measured from socket.stateChangedAt, separately from the span on the Socket
    // Conn line.
    long ago = System.currentTimeMillis() - controller.socket.stateChangedAt;
    String agoString = TimeFormatter2.formatDurationSpan(ago, true);

    int socketState = controller.socket.state;
    String stateString = STATE_CODES[socketState];

    sb.append("\n");
    sb.append("Current Coverage: ");
    sb.append(getCoverage(false));
    sb.append("\n");

    sb.append("XMPP: ");
    sb.append(stateString);
    sb.append("/");
    sb.append(getConnectionCode(false)).append(" ");
    sb.append(agoString);

    UsageTracker tracker = UsageTracker.getInstance();
    // Pruning comes first, so every figure below is read after it.
    tracker.pruneIntervals();

    int active = tracker.getActiveCount();
    int idle = tracker.getIdleCount();
    int total = tracker.getTotalCount();
    long activeSpan = tracker.getActiveTotal();
    long idleSpan = tracker.getIdleTotal();
    long elapsed = tracker.getElapsed();
    long pastDeviceUsed = tracker.getPausedTotal();

    sb.append("\n");
    sb.append("CST: ").append(total).append(" in ").append(TimeFormatter2.formatDurationSpan(elapsed, true));
    sb.append("\n");
    sb.append("CST/C: ").append(active).append(" / ").append(TimeFormatter2.formatDurationSpan(activeSpan, true));
    // Averages are printed only for non-zero counts, which avoids dividing by zero; 3 intervals
    // totalling 90000 ms average 30000 ms.
    if (active != 0) {
      sb.append(" (avg ").append(TimeFormatter2.formatDurationSpan(activeSpan / active, true)).append(")");
    }
    sb.append("\n");
    sb.append("CST/W: ").append(idle).append(" / ").append(TimeFormatter2.formatDurationSpan(idleSpan, true));
    if (idle != 0) {
      sb.append(" (avg ").append(TimeFormatter2.formatDurationSpan(idleSpan / idle, true)).append(")");
    }
    sb.append("\n");
    sb.append("CST/D: ").append(TimeFormatter2.formatDurationSpan(pastDeviceUsed, true));

    // The NNA detail appears only when the second SIM has an IMSI. Install state 3 counts as
    // active and shows up or down time since the session's connect or disconnect timestamp.
    if (DeviceInfo2.isDualSim()) {
      sb.append("\n");
      sb.append("Second sim state: ");
      if (DeviceInfo2.hasSim2Imsi()) {
        sb.append("active");

        sb.append("\n");
        sb.append("NNA state: ");

        NotifySession session = controller.session;
        if (session != null) {
          int state = session.installState;
          if (state == 3) {
            sb.append("active, ");
            long diff;
            if (session.connected) {
              sb.append("up for ");
              diff = session.stats.connectTime;
            }
            else {
              sb.append("down for ");
              diff = session.stats.disconnectTime;
            }
            sb.append(TimeFormatter2.formatDurationSpan(System.currentTimeMillis() - diff, true));
          } else {
            sb.append("not active (state ").append(state).append(")");
          }
        }
        else
        {
          sb.append("missing??");
        }
      }
      else {
        sb.append("not active");
      }
    }

    return sb.toString();
  }

  /**
   * With an account id the subject uses the primary number and credential; otherwise it uses the
   * fallback number and secondary credential, marked Not Registered. A plus sign precedes either.
   */
  protected static String getSubject()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("Nokia S40 ");
    sb.append(WhatsAppBG.getInstance().getMidletVersion());
    sb.append(" support for ");

    sb.append("+");
    if (LicenseStore.hasAccountId()) {
      sb.append(LicenseStore.getPrimaryNumber());
      sb.append(LicenseStore.getPrimaryCredential());
    } else {
      sb.append(LicenseStore.getFallbackNumber());
      sb.append(LicenseStore.getSecondaryCredential());
      sb.append(" [Not Registered]");
    }

    return sb.toString();
  }

  private static String getCoverage(boolean includeNetworkName)
  {
    if (MainController.getInstance().wifiActive) {
      return "wifi";
    }

    return MainController.getInstance().networkName;
  }

  /**
   * Returns W on wifi, C or R when the network name equals the home or roam label, and N
   * otherwise.
   */
  private static String getConnectionCode(boolean forceMessageBox)
  {
    if (MainController.getInstance().wifiActive) {
      return "W";
    }
    String state = MainController.getInstance().networkName;
    if (AppConstants.homeLabel.equals(state))
      return "C";
    if (AppConstants.roamLabel.equals(state)) {
      return "R";
    }
    return "N";
  }
}
