import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Packs the plain data sources into the game's resource banks.
 *
 * Run: java tools/Pack.java SOURCE_DIR OUTPUT_DIR
 *
 * SOURCE_DIR holds one file per bank, RP<section>.txt, and text/<language>.txt. A bank file lists
 * its chunks in order. Each chunk starts with a line "[index] kind arguments" and takes the value
 * lines after it. '#' starts a comment. Numbers are separated by spaces or commas; "N*V" repeats V
 * N times. The kinds:
 *
 *   empty                     a chunk of size 0
 *   bytes / shorts            bare signed bytes / big-endian shorts
 *   byterows N / shortrows N / introws N
 *                             a big-endian int N (the row size), then rows of N values
 *   sheet N WxH [X,Y]         a sprite sheet of N frames, each the region (0,0,W,H) of a blank
 *                             W x H image, drawn at offset (X,Y); the packer adds the image as a
 *                             PNG chunk after the listed chunks
 *   strings TABLE             the string table [TABLE] of each language's text file
 *   program                   a menu program, one entry a line: index op operand label flags
 *
 * A bank file whose first value line is "languages" is packed once per language, as RP<n>e,
 * RP<n>f, RP<n>g, RP<n>i and RP<n>s; the others give RP<n>.
 *
 * Bank layout (read by GameCanvas2.readBank): u8 1 (chunk sizes are u32), u16 chunk count, the
 * sizes, one zero flag byte per chunk, s32 data length, then the chunks back to back.
 */
public class Pack {

    static final String[] SUFFIXES = {"e", "f", "g", "i", "s"};
    static final String[] LANGUAGES = {"en", "fr", "de", "it", "es"};

    static final Map<String, Integer> OPCODES = new LinkedHashMap<>();
    static {
        OPCODES.put("go", 0x0);
        OPCODES.put("play", 0x1);
        OPCODES.put("hard", 0x2);
        OPCODES.put("stagemode", 0x3);
        OPCODES.put("start", 0x4);
        OPCODES.put("sound", 0x5);
        OPCODES.put("vibration", 0x6);
        OPCODES.put("text", 0x8);
        OPCODES.put("exit", 0x9);
        OPCODES.put("comics", 0xA);
        OPCODES.put("scores", 0xC);
        OPCODES.put("filler", 0xD);
        OPCODES.put("comic", 0x13);
        OPCODES.put("scorepage", 0x14);
        OPCODES.put("language", 0x15);
    }

    static File source;
    static String file;
    static int lineNo;

    public static void main(String[] args) throws IOException {
        source = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        Map<String, Map<String, List<String>>> texts = new TreeMap<>();
        for (String lang : LANGUAGES) {
            texts.put(lang, readTexts(new File(source, "text/" + lang + ".txt")));
        }
        checkSameIds(texts);
        File[] files = source.listFiles((d, n) -> n.matches("RP\\d+\\.txt"));
        Arrays.sort(files);
        int count = 0;
        for (File f : files) {
            String section = f.getName().replaceAll("\\D", "");
            List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
            file = f.getName();
            if (firstValueLine(lines).equals("languages")) {
                for (int i = 0; i < SUFFIXES.length; i++) {
                    write(new File(out, "RP" + section + SUFFIXES[i]), packBank(Integer.parseInt(section), lines, texts.get(LANGUAGES[i])));
                    count++;
                }
            } else {
                write(new File(out, "RP" + section), packBank(Integer.parseInt(section), lines, null));
                count++;
            }
        }
        System.out.println("Pack: " + count + " banks written to " + out);
    }

    static String firstValueLine(List<String> lines) {
        for (String l : lines) {
            String s = stripComment(l);
            if (!s.isEmpty()) {
                return s;
            }
        }
        return "";
    }

    static String stripComment(String l) {
        int i = l.indexOf('#');
        return (i >= 0 ? l.substring(0, i) : l).trim();
    }

    static void write(File f, byte[] data) throws IOException {
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
    }

    static RuntimeException fail(String msg) {
        return new IllegalArgumentException(file + ":" + lineNo + ": " + msg);
    }

    // ---- banks ----

    static byte[] packBank(int section, List<String> lines, Map<String, List<String>> text) throws IOException {
        List<byte[]> chunks = new ArrayList<>();
        List<int[]> sheets = new ArrayList<>();      // {chunk, width, height} of each sheet
        String[] head = null;
        List<String> body = new ArrayList<>();
        int headLine = 0;
        for (int n = 0; n <= lines.size(); n++) {
            String s = n < lines.size() ? stripComment(lines.get(n)) : "[end]";
            if (s.isEmpty() || s.equals("languages")) {
                continue;
            }
            if (s.startsWith("[")) {
                if (head != null) {
                    lineNo = headLine;
                    chunks.add(packChunk(head, body, text, sheets, chunks.size()));
                }
                if (s.equals("[end]")) {
                    break;
                }
                lineNo = n + 1;
                int close = s.indexOf(']');
                if (close < 0 || Integer.parseInt(s.substring(1, close).trim()) != chunks.size()) {
                    throw fail("expected chunk [" + chunks.size() + "]");
                }
                head = s.substring(close + 1).trim().split("\\s+");
                headLine = n + 1;
                body = new ArrayList<>();
            } else {
                if (head == null) {
                    throw fail("value outside a chunk");
                }
                body.add(s);
            }
        }
        // One blank image per distinct sheet size, placed after the listed chunks.
        Map<String, Integer> images = new LinkedHashMap<>();
        for (int[] sh : sheets) {
            String key = sh[1] + "x" + sh[2];
            Integer chunk = images.get(key);
            if (chunk == null) {
                chunk = chunks.size();
                images.put(key, chunk);
                chunks.add(blankPng(sh[1], sh[2]));
            }
            byte[] c = chunks.get(sh[0]);
            int id = section << 10 | chunk;
            c[0] = (byte) (id >> 8);
            c[1] = (byte) id;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeByte(1);
        o.writeShort(chunks.size());
        int total = 0;
        for (byte[] c : chunks) {
            o.writeInt(c.length);
            total += c.length;
        }
        for (int i = 0; i < chunks.size(); i++) {
            o.writeByte(0);
        }
        o.writeInt(total);
        for (byte[] c : chunks) {
            o.write(c);
        }
        return bytes.toByteArray();
    }

    static byte[] packChunk(String[] head, List<String> body, Map<String, List<String>> text,
                            List<int[]> sheets, int index) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        String kind = head[0];
        switch (kind) {
            case "empty":
                expectNoValues(body);
                break;
            case "bytes":
                for (int v : numbers(body)) {
                    o.writeByte(checkRange(v, -128, 255));
                }
                break;
            case "shorts":
                for (int v : numbers(body)) {
                    o.writeShort(checkRange(v, -32768, 65535));
                }
                break;
            case "byterows":
            case "shortrows":
            case "introws": {
                int rowSize = Integer.parseInt(head[1]);
                if (rowSize <= 0) {
                    throw fail("row size must be above 0");
                }
                List<Integer> values = numbers(body);
                if (values.size() % rowSize != 0) {
                    throw fail(values.size() + " values are not rows of " + rowSize);
                }
                o.writeInt(rowSize);
                for (int v : values) {
                    if (kind.equals("byterows")) {
                        o.writeByte(checkRange(v, -128, 255));
                    } else if (kind.equals("shortrows")) {
                        o.writeShort(checkRange(v, -32768, 65535));
                    } else {
                        o.writeInt(v);
                    }
                }
                break;
            }
            case "sheet": {
                expectNoValues(body);
                int frames = Integer.parseInt(head[1]);
                String[] size = head[2].split("x");
                int w = Integer.parseInt(size[0]);
                int h = Integer.parseInt(size[1]);
                int x = 0;
                int y = 0;
                if (head.length > 3) {
                    String[] at = head[3].split(",");
                    x = Integer.parseInt(at[0]);
                    y = Integer.parseInt(at[1]);
                }
                if (frames < 1 || frames > 4095 || w < 1 || h < 1) {
                    throw fail("bad sheet");
                }
                // u16 image id (filled in later), u8 0, s16 metadata length + 4, u16 flags 0 (all
                // three parameter groups on, every value 2 bytes), u16 frame count, then the 10
                // parameters, each a run of one short per frame.
                o.writeShort(0);
                o.writeByte(0);
                o.writeShort(20 * frames + 4);
                o.writeShort(0);
                o.writeShort(frames);
                int[] params = {x, y, 0, 0, w, h, 0, 0, 0, 0};
                for (int p : params) {
                    for (int f = 0; f < frames; f++) {
                        o.writeShort(p);
                    }
                }
                sheets.add(new int[]{index, w, h});
                break;
            }
            case "strings": {
                expectNoValues(body);
                if (text == null) {
                    throw fail("strings in a bank without languages");
                }
                List<String> table = text.get(head[1]);
                if (table == null) {
                    throw fail("no text table [" + head[1] + "]");
                }
                o.writeShort(table.size());
                for (String t : table) {
                    byte[] b = t.getBytes(StandardCharsets.UTF_8);
                    o.writeShort(b.length);
                    o.write(b);
                }
                if (o.size() > 65535) {
                    throw fail("string table too long");
                }
                break;
            }
            case "program": {
                int i = 0;
                for (String line : body) {
                    String[] f = line.split("\\s+");
                    if (Integer.parseInt(f[0]) != i) {
                        throw fail("program entry " + i + " expected, got " + line);
                    }
                    Integer op = OPCODES.get(f[1]);
                    if (op == null) {
                        throw fail("unknown opcode " + f[1]);
                    }
                    int word = op << 26 | checkRange(Integer.parseInt(f[2]), 0, 255) << 8 | checkRange(Integer.parseInt(f[3]), 0, 255);
                    boolean shown = true;
                    for (int k = 4; k < f.length; k++) {
                        if (f[k].equals("first")) {
                            word |= 1 << 23;
                        } else if (f[k].equals("last")) {
                            word |= 1 << 22;
                        } else if (f[k].equals("hidden")) {
                            shown = false;
                        } else if (f[k].startsWith("set=")) {
                            word |= checkRange(Integer.parseInt(f[k].substring(4)), 0, 15) << 16;
                        } else {
                            throw fail("unknown flag " + f[k]);
                        }
                    }
                    if (shown) {
                        word |= 1 << 24;
                    }
                    o.writeInt(word);
                    i++;
                }
                break;
            }
            default:
                throw fail("unknown chunk kind " + kind);
        }
        return bytes.toByteArray();
    }

    static void expectNoValues(List<String> body) {
        if (!body.isEmpty()) {
            throw fail("this chunk takes no values");
        }
    }

    static int checkRange(int v, int min, int max) {
        if (v < min || v > max) {
            throw fail("value " + v + " out of range");
        }
        return v;
    }

    static List<Integer> numbers(List<String> body) {
        List<Integer> values = new ArrayList<>();
        for (String line : body) {
            for (String t : line.split("[\\s,]+")) {
                if (t.isEmpty()) {
                    continue;
                }
                int star = t.indexOf('*');
                if (star > 0) {
                    int n = Integer.parseInt(t.substring(0, star));
                    int v = Integer.parseInt(t.substring(star + 1));
                    for (int i = 0; i < n; i++) {
                        values.add(v);
                    }
                } else {
                    values.add(Integer.parseInt(t));
                }
            }
        }
        return values;
    }

    // ---- text ----

    /**
     * A text file has tables "[name]" of lines "id text". Ids run from 0 with no gap; "\n" in a
     * text is a line break. A text in double quotes keeps its leading and trailing spaces.
     */
    static Map<String, List<String>> readTexts(File f) throws IOException {
        file = "text/" + f.getName();
        Map<String, List<String>> tables = new LinkedHashMap<>();
        List<String> table = null;
        List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            lineNo = n + 1;
            String s = lines.get(n).trim();
            if (s.isEmpty() || s.startsWith("#")) {
                continue;
            }
            if (s.startsWith("[")) {
                table = new ArrayList<>();
                tables.put(s.substring(1, s.indexOf(']')), table);
                continue;
            }
            if (table == null) {
                throw fail("text outside a table");
            }
            String[] parts = s.split("\\s+", 2);
            if (Integer.parseInt(parts[0]) != table.size()) {
                throw fail("text id " + table.size() + " expected");
            }
            String t = parts.length > 1 ? parts[1] : "";
            if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
                t = t.substring(1, t.length() - 1);
            }
            t = t.replace("\\n", "\n");
            for (int i = 0; i < t.length(); i++) {
                char c = t.charAt(i);
                if (Character.isSurrogate(c)) {
                    throw fail("only characters of the basic plane can be read");
                }
            }
            table.add(t);
        }
        return tables;
    }

    static void checkSameIds(Map<String, Map<String, List<String>>> texts) {
        Map<String, List<String>> en = texts.get("en");
        for (Map.Entry<String, Map<String, List<String>>> e : texts.entrySet()) {
            for (Map.Entry<String, List<String>> t : en.entrySet()) {
                List<String> other = e.getValue().get(t.getKey());
                if (other == null || other.size() != t.getValue().size()) {
                    file = "text/" + e.getKey() + ".txt";
                    lineNo = 0;
                    throw fail("table [" + t.getKey() + "] must have " + t.getValue().size() + " texts as in en.txt");
                }
            }
        }
    }

    // ---- blank images ----

    /**
     * A fully transparent indexed PNG: bit depth 1, a PLTE of two entries and a tRNS that makes
     * entry 0 transparent. Indexed, so the font palette swap (GameCanvas2.swapPalette) finds PLTE.
     */
    static byte[] blankPng(int w, int h) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[]{1, 3, 0, 0, 0});
        pngChunk(o, "IHDR", ihdr.toByteArray());
        pngChunk(o, "PLTE", new byte[]{0, 0, 0, (byte) 255, (byte) 255, (byte) 255});
        pngChunk(o, "tRNS", new byte[]{0});
        byte[] raw = new byte[h * (1 + (w + 7) / 8)];
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        pngChunk(o, "IDAT", z.toByteArray());
        pngChunk(o, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void pngChunk(DataOutputStream o, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        o.writeInt(data.length);
        o.write(t);
        o.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt((int) crc.getValue());
    }
}
