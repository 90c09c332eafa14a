package unnamed;

import java.util.Vector;

/**
 * Background thread that writes queued LogRecords to the log file in batches. While more than 8192
 * payload bytes are pending, new records are dropped and only counted. After a write returns more
 * than 200000, the file is rotated.
 */
public final class AsyncLogger extends SafeThread {

	/** Queued objects to be flushed. */
	private Vector pending = new Vector();

	/** Indicates whether a flush is pending. */
	private boolean flushRequested = false;

	/**
	 * Sum of the payload lengths of all {@link LogRecord} objects queued for writing.
	 */
	protected int pendingBytes = 0;
	
	/**
	 * Suffix appended to the log rotation message, may be null.
	 */
	private final String tag;
	
	/** Path of the log file to which this writes. */
	private String logPath;
	
	/** Number of dropped log messages on this instance. */
	private long droppedCount = 0;
	
	/** Timestamp of the most recently dropped log message on this instance, or zero if none have been dropped yet. */
	private long droppedSince = 0;

	/** 
	 * Creates an {@link AsyncLogger} writing to the application's log file.
	 * @param tag suffix for the log rotation message
	 */
	public AsyncLogger( String tag) {
		super( "async log thread");
		this.tag = tag;
  		logPath = AppUtils.getWhatsAppDirectory()
			+ AppUtils.getLogPrefix() + "WhatsAppLog.txt"; 
		return;
	}

  	/** Just signal a pending flush request. */
  	final synchronized void requestFlush() {
  		// Only wakes the writer when something is queued. An empty queue leaves flushRequested
  		// unchanged.
  		if (!pending.isEmpty()) {
  			notifyAll();
  			flushRequested = true;
  		}
  	} 
	
	/**
	 * Add the given {@link LogRecord} to a queue for writing it to the log file.
	 * @param rec
	 */
	final synchronized void enqueue ( LogRecord rec) {
		
		/* when too much is pending, the record is dropped and only counted
		 * for reportDropped().
		 */  
		if (pendingBytes > 8192) {
			droppedCount++;
			droppedSince = rec.timestamp;
			return;
		}
		
		pending.addElement( rec);
		pendingBytes += rec.payloadLength();
		/*
		 * If the record requests flushing, or the occupancy is large, 
		 * we get the flusher started on writing the pending log records.
		 */
		if (rec.active || pendingBytes > 1024) {
			notifyAll();
			flushRequested = true;
		}
	}
	
	/**
	 * Waits for pending records and takes a batch of them off the queue.
	 * @param limit all pending records are taken if the first one's encoded size is at most this, else only one
	 * @return a non-empty array of {@link LogRecord} objects
	 */
	private synchronized LogRecord[] takeBatch( int limit) {
		
		while (pending.isEmpty()) {
			// Resets the byte count while idle, so the drop and flush thresholds start from zero
			// once the queue has drained.
			pendingBytes = 0;
			try {
				wait();
			} catch (Exception ex) {
			}
		}
		// Once records exist, waits up to five seconds for a flush request so that small records
		// are written together.
		long now = System.currentTimeMillis( );
		long flushAt = now;
		
		/*
		 *  Wait until a flush is requested or five seconds have passed.
		 */
		while (!flushRequested && Math.abs(now - flushAt) < 5000L) {
			try {
				// Waits at least 1 ms, because wait(0) would block until notified.
				wait( Math.max( flushAt + 5000L - now, 1));
			} catch (Exception ex) {
			}
			now = System.currentTimeMillis( );
		} 
		// Stays true if records are left after this batch, so the next call takes them without
		// another five-second wait.
		flushRequested = true;
		/*
		 * Count the records to take, checking the size of the first one.
		 */
		int ntarg = 0;
		int s = pending.size();
		LogRecord rec;
		// Always looks at element 0. If the first record is larger than limit, the loop breaks on
		// its second pass and the batch holds that one record. Otherwise the whole queue is taken.
		// With limit 512, a 600-byte first record gives a batch of one, and a 100-byte first
		// record gives all s records.
		while ( ntarg < s ) {
		      rec = (LogRecord) pending.elementAt( 0);
		      int recSize = rec.encodedSize();
		      if ( recSize > limit) {
		           if ( ntarg <= 0) {
		            // always take at least one record
		           } else {
		        	   break;
		           }
		      }
		      ntarg++;
		}
		LogRecord[] target = new LogRecord[ntarg];
		
		for (int k = 0; k < target.length; k++) {
			rec = (LogRecord) pending.elementAt(0);
			target[k] = rec;
			pending.removeElementAt( 0);
			pendingBytes -= rec.payloadLength();
		}
		// The request is cleared only when the queue is drained.
		if (pending.isEmpty()) {
			notifyAll();
			flushRequested = false;
		}
		return target;
	}
	
	/** Report dropped log messages, with timestamp of the last one dropped, and with counters and timestamp reset. */ 
	private synchronized void reportDropped() {
		if (droppedCount > 0) {
			AppUtils.logRecord( -6696307570551625618L, new Object[] {
					String.valueOf( droppedCount),
					String.valueOf( TimeFormatter2.formatFullDateTime(droppedSince))
			});
			droppedCount = 0;
			droppedSince = 0;
		}
	}
	
	public final void execute() {
		while (true) {
			/** Byte limit passed to takeBatch. */
			final int LOG_LINEBREAK = 512;
        	
			LogRecord[] targ = takeBatch( LOG_LINEBREAK);

			long written = 
				AppUtils.writeLogFile( logPath, targ);
			// Above 200000, the file is renamed as old and restarted with the startup event, then
			// the rotation is logged with any rename error and the tag.
			if (written > 200000L) {
				String throwableNote = AppUtils.renameAsOld( logPath);
				targ = new LogRecord[] { AppUtils.getStartupEvent()};
				AppUtils.writeLogFile( logPath, targ);
				String s = "rotated log";
				if (throwableNote != null) {
					s += " with error " + throwableNote;
				} 
				if (tag != null)  s += tag;
				AppUtils.logEntry( 0L, new Object[] { s});
			}
			// Runs once per batch, so each report covers the drops since the previous batch.
			reportDropped();
			Thread.yield();
		}

	}


}
