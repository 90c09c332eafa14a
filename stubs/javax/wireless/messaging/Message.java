/* Stand-in for JSR-120's javax.wireless.messaging.Message, which MicroEmulator lacks and no registry serves (microemu-jsr-120 is not published): only the members this project calls. */
package javax.wireless.messaging;

public interface Message {

    /** "sms://+number[:port]": where a message goes, or where a received one came from. */
    String getAddress();
}
