/*
 * Per-type message callbacks, one for each content kind (text, image, audio, video, vcard,
 * location, system and document), each receiving the Message.
 */
package unnamed;

public interface MessageEventListener {

    void onTextMessage(Message message);

    void onImageMessage(Message message);

    void onAudioMessage(Message message);

    void onVideoMessage(Message message);

    void onVcardMessage(Message message);

    void onLocationMessage(Message message);

    void onSystemMessage(Message message);

    void onDocumentMessage(Message message);

}
