import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Sound, music and vibration over javax.microedition.media. Sound n is the resource "/" + n,
// else "/mm" + n, with the first of the extensions .mid, .amr, .mp3, .wav that exists. One
// sound plays at a time; a missing sound or a player error is silent.
public class SoundPlayer {
    // Volume (0..100) when none is saved, or when sound is switched back on from 0.
    public static final int defaultVolume = 60;

    private static final String[] EXTENSIONS = {".mid", ".amr", ".mp3", ".wav"};
    private static final String[] TYPES = {"audio/midi", "audio/amr", "audio/mpeg", "audio/x-wav"};

    // Found sound resources: Integer id -> String path ("" when the id has none). Null until
    // init ran.
    public static Hashtable<Integer, String> soundPaths;
    // Preloaded sound bytes: Integer id -> byte[]. Null until preloadSounds ran.
    public static Hashtable<Integer, byte[]> preloadedSounds;
    // Volume that applyVolume sets, 0..100.
    public static int volume = defaultVolume;

    private static Player current;
    private static int currentId = -1;

    // First-use setup; the canvas is not needed, as sounds come from the jar.
    public static void init(Canvas canvas) {
        soundPaths = new Hashtable<Integer, String>();
    }

    // Preloads the sounds "/0", "/1", ... up to the first number that has none.
    public static void preloadSounds() {
        if (soundPaths == null) {
            init(null);
        }
        Hashtable<Integer, byte[]> bytes = new Hashtable<Integer, byte[]>();
        for (int id = 0;; id++) {
            String path = pathOf(id);
            if (path.length() == 0 || !path.startsWith("/" + id + ".")) {
                break;
            }
            byte[] b = GameUtil.resources.readBytes(path, -1);
            if (b == null) {
                break;
            }
            bytes.put(Integer.valueOf(id), b);
        }
        preloadedSounds = bytes;
    }

    // Plays sound id. The same sound still playing is left running.
    public static void play(int id) {
        try {
            if (soundPaths == null) {
                init(null);
            }
            if (current != null && currentId == id && current.getState() == Player.STARTED) {
                return;
            }
            String path = pathOf(id);
            if (path.length() == 0) {
                return;
            }
            byte[] b = preloadedSounds != null ? preloadedSounds.get(Integer.valueOf(id)) : null;
            if (b == null) {
                b = GameUtil.resources.readBytes(path, -1);
            }
            if (b == null) {
                return;
            }
            closeCurrent();
            current = Manager.createPlayer(new ByteArrayInputStream(b), typeOf(path));
            currentId = id;
            current.realize();
            current.prefetch();
            applyVolume();
            current.start();
        } catch (Throwable e) {
            closeCurrent();
        }
    }

    public static void stop() {
        try {
            if (current != null) {
                current.stop();
            }
        } catch (Throwable e) {
        }
    }

    // Closes the player and drops the loaded sounds; the next use starts with init again.
    public static void release() {
        closeCurrent();
        preloadedSounds = null;
        soundPaths = null;
    }

    public static void applyVolume() {
        try {
            if (current != null) {
                VolumeControl control = (VolumeControl) current.getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(volume);
                }
            }
        } catch (Throwable e) {
        }
    }

    public static void vibrate(int ms) {
        Display.getDisplay(NET_Lizard.midlet).vibrate(ms);
    }

    // A short pulse when vibration is switched on.
    public static void vibratePulse() {
        try {
            vibrate(100);
        } catch (Throwable e) {
        }
    }

    private static void closeCurrent() {
        try {
            if (current != null) {
                current.close();
            }
        } catch (Throwable e) {
        }
        current = null;
        currentId = -1;
    }

    // The resource of sound id, "" when it has none.
    private static String pathOf(int id) {
        Integer key = Integer.valueOf(id);
        String path = soundPaths.get(key);
        if (path == null) {
            path = "";
            String[] bases = {"/" + id, "/mm" + id};
            search: for (int b = 0; b < bases.length; b++) {
                for (int e = 0; e < EXTENSIONS.length; e++) {
                    if (GameUtil.resources.getSize(bases[b] + EXTENSIONS[e]) > 0) {
                        path = bases[b] + EXTENSIONS[e];
                        break search;
                    }
                }
            }
            soundPaths.put(key, path);
        }
        return path;
    }

    private static String typeOf(String path) {
        for (int e = 0; e < EXTENSIONS.length; e++) {
            if (path.endsWith(EXTENSIONS[e])) {
                return TYPES[e];
            }
        }
        return TYPES[0];
    }
}
