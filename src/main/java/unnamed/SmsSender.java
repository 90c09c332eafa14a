package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender extends ConnectionThread {
    private final String address;
    private final String payload;
    private final int sourcePort;
    private final int destPort;
    private final SmsListener listener;

    public SmsSender(String address, String payload, int sourcePort, int destPort, SmsListener listener) {
        this.address = address;
        this.payload = payload;
        this.sourcePort = sourcePort;
        this.destPort = destPort;
        this.listener = listener;
    }

    public final void run() {
        if (sendSms()) {
            if (this.listener != null) {
                listener.onSuccess();
            }
        }
        else if (!this.stopped && this.listener != null) {
            listener.onFailure();
        }
    }

    private boolean sendSms() {
        AppUtils.logEntry(-2097437489036144134L, new Object[0]);
        MessageConnection connection = null;
        boolean completed;
        try {
            String url = "sms://" + this.address;
            if (this.destPort > 0) {
                url += ':' + Integer.toString(this.destPort);
            }
            TextMessage message;
            if (this.sourcePort > 0) {
                // With a source port, the connection is bound to that local port and the
                // destination goes on the message itself; otherwise the connection is opened to
                // the destination.
                connection = (MessageConnection) openConnection("sms://:" + Integer.toString(this.sourcePort));
                message = (TextMessage) connection.newMessage("text", url);
            }
            else {
                connection = (MessageConnection) openConnection(url);
                message = (TextMessage) connection.newMessage("text");
            }
            message.setPayloadText(this.payload);
            AppUtils.logEntry(6103002039515556729L, new Object[0]);
            connection.send(message);
            AppUtils.logEntry(-9163635486078163143L, new Object[0]);
            completed = true;
        }
        catch (InterruptedIOException e) {
            if (!this.stopped) {
                AppUtils.logEntry(4189812679254251948L, new Object[0]);
            }
            completed = false;
        }
        catch (IOException e) {
            if (!this.stopped) {
                AppUtils.logEntry(103225135150682469L, new Object[]{"" + e});
            }
            completed = false;
        }
        catch (SecurityException e) {
            AppUtils.logEntry(-7215617921410030450L, new Object[]{"" + e});
            completed = false;
        }
        finally {
            // A close failure is logged but does not change the returned result.
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (IOException e) {
                    AppUtils.logEntry(4813108723828882651L, new Object[]{"" + e});
                }
            }
        }
        return completed;
    }
}
