package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Append-only key/value journal kept in two files.
 *
 * <ul>
 *   <li><b>Primary</b> ({@code jnl_<name>}) - the main append target.</li>
 *   <li><b>Backup</b> ({@code jnl_<name>.2}) - the append target while staging
 *       is active.</li>
 * </ul>
 *
 * <p>Each record has the layout</p>
 * <pre>
 * [flag: 1 byte][keyHash: 4 bytes][valueLen: 4 bytes][data: valueLen bytes]
 * </pre>
 * <p>and every file ends with the {@link #magic} trailer. A record whose
 * {@code valueLen} is 1396929584 is an embedded trailer and is skipped.</p>
 *
 * <p>While staging ({@link #beginStaging()} / {@link #commitStaging()}), writes
 * go to the backup file; once the journal is reopened with write access the
 * backup is copied into the primary file and cleared.</p>
 */
public final class Journal {
  /** Byte sequence written at the end of each journal file. */
  private static byte[] magic = new byte[]{
      87, 115, 104, 52, 65, 48, 116, 67, 83, 100, 97, 66, 80, 33, 112};
  /** Bytes of the trailer that follow its 9-byte record header. */
  public static final int markerLength = magic.length - 9; // 9 is header size
  /** Total byte length of the magic trailer. */
  private static int magicLength = magic.length;
  /** Path prefix for journal files (uses the same directory as CDB files). */
  private static String pathPrefix = CdbIndex3.cdbDirectory;

  /** Simple name of this journal instance. */
  private String name;

  /** Full file path of the primary journal file. */
  private String journalPath;
  /** Full file path of the backup journal file. */
  private String backupPath;

  /** Open connection to the primary journal file, or null if closed. */
  private FileConnection primary;
  /** Open connection to the backup journal file, or null if closed. */
  private FileConnection backup;

  /** The current open mode of the primary file. */
  private int mode;

  /** {@code true} if the primary file has been loaded and its trailer checked. */
  private boolean loaded;
  /** {@code true} if the primary file was loaded while open with write access. */
  private boolean writable;

  /** {@code true} once a failed read has been retried with diagnostics. */
  private boolean retried = false;

  /** Offset of the last data byte of the primary file (before the trailer), or {@code -1}. */
  private int primaryLength = -1;
  /** Last modification timestamp, updated on creation and on clearing unlock. */
  private long lastModified;

  /** Memory budget for I/O. */
  private final MemoryBudget codec;
  /** Value merger for resolving multi-valued entries (may be {@code null}). */
  private final CdbValueCodec merger;

  /** When {@code true}, writes target the backup file instead of the primary. */
  private boolean staging;

  /** Offset of the last data byte of the backup file (before the trailer), or {@code -1}. */
  private int backupLength = -1;

  /** {@code true} if this journal is currently claimed. */
  public boolean locked = false;

  // -----------------------------------------------------------------------------------

  /**
   * Creates a new Journal instance for the given name and codec.
   *
   * <p>Does <em>not</em> open any files until {@link #reopen(int)} is called.</p>
   *
   * @param name the journal name (must not be null or empty)
   * @param merger the value merger for resolving multi-valued entries (may be null)
   * @param codec the memory budget for I/O
   */
  public Journal(String name, CdbValueCodec merger, MemoryBudget codec) {
    if (name == null || name.length() == 0) {
      throw new RuntimeException("Journal: cannot create journal with null or empty name: " + name);
    }
    this.name = name;
    this.codec = codec;
    this.merger = merger;

    this.journalPath = buildPrimaryPath(this.name);
    this.backupPath = buildBackupPath(this.name);

    loaded = false;
    writable = false;
    this.lastModified = System.currentTimeMillis();
  }

  // -----------------------------------------------------------------------------------

  /**
   * Loads the primary journal file, checking that it ends with the magic
   * trailer. If it does not, the records are validated (and, with write
   * access, the file is cut after the last valid record and a new trailer
   * is written).
   *
   * <p>After loading, {@link #primaryLength} is set to the offset of the last
   * data byte (excluding the magic trailer).</p>
   */
  private synchronized void loadPrimary() {
    int length;
    try {
      if ((length = (int)primary.fileSize()) > magicLength) {
        byte[] existingMagic = readTrailer(primary, length);

        if (AppUtils.bytesDiffer(magic, existingMagic)) {
          AppUtils.logEntry(-545202316697424455L, new Object[]{name,
              String.valueOf(AppUtils.toEscapedHex(existingMagic)), String.valueOf(length)});
          FileConnection writeOut = (mode & Connector.WRITE) == 0 ? null : primary;
          primaryLength = compact(primary, writeOut, 0, codec);
          AppUtils.logEntry(3782982327859165487L, new Object[]{name, String.valueOf(primaryLength)});
        } else {
          primaryLength = length - magicLength - 1;
          AppUtils.logEntryUnflushed(-133076366789027153L,
              new Object[]{name, String.valueOf(length), String.valueOf(primaryLength)});
        }
      } else if (length == 0) {
        AppUtils.logEntryUnflushed(-94766732751836563L, new Object[]{name});
      } else if (length != -1) {
        if ((mode & Connector.WRITE) != 0) {
          AppUtils.logEntry(-8023461475796568056L, new Object[]{name, String.valueOf(length)});
          primary.truncate(0);
        } else {
          AppUtils.logEntry(-1926221752949522663L, new Object[]{name, String.valueOf(length)});
        }
        primaryLength = -1;
      } else {
        AppUtils.logEntryUnflushed(7368978169517166968L, new Object[]{name});
      }
      loaded = true;
      writable = (mode & Connector.WRITE) != 0;
    } catch (IOException e) {
      AppUtils.logEntry(7970414165283208534L, new Object[]{name, e});
      if ((mode & Connector.WRITE) != 0) {
        truncateQuietly(primary);
      }
      primaryLength = -1;
    } finally {
      AppUtils.closeInput((InputStream) null);
    }
  }

  /**
   * Reads the last {@code magicLength} bytes of the given file to determine
   * whether the magic trailer is present.
   *
   * @return the trailer bytes, or {@code null} on failure
   */
  private byte[] readTrailer(FileConnection conn, int length) {
    DataInputStream is = null;
    byte[] existingMagic = null;
    try {
      try {
        is = conn.openDataInputStream();
        AppUtils.skipFully(is, length - magicLength);
        is.read(existingMagic = new byte[magicLength]);
      } catch (IOException e) {
        AppUtils.logEntry(-4758989255515923062L, new Object[]{name, e});
      }
    } catch (Throwable e) {
      // any other failure leaves the trailer unread
    }
    AppUtils.closeInput(is);
    return existingMagic;
  }

  // -----------------------------------------------------------------------------------

  /**
   * Opens and loads the backup journal file.
   *
   * <p>Behaviour:
   * <ul>
   *   <li>If the backup is empty or missing, {@code backupLength} is set to
   *       {@code -1}.</li>
   *   <li>If the backup is too small to contain the magic trailer, it is
   *       truncated and reset.</li>
   *   <li>If the backup has a valid trailer, {@code backupLength} is computed.
   *       With write access, {@link #recover()} copies it into the primary file.</li>
   *   <li>If the backup does <em>not</em> end with the magic trailer:
   *     <ul>
   *       <li>with write access, its valid records are copied into the primary
   *           file;</li>
   *       <li>otherwise it is validated and repaired in place.</li>
   *     </ul>
   *   </li>
   * </ul>
   */
  private synchronized void loadBackup() {
    try {
      backup = AppUtils.openFileConnection(backupPath, Connector.READ_WRITE);
      long backupSize;
      if ((backupSize = backup.fileSize()) == -1) {
        // Backup missing — nothing to do.
        backupLength = -1;
      } else if (backupSize == 0) {
        // Backup empty — nothing to do.
        backupLength = -1;
      } else if (backupSize < magicLength) {
        // Not enough data for even the magic trailer — truncate.
        AppUtils.logEntry(-4220787368549298830L, new Object[]{name, String.valueOf(backupSize)});
        backup.truncate(0);
        backupLength = -1;
      } else {
        if (primary == null) {
          primary = AppUtils.openFileConnection(journalPath, Connector.READ_WRITE);
          if (!primary.exists()) {
            primary.create();
          }
        }

        byte[] existingMagic = readTrailer(backup, (int)backupSize);
        if (!AppUtils.bytesDiffer(existingMagic, magic)) {
          // Backup has valid magic trailer — data is ready.
          backupLength = (int)backupSize - magicLength - 1;
          if ((mode & Connector.WRITE) != 0) {
            recover();
          }
        } else {
          // Backup has no trailer (possibly partially written).
          boolean writeOut = (mode & Connector.WRITE) != 0;
          AppUtils.logEntry(-4872654786632323256L, new Object[]{name,
              String.valueOf(AppUtils.toEscapedHex(existingMagic)), String.valueOf(backupSize),
              String.valueOf(writeOut)});

          if (writeOut) {
            // Copy the valid backup records into the primary file.
            int oldPrimaryLength = primaryLength;
            primaryLength = compact(backup, primary, primaryLength + 1, codec);
            backupLength = -1;
            AppUtils.logEntry(7615135353463608022L, new Object[]{name,
                String.valueOf(primaryLength - oldPrimaryLength), String.valueOf(primaryLength)});
          } else {
            // Validate the backup in place.
            backupLength = compact(backup, backup, 0, codec);
            AppUtils.logEntry(-5725905367691714926L, new Object[]{name, String.valueOf(backupLength)});
          }
        }
      }
    } catch (IOException e) {
      AppUtils.logEntry(-3293961110370509488L, new Object[]{name, e});
    }
  }

  // -----------------------------------------------------------------------------------

  /**
   * Re-opens the journal with the given access mode, unless it is already
   * open and loaded with that mode. On failure the previous connections are
   * kept.
   *
   * @param oMode the desired access mode ({@link Connector#READ} or
   *              {@link Connector#WRITE} bits)
   */
  public final synchronized void reopen(int oMode) {
    int mode = oMode;
    // While staging, the primary file is opened without write access.
    if (staging) {
      mode = mode & ~Connector.WRITE;
    }

    // If the journal is already open with the right mode,
    // and have been loaded.
    if (primary != null && this.mode == mode && loaded &&
        (writable || (mode & Connector.WRITE) == 0) &&
        (backup != null || !staging)) {
      // Nothing to do.
      return;
    }

    FileConnection buffPrimary = primary;
    FileConnection buffBackup = backup;
    try {
      primary = null;
      backup = null;
      open(oMode);
    } finally {
      if (primary == null) {
        primary = buffPrimary;
        backup = buffBackup;
      } else {
        if (buffPrimary != primary) {
          AppUtils.closeConnection(buffPrimary);
        }
      }

      if (buffBackup != backup) {
        AppUtils.closeConnection(buffBackup);
      }
    }
  }

  /**
   * Opens the primary journal file with the given mode and loads it if
   * needed; the backup file is loaded when write access is requested or
   * staging is active. If a connection is still set, delegates to
   * {@link #reopen(int)}.
   *
   * @param aMode the desired access mode
   */
  private synchronized void open(int aMode) {
    if (Checks.assertCondition(-4039587333999043299L, new Object[0], primary == null) &&
        Checks.assertCondition(617190454173113986L, new Object[0], backup == null)) {
      try {
        int mode = aMode;
        // While staging, the primary file is opened without write access.
        if (staging) {
          mode = mode & ~Connector.WRITE;
        }

        primary = AppUtils.openFileConnection(journalPath, mode);
        this.mode = mode;
        if (!loaded || (!writable && (this.mode & Connector.WRITE) != 0)) {
          loadPrimary();
        }
        if ((aMode & Connector.WRITE) != 0 || staging) {
          loadBackup();
        }
      } catch (Throwable e) {
        AppUtils.logEntry(5676912216525361378L, new Object[]{name, e});
      }
    } else {
      reopen(aMode);
    }
  }

  // -----------------------------------------------------------------------------------

  /**
   * Closes both the primary and backup file connections.
   */
  public final synchronized void close() {
    AppUtils.closeConnection(primary);
    primary = null;
    AppUtils.closeConnection(backup);
    backup = null;
  }

  // -----------------------------------------------------------------------------------

  /**
   * Invalidates the journal, forcing the data to be loaded again.
   *
   * <p>This resets {@link #loaded} and {@link #writable} to {@code false} and,
   * if the journal is open, reopens it and reloads the primary file.</p>
   */
  public final synchronized void invalidate() {
    loaded = false;
    writable = false;
    if (primary != null) {
      reopen(mode);
      if (!loaded) {
        loadPrimary();
      }
    }
  }

  // -----------------------------------------------------------------------------------

  /**
   * Scans all records of {@code aPrimary} and stops at the first one that
   * cannot be read.
   *
   * <p>If {@code primary} is a different file, the valid records are written
   * to it starting at {@code aBaseOffset}, followed by the trailer, and
   * {@code aPrimary} is truncated afterwards.</p>
   *
   * <p>If {@code primary} is the same file as {@code aPrimary}, the file is cut
   * after the last valid record and a new trailer is written there. If
   * {@code primary} is {@code null}, the records are only checked.</p>
   *
   * @param aPrimary the source file to read from
   * @param primary the target file (may be the same as {@code aPrimary} or {@code null})
   * @param aBaseOffset the offset in the target file where writing starts
   * @return the offset of the last data byte in the target
   */
  private static int compact(FileConnection aPrimary, FileConnection primary, int aBaseOffset, MemoryBudget codec)
      throws IOException {
    boolean hasTarget = primary != null;
    boolean sameFile = primary == aPrimary;
    boolean insertSep = hasTarget && !sameFile;

    BufferedReadStream bis = null;
    DataInputStream is = null;
    BufferedOut pbos = null;
    DataOutputStream os = null;

    OutputStream bos = null;

    int length = 0;
    int baseOffset = (insertSep ? aBaseOffset : 0) - 1;
    try {
      // Only copy records when there is a separate target file.
      int bufferSize = 256;
      bis = new BufferedReadStream(bufferSize, aPrimary, codec);
      is = new DataInputStream(bis);
      if (insertSep) {
        pbos = new BufferedOut(bufferSize, primary, aBaseOffset, codec);
        os = new DataOutputStream(pbos);
      }

      int limit = ((int)aPrimary.fileSize()) - magicLength - 1;
      while (length < limit) {
        byte shift = is.readByte();
        int keyHash = CdbIndex.readInt(is);
        int valueLen = CdbIndex.readInt(is);
        CacheEntry2 cacheEntry;

        // Embedded trailer: skip its remaining bytes.
        if (valueLen == 1396929584) {
          int markLen = Journal.markerLength;
          AppUtils.skipFully(is, markLen);
          length += markLen + 9;
          if (!insertSep) {
            baseOffset += markLen + 9;
          }
          continue;
        }

        if ((cacheEntry = CacheEntry2.readFrom(is, shift, valueLen)) == null) {
          // Unreadable record: cut the data here and stop scanning.
          AppUtils.logEntry(3170049612933700822L,
              new Object[]{String.valueOf(aPrimary.getName()), String.valueOf(baseOffset + 1)});
          if (sameFile) {
            AppUtils.closeInput(is);
            is = null;
            AppUtils.closeInput(bis);
            bis = null;
            primary.truncate(baseOffset + 1);
          }
          limit = length - 1;
        } else {
          if (insertSep) {
            os.writeByte(shift);
            CdbIndex.writeInt(os, keyHash);
            cacheEntry.writeTo(os);
          }
          length += valueLen + 9;
          baseOffset += valueLen + 9;
        }
      }
      if (insertSep) {
        os.write(magic);
        os.flush();
        pbos.flush();
      } else if (sameFile) {
        bos = aPrimary.openOutputStream(baseOffset + 1);
        bos.write(magic);
        bos.flush();
      }
      return baseOffset;
    } catch (IOException e) {
      // Invalid journal: keep what was read so far.
      AppUtils.logEntry(-6084366001357087097L, new Object[]{String.valueOf(aPrimary.getName()), e});
      if (insertSep) {
        os.flush();
        pbos.flush();
      }
      AppUtils.closeInput(is);
      is = null;
      AppUtils.closeInput(bis);
      bis = null;
      AppUtils.closeOutput(os);
      os = null;
      AppUtils.closeOutput(pbos);
      pbos = null;
      AppUtils.closeOutput(bos);
      bos = null;

      if (hasTarget) {
        // Cut the target after the last valid record and write a new trailer there.
        primary.truncate(baseOffset + 1);
        AppUtils.logEntry(6022290043051057891L,
          new Object[]{String.valueOf(aPrimary.getName()),
                       String.valueOf(baseOffset + 1)});
        bos = primary.openOutputStream(baseOffset + 1);
        bos.write(magic);
        bos.flush();
        return baseOffset;
      }
      AppUtils.logEntry(-8149595494567030896L,
          new Object[]{String.valueOf(aPrimary.getName()), String.valueOf(baseOffset)});
      return baseOffset;
    } finally {
      AppUtils.closeInput(is);
      AppUtils.closeInput(bis);
      AppUtils.closeOutput(os);
      AppUtils.closeOutput(pbos);
      AppUtils.closeOutput(bos);
      if (insertSep) {
        aPrimary.truncate(0);
      }
    }
  }

  // -----------------------------------------------------------------------------------

  final String getJournalPath() {
    return journalPath;
  }

  // -----------------------------------------------------------------------------------

  final String getBackupPath() {
    return backupPath;
  }

  // -----------------------------------------------------------------------------------

  /**
   * Builds the primary journal file path for the given name.
   * Format: {@code <cdbDirectory>jnl_<name>}
   */
  static String buildPrimaryPath(String name) {
    return pathPrefix + "jnl_" + name;
  }

  // -----------------------------------------------------------------------------------

  /**
   * Builds the backup journal file path for the given name.
   * Format: {@code <cdbDirectory>jnl_<name>.2}
   */
  private static String buildBackupPath(String name) {
    return pathPrefix + "jnl_" + name + ".2";
  }

  // -----------------------------------------------------------------------------------

  /**
   * Returns {@code true} if neither the primary nor the backup file holds
   * any record data.
   */
  private boolean isEmpty() {
    return primaryLength < 0 && backupLength < 0;
  }

  // -----------------------------------------------------------------------------------

  /**
   * Creates a new {@link RecordReader2} cursor over this journal.
   *
   * @param oBaseOffset the starting byte offset for traversal
   * @param includeBackup not used
   * @param autoRefresh whether the primary file is reloaded before the cursor is created
   * @param oChunkSize the chunk size passed to the reader
   * @return a new RecordReader2 instance
   */
  public final synchronized RecordReader2 cursor(int oBaseOffset, boolean includeBackup, boolean autoRefresh, int oChunkSize) {
    boolean openedHere = false;
    try {
      // force loading
      if (autoRefresh) {
        boolean refresh = true;
        if (primary == null) {
          if (!loaded) {
            refresh = false;
          }
          open(Connector.READ);
          openedHere = true;
        }
        if (refresh) {
          // force refresh
          loadPrimary();
        }
      }
      // create reader
      RecordReader2 rr =
        new RecordReader2(this, oBaseOffset, true, oChunkSize);
      return rr;
    } finally {
      if (openedHere) {
        AppUtils.closeConnection(primary);
        primary = null;
      }
    }
  }

  // -----------------------------------------------------------------------------------

  /**
   * Applies a journal {@link CacheEntry2} to an existing value.
   *
   * @param value the existing {@code byte[]} value (may be null)
   * @param cacheEntry the journal entry to apply
   * @return the resulting {@code byte[]} value (may be null)
   */
  public final byte[] resolve(byte[] value, CacheEntry2 cacheEntry) {
    if (cacheEntry == null) {
      return value;
    }
    byte[] retVal = null;
    CacheEntry2 base = new CacheEntry2();
    base.primary = cacheEntry.primary;
    if (value != null) {
            base.format = 2;
            base.secondary = value;
    } else {
      base.format = 0;
    }
    if ((base = combine(base, cacheEntry)) != null) {
      retVal = base.secondary;
    }
    return retVal;
  }

  // -----------------------------------------------------------------------------------

  /**
   * Combines a base {@link CacheEntry2} with a later {@link CacheEntry2} from
   * the journal.
   *
   * <p>The combination rules, by the later entry's format, are:
   * <ul>
   *   <li>If {@code base} is {@code null}, return {@code aCacheEntry2}.</li>
   *   <li>If {@code aCacheEntry2} is {@code null}, return {@code base}.</li>
   *   <li>Format 0 or 2: the later entry replaces the base.</li>
   *   <li>Format 1: merged with the base through the {@link #merger}.</li>
   *   <li>Format 3: if the base has format 1, the base value is decoded through
   *       the {@link #merger}; otherwise the secondary bytes are concatenated.</li>
   * </ul>
   * A base left with format 0 is returned with format 2.</p>
   *
   * @param base the earlier entry (may be null)
   * @param aCacheEntry2 the later entry from the journal (may be null)
   * @return the combined {@link CacheEntry2}
   */
  public final CacheEntry2 combine(CacheEntry2 base, CacheEntry2 aCacheEntry2) {
    if (base == null) {
      return aCacheEntry2;
    }
    if (aCacheEntry2 == null) {
      return base;
    }
    switch (aCacheEntry2.format) {
      case 0:
      case 2:
        return aCacheEntry2;
      case 1: {
        if (!Checks.assertCondition(-3468587029658626951L,
                                   new Object[]{name}, merger != null)) {
          return base;
        }
        Object aCacheEntry2Seq = aCacheEntry2.resolve(merger);
        if (base.format != 2 && base.format != 0) {
          Object baseVal = null;
          if (base.format == 3) {
            baseVal = merger.decodeValue(base.resolve(merger));
          } else if (base.format == 1) {
            baseVal = base.resolve(merger);
          }
          if (baseVal != null) {
            aCacheEntry2.setValue(merger.decode(baseVal, aCacheEntry2Seq));
            return aCacheEntry2;
          }
          break;
        }
        base.secondary = merger.encodeWithBuffer(aCacheEntry2Seq, base.secondary);
        break;
      }
      case 3:
        if (base.format == 1) {
          if (!Checks.assertCondition(-5007977193243121242L,
                                     new Object[]{name}, merger != null)) {
            return aCacheEntry2;
          }
          Object baseSeq = base.resolve(merger);
          base.setValue(merger.decodeValue(baseSeq));
          break;
        }
        // the value is stored in secondary, just append
        base.secondary = AppUtils.concatBytes(base.secondary, aCacheEntry2.secondary);
        break;
      default:
        break;
    }
    if (base.format == 0) {
      base.format = 2;
    }
    return base;
  }

  // -----------------------------------------------------------------------------------

  /**
   * Turns an entry of format 1 into one of format 2 by encoding its value
   * into the secondary array through the {@link #merger}.
   *
   * @param cacheEntry2 the entry to materialise
   * @return the materialised entry (may be null)
   */
  public final CacheEntry2 materialize(CacheEntry2 cacheEntry2) {
    if (cacheEntry2 != null) {
      if (merger != null) {
        if (cacheEntry2.format == 1) {
          Object decodedSequence = cacheEntry2.resolve(merger);
          cacheEntry2.secondary = merger.encodeBytes(decodedSequence);
          if (cacheEntry2.secondary != null) {
            cacheEntry2.format = 2;
            cacheEntry2.value = null;
          }
        }
      }
    }
    return cacheEntry2;
  }

  // -----------------------------------------------------------------------------------

  /**
   * Reads the entry for the given key from the primary and backup journal files.
   *
   * <p>Both files are scanned (primary first, then the backup if
   * {@link #backupLength} &gt; 0) for records matching the key hash. Matching
   * records whose key bytes are equal are combined using
   * {@link #combine(CacheEntry2, CacheEntry2)}.</p>
   *
   * <p>If reading fails, the read is retried once with diagnostic logging
   * before reporting a failure.</p>
   *
   * @param aValue the key bytes to look up
   * @return the resolved entry, or {@code null}
   */
  public final synchronized CacheEntry2 read(byte[] aValue) {
    CacheEntry2 retVal;
    retVal = readChecked(aValue, false);
    return retVal;
  }

  private synchronized CacheEntry2 readChecked(byte[] aValue, boolean force) {
    Checks.checkState(-8496689079556953427L, new Object[]{name}, primary != null);
    if (!isEmpty() && aValue != null && aValue.length != 0) {
      if (force) {
        AppUtils.logRecord(-7604650257686567462L, new Object[]{String.valueOf(aValue.length)});
      }
      // prepare
      BufferedReadStream bufferedIs = null;
      DataInputStream is = null;
      CacheEntry2 cacheEntry = null;
      int valueHash = CdbIndex.hash(aValue);
      Throwable error = null;
      try {
        // From Primary --------------------------------------------------------------------
        if (primaryLength > 0) {
          bufferedIs = new BufferedReadStream(256, primary, codec);
          is = new DataInputStream(bufferedIs);
          cacheEntry = scanRecords(is, valueHash, aValue, cacheEntry, primaryLength, force);
          AppUtils.closeInput(is);
          is = null;
          AppUtils.closeInput(bufferedIs);
          bufferedIs = null;
        }

        // From Backup --------------------------------------------------------------------
        if (backupLength > 0 &&
            Checks.assertCondition(1945419726710725530L,
                                  new Object[]{name}, backup != null)) {
            bufferedIs = new BufferedReadStream(256, backup, codec);
            is = new DataInputStream(bufferedIs);
            cacheEntry = scanRecords(is, valueHash, aValue, cacheEntry, backupLength, force);
        }
        return cacheEntry;
      } catch (Throwable e) {
        AppUtils.logEntry(-8615803816623530617L,
            new Object[]{name, String.valueOf(CdbIndex.toUnsignedLong(valueHash)), e});
        error = e;
      } finally {
        AppUtils.closeInput(is);
        AppUtils.closeInput(bufferedIs);
      }
      if (!force && !retried) {
        retried = true;
        return readChecked(aValue, true);
      }
      Checks.reportFailure(2396572219458525003L, new Object[]{name}, error);
    }
    return null;
  }

  private CacheEntry2 scanRecords(DataInputStream is, int valueHash, byte[] aValue, CacheEntry2 cacheEntry, int limit, boolean force) throws IOException {
    int offset = 0;
    if (force) {
      AppUtils.logRecord(-3004575393997906291L, new Object[]{String.valueOf(valueHash), String.valueOf(limit)});
    }
    while (offset < limit) {
      byte shift = is.readByte();
      int keyHash = CdbIndex.readInt(is);
      int valueLen = CdbIndex.readInt(is);
      if (force) {
        AppUtils.logRecord(-7407013410235856752L, new Object[]{String.valueOf(shift), String.valueOf(keyHash),
            String.valueOf(valueLen), String.valueOf(offset)});
      }

      // Embedded trailer: skip it and continue scanning.
      if (valueLen == 1396929584) {
        int markLen = Journal.markerLength;
        AppUtils.skipFully(is, markLen);
        offset += markLen + 9;
        if (force) {
          AppUtils.logRecord(-7542540974932748403L, new Object[0]);
        }
        continue;
      }

      if (shift <= 0 || shift > 1) {
        AppUtils.logEntry(-5012480616263979315L, new Object[]{name, String.valueOf(shift), String.valueOf(valueLen)});
        return null;
      }
      if (valueLen < 0 || valueLen > 10240) {
        AppUtils.logEntry(-9125229625425630799L, new Object[]{name, String.valueOf(valueLen)});
        return null;
      }

      CacheEntry2 workingCacheEntry = null;
      if (keyHash == valueHash) {
        if (force) {
          AppUtils.logRecord(7295536538946826708L, new Object[0]);
        }
        if ((workingCacheEntry = CacheEntry2.readFrom(is, shift, valueLen)) == null) {
          if (force) {
            AppUtils.logRecord(-4601096392777329266L, new Object[0]);
          }
          break;
        }
        if (!AppUtils.bytesDiffer(aValue, workingCacheEntry.primary)) {
          cacheEntry = combine(cacheEntry, workingCacheEntry);
        } else {
          if (force) {
            AppUtils.logRecord(3881537063232704887L, new Object[0]);
          }
        }
      } else {
        if (force) {
          workingCacheEntry = CacheEntry2.readFrom(is, shift, valueLen);
        } else {
          AppUtils.skipFully(is, valueLen);
        }
      }
      offset += valueLen + 9;
      if (force && workingCacheEntry != null) {
        AppUtils.logRecord(2335975131903788972L, new Object[]{String.valueOf(workingCacheEntry.format),
            String.valueOf(workingCacheEntry.primary.length),
            String.valueOf(workingCacheEntry.secondary != null ? workingCacheEntry.secondary.length : 0)});
      }
    }
    if (force) {
      AppUtils.logRecord(-4983807144954332551L, new Object[]{String.valueOf(offset), String.valueOf(limit)});
    }
    return materialize(cacheEntry);
  }

  // -----------------------------------------------------------------------------------

  /**
   * Appends an entry with the given format to the currently active file
   * (the backup while {@link #staging}, the primary otherwise).
   *
   * @param shift the CacheEntry2 format
   * @param aKey the key bytes (used to compute the key hash)
   * @param aValue the value bytes
   */
  public final synchronized void write2(byte shift, byte[] aKey, byte[] aValue) {
    int recordBaseOffset = endOffset();
    if (Checks.assertCondition(-507046947322030665L,
        new Object[]{name, String.valueOf(aKey != null ? aKey.length : -1)},
        aKey != null && aKey.length > 0 && aKey.length < 10240) &&
        Checks.assertCondition(6145081354085202261L,
        new Object[]{name, String.valueOf(aValue != null ? aValue.length : -1)},
        aValue != null && 5 + aKey.length + 8 + aValue.length <= 10240)) {   // the record as CacheEntry2.writeTo counts it, as a read takes it
      int keyHash = CdbIndex.hash(aKey);
      CacheEntry2 cacheEntry = new CacheEntry2();

      BufferedOut pbos = null;
      DataOutputStream os = null;
      try {
        FileConnection active = activeFile();
        Checks.checkState(-6916978791639563502L, new Object[]{name, String.valueOf(this.staging)},  active != null);
        if (!active.exists()) {
          active.create();
        }

        int bufferSize = 256;
        pbos = new BufferedOut(bufferSize, active, recordBaseOffset + 1, codec);
        os = new DataOutputStream(pbos);
        cacheEntry.format = shift;
        cacheEntry.primary = aKey;
        cacheEntry.secondary = aValue;
        os.writeByte(1);
        CdbIndex.writeInt(os, keyHash);
        int recordLength = cacheEntry.writeTo(os);
        os.write(magic);
        os.flush();

        // update offset
        setEndOffset(recordBaseOffset + 9 + recordLength);
      } catch (IOException e) {
        AppUtils.logEntry(4084150406735328628L,
            new Object[]{name, String.valueOf(CdbIndex.toUnsignedLong(keyHash)), e});
      } finally {
        AppUtils.closeOutput(os);
        AppUtils.closeOutput(pbos);
      }
    }
  }

  // -----------------------------------------------------------------------------------

  /**
   * Appends an entry of format 0 with no value (a deletion) to the currently
   * active file.
   *
   * @param aKey the key bytes
   */
  public final synchronized void append2(byte[] aKey) {
    int recordBaseOffset = endOffset();
    if (Checks.assertCondition(169356147434990084L,
        new Object[]{name, String.valueOf(aKey != null ? aKey.length : -1)},
        aKey != null && aKey.length > 0 && aKey.length < 10240)) {
      int keyHash = CdbIndex.hash(aKey);
      CacheEntry2 cacheEntry = new CacheEntry2();

      BufferedOut pbos = null;
      DataOutputStream os = null;
      try {
        FileConnection active = activeFile();
        Checks.checkState(-9209119734774498325L, new Object[]{name, String.valueOf(this.staging)},  active != null);
        if (!active.exists()) {
          active.create();
        }

        int bufferSize = 256;
        pbos = new BufferedOut(bufferSize, active, recordBaseOffset + 1, codec);
        os = new DataOutputStream(pbos);

        cacheEntry.format = 0;
        cacheEntry.primary = aKey;
        os.writeByte(1);
        CdbIndex.writeInt(os, keyHash);
        int entryLen = cacheEntry.writeTo(os);
        os.write(magic);
        os.flush();

        // update offset
        setEndOffset(recordBaseOffset + 9 + entryLen);
      } catch (IOException e) {
        AppUtils.logEntry(-8255265360474822860L,
            new Object[]{name, String.valueOf(CdbIndex.toUnsignedLong(keyHash)), e});
      } finally {
        AppUtils.closeOutput(os);
        AppUtils.closeOutput(pbos);
      }
    }
  }

  // -----------------------------------------------------------------------------------
  // Staging ------------------------------------------------------------------------------

  /**
   * Returns the currently active file: the backup when {@link #staging} is
   * {@code true}, or the primary otherwise.
   */
  private synchronized FileConnection activeFile() {
    return staging ? backup : primary;
  }

  // -----------------------------------------------------------------------------------

  /**
   * Begins staging.
   *
   * <p>Sets {@link #staging} to {@code true}. If the journal is currently
   * open with write access, it is reopened so that the primary file loses
   * write access and the backup file is opened.</p>
   */
  public final synchronized void beginStaging() {
    if (staging) {
      return;
    }
    staging = true;
    // Reopen: while staging, writes go to the backup, not the primary.
    if (primary != null && (mode & Connector.WRITE) != 0) {
      reopen(mode);
    }
  }

  // -----------------------------------------------------------------------------------

  /**
   * Ends staging.
   *
   * <p>Sets {@link #staging} to {@code false} and, if the journal is open
   * without write access and has a backup, reopens it with write access so
   * that {@link #loadBackup()} transfers the backup data into the primary
   * file.</p>
   *
   * @return {@code true} if the primary length increased and the backup
   *         length decreased, {@code false} otherwise
   */
  public final synchronized boolean commitStaging() {
    if (!staging) {
      return false;
    }
    staging = false;
    // Reopen with write access to move the staged data into the primary.
    if (primary != null && (mode & Connector.WRITE) == 0 && backup != null) {
      int oldEndOffset = primaryLength;
      int oldBackuPEndOffset = backupLength;
      reopen(mode | Connector.WRITE);
      if (primaryLength > oldEndOffset && backupLength < oldBackuPEndOffset) {
        return true;
      }
    }
    return false;
  }

  // -----------------------------------------------------------------------------------
  // Recovery ------------------------------------------------------------------------------

  /**
   * Moves the data of the backup file into the primary file.
   *
   * <ol>
   *   <li>If the primary file holds no more than the trailer, it is deleted
   *       and the backup file is renamed to the primary name.</li>
   *   <li>Otherwise, the backup data is copied byte by byte into the primary
   *       via {@link AppUtils#copyFileData}, and the primary is truncated if it
   *       is longer than the expected length.</li>
   * </ol>
   *
   * <p>Afterwards the backup file is truncated and closed and
   * {@link #backupLength} is reset to {@code -1}.</p>
   *
   * @return {@code true} if {@code backupLength > 0}, {@code false} otherwise
   */
  private synchronized boolean recover() {
    if (backupLength > 0) {
      try {
        if (primary == null || (mode & Connector.WRITE) == 0) {
          AppUtils.closeConnection(primary);
          primary = null;
          primary = AppUtils.openFileConnection(journalPath, Connector.READ_WRITE);
          mode = Connector.READ_WRITE;
        }
        if (backup == null) {
          backup = AppUtils.openFileConnection(backupPath, Connector.READ_WRITE);
        }

        long length = primary.fileSize();
        int copied = 0;

        if (length <= magicLength) {
          // The primary holds no records: replace it with the backup file.
          if (length >= 0) {
            primary.delete();
          }
          AppUtils.closeConnection(primary);
          backup.rename("jnl_" + name);
          AppUtils.closeConnection(backup);
          backup = AppUtils.openFileConnection(backupPath, Connector.READ_WRITE);
          primary = AppUtils.openFileConnection(journalPath, Connector.READ_WRITE);
          length = primary.fileSize();
          AppUtils.logEntry(-895487968036705078L, new Object[]{name, String.valueOf(length)});
        } else {
          copied = AppUtils.copyFileData(backup, primary, primaryLength + 1);
          primaryLength = primaryLength + copied - magicLength;
          length = primary.fileSize();
          long requiredLength = primaryLength + magicLength + 1;
          if (primaryLength + 1 < length) {
            AppUtils.logEntry(-4766605574688522855L, new Object[]{name, String.valueOf(copied),
                String.valueOf(requiredLength), String.valueOf(length)});
            primary.truncate(requiredLength);
            length = requiredLength;
          } else {
            AppUtils.logEntry(-3902419102780985835L, new Object[]{name, String.valueOf(copied),
                String.valueOf(requiredLength)});
          }
        }
        primaryLength = (int)length - magicLength - 1;
      } catch (IOException e) {
        AppUtils.logEntry(542684963705418763L, new Object[]{name, e});
        return true;
      } finally {
        AppUtils.closeOutput((OutputStream) null);
        AppUtils.closeInput((InputStream) null);
        truncateQuietly(backup);
        AppUtils.closeConnection(backup);
        backup = null;
        backupLength = -1;
      }
      return true;
    }
    return false;
  }

  private synchronized void truncateQuietly(FileConnection fc) {
    int counter = 0;
    while (counter < 5) {
      try {
        if (fc != null && fc.exists() && fc.fileSize() > 0) {
          fc.truncate(0);
        }
        return;
      } catch (IOException e) {
        if (counter == 4) {
          AppUtils.logEntry(4560591059407952134L, new Object[]{name, String.valueOf(5), e});
        }
        counter++;
      }
    }
  }

  // ===================================================================================
  // Journal getters and setters
  // ===================================================================================

  final int endOffset() {
    return staging ? backupLength : primaryLength;
  }

  private synchronized void setEndOffset(int aRecordBaseOffset) {
    if (staging) {
      backupLength = aRecordBaseOffset;
    } else {
      primaryLength = aRecordBaseOffset;
    }
  }

  /**
   * Attempts to claim this journal.
   *
   * @return {@code true} if the claim was acquired, {@code false} if already claimed
   */
  public synchronized final boolean tryLock() {
    if (locked) {
      return false;
    }
    locked = true;
    return true;
  }

  /**
   * Releases the claim on this journal, optionally clearing the primary file.
   *
   * <p>If the journal was claimed and {@code aClear} is {@code true}, the
   * primary file is cleared via {@link #clearFiles()} and
   * {@link #lastModified} is updated to the current time.</p>
   *
   * @param aClear whether to clear the primary file
   * @return {@code true} unless an error occurred
   */
  public synchronized final boolean unlock(boolean aClear) {
    try {
      if (locked) {
        locked = false;
        if (aClear) {
          clearFiles();
          this.lastModified = System.currentTimeMillis();
        }
      }
      return true;
    } catch (Throwable e) {
      AppUtils.logEntry(-8781809012977990961L, new Object[]{name, e});
      if (aClear) {
        clearFiles();
      }
    }
    return false;
  }

  /**
   * Clears the primary file: truncates the open connection when it has write
   * access, otherwise deletes the file. Retries up to 5 times on IOException.
   */
  private synchronized void clearFiles() {
    for (int i = 0; i < 5; i++) {
      FileConnection fc = null;
      try {
        primaryLength = -1;
        if (primary != null && (mode & Connector.WRITE) != 0) {
          primary.truncate(0);
        } else {
          // File may be not opened, but stored
          fc = AppUtils.openFileConnection(journalPath, Connector.READ_WRITE);
          if (fc.exists()) {
            fc.delete();
          }
        }
      } catch (IOException e) {
        AppUtils.logEntry(1826466246486409848L, new Object[]{name, e});
        continue;
      } finally {
        AppUtils.closeConnection(fc);
      }
      return;
    }
  }

  // ===================================================================================
  // Getters and setters
  // ===================================================================================

  /** Returns the end offset of the primary journal data. */
  static int getPrimaryLength(Journal journal) {
    return journal.primaryLength;
  }

  /** Returns the journal name. */
  static String getName(Journal journal) {
    return journal.name;
  }

  /** Returns the memory budget for I/O. */
  static MemoryBudget getCodec(Journal journal) {
    return journal.codec;
  }

  /** Returns the primary journal file path. */
  static String getPathOf(Journal journal) {
    return journal.journalPath;
  }

}
