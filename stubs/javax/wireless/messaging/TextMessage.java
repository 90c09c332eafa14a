/* Stand-in for JSR-120's javax.wireless.messaging.TextMessage, which MicroEmulator lacks and no registry serves (microemu-jsr-120 is not published): only the members this project calls. */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String text);
}
