/* Stand-in for JSR-135's javax.microedition.media.Manager, shadowing MicroEmulator's (which makes no player from a locator and knows only WAV, AU, MP3 and MIDI streams, read when the player is made): the phone's microphone, camera and players for the types this project plays are StandInPlayer; MicroEmulator's own players stay for MP3, AU and MIDI. Only the members this project calls. */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

import org.microemu.MIDletBridge;

public final class Manager {

    private Manager() {
    }

    /** capture://audio (AMR), capture://image or capture://video (the camera), or a clip read from its URL (file://, http://). */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.startsWith("capture://")) {
            String device = locator.substring(10);
            String encoding = device.indexOf("encoding=") < 0 ? "amr" : device.substring(device.indexOf("encoding=") + 9);
            if (device.startsWith("audio") && encoding.startsWith("amr") || device.startsWith("image") || device.startsWith("video")) {
                return new StandInPlayer(null, device.startsWith("audio") ? "audio/amr" : "image/jpeg");
            }
            throw new MediaException("no capture device " + locator);
        }
        String name = locator.toLowerCase();
        String[][] types = {{".amr", "audio/amr"}, {".opus", "audio/ogg"}, {".ogg", "audio/ogg"}, {".wav", "audio/x-wav"},
                {".mp4", "video/mp4"}, {".3gp", "video/3gpp"}};
        for (int i = 0; i < types.length; i++) {
            if (name.endsWith(types[i][0])) {
                return createPlayer(Connector.openInputStream(locator), types[i][1]);
            }
        }
        throw new MediaException("no player for " + locator);
    }

    /** A player of the clip in stream; it is read when the player is realized. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/mpeg") || type.equals("audio/basic")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        } else if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        } else if (type.equals("audio/amr") || type.equals("audio/ogg") || type.equals("audio/x-wav") || type.startsWith("video/")) {
            return new StandInPlayer(stream, type);
        }
        throw new MediaException("no player for " + type);
    }
}
