package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Media: the sizes photos and thumbnails are scaled to, and the encryption of a media file
 * before its upload (EncryptMediaFileTask) read back as the download side reads it.
 */
public class MediaRulesTest {

    @BeforeClass
    public static void device() throws Exception {
        PhoneTestSetup.install();
        TestDevice.install();
    }

    // --- scaling ---

    @Test
    public void theThumbnailBoxKeepsALandscapePhotosAspectWithinItsLimits() {
        // as ScaleTask.startFirstPass asks the platform scaler for a preview
        int width = ScaleSizeUtil.getMaxWidthFor(false);
        int square = ScaleSizeUtil.getIconSize(false);
        int minHeight = ScaleSizeUtil.getMaxHeightFor(false);
        assertEquals(144, ScaleSizeUtil.fitDimension(1600, 1200, width, minHeight, square)); // 4:3 kept
        assertEquals(108, ScaleSizeUtil.fitDimension(1920, 1080, width, minHeight, square)); // 16:9 kept
        assertEquals(96, ScaleSizeUtil.fitDimension(4000, 1000, width, minHeight, square));  // a panorama: the least height
        assertEquals(192, ScaleSizeUtil.fitDimension(1200, 1600, width, minHeight, square)); // portrait: the square box
        assertEquals(192, ScaleSizeUtil.fitDimension(500, 500, width, minHeight, square));
    }

    /** An image of three equal bands, red, green and blue, along its long side. */
    private static Image bands(int w, int h) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        int[] colours = { 0xFF0000, 0x00FF00, 0x0000FF };
        for (int i = 0; i < 3; i++) {
            g.setColor(colours[i]);
            if (w > h) {
                g.fillRect(i * w / 3, 0, w / 3, h);
            } else {
                g.fillRect(0, i * h / 3, w, h / 3);
            }
        }
        return image;
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void scalingWithTheAspectCropsTheMiddleAndWithoutItSquashes() {
        Image wide = bands(300, 100);
        Image cropped = ImageUtil.scaleImageAspect(wide, 40, 40, true);
        assertEquals(40, cropped.getWidth());
        assertEquals(40, cropped.getHeight());
        int[] rgb = pixels(cropped);
        for (int i = 0; i < rgb.length; i++) {
            assertEquals("pixel " + i, 0x00FF00, rgb[i] & 0xFFFFFF); // only the middle band
        }

        Image tall = bands(60, 180);
        rgb = pixels(ImageUtil.scaleImageAspect(tall, 30, 30, true));
        for (int i = 0; i < rgb.length; i++) {
            assertEquals("pixel " + i, 0x00FF00, rgb[i] & 0xFFFFFF);
        }

        Image squashed = ImageUtil.scaleImage(wide, 30, 30);
        assertEquals(30, squashed.getWidth());
        assertEquals(30, squashed.getHeight());
        rgb = pixels(squashed);
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);                // all three bands, narrowed
        assertEquals(0x00FF00, rgb[15] & 0xFFFFFF);
        assertEquals(0x0000FF, rgb[29] & 0xFFFFFF);
    }

    // --- automatic downloads ---

    private static boolean fetchedByItself(byte mediaType, int[] settings) throws Exception {
        SettingEntry[] entries = new SettingEntry[settings.length / 2];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new SettingEntry(settings[2 * i], new Integer(settings[2 * i + 1]));
        }
        PrivacyStore.setAll(entries);
        Message m = new Message(new MessageKey("4915100000001@" + AppConstants.serverHost, false, "auto"));
        m.mediaType = mediaType;
        return MediaDownloadManager.canAutoDownloadFor(new MediaDownloadManager(null, null), m);
    }

    @Test
    public void automaticDownloadsFollowTheSettingOfEachMediaType() throws Exception {
        PrivacyStore.init();
        // the settings QualityForm writes: 70 images, 71 audio, 72 video; 0 never, 1 over WLAN only, 2 always
        assertFalse(fetchedByItself((byte) 1, new int[] { 70, 0, 71, 2, 72, 2 }));
        assertTrue(fetchedByItself((byte) 1, new int[] { 70, 2, 71, 0, 72, 0 }));
        assertTrue(fetchedByItself((byte) 2, new int[] { 71, 2 }));
        assertFalse(fetchedByItself((byte) 3, new int[] { 72, 0 }));
        assertFalse(fetchedByItself((byte) 9, new int[] { 70, 2, 71, 2, 72, 2 })); // documents only when asked
        assertFalse(fetchedByItself((byte) 3, new int[] { 72, 1 }));
        System.setProperty("com.nokia.network.access", "wlan");
        try {
            assertTrue(fetchedByItself((byte) 3, new int[] { 72, 1 }));
        } finally {
            System.clearProperty("com.nokia.network.access");
        }
        // images never set: the older on/off setting (33) decides
        PrivacyStore.setAll(new SettingEntry[] { new SettingEntry(33, Boolean.TRUE) });
        assertTrue(fetchedByItself((byte) 1, new int[] { 70, -1 }));
    }

    // --- a sent file's message ---

    @Test
    public void aSentPhotoOrVideoCarriesItsFileAsTheReceiverReadsItAndTheRecordKeepsItsPlace() throws Exception {
        byte[] key = new byte[32];
        byte[] hash = new byte[32];
        key[0] = 7;
        hash[1] = 9;
        Message m = new Message(new MessageKey("4915100000001@" + AppConstants.serverHost, true, "media-rules"));
        m.mediaType = 1;
        m.mediaUrl = "https://mmg.whatsapp.net/d/abc";
        m.mimeType = "image/jpeg";
        m.mediaSize = 63626;
        m.mediaKey = new String(Base64Codec.encode(key));
        m.hash = new String(Base64Codec.encode(hash));
        m.setData(new byte[] { 1, 2, 3 }); // the thumbnail
        unnamed.Image photo = Packet.parseFrom(AppUtils.unpadBlock(EncryptTask.buildPlaintext(m, null))).getBody();
        assertEquals(m.mediaUrl, photo.getId());
        assertEquals("image/jpeg", photo.getVersion());
        assertEquals(63626, photo.getSize());
        assertArrayEquals(key, photo.getData());
        assertArrayEquals(hash, photo.getContent());
        assertArrayEquals(new byte[] { 1, 2, 3 }, photo.getSignature());

        m.mediaType = 3;
        m.mimeType = "video/mp4";
        m.duration = 12;
        Status2 video = Packet.parseFrom(AppUtils.unpadBlock(EncryptTask.buildPlaintext(m, null))).getStatus();
        assertEquals(m.mediaUrl, video.getUrl());
        assertEquals(12, video.getDuration());
        assertArrayEquals(key, video.getMediaKey());
        assertArrayEquals(hash, video.getFileHash());

        // the thumbnails made (CopyBackupTask) and the downloaded file's place survive the message's record
        MediaInfo media = new MediaInfo();
        media.localPath = "file:///c/photos/IMG-1.jpg";
        media.fileIndex = 2;
        m.mediaInfo = media;
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        MessageCodec.writeFullMessage(m, new DataOutputStream(record), false, false);
        Message back = MessageCodec.readFullMessage(new DataInputStream(new ByteArrayInputStream(record.toByteArray())), false);
        MediaInfo kept = (MediaInfo) back.mediaInfo;
        assertEquals(media.localPath, kept.localPath);
        assertEquals(2, kept.fileIndex);
        assertArrayEquals(key, kept.mediaKey);
    }

    // --- media encryption ---

    private static byte[] encrypt(byte[] plain, byte[] mediaKey, byte[][] fileHash) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        MediaOutputStream out = new MediaOutputStream(file, mediaKey, (byte) 1);
        // written in the pieces FileStreamer copies
        for (int off = 0; off < plain.length; off += 1024) {
            out.write(plain, off, Math.min(1024, plain.length - off));
            out.flush();
        }
        fileHash[0] = out.getDigest();
        out.close();
        return file.toByteArray();
    }

    private static byte[] decrypt(byte[] file, byte[] mediaKey) throws IOException {
        InputStream in = new DecryptingInputStream(new ByteArrayInputStream(file), mediaKey,
                MediaTypes.typeDigest((byte) 1), file.length);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int n;
        while ((n = in.read(buffer, 0, buffer.length)) != -1) {
            plain.write(buffer, 0, n);
        }
        in.close();
        return plain.toByteArray();
    }

    @Test
    public void anEncryptedMediaFileDecryptsAndATamperedOneIsRefused() throws Exception {
        Random random = new Random(7);
        byte[] mediaKey = MediaTaskRunner.getMediaKey("media-rules-" + random.nextInt());
        assertEquals(32, mediaKey.length);
        int[] sizes = { 0, 2045, 4096 }; // empty, ends inside a block, ends on a block
        for (int s = 0; s < sizes.length; s++) {
            int size = sizes[s];
            byte[] plain = new byte[size];
            random.nextBytes(plain);
            byte[][] hash = new byte[1][];
            byte[] file = encrypt(plain, mediaKey, hash);
            assertEquals((size / 16 + 1) * 16 + 10, file.length);     // CBC padding and the 10-byte MAC
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(file), hash[0]);
            assertArrayEquals(plain, decrypt(file, mediaKey));

            // the reference key sent with the upload depends on the file and its key
            byte[] ref = MediaKeyFactory.create(hash[0], mediaKey).getKeyBytes();
            assertEquals(32, ref.length);
            byte[] otherKey = (byte[]) mediaKey.clone();
            otherKey[0] ^= 1;
            assertFalse(java.util.Arrays.equals(ref, MediaKeyFactory.create(hash[0], otherKey).getKeyBytes()));

            int[] tampered = { 0, file.length / 2, file.length - 11, file.length - 1 };
            for (int i = 0; i < tampered.length; i++) {
                byte[] bad = (byte[]) file.clone();
                bad[tampered[i]] ^= 0x20;
                try {
                    decrypt(bad, mediaKey);
                    fail("a file changed at byte " + tampered[i] + " of " + bad.length + " was accepted");
                } catch (IOException expected) {
                }
            }
            try {
                decrypt(file, otherKey);
                fail("decrypted with the wrong key");
            } catch (IOException expected) {
            }
            byte[] cut = new byte[file.length - 16];
            System.arraycopy(file, 0, cut, 0, cut.length);
            try {
                decrypt(cut, mediaKey);
                fail("a cut file was accepted");
            } catch (IOException expected) {
            }
        }
    }
}
