/*
 * Collects app metrics and forwards them through a Transport, holding back what cannot be sent
 * yet. Values and raw records go through storeOrQueue or onReceive, which first call flushPending
 * to drain a queue of up to 16 keys in order. A new item is sent directly only when that queue is
 * empty, and a failed send is queued again. Queued raw records are resent from their stored bytes,
 * while plain values are re-read from the inherited values table. updateClockOffset keeps a
 * running average of the server clock offset, which sendClockSync sends and isSynced reports.
 */
package unnamed;

import com.lanvedor.client.test.WhatsAppBG;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MetricsManager extends MetricsBase {
  private Transport transport;
  /**
   * Number of offsets averaged into clockOffset; reset to 0 once the offset falls back within
   * ±60000 ms.
   */
  private long driftSamples = 0L;
  private boolean synced = false;
  /**
   * Server time of the last reported skew, which limits reports to one a day unless a new offset
   * series starts.
   */
  private long lastSyncTime = 0L;
  /**
   * FIFO of keys waiting to be sent, capped at 16 by enqueue; flushPending always sends from the
   * head.
   */
  private Vector pendingKeys = new Vector();
  /**
   * Key to its position when queued; enqueue uses it as the membership test.
   */
  private Hashtable pendingIndex = new Hashtable();
  /**
   * Raw record per queued key; when flushing, it is sent in place of the key's stored value.
   */
  private Hashtable pendingBytes = new Hashtable();
  private static volatile MetricsManager instance = null;
  private static final Object instanceLock = new Object();

  /**
   * Double-checked locking; the volatile field makes the fully constructed instance visible to
   * other threads.
   */
  public static MetricsManager getInstance() {
    if(instance == null) {
      synchronized(instanceLock) {
        if(instance == null) {
          instance = new MetricsManager();
        }
      }
    }
    return instance;
  }

  public MetricsManager() {
    // When disabled, transport stays null, and setMetric, onReceive and storeOrQueue then send and
    // queue nothing.
    if(isEnabled()) {
      this.transport = new Transport(this);
      // Device info is set before the transport starts.
      loadDeviceInfo();
      this.transport.start();
    }
  }

  private synchronized void loadDeviceInfo() {
    // Any failure, such as Integer.parseInt on a non-numeric code, jumps to the catch and skips
    // every field after it.
    try {
      setValue(MetricKey.GROUP, MetricGroup.CURRENT.id);
      setString(MetricKey.APP_VERSION, WhatsAppBG.getInstance().getMidletVersion());
      String[] deviceInfo = DeviceInfo2.deviceParts();
      setString(MetricKey.DEVICE_MODEL, deviceInfo[1]);
      setString(MetricKey.DEVICE_MAKER, deviceInfo[0]);
      setString(MetricKey.LANGUAGE, DeviceInfo2.getLanguage());
      setString(MetricKey.LOCALE, DeviceInfo2.getLocale());
      String mcc = DeviceInfo2.getMcc(5);
      String mnc = DeviceInfo2.getMnc(5);
      // Codes are set only when both parts are present, so MCC and MNC always go together.
      if(mcc != null && mnc != null) {
        setValue(MetricKey.MCC, Integer.parseInt(mcc));
        setValue(MetricKey.MNC, Integer.parseInt(mnc));
      }
      String cellMcc = DeviceInfo2.getMcc(1);
      String cellMnc = DeviceInfo2.getMnc(1);
      if(cellMcc != null && cellMnc != null) {
        setValue(MetricKey.CELL_MCC, Integer.parseInt(cellMcc));
        setValue(MetricKey.CELL_MNC, Integer.parseInt(cellMnc));
      }
      MainController controller = MainController.getInstance();
      setValue(MetricKey.STATUS, controller.status);
      setValue(MetricKey.DUAL_SIM, DeviceInfo2.isDualSimActive());
    } catch(Throwable e) {
      AppUtils.logEntry(-8980707373737506372L, new Object[]{(new StringBuffer()).append(e).toString()});
    }
  }

  protected final synchronized void setMetric(MetricType type, Double value) {
    try {
      if(this.transport == null || type == null || value == null) {
        return;
      }
      // The direct send happens only if the queue drains fully; otherwise this value is neither
      // sent nor queued, unlike setValue.
      if(flushPending()) {
        this.transport.sendValue(type.kind, type.id, value);
        return;
      }
    } catch(Throwable e) {
      AppUtils.logEntry(-5505335879597554102L, new Object[]{(new StringBuffer()).append(type).toString(), (new StringBuffer()).append(e).toString()});
    }
  }

  public final synchronized void setValue(MetricKey key, Object value) {
    try {
      if(key == null || value == null) {
        return;
      }
      storeOrQueue(key, value);
    } catch(Throwable e) {
      AppUtils.logEntry(1479559848005497527L, new Object[]{(new StringBuffer()).append(key).toString(), (new StringBuffer()).append(e).toString()});
    }
  }

  public final synchronized void applyBatch(MetricBatch batch) {
    // -1.0 means no mark; the start mark goes before and the end mark after the batch's values and
    // metrics, so they bracket them.
    if(batch.startMark != -1.0) {
      setValue(MetricKey.MARK, new Double(batch.startMark));
    }
    Hashtable transferTotals;
    if((transferTotals = batch.getValues()) != null) {
      Enumeration keys = transferTotals.keys();
      while(keys.hasMoreElements()) {
        MetricKey key = (MetricKey)keys.nextElement();
        setValue(key, transferTotals.get(key));
      }
    }
    Hashtable metrics;
    if((metrics = batch.getMetrics()) != null) {
      Enumeration keys = metrics.keys();
      while(keys.hasMoreElements()) {
        MetricType type = (MetricType)keys.nextElement();
        setMetric(type, (Double)metrics.get(type));
      }
    }
    if(batch.endMark != -1.0) {
      setValue(MetricKey.MARK, new Double(batch.endMark));
    }
  }

  public final synchronized void onReceive(byte[] data) {
    try {
      if(this.transport == null) {
        return;
      }
      if(data == null) {
        AppUtils.logEntry(-2073122366164666845L, new Object[0]);
        return;
      }
      // A record must be longer than 8 bytes; the shortest accepted length is 9.
      if(data.length <= 8) {
        AppUtils.logEntry(3718309212693527443L, new Object[]{(new StringBuffer()).append(data.length).toString(), "8"});
        return;
      }
      // Records wait behind the queue to keep order; a type 4 or 5 record that cannot go out is
      // queued, and any other type is dropped.
      if(flushPending()) {
        if(!this.transport.sendRaw(data) && isAckType(data[0])) {
          enqueueBytes(data);
        }
        return;
      }
      if(isAckType(data[0])) {
        enqueueBytes(data);
      }
    } catch(Throwable e) {
      AppUtils.logEntry(-1823821972948394139L, new Object[]{(new StringBuffer()).append(e).toString()});
    }
  }

  private static boolean isAckType(byte b) {
    return b == 4 || b == 5;
  }

  private synchronized void storeOrQueue(MetricKey key, Object value) {
    if(!flushPending()) {
      enqueue(key);
      return;
    }
    if(this.transport != null && !this.transport.sendValue(key.kind, key.id, value)) {
      enqueue(key);
    }
  }

  /**
   * Sends from the head and stops at the first failed send, so order is kept; it returns true only
   * once the queue is empty. Example: with [A,B,C], A sends and B fails, so A is removed and false
   * returns with [B,C] left.
   */
  private synchronized boolean flushPending() {
    int originalSize;
    if((originalSize = this.pendingKeys.size()) == 0) {
      return true;
    }
    for(int i = 0; i < originalSize; i++) {
      MetricKey key = (MetricKey)this.pendingKeys.elementAt(0);
      byte[] bytes;
      // Raw bytes win over a stored value, and their entry is dropped together with the key.
      if((bytes = (byte[])this.pendingBytes.get(key)) != null) {
        if(!this.transport.sendRaw(bytes)) {
          break;
        }
        this.pendingKeys.removeElementAt(0);
        this.pendingIndex.remove(key);
        this.pendingBytes.remove(key);
        continue;
      }
      Object value;
      if((value = values.get(key)) != null) {
        if(!this.transport.sendValue(key.kind, key.id, value)) {
          break;
        }
        this.pendingKeys.removeElementAt(0);
        this.pendingIndex.remove(key);
      }
    }
    if(this.pendingKeys.isEmpty()) {
      AppUtils.logEntry(7943112371333946446L, new Object[]{(new StringBuffer()).append(originalSize).toString()});
      return true;
    }
    return false;
  }

  /**
   * A key already queued is moved to the tail, so each key appears once. The size check comes
   * first, though, so a full queue of 16 rejects even a key already in it.
   */
  private synchronized boolean enqueue(MetricKey key) {
    int idx;
    if((idx = this.pendingKeys.size()) < 16) {
      if(this.pendingIndex.containsKey(key)) {
        // move an already queued key to the end
        this.pendingKeys.removeElement(key);
        int newIdx = this.pendingKeys.size();
        this.pendingIndex.put(key, new Integer(newIdx));
        this.pendingKeys.addElement(key);
      } else {
        this.pendingIndex.put(key, new Integer(idx));
        this.pendingKeys.addElement(key);
      }
      return true;
    }
    AppUtils.logEntry(3239516365017114905L, new Object[]{(new StringBuffer()).append(key).toString(), (new StringBuffer()).append(this.pendingKeys.size()).toString()});
    return false;
  }

  /**
   * The key comes from bytes 1..3, and an unknown id returns false without queuing. Bytes are
   * stored only if enqueue accepts the key, replacing any earlier bytes for it.
   */
  private synchronized boolean enqueueBytes(byte[] bytes) {
    MetricKey key;
    int metricId = decodeId(bytes);
    if((key = MetricKey.forId(metricId)) == null) {
      return false;
    }
    if(enqueue(key)) {
      this.pendingBytes.put(key, bytes);
      return true;
    }
    AppUtils.logEntry(-1175690459091200105L, new Object[]{(new StringBuffer()).append(key).toString(), (new StringBuffer()).append(this.pendingKeys.size()).toString()});
    return false;
  }

  // 24-bit id stored little-endian in bytes 1..3
  private static int decodeId(byte[] data) {
    // Example: bytes 1..3 of 0x01, 0x02, 0x00 give 0x000201 = 513.
    return (data[3] & 0xFF) << 16
         | (data[2] & 0xFF) << 8
         | (data[1] & 0xFF);
  }

  public final synchronized void updateClockOffset(long now, long serverNow) {
    // Compares server time with local time plus 1000 ms; a result within ±60000 ms counts as no
    // offset.
    long offset = serverNow - (now + 1000L);
    if(offset <= 60000L && offset >= -60000L) {
      this.clockOffset = 0L;
      this.driftSamples = 0L;
    } else {
      boolean shouldReport = (serverNow - this.lastSyncTime) > 86400000L;
      // An offset with the same sign as the current one and within 600000 ms of it joins the
      // running mean. Example: 100000 over 2 samples plus 120000 gives (200000+120000)/3 = 106666
      // by integer division, over 3 samples.
      if((this.clockOffset > 0L && offset > 0L || this.clockOffset < 0L && offset < 0L) && Math.abs(this.clockOffset - offset) < 600000L) {
        this.clockOffset = (this.clockOffset * this.driftSamples + offset) / (this.driftSamples + 1L);
        this.driftSamples++;
      } else {
        // A new offset series is reported at once, whatever the time since the last report.
        shouldReport = true;
        this.clockOffset = offset;
        this.driftSamples = 1L;
      }
      if(shouldReport) {
        this.lastSyncTime = serverNow;
        setMetric(MetricType.CLOCK_SKEW, this.clockOffset);
      }
      AppUtils.logEntry(3672560315693816191L, new Object[]{(new StringBuffer()).append(this.clockOffset).toString()});
    }
    // Set on every call, whether or not an offset was found.
    this.synced = true;
  }

  public final synchronized void resetTransport() {
    if(this.transport != null) {
      // Logs controller and sync state first, then resets and deactivates; nothing happens when
      // metrics are disabled.
      AppUtils.logEntry(-6466930250019998606L, new Object[]{(new StringBuffer()).append(MainController.getInstance().describeState()).toString(), (new StringBuffer()).append(SyncJob.getSyncState()).toString()});
      Transport.reset(this.transport);
      Transport.setActive(this.transport, false);
    }
  }

  public final void sendClockSync() {
    byte[] payload = new byte[8];
    // The offset fills the 8-byte payload from position 0 and is sent as packet type 93.
    AppUtils.writeLong(payload, this.clockOffset, 0);
    MainController.getInstance().sendPacket(payload, (byte)93);
    AppUtils.logEntry(3200873605573057128L, new Object[]{(new StringBuffer()).append(this.clockOffset).toString()});
  }

  public final boolean isSynced() {
    return this.synced;
  }

  /**
   * A string as the metrics send it: printable characters only (others become
   * spaces), at most 256 of them; null stays null.
   */
  public static String encode(String s) {
    if(s == null) {
      return null;
    }
    int len = Math.min(s.length(), 256);
    StringBuffer sb = new StringBuffer(len);
    for(int i = 0; i < len; i++) {
      char c = s.charAt(i);
      sb.append(c < ' ' || c == 127 ? ' ' : c);
    }
    return sb.toString();
  }

  /**
   * The kind of media of a message as the metrics report it: the message's
   * media type (0 for none), with voice notes (audio of subtype 1) told apart as 10.
   */
  public static int computeMediaKind(byte mediaType, int mediaSubtype) {
    if(mediaType == 2 && mediaSubtype == 1) {
      return 10;
    }
    return mediaType;
  }

  /**
   * Package-level access to the private transport, which is null when metrics are disabled.
   */
  static Transport transportOf(MetricsManager manager) {
    return manager.transport;
  }
}
