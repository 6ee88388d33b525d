// Build helper, not game code. Run: java src/build/MakeRes.java src/main/data target/generated-resources
// Turns the readable sources strings.txt, tables.txt and music.txt into t.bin (string table),
// d.bin (data tables for Rng.loadData) and 1.pak (MIDI tracks for Rng.loadResources).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class MakeRes {
    static List<String> lines(Path p) throws IOException {
        return Files.readAllLines(p, StandardCharsets.UTF_8);
    }

    /**
     * a[0] is the source directory and a[1] the output directory, created if missing; each output
     * is written in turn, and a malformed line stops the run with an exception.
     */
    public static void main(String[] a) throws IOException {
        Path in = Paths.get(a[0]), out = Paths.get(a[1]);
        Files.createDirectories(out);

        // t.bin: int count, then writeUTF for ids 0..max ("" where absent)
        TreeMap<Integer, String> s = new TreeMap<>();
        // Data lines are an id, a tab, then the text; a line without a tab makes substring fail,
        // and a repeated id keeps its last text.
        for (String l : lines(in.resolve("strings.txt"))) {
            if (l.isBlank() || l.startsWith("#")) continue;
            int t = l.indexOf('\t');
            s.put(Integer.valueOf(l.substring(0, t).trim()), l.substring(t + 1).replace("\\n", "\n"));
        }
        DataOutputStream o = new DataOutputStream(new FileOutputStream(out.resolve("t.bin").toFile()));
        // The count is the highest id plus one: ids 0, 2 and 5 give 6 slots, with 1, 3 and 4
        // written as empty strings, so readers can index by id. A file with no entries fails at
        // lastKey.
        int n = s.lastKey() + 1;
        o.writeInt(n);
        for (int i = 0; i < n; i++) o.writeUTF(s.getOrDefault(i, ""));
        o.close();

        // d.bin: sections "@name", one row of numbers per line; priceTable is a flat list of shorts
        Map<String, List<int[]>> tab = new HashMap<>();
        List<int[]> cur = null;
        for (String l : lines(in.resolve("tables.txt"))) {
            // A '#' starts a comment only at the start of a line or after whitespace, so a token
            // such as F#5 keeps its '#'.
            String[] w = l.replaceAll("(^|\\s)#.*", "").trim().split("\\s+");
            if (w[0].isEmpty()) continue;
            if (w[0].startsWith("@")) { tab.put(w[0].substring(1), cur = new ArrayList<>()); continue; }
            int[] r = new int[w.length];
            for (int i = 0; i < w.length; i++) r[i] = Integer.parseInt(w[i]);
            cur.add(r);
        }
        o = new DataOutputStream(new FileOutputStream(out.resolve("d.bin").toFile()));
        // Tables are written in this fixed order without names; a missing section makes tab.get
        // return null and fails.
        for (String name : new String[] {"statTable", "priceTable", "baseTable", "growthTable", "promotionTable"}) {
            List<int[]> t = tab.get(name);
            if (name.equals("priceTable")) {
                List<Integer> v = new ArrayList<>();
                for (int[] r : t) for (int x : r) v.add(x);
                // priceTable ignores row breaks: one count byte, then every value as a 16-bit
                // short.
                o.writeByte(v.size());
                for (int x : v) o.writeShort(x);
                continue;
            }
            // Other tables are a row count, a column count, then one byte per cell; writeByte
            // keeps only the low eight bits of each.
            o.writeByte(t.size());
            o.writeByte(t.get(0).length);
            for (int[] r : t) {
                if (r.length != t.get(0).length) throw new IOException(name + ": ragged row");
                for (int x : r) o.writeByte(x);
            }
        }
        o.close();

        // 1.pak: short count, (UTF name, short size) per entry, then the entry bytes
        Map<String, byte[]> mids = new LinkedHashMap<>();
        String name = null;
        int bpm = 120, prog = 0;
        List<String> notes = new ArrayList<>();
        List<String> src = new ArrayList<>(lines(in.resolve("music.txt")));
        // The sentinel header stores the last real track; the track it opens is never stored.
        src.add("= end 0 0");
        for (String l : src) {
            String[] w = l.replaceAll("(^|\\s)#.*", "").trim().split("\\s+");
            if (w[0].isEmpty()) continue;
            // Tokens before the first header are dropped when that header clears the list.
            if (!w[0].equals("=")) { notes.addAll(Arrays.asList(w)); continue; }
            if (name != null) mids.put(name + ".mid", midi(bpm, prog, notes));
            name = w[1]; bpm = Integer.parseInt(w[2]); prog = Integer.parseInt(w[3]);
            notes.clear();
        }
        o = new DataOutputStream(new FileOutputStream(out.resolve("1.pak").toFile()));
        o.writeShort(mids.size());
        for (Map.Entry<String, byte[]> e : mids.entrySet()) {
            // Sizes are written as shorts, so a size above 32767 would read as negative when taken
            // as a signed short.
            if (e.getValue().length > 32767) throw new IOException(e.getKey() + " too big");
            o.writeUTF(e.getKey());
            o.writeShort(e.getValue().length);
        }
        for (byte[] b : mids.values()) o.write(b);
        o.close();
    }

    // Note token: C4, F#5, Bb3 or R (rest), then optional ":len" in eighth notes (default 1).
    static byte[] midi(int bpm, int prog, List<String> notes) throws IOException {
        // Builds a format-0 MIDI file with one track at 96 ticks per quarter, so 48 ticks is an
        // eighth; the tempo event holds 60000000 / bpm microseconds per quarter, which is 500000
        // at 120 bpm.
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        int us = 60000000 / bpm, rest = 0;
        t.write(new byte[] {0, (byte) 0xFF, 0x51, 3, (byte) (us >> 16), (byte) (us >> 8), (byte) us});
        t.write(new byte[] {0, (byte) 0xC0, (byte) prog});
        for (String n : notes) {
            String[] p = n.split(":");
            int len = 48 * (p.length > 1 ? Integer.parseInt(p[1]) : 1);
            // A rest only lengthens the delta time before the next note-on or before the
            // end-of-track event.
            if (p[0].equals("R")) { rest += len; continue; }
            // The letter's index in this string is its semitone above C; with the octave term, F#5
            // gives 5 + 1 + 12 * 6 = 78 and C4 gives 60.
            int k = "C D EF G A B".indexOf(p[0].charAt(0)), i = 1;
            if (p[0].charAt(1) == '#') { k++; i++; } else if (p[0].charAt(1) == 'b') { k--; i++; }
            k += 12 * (Integer.parseInt(p[0].substring(i)) + 1);
            vlq(t, rest); t.write(new byte[] {(byte) 0x90, (byte) k, 96});
            vlq(t, len); t.write(new byte[] {(byte) 0x80, (byte) k, 0});
            rest = 0;
        }
        vlq(t, rest); t.write(new byte[] {(byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(b);
        m.writeBytes("MThd"); m.writeInt(6); m.writeShort(0); m.writeShort(1); m.writeShort(96);
        m.writeBytes("MTrk"); m.writeInt(t.size()); t.writeTo(m);
        return b.toByteArray();
    }

    /**
     * Writes a MIDI variable-length quantity: seven bits per byte, high groups first with bit 7
     * set; 200 gives 0x81 0x48, and 48 gives the single byte 0x30.
     */
    static void vlq(OutputStream o, int v) throws IOException {
        int s = 21;
        while (s > 0 && (v >> s) == 0) s -= 7;
        for (; s > 0; s -= 7) o.write(0x80 | (v >> s) & 0x7F);
        o.write(v & 0x7F);
    }
}
