/*
 * Asks the file-ui local message service to let the user pick a file and reports the selection to
 * a FileUiListener. connect opens the connection through AppUtils and wraps it in a LocalMessenger
 * that calls back into this object as a LocalService. sendFileSelect then sends a single-selection
 * FileSelect event. The reply reaches onEvent, whose handler reads the status and the file fields,
 * logging each failed read before rethrowing it. Progress, info and cancel notices are forwarded
 * to the listener unchanged.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;

public final class FileUiClient implements LocalService {
    
    private LocalMessageProtocolConnection connection;
    private LocalMessenger messenger;
    private FileUiListener listener;
    
    private String VERSION = "1.0";
    private String url = "localmsg://nokia.file-ui";
    private int maxSize = 500;
    
    public String getName() {
        return "FileUI";
    }
    
    public FileUiClient(FileUiListener l) {
        listener = l;
    }
    
    /**
     * A failed open propagates as the declared IOException and leaves messenger unset, so
     * sendFileSelect then sends nothing.
     */
    public void connect() throws IOException {
        connection = (LocalMessageProtocolConnection) 
            AppUtils.openConnection(url);
        messenger = new LocalMessenger(
            connection, this, VERSION, maxSize);
    }
    
    public short sendFileSelect(String memory, String mediaType, 
                                 String startingUrl) {
        // The id is the clock's milliseconds modulo 255 (0..254) and is returned even when nothing
        // is sent; the reply's id is read but never compared.
        short transId = (short)(System.currentTimeMillis() % 255);
        
        if (messenger != null) {
            try {
                DataEncoder encoder = 
                    new DataEncoder("Conv-BEB");
                encoder.putStart(14, "event");
                encoder.put(13, "name", "FileSelect");
                encoder.put(5, "trans_id", (long)transId);
                encoder.put(10, "memory", memory);
                encoder.put(10, "media_type", mediaType);
                // Requests a single file; the reply parsing below keeps only the last item it
                // reads.
                encoder.put(0, "multiple_selection", false);
                encoder.put(10, "starting_url", startingUrl);
                encoder.putEnd(14, "event");
                
                byte[] data = encoder.getData();
                if (data != null) {
                    messenger.send(data);
                    AppUtils.logEntry(
                        -2274390148545713333L, 
                        new Object[] {
                            "" + memory, 
                            "" + mediaType
                        });
                }
            } catch (IOException e) {
                // Send failures are only logged; the listener is not told, and the caller still
                // receives the id.
                AppUtils.logEntry(0L, 
                    new Object[] {e});
            }
        }
        
        return transId;
    }
    
    public void onEvent(String name, DataDecoder decoder) 
            throws IOException {
        // Matching ignores case, so FILESELECT and FileSelect both reach the handler; other names
        // are ignored.
        String lowerName = name.toLowerCase();
        if (lowerName.equals("fileselect")) {
            try {
                handleFileSelect(decoder);
            } catch (IOException e) {
                listener.onError(e.getMessage());
                // The listener hears the message first, then the exception goes on to the caller
                // of onEvent.
                throw e;
            }
        }
    }
    
    public void onProgress(int pct) {
        listener.onProgress(pct);
    }
    
    public void onInfo(String info) {
        listener.onInfo(info);
    }
    
    public void onCancel() {
        listener.onCancel();
    }
    
    /**
     * Reads trans_id, status, then a list of file blocks. Each failed read outside the item loop
     * is logged with its own id and rethrown.
     */
    private void handleFileSelect(DataDecoder decoder) 
            throws IOException {
        // transaction id is read and ignored
        try {
            decoder.getInteger(5);
        } catch (IOException e) {
            AppUtils.logEntry(
                -7022033489576125236L, 
                new Object[] {e});
            throw e;
        }
        
        String status;
        try {
            status = decoder.getString(10);
        } catch (IOException e) {
            AppUtils.logEntry(
                7490760610859861867L, 
                new Object[] {e});
            throw e;
        }
        
        if (status.toLowerCase().equals("ok")) {
            String filename = null;
            String mediaType = null;
            String displayName = null;
            long dateModified = -1L;
            
            try {
                decoder.getStart(16);
            } catch (IOException e) {
                AppUtils.logEntry(
                    -2150035015776740133L, 
                    new Object[] {e});
                throw e;
            }
            
            boolean finished = false;
            // The loop ends at the first IOException inside an item, which is also how the end of
            // the list is found. getStart(14) is not wrapped, so a normal end is not logged.
            // Fields keep the last values read, even from a partial item: if filename reads but
            // mediaType fails, that filename is still reported.
            while (!finished) {
                try {
                    decoder.getStart(14);
                    
                    try {
                        filename = decoder.getString(10);
                    } catch (IOException e) {
                        AppUtils.logEntry(
                            4552898961106569639L, 
                            new Object[] {e});
                        throw e;
                    }
                    
                    try {
                        mediaType = decoder.getString(11);
                    } catch (IOException e) {
                        AppUtils.logEntry(
                            2885538171662740694L, 
                            new Object[] {e});
                        throw e;
                    }
                    
                    try {
                        displayName = decoder.getString(11);
                    } catch (IOException e) {
                        AppUtils.logEntry(
                            -1061608461224024096L, 
                            new Object[] {e});
                        throw e;
                    }
                    
                    try {
                        // Read only to advance past the value, which is discarded.
                        decoder.getBoolean();
                    } catch (IOException e) {
                        AppUtils.logEntry(
                            -6259864163864471574L, 
                            new Object[] {e});
                        throw e;
                    }
                    
                    try {
                        // Stays -1 when no date was read.
                        dateModified = decoder.getInteger(7);
                    } catch (IOException e) {
                        AppUtils.logEntry(
                            -8953317399554903715L, 
                            new Object[] {e});
                        throw e;
                    }
                    
                    try {
                        decoder.getEnd(14);
                    } catch (IOException e) {
                        AppUtils.logEntry(
                            -3059760794539865654L, 
                            new Object[] {e});
                        throw e;
                    }
                } catch (IOException e) {
                    finished = true;
                }
            }
            
            try {
                decoder.getEnd(16);
            } catch (IOException e) {
                AppUtils.logEntry(
                    1504771983452591443L, 
                    new Object[] {e});
                throw e;
            }
            
            // When no filename was read, the listener gets no call at all, not even onError.
            if (filename != null) {
                listener.onFileSelected(
                    filename, mediaType, displayName, dateModified);
            }
        } else {
            // The comparison above ignores case; any other status text goes to onError as is.
            listener.onError(status);
        }
    }
}
