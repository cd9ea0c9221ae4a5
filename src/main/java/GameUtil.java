import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/*
 * Static helpers of the game: images, packed names, random numbers, record stores, fonts and
 * the text/resource reader (GameUtil.resources).
 *
 * Resource formats (all texts UTF-8):
 * - Text table (readTable): one string per line; a line holding only "#" ends a group.
 *   Group g, line i is table[g][i]. Text after the last "#" forms a last group.
 * - Keyed texts (resolve, getString): one resource per key, "/" + key + ".txt", the whole
 *   file is the text; line breaks in it are kept as line breaks.
 * - Records: one RecordStore per name holding one record. Values are appended as written and
 *   read back from the end (last written, first read); an int takes 4 bytes, a long 8 and a
 *   boolean 1 (big-endian), an int array its elements in order, 4 bytes each.
 */
public class GameUtil {
    // The loaded fonts; created by initCanvas. Every font index the canvas uses is 0.
    public static TextFont[] fonts;

    // The text and resource reader.
    public static final TextWrapper resources = new TextWrapper();

    private static final Random random = new Random();

    private static RecordStore store;
    private static byte[] record;
    private static int recordPos;
    private static ByteArrayOutputStream recordOut;

    // ---- images

    // Loads "/" + name + ".png" (a name starting with "/" is used as is, and ".png" is added
    // only when the name has no "."). Returns null when the image cannot be read.
    public static Image loadImage(String name) {
        try {
            return Image.createImage(imagePath(name));
        } catch (IOException e) {
            return null;
        }
    }

    // Same resource rule as loadImage; the caller prepares the image itself.
    public static Image loadRawImage(String name) {
        return loadImage(name);
    }

    private static String imagePath(String name) {
        String path = name.startsWith("/") ? name : "/" + name;
        return name.indexOf('.') < 0 ? path + ".png" : path;
    }

    // GameUtil keeps no image cache; this lets the VM collect the images the caller dropped.
    public static void releaseCache() {
        System.gc();
    }

    // The lookup key of a packed name: its ints in decimal, joined by "_".
    public static String decodeName(int[] packed) {
        StringBuffer key = new StringBuffer();
        for (int i = 0; i < packed.length; i++) {
            if (i > 0) {
                key.append('_');
            }
            key.append(packed[i]);
        }
        return key.toString();
    }

    // ---- numbers

    // A random int in [min, max], both included.
    public static int randomInt(int min, int max) {
        if (max < min) {
            int t = min;
            min = max;
            max = t;
        }
        return min + (random.nextInt() >>> 1) % (max - min + 1);
    }

    // ---- fonts and text drawing

    // Creates the fonts for a canvas of the given size: a medium system font from 176 pixels of
    // width up, a small one below.
    public static void initCanvas(Canvas canvas, int screenWidth, int screenHeight) {
        int size = screenWidth >= 176 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
        fonts = new TextFont[] {new TextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size), 2)};
    }

    // Draws a button label at (ax, ay) with anchor, clipped to the box (x, y, w, h). A
    // highlighted label wider than the room right of ax scrolls back and forth.
    public static void drawText(Graphics g, TextFont f, String s, int x, int y, int w, int h,
            boolean highlighted, int ax, int ay, int anchor) {
        if (f == null || s == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        int overflow = f.stringWidth(s) - (x + w - ax);
        int shift = 0;
        if (highlighted && overflow > 0 && (anchor & (Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            // One pixel per 40 ms, forth and back.
            int step = (int) (System.currentTimeMillis() / 40 % (overflow << 1));
            shift = step < overflow ? step : (overflow << 1) - step;
        }
        f.drawString(g, s, ax - shift, ay, anchor);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // Translucent fill without per-pixel alpha: every n-th row is filled, n chosen so that the
    // covered share is about alpha / 255.
    public static void fillBlendedRect(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        if (alpha < 16 || w <= 0 || h <= 0) {
            return;
        }
        int step = alpha >= 255 ? 1 : (255 + (alpha >> 1)) / alpha;
        if (step > 8) {
            step = 8;
        }
        int color = g.getColor();
        g.setColor(rgb);
        if (step == 1) {
            g.fillRect(x, y, w, h);
        } else {
            for (int row = 0; row < h; row += step) {
                g.fillRect(x, y + row, w, 1);
            }
        }
        g.setColor(color);
    }

    // ---- record stores

    // Loads the record of store name for reading; false when there is none.
    public static boolean openRecord(String name, int size) {
        closeRecord();
        try {
            store = RecordStore.openRecordStore(name, false);
            int id = firstRecordId(store);
            if (id < 0) {
                closeRecord();
                return false;
            }
            record = store.getRecord(id);
            if (record == null) {
                record = new byte[0];
            }
            recordPos = record.length;
            return true;
        } catch (Exception e) {
            closeRecord();
            return false;
        }
    }

    public static boolean recordExists(String name) {
        String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    public static void closeRecord() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        store = null;
        record = null;
        recordPos = 0;
        recordOut = null;
    }

    // Starts a new record; size is the expected length in bytes (the buffer grows past it).
    public static void beginRecord(int size) {
        closeRecord();
        recordOut = new ByteArrayOutputStream(size > 0 ? size : 32);
    }

    public static void write(byte[] data) {
        if (recordOut != null && data != null) {
            recordOut.write(data, 0, data.length);
        }
    }

    // Saves the written values as the one record of store name.
    public static void storeRecord(String name) {
        if (recordOut == null) {
            return;
        }
        byte[] data = recordOut.toByteArray();
        try {
            if (store == null) {
                store = RecordStore.openRecordStore(name, true);
            }
            int id = firstRecordId(store);
            if (id < 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(id, data, 0, data.length);
            }
        } catch (Exception e) {
        }
    }

    private static int firstRecordId(RecordStore rs) throws Exception {
        RecordEnumeration e = rs.enumerateRecords(null, null, false);
        try {
            return e.hasNextElement() ? e.nextRecordId() : -1;
        } finally {
            e.destroy();
        }
    }

    public static byte[] encodeInt(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    public static byte[] encodeLong(long v) {
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) v;
            v >>= 8;
        }
        return b;
    }

    public static byte[] encodeBoolean(boolean v) {
        return new byte[] {(byte) (v ? 1 : 0)};
    }

    public static byte[] encodeInts(int[] v) {
        byte[] b = new byte[v.length << 2];
        for (int i = 0; i < v.length; i++) {
            System.arraycopy(encodeInt(v[i]), 0, b, i << 2, 4);
        }
        return b;
    }

    // Steps back over the last n unread bytes of the record and returns their start, or -1 when
    // fewer are left.
    private static int take(int n) {
        if (record == null || recordPos < n) {
            return -1;
        }
        recordPos -= n;
        return recordPos;
    }

    private static int intAt(int pos) {
        return (record[pos] & 0xff) << 24 | (record[pos + 1] & 0xff) << 16 | (record[pos + 2] & 0xff) << 8
                | record[pos + 3] & 0xff;
    }

    public static boolean readBoolean() {
        int pos = take(1);
        return pos >= 0 && record[pos] != 0;
    }

    // Reads the next int; def when the record has none left.
    public static int readInt(int def) {
        int pos = take(4);
        return pos < 0 ? def : intAt(pos);
    }

    // Reads the next long; def when the record has none left.
    public static long readLong(long def) {
        int pos = take(8);
        if (pos < 0) {
            return def;
        }
        return (long) intAt(pos) << 32 | intAt(pos + 4) & 0xffffffffL;
    }

    // Reads an array written by encodeInts(v) with v.length == count, in its original order.
    // Elements missing from the record stay 0.
    public static int[] readInts(int count) {
        int[] v = new int[count];
        int pos = take(count << 2);
        if (pos >= 0) {
            for (int i = 0; i < count; i++) {
                v[i] = intAt(pos + (i << 2));
            }
        }
        return v;
    }

    // ---- texts and resources

    // Reads jar resources: sizes, bytes, the text table and keyed texts, and wraps text.
    public static class TextWrapper {

        // A name without a leading "/" is taken from the jar root.
        private static String path(String name) {
            return name.startsWith("/") ? name : "/" + name;
        }

        // Size in bytes of a resource, 0 when it does not exist.
        public int getSize(String path) {
            InputStream in = GameUtil.class.getResourceAsStream(path(path));
            if (in == null) {
                return 0;
            }
            int size = 0;
            try {
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    size += n;
                }
            } catch (IOException e) {
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            return size;
        }

        // The bytes of a resource (at most maxLen, all when maxLen < 0); null on failure.
        public byte[] readBytes(String path, int maxLen) {
            InputStream in = GameUtil.class.getResourceAsStream(path(path));
            if (in == null) {
                return null;
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((maxLen < 0 || out.size() < maxLen)
                        && (n = in.read(buf, 0, maxLen < 0 ? buf.length : Math.min(buf.length, maxLen - out.size()))) > 0) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } catch (IOException e) {
                return null;
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        private String readText(String path) {
            byte[] data = readBytes(path, -1);
            if (data == null) {
                return null;
            }
            try {
                String text = new String(data, "UTF-8");
                // A byte order mark is not part of the text.
                return text.length() > 0 && text.charAt(0) == '\ufeff' ? text.substring(1) : text;
            } catch (Exception e) {
                return null;
            }
        }

        // The text table: groups of lines, each group ended by a line holding only "#".
        // Null when the resource cannot be read.
        public String[][] readTable(String path) {
            String text = readText(path);
            if (text == null) {
                return null;
            }
            Vector<String[]> groups = new Vector<String[]>();
            Vector<String> lines = new Vector<String>();
            String[] all = breakLines(text);
            for (int i = 0; i < all.length; i++) {
                if (all[i].equals("#")) {
                    groups.addElement(toArray(lines));
                    lines.removeAllElements();
                } else {
                    lines.addElement(all[i]);
                }
            }
            // A last group without "#" counts; the empty line after a final newline does not.
            if (lines.size() > 1 || lines.size() == 1 && lines.elementAt(0).length() > 0) {
                groups.addElement(toArray(lines));
            }
            String[][] table = new String[groups.size()][];
            groups.copyInto(table);
            return table;
        }

        // The keyed text "/" + key + ".txt", or null when there is none.
        public String getString(String key) {
            String text = readText("/" + key + ".txt");
            if (text == null) {
                return null;
            }
            // Line breaks at the end of the file are not part of the text.
            int end = text.length();
            while (end > 0 && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == '\r')) {
                end--;
            }
            return text.substring(0, end);
        }

        // The text a panel shows for key ("h", "h1", "cr"): the keyed text, or the key itself
        // when no such text exists.
        public String resolve(String key) {
            String text = getString(key);
            return text != null ? text : key;
        }

        // Word-wraps text to width pixels of font. "\r\n", "\n" and "\r" break lines; when
        // breakWords is true a word wider than width is split between characters.
        public String[] splitLines(String text, TextFont font, int width, boolean breakWords) {
            if (text == null) {
                return new String[0];
            }
            Vector<String> out = new Vector<String>();
            String[] paragraphs = breakLines(text);
            int count = paragraphs.length;
            // A line break at the very end ends the last line; it adds no empty one.
            if (count > 1 && paragraphs[count - 1].length() == 0) {
                count--;
            }
            for (int p = 0; p < count; p++) {
                wrap(paragraphs[p], font, width, breakWords, out);
            }
            return toArray(out);
        }

        private static void wrap(String text, TextFont font, int width, boolean breakWords, Vector<String> out) {
            String line = "";
            int pos = 0;
            int length = text.length();
            if (length == 0) {
                out.addElement("");
                return;
            }
            while (pos < length) {
                int end = text.indexOf(' ', pos);
                if (end < 0) {
                    end = length;
                }
                String word = text.substring(pos, end);
                pos = end + 1;
                String joined = line.length() == 0 ? word : line + " " + word;
                if (font.stringWidth(joined) <= width) {
                    line = joined;
                    continue;
                }
                if (line.length() > 0) {
                    out.addElement(line);
                }
                line = word;
                // A word that alone is too wide is cut into pieces that fit.
                while (breakWords && line.length() > 1 && font.stringWidth(line) > width) {
                    int cut = line.length() - 1;
                    while (cut > 1 && font.stringWidth(line.substring(0, cut)) > width) {
                        cut--;
                    }
                    out.addElement(line.substring(0, cut));
                    line = line.substring(cut);
                }
            }
            out.addElement(line);
        }

        private static String[] breakLines(String text) {
            Vector<String> lines = new Vector<String>();
            int start = 0;
            int length = text.length();
            for (int i = 0; i < length; i++) {
                char c = text.charAt(i);
                if (c == '\r' || c == '\n') {
                    lines.addElement(text.substring(start, i));
                    if (c == '\r' && i + 1 < length && text.charAt(i + 1) == '\n') {
                        i++;
                    }
                    start = i + 1;
                }
            }
            lines.addElement(text.substring(start));
            return toArray(lines);
        }

        private static String[] toArray(Vector<String> v) {
            String[] a = new String[v.size()];
            v.copyInto(a);
            return a;
        }
    }
}
