package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The application's general helpers: the trace log (entries by numeric id), the log and notice files,
 * resources, files through JSR-75, UTF-8 and emoji text, bytes in arrays, streams and masking for logs.
 */
public final class AppUtils
{
	/** Number of failed reads and writes on tracked streams (TrackedInputStream, TrackedOutputStream). */
	public static int errorCount = 0;

	/** The writer of the trace log, or null before startLogging. */
	private static AsyncLogger logger = null;

	/** "BG-" for the background MIDlet's log, "FG-" for the foreground one's. */
	private static String logPrefix = "FG-";

	/** Tag of this run, given to startLogging (the version). */
	private static String logTag = "";

	/** Time logging was started. */
	private static long logStartTime = System.currentTimeMillis();

	/** Ids already logged by logOnce. */
	private static final Hashtable loggedOnce = new Hashtable();

	/** Serializes writes and renames of log files. */
	private static final Object logFileLock = new Object();

	/** Name of the trace log file, after its prefix. */
	private static final String LOG_FILE_NAME = "WhatsAppLog.txt";

	/** Name of the notice file: the time the background MIDlet was last destroyed. */
	private static final String NOTICE_FILE_NAME = "WhatsAppNotice.dat";

	/** Bytes of the trace log given by readTraceLog. */
	private static final int TRACE_TAIL_SIZE = 4096;

	/**
	 * First char of a private marker: the app's in-text form of a code point above U+FFFF, three chars
	 * long (this char, then the high and low ten bits of the code point less 0x10000 in two PUA ranges).
	 */
	private static final char PRIVATE_MARKER = '\uF8F0';
	private static final int MARKER_HIGH_BASE = 0xF000;
	private static final int MARKER_LOW_BASE = 0xF400;
	private static final int MARKER_LENGTH = 3;

	private static final String HEX_LOWER = "0123456789abcdef";
	private static final String HEX_UPPER = "0123456789ABCDEF";

	private AppUtils()
	{
	}

	// ---------------------------------------------------------------- trace log

	/**
	 * Starts the trace log writer of this MIDlet.
	 * @param tag describes the run (its version); written in the startup record and the rotation message
	 * @param background true for the background MIDlet: its log file is BG-WhatsAppLog.txt, else FG-
	 */
	public static synchronized void startLogging(String tag, boolean background)
	{
		if (logger != null)
			return;
		logTag = String.valueOf(tag);
		logPrefix = background ? "BG-" : "FG-";
		logStartTime = System.currentTimeMillis();
		AsyncLogger writer = new AsyncLogger(tag);
		writer.start();
		logger = writer;
		writer.enqueue(getStartupEvent());
	}

	/** The record that starts each log file of this run. */
	public static LogRecord getStartupEvent()
	{
		return new LogRecord(0L, new Object[] {
				"log start " + logPrefix + logTag,
				TimeFormatter2.formatFullDateTime(logStartTime),
				System.getProperty("microedition.platform") }, true);
	}

	public static String getLogPrefix()
	{
		return logPrefix;
	}

	public static String getLogDirectory()
	{
		return getWhatsAppDirectory();
	}

	private static String getLogPath()
	{
		return getLogDirectory() + logPrefix + LOG_FILE_NAME;
	}

	/** Describes the logger for a log line: started or not, its file and the file's size. */
	public static String getLogState()
	{
		String path = getLogPath();
		return new StringBuffer().append(logger != null ? "started " : "not started ")
				.append(path).append(' ').append(getFileSizeQuiet(path))
				.append(" since ").append(TimeFormatter2.formatFullDateTime(logStartTime)).toString();
	}

	/** Logs an entry; the writer is asked to write it out soon. */
	public static void logEntry(long id, Object[] args)
	{
		enqueue(new LogRecord(id, args, true));
	}

	/** Logs an entry, same as logEntry. */
	public static void log(long id, Object[] args)
	{
		logEntry(id, args);
	}

	/** Logs an entry that is written with the next batch, without asking for a write. */
	public static void logEntryUnflushed(long id, Object[] args)
	{
		enqueue(new LogRecord(id, args, false));
	}

	/** Logs a detail entry: written with the next batch. */
	public static void logDetail(long id, Object[] args)
	{
		enqueue(new LogRecord(id, args, false));
	}

	/** Logs an entry only the first time this id is logged in this run. */
	public static void logOnce(long id, Object[] args)
	{
		Long key = new Long(id);
		synchronized (loggedOnce)
		{
			if (loggedOnce.containsKey(key))
				return;
			loggedOnce.put(key, key);
		}
		logEntry(id, args);
	}

	/**
	 * Logs a record that must not be lost (failures, pauses, exits): written to the log file at once,
	 * on the caller's thread, and never dropped.
	 */
	public static void logRecord(long id, Object[] args)
	{
		LogRecord rec = new LogRecord(id, args, true);
		AsyncLogger writer = logger;
		if (writer == null)
		{
			System.out.print(rec.toString());
			return;
		}
		writer.requestFlush();
		writeLogFile(getLogPath(), new LogRecord[] { rec });
	}

	private static void enqueue(LogRecord rec)
	{
		AsyncLogger writer = logger;
		if (writer == null)
			System.out.print(rec.toString());
		else
			writer.enqueue(rec);
	}

	/**
	 * Appends the records to the log file, creating it if needed.
	 * @return the size of the file after writing, or -1 if it could not be written
	 */
	public static long writeLogFile(String path, LogRecord[] records)
	{
		synchronized (logFileLock)
		{
			FileConnection fc = null;
			OutputStream out = null;
			try
			{
				fc = openFileConnection(path, Connector.READ_WRITE);
				if (!fc.exists())
					fc.create();
				long size = fc.fileSize();
				out = fc.openOutputStream(size);
				for (int i = 0; i < records.length; i++)
				{
					byte[] line = records[i].getBytes();
					out.write(line);
					size += line.length;
				}
				out.flush();
				return size;
			}
			catch (Throwable t)
			{
				System.out.println("log write to " + path + " failed: " + t);
				return -1L;
			}
			finally
			{
				closeOutput(out);
				closeConnection(fc);
			}
		}
	}

	/**
	 * Renames the log file to its old name, replacing an older one.
	 * @return null when done, else a description of the failure
	 */
	public static String renameAsOld(String path)
	{
		synchronized (logFileLock)
		{
			String oldPath = addOldSuffix(path);
			FileConnection old = null;
			FileConnection fc = null;
			try
			{
				old = openFileConnection(oldPath, Connector.READ_WRITE);
				if (old.exists())
					old.delete();
				fc = openFileConnection(path, Connector.READ_WRITE);
				fc.rename(getFileName(oldPath));
				return null;
			}
			catch (Throwable t)
			{
				return t.toString();
			}
			finally
			{
				closeConnection(old);
				closeConnection(fc);
			}
		}
	}

	/** The name of the previous (rotated) file of a log file. */
	public static String addOldSuffix(String path)
	{
		return path + ".old";
	}

	/**
	 * Reads the end of a trace log.
	 * @param path the log file, or null for this MIDlet's own log
	 * @param flush true to have the writer write out queued entries first
	 * @param print true to print the text on the console, after a stack trace
	 * @return the last bytes of the log as text, or null if there is none
	 */
	public static String readTraceLog(String path, boolean flush, boolean print)
	{
		if (path == null)
			path = getLogPath();
		AsyncLogger writer = logger;
		if (flush && writer != null)
			writer.requestFlush();
		String text = null;
		IOException failure = null;
		synchronized (logFileLock)
		{
			FileConnection fc = null;
			InputStream in = null;
			try
			{
				fc = openFileConnection(path, Connector.READ);
				if (fc.exists())
				{
					long size = fc.fileSize();
					long start = Math.max(0L, size - TRACE_TAIL_SIZE);
					byte[] tail = new byte[(int) (size - start)];
					in = fc.openInputStream();
					skipFully(in, start);
					int read = readInto(in, tail);
					text = decodeUtf8Range(tail, 0, read, true);
				}
			}
			catch (IOException e)
			{
				failure = e;
			}
			finally
			{
				closeInput(in);
				closeConnection(fc);
			}
		}
		if (failure != null)
			logEntry(0L, new Object[] { "trace log read failed", path, failure });
		if (print && text != null)
			System.out.println(text);
		return text;
	}

	/** Prints the stack trace of t when running in a debug environment (an emulator). */
	public static void printStackTraceIfDebug(Throwable t)
	{
		if (isDebug())
			t.printStackTrace();
	}

	private static boolean isDebug()
	{
		String platform = System.getProperty("microedition.platform");
		return platform == null || platform.indexOf("Emulator") >= 0;
	}

	/** Marks a debug trace point; the traces are not part of this build. */
	public static void trace()
	{
	}

	/** Does nothing: stands where the code keeps an empty step. */
	public static void doNothing()
	{
	}

	/** Logs the free and total space of the file system roots and, if detailed, the app directory's size. */
	public static void logDiskUsage(boolean detailed)
	{
		try
		{
			Enumeration roots = FileSystemRegistry.listRoots();
			while (roots.hasMoreElements())
			{
				String root = AppConstants.fileRootPrefix + (String) roots.nextElement();
				FileConnection fc = null;
				try
				{
					fc = openFileConnection(root, Connector.READ);
					logEntry(0L, new Object[] { "disk", root, String.valueOf(fc.availableSize()),
							String.valueOf(fc.totalSize()) });
				}
				catch (Throwable t)
				{
					logEntry(0L, new Object[] { "disk", root, t });
				}
				finally
				{
					closeConnection(fc);
				}
			}
		}
		catch (Throwable t)
		{
			logEntry(0L, new Object[] { "disk roots", t });
		}
		if (!detailed)
			return;
		String dir = getWhatsAppDirectory();
		FileConnection fc = null;
		try
		{
			fc = openFileConnection(dir, Connector.READ);
			logEntry(0L, new Object[] { "disk used", dir, String.valueOf(fc.directorySize(true)) });
		}
		catch (Throwable t)
		{
			logEntry(0L, new Object[] { "disk used", dir, t });
		}
		finally
		{
			closeConnection(fc);
		}
	}

	// ---------------------------------------------------------------- notice file

	private static String getNoticePath()
	{
		return getWhatsAppDirectory() + NOTICE_FILE_NAME;
	}

	/** Writes the current time into the notice file (the background MIDlet is being destroyed). */
	public static void writeNoticeFile()
	{
		FileConnection fc = null;
		DataOutputStream out = null;
		try
		{
			fc = openFileForWrite(getNoticePath());
			out = fc.openDataOutputStream();
			out.writeLong(System.currentTimeMillis());
			out.flush();
		}
		catch (IOException e)
		{
			logEntry(0L, new Object[] { "notice write failed", e });
		}
		finally
		{
			closeOutput(out);
			closeConnection(fc);
		}
	}

	/**
	 * Reads the time in the notice file.
	 * @param delete true to delete the notice file
	 * @return the time written by writeNoticeFile, or 0 if there is no notice
	 */
	public static long readNoticeTime(boolean delete)
	{
		String path = getNoticePath();
		long time = 0L;
		FileConnection fc = null;
		DataInputStream in = null;
		try
		{
			fc = openFileConnection(path, delete ? Connector.READ_WRITE : Connector.READ);
			if (fc.exists())
			{
				if (fc.fileSize() >= 8L)
				{
					in = fc.openDataInputStream();
					time = in.readLong();
					closeInput(in);
					in = null;
				}
				if (delete)
					fc.delete();
			}
		}
		catch (IOException e)
		{
			logEntry(0L, new Object[] { "notice read failed", e });
		}
		finally
		{
			closeInput(in);
			closeConnection(fc);
		}
		return time;
	}

	// ---------------------------------------------------------------- directories

	/**
	 * The app's directory, a file URL ending in '/': the memory card when the phone has one
	 * (exports go there), else the MIDlet's private directory.
	 */
	public static String getWhatsAppDirectory()
	{
		String dir = System.getProperty("fileconn.dir.memorycard");
		if (dir == null)
			dir = System.getProperty("fileconn.dir.private");
		return dir;
	}

	/** The directory under which media folders (thumbs/) are kept. */
	public static String getMediaRootDirectory()
	{
		return getWhatsAppDirectory();
	}

	// ---------------------------------------------------------------- resources

	/**
	 * Reads a resource of the MIDlet's jar.
	 * @param path the resource path, starting with '/'
	 * @param sizeHint the expected size, for the first buffer
	 * @param logMissing true to log when the resource is missing or unreadable
	 * @return its bytes, or null
	 */
	public static byte[] readResource(String path, int sizeHint, boolean logMissing)
	{
		InputStream in = null;
		try
		{
			in = AppUtils.class.getResourceAsStream(path);
			if (in == null)
			{
				if (logMissing)
					logEntry(0L, new Object[] { "resource not found", path });
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(sizeHint, 16));
			byte[] buf = new byte[Math.min(Math.max(sizeHint, 256), 4096)];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
		catch (IOException e)
		{
			if (logMissing)
				logEntry(0L, new Object[] { "resource read failed", path, e });
			return null;
		}
		finally
		{
			closeInput(in);
		}
	}

	/** Reads a resource of the MIDlet's jar, or null. */
	public static byte[] readResourceBytes(String path)
	{
		return readResource(path, 1024, true);
	}

	/** Decodes one of the app's fixed strings kept encoded (AppPaths.encodedValue*). */
	public static String readResourceBytes(byte[] encoded)
	{
		return decodeXor(encoded);
	}

	/** Decodes bytes stored XOR 0x13 as an ASCII string. */
	public static String decodeXor(byte[] encoded)
	{
		char[] chars = new char[encoded.length];
		for (int i = 0; i < encoded.length; i++)
			chars[i] = (char) ((encoded[i] ^ 0x13) & 0xFF);
		return new String(chars);
	}

	// ---------------------------------------------------------------- connections and files

	public static FileConnection openFileConnection(String path, int mode) throws IOException
	{
		return (FileConnection) Connector.open(path, mode);
	}

	/** Opens a file for writing from its start: it is created, or emptied if it exists. */
	public static FileConnection openFileForWrite(String path) throws IOException
	{
		FileConnection fc = openFileConnection(path, Connector.READ_WRITE);
		try
		{
			if (fc.exists())
				fc.truncate(0L);
			else
				fc.create();
		}
		catch (IOException e)
		{
			closeConnection(fc);
			throw e;
		}
		return fc;
	}

	public static Connection openConnection(String url) throws IOException
	{
		return Connector.open(url);
	}

	public static Connection openConnectionWithTimeouts(String url, int mode, boolean timeouts) throws IOException
	{
		return Connector.open(url, mode, timeouts);
	}

	public static void closeConnection(Connection c)
	{
		if (c == null)
			return;
		try
		{
			c.close();
		}
		catch (IOException e)
		{
		}
	}

	public static void closeInput(InputStream in)
	{
		if (in == null)
			return;
		try
		{
			in.close();
		}
		catch (IOException e)
		{
		}
	}

	public static void closeOutput(OutputStream out)
	{
		if (out == null)
			return;
		try
		{
			out.close();
		}
		catch (IOException e)
		{
		}
	}

	public static void closeReader(Reader reader)
	{
		if (reader == null)
			return;
		try
		{
			reader.close();
		}
		catch (IOException e)
		{
		}
	}

	public static boolean fileExists(String path) throws IOException
	{
		FileConnection fc = null;
		try
		{
			fc = openFileConnection(path, Connector.READ);
			return fc.exists();
		}
		finally
		{
			closeConnection(fc);
		}
	}

	/** Deletes a file or empty directory. @return true if it is gone */
	public static boolean deleteFile(String path)
	{
		FileConnection fc = null;
		try
		{
			fc = openFileConnection(path, Connector.READ_WRITE);
			if (fc.exists())
				fc.delete();
			return true;
		}
		catch (Throwable t)
		{
			logEntry(0L, new Object[] { "delete failed", path, t });
			return false;
		}
		finally
		{
			closeConnection(fc);
		}
	}

	/** Makes a directory (path ending in '/') unless it exists. @return true if it exists */
	public static boolean mkdir(String path)
	{
		FileConnection fc = null;
		try
		{
			fc = openFileConnection(path, Connector.READ_WRITE);
			if (!fc.exists())
				fc.mkdir();
			return true;
		}
		catch (Throwable t)
		{
			logEntry(0L, new Object[] { "mkdir failed", path, t });
			return false;
		}
		finally
		{
			closeConnection(fc);
		}
	}

	/** Creates an empty file unless it exists. @return true if it exists */
	public static boolean ensureFile(String path)
	{
		FileConnection fc = null;
		try
		{
			fc = openFileConnection(path, Connector.READ_WRITE);
			if (!fc.exists())
				fc.create();
			return true;
		}
		catch (Throwable t)
		{
			logEntry(0L, new Object[] { "create failed", path, t });
			return false;
		}
		finally
		{
			closeConnection(fc);
		}
	}

	/** Creates the directory (path ending in '/') or the empty file unless it exists. */
	public static boolean ensureFileOrDir(String path)
	{
		if (path.endsWith("/"))
			return mkdir(path);
		return ensureFile(path);
	}

	/**
	 * Creates the (empty) file anew, so that its modification time is now; a
	 * file with content (a stored photo) is kept as it is. @return true if done
	 */
	public static boolean ensureFreshFile(String path)
	{
		FileConnection fc = null;
		try
		{
			fc = openFileConnection(path, Connector.READ_WRITE);
			if (fc.exists() && fc.fileSize() > 0)
				return true;
			if (fc.exists())
				fc.delete();
			fc.create();
			return true;
		}
		catch (Throwable t)
		{
			logEntry(0L, new Object[] { "create failed", path, t });
			return false;
		}
		finally
		{
			closeConnection(fc);
		}
	}

	/** The size of a file, or -1 if it does not exist or cannot be read. */
	public static long getFileSize(String path)
	{
		FileConnection fc = null;
		try
		{
			fc = openFileConnection(path, Connector.READ);
			return fc.exists() ? fc.fileSize() : -1L;
		}
		catch (Throwable t)
		{
			logEntry(0L, new Object[] { "size failed", path, t });
			return -1L;
		}
		finally
		{
			closeConnection(fc);
		}
	}

	/** The size of a file, or 0 if it does not exist or cannot be read; failures are not logged. */
	public static long getFileSizeQuiet(String path)
	{
		FileConnection fc = null;
		try
		{
			fc = openFileConnection(path, Connector.READ);
			return fc.exists() ? fc.fileSize() : 0L;
		}
		catch (Throwable t)
		{
			return 0L;
		}
		finally
		{
			closeConnection(fc);
		}
	}

	/** The modification time of a file, or 0 if it does not exist or it is unknown. */
	public static long getFileLastModified(String path)
	{
		FileConnection fc = null;
		try
		{
			fc = openFileConnection(path, Connector.READ);
			return fc.exists() ? fc.lastModified() : 0L;
		}
		catch (Throwable t)
		{
			logEntry(0L, new Object[] { "time failed", path, t });
			return 0L;
		}
		finally
		{
			closeConnection(fc);
		}
	}

	/**
	 * Lists the files of a directory that match a pattern ('*' wildcards).
	 * @return the file names, or null if the directory does not exist or cannot be listed
	 */
	public static Vector listFiles(String dir, String pattern)
	{
		FileConnection fc = null;
		try
		{
			fc = openFileConnection(dir, Connector.READ);
			if (!fc.exists())
				return null;
			Vector names = new Vector();
			Enumeration e = fc.list(pattern, true);
			while (e.hasMoreElements())
				names.addElement(e.nextElement());
			return names;
		}
		catch (Throwable t)
		{
			logEntry(0L, new Object[] { "list failed", dir, pattern, t });
			return null;
		}
		finally
		{
			closeConnection(fc);
		}
	}

	/** The name of the first file in dir that matches pattern, or null. */
	public static String findFirstFile(String dir, String pattern)
	{
		Vector names = listFiles(dir, pattern);
		if (names == null || names.isEmpty())
			return null;
		return (String) names.elementAt(0);
	}

	/**
	 * Finds the file of the latest version among prefix + version + suffix files (dots of the version
	 * may be written as '_').
	 * @param pattern the file pattern, to list the directory when files is null
	 * @param lowerBound if not null, versions below it are skipped
	 * @param upperBound if not null, versions above it are skipped
	 * @param files the file names to choose from, or null to list the directory
	 * @return the file name, or null if none fits
	 */
	public static String findLatestFile(String dir, String prefix, String suffix, String pattern,
			String lowerBound, String upperBound, Vector files)
	{
		if (files == null)
			files = listFiles(dir, pattern);
		if (files == null)
			return null;
		String best = null;
		String bestVersion = null;
		for (int i = 0; i < files.size(); i++)
		{
			String name = (String) files.elementAt(i);
			if (!name.startsWith(prefix) || !name.endsWith(suffix)
					|| name.length() <= prefix.length() + suffix.length())
				continue;
			String version = name.substring(prefix.length(), name.length() - suffix.length()).replace('_', '.');
			try
			{
				if (lowerBound != null && compareVersions(version, lowerBound) < 0)
					continue;
				if (upperBound != null && compareVersions(version, upperBound) > 0)
					continue;
				if (bestVersion == null || compareVersions(version, bestVersion) > 0)
				{
					best = name;
					bestVersion = version;
				}
			}
			catch (NumberFormatException e)
			{
				logEntry(0L, new Object[] { "bad version", name });
			}
		}
		return best;
	}

	/** Deletes the files of dir that match pattern. */
	public static void deleteMatchingFiles(String dir, String pattern)
	{
		deleteMatchingFilesExcept(dir, pattern, null);
	}

	/** Deletes the files of dir that match pattern, except the one named keep. */
	public static void deleteMatchingFilesExceptName(String dir, String pattern, String keep)
	{
		Vector kept = new Vector(1);
		kept.addElement(keep);
		deleteMatchingFilesExcept(dir, pattern, kept);
	}

	/** Deletes the files of dir that match pattern, except those named in keep (may be null). */
	public static void deleteMatchingFilesExcept(String dir, String pattern, Vector keep)
	{
		Vector names = listFiles(dir, pattern);
		if (names == null)
			return;
		for (int i = 0; i < names.size(); i++)
		{
			String name = (String) names.elementAt(i);
			if (keep == null || !keep.contains(name))
				deleteFile(dir + name);
		}
	}

	/**
	 * Deletes a directory.
	 * @param recursive true to delete its files and subdirectories first
	 * @return true if it is gone
	 */
	public static boolean deleteDirectory(String dir, boolean recursive)
	{
		FileConnection fc = null;
		try
		{
			fc = openFileConnection(dir, Connector.READ_WRITE);
			if (!fc.exists())
				return true;
			if (recursive)
			{
				Enumeration e = fc.list("*", true);
				while (e.hasMoreElements())
				{
					String name = (String) e.nextElement();
					if (name.endsWith("/"))
					{
						if (!deleteDirectory(dir + name, true))
							return false;
					}
					else if (!deleteFile(dir + name))
					{
						return false;
					}
				}
			}
			fc.delete();
			return true;
		}
		catch (Throwable t)
		{
			logEntry(0L, new Object[] { "rmdir failed", dir, t });
			return false;
		}
		finally
		{
			closeConnection(fc);
		}
	}

	/**
	 * Copies a file, from an offset of the source on, over the destination.
	 * @return true if done
	 */
	public static boolean copyFile(String srcPath, String destPath, int srcOffset)
	{
		FileConnection src = null;
		FileConnection dest = null;
		InputStream in = null;
		OutputStream out = null;
		try
		{
			src = openFileConnection(srcPath, Connector.READ);
			dest = openFileForWrite(destPath);
			in = src.openInputStream();
			skipFully(in, srcOffset);
			out = dest.openOutputStream();
			copyStream(in, out, -1);
			out.flush();
			return true;
		}
		catch (Throwable t)
		{
			logEntry(0L, new Object[] { "copy failed", srcPath, destPath, t });
			return false;
		}
		finally
		{
			closeInput(in);
			closeOutput(out);
			closeConnection(src);
			closeConnection(dest);
		}
	}

	/**
	 * Writes the whole content of src into dest at the given offset of dest.
	 * @return the number of bytes copied
	 */
	public static int copyFileData(FileConnection src, FileConnection dest, int destOffset) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = src.openInputStream();
			out = dest.openOutputStream(destOffset);
			int copied = copyStream(in, out, -1);
			out.flush();
			return copied;
		}
		finally
		{
			closeInput(in);
			closeOutput(out);
		}
	}

	/**
	 * Appends a range of src to the end of dest.
	 * @param length the number of bytes, or -1 for all up to the end of src
	 * @param srcOffset where the range starts in src
	 * @return the number of bytes copied
	 */
	public static int copyFileRange(FileConnection src, FileConnection dest, int length, int srcOffset)
			throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = src.openInputStream();
			skipFully(in, srcOffset);
			out = dest.openOutputStream(dest.fileSize());
			int copied = copyStream(in, out, length);
			out.flush();
			return copied;
		}
		finally
		{
			closeInput(in);
			closeOutput(out);
		}
	}

	private static int copyStream(InputStream in, OutputStream out, int length) throws IOException
	{
		byte[] buf = new byte[2048];
		int copied = 0;
		while (length < 0 || copied < length)
		{
			int want = length < 0 ? buf.length : Math.min(buf.length, length - copied);
			int n = in.read(buf, 0, want);
			if (n < 0)
				break;
			out.write(buf, 0, n);
			copied += n;
		}
		return copied;
	}

	/** Reads a whole file; null (logged) if it cannot be read. */
	public static byte[] readFileBytes(String path)
	{
		try
		{
			return readWholeFile(path);
		}
		catch (Throwable t)
		{
			logEntry(0L, new Object[] { "read failed", path, t });
			return null;
		}
	}

	/** Reads a whole file; an empty array if it cannot be read. */
	public static byte[] readFileBytesQuietly(String path)
	{
		try
		{
			return readWholeFile(path);
		}
		catch (Throwable t)
		{
			return new byte[0];
		}
	}

	private static byte[] readWholeFile(String path) throws IOException
	{
		FileConnection fc = null;
		InputStream in = null;
		try
		{
			fc = openFileConnection(path, Connector.READ);
			byte[] data = new byte[(int) fc.fileSize()];
			in = fc.openInputStream();
			if (readInto(in, data) != data.length)
				throw new EOFException(path);
			return data;
		}
		finally
		{
			closeInput(in);
			closeConnection(fc);
		}
	}

	/** The last segment of a path or URL, unescaped. */
	public static String getFileName(String path)
	{
		return resolvePath(path.substring(path.lastIndexOf('/') + 1));
	}

	/** Replaces the chars that file names cannot hold. */
	public static String sanitizeFileName(String name)
	{
		StringBuffer sb = new StringBuffer(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (c < ' ' || "\\/:*?\"<>|".indexOf(c) >= 0)
				c = '_';
			sb.append(c);
		}
		return sb.toString();
	}

	/** Replaces slashes, so that an id can be a file name. */
	public static String sanitizeSlashes(String id)
	{
		return id.replace('/', '_').replace('\\', '_');
	}

	/** Unescapes a file URL (%XX as UTF-8), for APIs that take a plain path. */
	public static String resolvePath(String url)
	{
		if (url.indexOf('%') < 0)
			return url;
		ByteArrayOutputStream out = new ByteArrayOutputStream(url.length());
		for (int i = 0; i < url.length(); i++)
		{
			char c = url.charAt(i);
			int hi, lo;
			if (c == '%' && i + 2 < url.length() && (hi = hexValue(url.charAt(i + 1))) >= 0
					&& (lo = hexValue(url.charAt(i + 2))) >= 0)
			{
				out.write((hi << 4) | lo);
				i += 2;
			}
			else
			{
				byte[] b = encodeUtf8(String.valueOf(c), false);
				out.write(b, 0, b.length);
			}
		}
		byte[] bytes = out.toByteArray();
		return decodeUtf8Range(bytes, 0, bytes.length, false);
	}

	private static int hexValue(char c)
	{
		if (c >= '0' && c <= '9')
			return c - '0';
		if (c >= 'a' && c <= 'f')
			return c - 'a' + 10;
		if (c >= 'A' && c <= 'F')
			return c - 'A' + 10;
		return -1;
	}

	/**
	 * Escapes a file path or URL as JSR-75 wants it: spaces, non-ASCII and other chars that URLs
	 * cannot hold become %XX of their UTF-8 bytes. '%' is kept, so an escaped URL stays the same.
	 */
	public static String toEscapedUrl(String path)
	{
		StringBuffer sb = null;
		for (int i = 0; i < path.length(); i++)
		{
			char c = path.charAt(i);
			boolean escape = c <= ' ' || c >= 0x7F || "\"<>#{}|\\^[]`".indexOf(c) >= 0;
			if (escape && sb == null)
			{
				sb = new StringBuffer(path.length() + 16);
				sb.append(path.substring(0, i));
			}
			if (sb == null)
				continue;
			if (!escape)
			{
				sb.append(c);
				continue;
			}
			int end = i + 1;
			if (c >= '\uD800' && c <= '\uDBFF' && end < path.length())
				end++;
			byte[] b = encodeUtf8(path.substring(i, end), false);
			for (int k = 0; k < b.length; k++)
				sb.append('%').append(HEX_UPPER.charAt((b[k] >> 4) & 0xF)).append(HEX_UPPER.charAt(b[k] & 0xF));
			i = end - 1;
		}
		return sb == null ? path : sb.toString();
	}

	// ---------------------------------------------------------------- streams

	/**
	 * Skips exactly n bytes.
	 * @throws EOFException if the stream ends first or fails (with the failure as message)
	 */
	public static void skipFully(InputStream in, long n) throws EOFException
	{
		try
		{
			while (n > 0L)
			{
				long skipped = in.skip(n);
				if (skipped <= 0L)
				{
					if (in.read() < 0)
						throw new EOFException();
					skipped = 1L;
				}
				n -= skipped;
			}
		}
		catch (EOFException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw new EOFException(e.toString());
		}
	}

	/**
	 * Reads until buf is full, the stream ends or fails.
	 * @return the number of bytes read: less than buf.length if the data ran out
	 */
	public static int readInto(InputStream in, byte[] buf)
	{
		return readIntoRange(in, buf, 0, buf.length);
	}

	/**
	 * Reads len bytes into buf at off, or less if the stream ends or fails.
	 * @return the number of bytes read
	 */
	public static int readIntoRange(InputStream in, byte[] buf, int off, int len)
	{
		int total = 0;
		try
		{
			while (total < len)
			{
				int n = in.read(buf, off + total, len - total);
				if (n < 0)
					break;
				total += n;
			}
		}
		catch (IOException e)
		{
			// the short count tells the caller
		}
		return total;
	}

	/**
	 * Reads a line of an HTTP head, without its CR LF; "" for an empty line or at the end.
	 * @throws RuntimeException with the IOException's text if the stream fails
	 */
	public static String readLine(InputStream in)
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			int c;
			while ((c = in.read()) >= 0 && c != '\n')
			{
				if (c != '\r')
					sb.append((char) c);
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.toString());
		}
		return sb.toString();
	}

	/**
	 * Reads the zlib header at the start of a deflate stream.
	 * @return the window size in bytes that the header gives; if there is no zlib header (raw deflate)
	 * the stream is reset to its start and 32768 is returned
	 */
	public static int readDeflateWindowSize(ResettableInputStream in)
	{
		in.mark(2);
		int cmf = in.read();
		int flg = in.read();
		if (cmf >= 0 && flg >= 0 && (cmf & 0x0F) == 8 && (cmf >> 4) <= 7 && ((cmf << 8) | flg) % 31 == 0)
			return 1 << ((cmf >> 4) + 8);
		in.reset();
		return 32768;
	}

	/** Reads a string written by writeNullableUTF. */
	public static String readNullableUTF(DataInputStream in) throws IOException
	{
		if (!in.readBoolean())
			return null;
		return in.readUTF();
	}

	/** Writes a flag and, if s is not null, s as UTF. */
	public static void writeNullableUTF(String s, DataOutputStream out) throws IOException
	{
		out.writeBoolean(s != null);
		if (s != null)
			out.writeUTF(s);
	}

	public static String readString(DataInputStream in) throws IOException
	{
		return readNullableUTF(in);
	}

	public static void writeString(String s, DataOutputStream out) throws IOException
	{
		writeNullableUTF(s, out);
	}

	// ---------------------------------------------------------------- bytes

	/** Big-endian unsigned 16 bits at off. */
	public static int readShort(byte[] b, int off)
	{
		return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
	}

	/** Big-endian 32 bits at off. */
	public static int readInt(byte[] b, int off)
	{
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	/** Big-endian 64 bits at off. */
	public static long readLong(byte[] b, int off)
	{
		return ((long) readInt(b, off) << 32) | (readInt(b, off + 4) & 0xFFFFFFFFL);
	}

	/** Writes value big-endian at off. */
	public static void writeInt(byte[] b, int value, int off)
	{
		b[off] = (byte) (value >> 24);
		b[off + 1] = (byte) (value >> 16);
		b[off + 2] = (byte) (value >> 8);
		b[off + 3] = (byte) value;
	}

	/** Writes value big-endian at off. */
	public static void writeLong(byte[] b, long value, int off)
	{
		writeInt(b, (int) (value >> 32), off);
		writeInt(b, (int) value, off + 4);
	}

	public static boolean bytesDiffer(byte[] a, byte[] b)
	{
		if (a == b)
			return false;
		if (a == null || b == null || a.length != b.length)
			return true;
		for (int i = 0; i < a.length; i++)
		{
			if (a[i] != b[i])
				return true;
		}
		return false;
	}

	/** True unless the first n bytes of a and b are the same. */
	public static boolean prefixDiffers(byte[] a, byte[] b, int n)
	{
		if (a == null || b == null || a.length < n || b.length < n)
			return true;
		for (int i = 0; i < n; i++)
		{
			if (a[i] != b[i])
				return true;
		}
		return false;
	}

	public static byte[] concatBytes(byte[] a, byte[] b)
	{
		if (a == null)
			return b;
		if (b == null)
			return a;
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** Removes the padding of a decrypted message: its last byte tells how many bytes were added. */
	public static byte[] unpadBlock(byte[] b)
	{
		int pad = b.length == 0 ? 0 : b[b.length - 1] & 0xFF;
		if (pad == 0 || pad > b.length)
			return b;
		byte[] r = new byte[b.length - pad];
		System.arraycopy(b, 0, r, 0, r.length);
		return r;
	}

	public static String toHexString(byte[] b, boolean upperCase)
	{
		String digits = upperCase ? HEX_UPPER : HEX_LOWER;
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++)
			sb.append(digits.charAt((b[i] >> 4) & 0xF)).append(digits.charAt(b[i] & 0xF));
		return sb.toString();
	}

	/** Finishes the digest and gives its hash as base64, the form of the server's "filehash". */
	public static String digestToString(Digest3 digest)
	{
		byte[] hash = new byte[digest.getDigestSize()];
		digest.doFinal(hash, 0);
		return new String(Base64Codec.encode(hash));
	}

	/** Bytes as text for a log: printable ASCII as is, other bytes as \xNN. */
	public static String toEscapedHex(byte[] b)
	{
		if (b == null)
			return null;
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++)
		{
			int c = b[i] & 0xFF;
			if (c >= 0x20 && c < 0x7F && c != '\\')
				sb.append((char) c);
			else
				sb.append("\\x").append(HEX_LOWER.charAt(c >> 4)).append(HEX_LOWER.charAt(c & 0xF));
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- text encodings

	/**
	 * Encodes a string as UTF-8; surrogate pairs become their 4-byte sequence.
	 * @param emoji true if the text may hold private markers (the app's form of code points above
	 * U+FFFF, see emojiToString): each becomes the 4-byte sequence of its code point
	 */
	public static byte[] encodeUtf8(String s, boolean emoji)
	{
		if (s == null) return null; // callers test the result for null (no id, no IMEI)
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() + 8);
		int length = s.length();
		for (int i = 0; i < length; i++)
		{
			int cp;
			int marker = emoji ? isPrivateMarkerAt(s, i) : 0;
			if (marker > 0)
			{
				cp = decodeEmojiAt(s, i);
				i += marker - 1;
			}
			else
			{
				cp = codePointAt(s, i);
				if (cp > 0xFFFF)
					i++;
			}
			if (cp < 0x80)
			{
				out.write(cp);
			}
			else if (cp < 0x800)
			{
				out.write(0xC0 | (cp >> 6));
				out.write(0x80 | (cp & 0x3F));
			}
			else if (cp < 0x10000)
			{
				out.write(0xE0 | (cp >> 12));
				out.write(0x80 | ((cp >> 6) & 0x3F));
				out.write(0x80 | (cp & 0x3F));
			}
			else
			{
				out.write(0xF0 | (cp >> 18));
				out.write(0x80 | ((cp >> 12) & 0x3F));
				out.write(0x80 | ((cp >> 6) & 0x3F));
				out.write(0x80 | (cp & 0x3F));
			}
		}
		return out.toByteArray();
	}

	/** Decodes UTF-8. @param emoji true to give code points above U+FFFF as private markers */
	public static String decodeUtf8(byte[] b, boolean emoji)
	{
		return decodeUtf8Range(b, 0, b.length, emoji);
	}

	/** The URL-escaped bytes that UrlCodec gives, as a string. */
	public static String normalize(byte[] b, boolean emoji)
	{
		if (b == null)
			return null;
		return decodeUtf8Range(b, 0, b.length, emoji);
	}

	/**
	 * Decodes len bytes of UTF-8 at off; malformed sequences become U+FFFD.
	 * @param emoji true to give code points above U+FFFF as private markers, else as surrogate pairs
	 */
	public static String decodeUtf8Range(byte[] b, int off, int len, boolean emoji)
	{
		StringBuffer sb = new StringBuffer(len);
		int end = off + len;
		int i = off;
		while (i < end)
		{
			int c = b[i++] & 0xFF;
			if (c < 0x80)
			{
				sb.append((char) c);
				continue;
			}
			int need;
			int cp;
			if (c >= 0xC2 && c <= 0xDF)
			{
				need = 1;
				cp = c & 0x1F;
			}
			else if (c >= 0xE0 && c <= 0xEF)
			{
				need = 2;
				cp = c & 0x0F;
			}
			else if (c >= 0xF0 && c <= 0xF4)
			{
				need = 3;
				cp = c & 0x07;
			}
			else
			{
				sb.append('\uFFFD');
				continue;
			}
			int got = 0;
			while (got < need && i < end && (b[i] & 0xC0) == 0x80)
			{
				cp = (cp << 6) | (b[i++] & 0x3F);
				got++;
			}
			if (got < need || cp > 0x10FFFF)
				sb.append('\uFFFD');
			else if (cp > 0xFFFF)
				sb.append(emoji ? emojiToString(cp) : codePointToString(cp));
			else
				sb.append((char) cp);
		}
		return sb.toString();
	}

	/** Decodes base64. @param urlSafe true to take the URL-safe alphabet ('-', '_', no padding) too */
	public static byte[] decodeBase64(String s, boolean urlSafe)
	{
		if (urlSafe)
		{
			s = s.replace('-', '+').replace('_', '/');
			StringBuffer sb = new StringBuffer(s);
			while (sb.length() % 4 != 0)
				sb.append('=');
			s = sb.toString();
		}
		return Base64Codec.decode(s);
	}

	// ---------------------------------------------------------------- code points and emoji

	/** The code point at i, joining a surrogate pair. */
	public static int codePointAt(String s, int i)
	{
		char c = s.charAt(i);
		if (c >= '\uD800' && c <= '\uDBFF' && i + 1 < s.length())
		{
			char d = s.charAt(i + 1);
			if (d >= '\uDC00' && d <= '\uDFFF')
				return ((c - 0xD800) << 10) + (d - 0xDC00) + 0x10000;
		}
		return c;
	}

	/** The code point at i: of a private marker, of a surrogate pair, or the char. */
	public static int codePointOrEmojiAt(String s, int i)
	{
		if (isPrivateMarkerAt(s, i) > 0)
			return decodeEmojiAt(s, i);
		return codePointAt(s, i);
	}

	/** A code point as UTF-16: a surrogate pair above U+FFFF. */
	public static String codePointToString(int cp)
	{
		if (cp <= 0xFFFF)
			return String.valueOf((char) cp);
		int v = cp - 0x10000;
		return new String(new char[] { (char) (0xD800 + (v >> 10)), (char) (0xDC00 + (v & 0x3FF)) });
	}

	/** A code point in the app's text form: a private marker above U+FFFF. */
	public static String emojiToString(int cp)
	{
		if (cp <= 0xFFFF)
			return String.valueOf((char) cp);
		int v = cp - 0x10000;
		return new String(new char[] { PRIVATE_MARKER, (char) (MARKER_HIGH_BASE + (v >> 10)),
				(char) (MARKER_LOW_BASE + (v & 0x3FF)) });
	}

	/** The length of the private marker that starts at i, or 0 if none does. */
	public static int isPrivateMarkerAt(String s, int i)
	{
		if (i < 0 || i + MARKER_LENGTH > s.length() || s.charAt(i) != PRIVATE_MARKER)
			return 0;
		char hi = s.charAt(i + 1);
		char lo = s.charAt(i + 2);
		if (hi < MARKER_HIGH_BASE || hi >= MARKER_HIGH_BASE + 0x400 || lo < MARKER_LOW_BASE
				|| lo >= MARKER_LOW_BASE + 0x400)
			return 0;
		return MARKER_LENGTH;
	}

	/**
	 * For a break position inside a private marker: the number of chars from the marker's start up to
	 * and including index (stepping back that many less one gets to the start); 0 if index is not
	 * inside one.
	 */
	public static int isPrivateMarkerAtIndex(String s, int index)
	{
		for (int back = 1; back < MARKER_LENGTH; back++)
		{
			if (isPrivateMarkerAt(s, index - back) > 0)
				return back + 1;
		}
		return 0;
	}

	/** The code point of the private marker at i, or the code point there if there is none. */
	public static int decodeEmojiAt(String s, int i)
	{
		if (isPrivateMarkerAt(s, i) == 0)
			return codePointAt(s, i);
		return 0x10000 + ((s.charAt(i + 1) - MARKER_HIGH_BASE) << 10) + (s.charAt(i + 2) - MARKER_LOW_BASE);
	}

	/** True for the app's emoji glyph chars (PUA U+E001 to U+EE00, drawn from the glyph blocks). */
	public static boolean isEmojiPua(char c)
	{
		return c >= '\uE001' && c <= '\uEE00';
	}

	/** True for the original (SoftBank) emoji set in the PUA. */
	public static boolean isEmojiPuaPrimary(char c)
	{
		return (c >= '\uE001' && c <= '\uE05A') || (c >= '\uE101' && c <= '\uE15A')
				|| (c >= '\uE201' && c <= '\uE253') || (c >= '\uE301' && c <= '\uE34D')
				|| (c >= '\uE401' && c <= '\uE44C') || (c >= '\uE501' && c <= '\uE53E');
	}

	/** True for code points that modify the emoji before them: variation selectors, ZWJ, skin tones, tags. */
	public static boolean isEmojiExtension(int cp)
	{
		return cp == 0xFE0E || cp == 0xFE0F || cp == 0x200D || (cp >= 0x1F3FB && cp <= 0x1F3FF)
				|| (cp >= 0xE0020 && cp <= 0xE007F);
	}

	/** True for the regional indicator letters that make flags. */
	public static boolean isRegionalIndicator(int cp)
	{
		return cp >= 0x1F1E6 && cp <= 0x1F1FF;
	}

	/** The letter A to Z of a regional indicator. */
	public static char regionalIndicatorToLetter(int cp)
	{
		return (char) ('A' + (cp - 0x1F1E6));
	}

	/** True for code points that join the char before them, where a line must not break. */
	public static boolean isCombiningCodePoint(int cp)
	{
		return (cp >= 0x0300 && cp <= 0x036F) || (cp >= 0x0483 && cp <= 0x0489)
				|| (cp >= 0x0591 && cp <= 0x05BD) || (cp >= 0x064B && cp <= 0x065F) || cp == 0x0670
				|| (cp >= 0x1AB0 && cp <= 0x1AFF) || (cp >= 0x1DC0 && cp <= 0x1DFF)
				|| cp == 0x200C || cp == 0x200D || (cp >= 0x20D0 && cp <= 0x20FF)
				|| (cp >= 0xFE00 && cp <= 0xFE0F) || (cp >= 0xFE20 && cp <= 0xFE2F)
				|| (cp >= 0x1F3FB && cp <= 0x1F3FF) || (cp >= 0xE0020 && cp <= 0xE007F)
				|| (cp >= 0xE0100 && cp <= 0xE01EF);
	}

	// ---------------------------------------------------------------- strings

	/** Joins names with the list separator of the UI language, each closed by a direction mark. */
	public static String joinWithBidiMarks(Vector names)
	{
		boolean rtl = DeviceInfo2.isRtlLanguage();
		char mark = rtl ? '\u200F' : '\u200E';
		String separator = rtl ? AppConstants.arabicListSeparator : AppConstants.listSeparator;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < names.size(); i++)
		{
			if (i > 0)
				sb.append(separator);
			sb.append(names.elementAt(i)).append(mark);
		}
		return sb.toString();
	}

	/** True if a word of text starts with query, ignoring case. */
	public static boolean matchesWordPrefix(String text, String query)
	{
		if (text == null)
			return false;
		if (query == null || query.length() == 0)
			return true;
		String t = text.toLowerCase();
		String q = query.toLowerCase();
		int from = 0;
		while ((from = t.indexOf(q, from)) >= 0)
		{
			if (from == 0 || isWordSeparator(t.charAt(from - 1)))
				return true;
			from++;
		}
		return false;
	}

	private static boolean isWordSeparator(char c)
	{
		return c == ' ' || c == '\t' || c == '\n' || c == '-' || c == '_' || c == '.' || c == ','
				|| c == '(' || c == ')' || c == '\'' || c == '"' || c == '/' || c == '\u200E' || c == '\u200F';
	}

	/** The digits of a phone number, with a leading '+' kept. */
	public static String extractPhoneDigits(String number)
	{
		StringBuffer sb = new StringBuffer(number.length());
		for (int i = 0; i < number.length(); i++)
		{
			char c = number.charAt(i);
			if ((c >= '0' && c <= '9') || (c == '+' && sb.length() == 0))
				sb.append(c);
		}
		return sb.toString();
	}

	/** A phone number in its international form, "+cc number". */
	public static String computeKey(int countryCode, String phoneNumber)
	{
		return new StringBuffer().append('+').append(countryCode).append(' ').append(phoneNumber).toString();
	}

	public static int parseIntSafe(String s, int defaultValue)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (Throwable t)
		{
			return defaultValue;
		}
	}

	/** The value of name in "a=1&b=2" (a leading '?' is skipped), %XX unescaped; null if absent. */
	public static String getQueryParam(String name, String query)
	{
		if (query == null)
			return null;
		int start = query.startsWith("?") ? 1 : 0;
		int length = query.length();
		while (start < length)
		{
			int end = query.indexOf('&', start);
			if (end < 0)
				end = length;
			int eq = query.indexOf('=', start);
			if (eq >= 0 && eq < end && query.substring(start, eq).trim().equals(name))
				return resolvePath(query.substring(eq + 1, end).trim());
			start = end + 1;
		}
		return null;
	}

	/**
	 * Compares dotted versions ("2.12.61") part by part as numbers; missing parts count as 0.
	 * @return negative, 0 or positive as a is older than, the same as or newer than b
	 */
	public static int compareVersions(String a, String b)
	{
		int ia = 0;
		int ib = 0;
		while (ia < a.length() || ib < b.length())
		{
			int ea = a.indexOf('.', ia);
			if (ea < 0)
				ea = a.length();
			int eb = b.indexOf('.', ib);
			if (eb < 0)
				eb = b.length();
			int va = ia < a.length() ? Integer.parseInt(a.substring(ia, ea).trim()) : 0;
			int vb = ib < b.length() ? Integer.parseInt(b.substring(ib, eb).trim()) : 0;
			if (va != vb)
				return va < vb ? -1 : 1;
			ia = Math.max(ea + 1, ia);
			ib = Math.max(eb + 1, ib);
		}
		return 0;
	}

	public static String internString(String s)
	{
		return s == null ? null : s.intern();
	}

	public static boolean stringsDiffer(String a, String b)
	{
		return a == null ? b != null : !a.equals(b);
	}

	public static boolean textEquals(String a, String b)
	{
		return !stringsDiffer(a, b);
	}

	public static boolean notEquals(Object a, Object b)
	{
		return a == null ? b != null : !a.equals(b);
	}

	// ---------------------------------------------------------------- masking for logs

	/** A jid (or other id) for a log: all but the last 4 chars before '@' become '*'. */
	public static String maskJid(String jid)
	{
		if (jid == null)
			return null;
		int end = jid.indexOf('@');
		if (end < 0)
			end = jid.length();
		int keepFrom = Math.max(0, end - 4);
		return stars(keepFrom) + jid.substring(keepFrom);
	}

	/** A number or hash for a log: the first 4 chars are kept, the rest before any '@' becomes '*'. */
	public static String maskNumberTail(String s)
	{
		if (s == null)
			return null;
		int end = s.indexOf('@');
		if (end < 0)
			end = s.length();
		int keep = Math.min(4, end);
		return s.substring(0, keep) + stars(end - keep) + s.substring(end);
	}

	/** A URL or path for a log: its last segment becomes '*'. */
	public static String maskLastSegment(String s)
	{
		if (s == null)
			return null;
		int start = s.lastIndexOf('/') + 1;
		return s.substring(0, start) + stars(s.length() - start);
	}

	private static String stars(int n)
	{
		StringBuffer sb = new StringBuffer(n);
		for (int i = 0; i < n; i++)
			sb.append('*');
		return sb.toString();
	}

	// ---------------------------------------------------------------- misc

	public static boolean isValidIndex(Vector v, int index)
	{
		return v != null && index >= 0 && index < v.size();
	}

	public static void addAllElements(Vector target, Vector source)
	{
		for (int i = 0; i < source.size(); i++)
			target.addElement(source.elementAt(i));
	}

	public static boolean classExists(String name)
	{
		try
		{
			Class.forName(name);
			return true;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	/** True on an Asha platform phone whose Java runtime is older than Asha 1.2. */
	public static boolean isNokiaLegacyPlatform()
	{
		return !PlatformDetector.isAshaRuntime();
	}

	/** Sleeps; an interrupt ends the sleep early. */
	public static void sleepMs(long ms)
	{
		if (ms <= 0L)
			return;
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	public static void sleep(long ms)
	{
		sleepMs(ms);
	}
}
