package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A voice note: recorded from the phone's microphone by AudioPlayer (as AmrRecorderScreen does), its file encrypted
 * for the upload as the background does it (EncryptMediaFileTask), its message as the contact's phone reads it
 * (EncryptTask, IncomingMessageCallback.handleAudio), and its file decrypted there with the message's key.
 */
public class VoiceNoteTest {

    @BeforeClass
    public static void phone() {
        PhoneTestSetup.install();
        CryptoUtil.setProvider(CryptoHelper.getInstance()); // as ChatSessionManager does at the start
    }

    @Test(timeout = 30000)
    public void aRecordedVoiceNoteGoesOutAndItsFileReachesTheOtherSideAsRecorded() throws Exception {
        final Object[] handedOver = new Object[2];
        AudioPlayer recorder = new AudioPlayer(new PlayerListener() {
            public void refresh() {
            }

            public void onPlayerState(AudioPlayer player, int state) {
            }

            public void onProgress(AudioPlayer player, long position, long duration) {
            }

            public void onMediaBuffer(String url, long bytesReady, long totalBytes) {
                handedOver[0] = url;
                handedOver[1] = new Long(totalBytes);
            }
        }, 60000L);
        String path = MediaInfo.newFilePath((byte) 2, AppConstants.amrExtension);
        recorder.prepareRecorder();
        recorder.record(path);
        Thread.sleep(500L);
        recorder.stop();
        assertEquals(path, handedOver[0]);
        byte[] note = AppUtils.readFileBytes(path);
        assertEquals(note.length, ((Long) handedOver[1]).longValue());
        assertTrue("half a second of 20 ms AMR frames", note.length > 6 + 20);

        // the message as ChatScreen.sendMedia makes it and MainController.sendOwnMessage hands it to the upload
        Message sent = new Message("4915100000002@" + AppConstants.serverHost, (byte[]) null, null);
        sent.mediaType = 2;
        sent.mimeType = "audio/amr";
        sent.fileName = AppUtils.resolvePath(path);
        sent.mediaSize = note.length;
        MediaInfo picked = new MediaInfo();
        picked.localPath = sent.fileName;
        sent.mediaInfo = picked;
        EncryptedMediaMessage media = new EncryptedMediaMessage(sent, null, true, null, null);
        MainController.getInstance().setOnline(true); // online, a file still being written is waited for
        try {
            assertTrue(new EncryptMediaFileTask(media).runTask());
        } finally {
            MainController.getInstance().setOnline(false);
        }

        // uploaded: the message goes out with the file's URL and key (MainController.onDownloadComplete)
        sent.mediaUrl = "https://mmg.whatsapp.net/d/voice-note";
        sent.mediaKey = new String(Base64Codec.encode(MediaTaskRunner.getMediaKey(sent.key.id)));
        Info audio = Packet.parseFrom(AppUtils.unpadBlock(EncryptTask.buildPlaintext(sent, null))).getInfo();
        assertEquals(sent.mediaUrl, audio.getTitle());
        assertEquals("audio/amr", audio.getSummary());
        assertEquals(note.length, audio.getTimestamp());
        byte[] file = AppUtils.readFileBytes(media.encryptedPath);
        InputStream in = new DecryptingInputStream(new ByteArrayInputStream(file), audio.getData(),
                MediaTypes.typeDigest((byte) 2), file.length);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer, 0, buffer.length)) != -1; ) {
            received.write(buffer, 0, n);
        }
        assertArrayEquals(note, received.toByteArray());
    }
}
