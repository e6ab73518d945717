/*
 * Converts a TrueType file into a compact binary stream of font data plus the deflated font. The
 * table directory gives each table's offset, and the fields are then read straight from the
 * buffer. Per-glyph advances come from hmtx, and a code-to-glyph map for 0 to 0xFFFF comes from
 * the cmap format 4 subtable. The two combine into per-character widths. Everything is written
 * big-endian: name, metrics, code range, the three arrays as shorts, then the two lengths and the
 * compressed font.
 */
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * Build step (aapt.sh): writes a TrueType font in the .stream form that PDFjet's
 * Font(PDF, InputStream, true) reads: name, metrics, glyph widths, the Unicode to glyph map of the
 * Basic Multilingual Plane, then the whole font deflated, to be embedded.
 * Usage: java FontStream.java IN.ttf OUT.stream
 */
public class FontStream {

    public static void main(String[] args) throws IOException {
        byte[] ttf = Files.readAllBytes(Paths.get(args[0]));
        ByteBuffer b = ByteBuffer.wrap(ttf);
        Map<String, Integer> table = new HashMap<>();
        // numTables sits at offset 4, and the directory records start at 12, 16 bytes each: the
        // tag, then the table offset at +8.
        for (int i = 0; i < b.getShort(4); i++) {
            table.put(new String(ttf, 12 + 16 * i, 4, StandardCharsets.US_ASCII), b.getInt(12 + 16 * i + 8));
        }
        int head = table.get("head"), hhea = table.get("hhea"), hmtx = table.get("hmtx");
        int os2 = table.get("OS/2"), post = table.get("post"), cmap = table.get("cmap");

        int glyphs = b.getChar(table.get("maxp") + 4);
        // Glyphs past numberOfHMetrics reuse the last advance. With metrics 3, glyph 5 reads entry
        // 2 at hmtx+8.
        int metrics = b.getChar(hhea + 34);
        int[] advance = new int[glyphs];
        for (int g = 0; g < glyphs; g++) {
            advance[g] = b.getChar(hmtx + 4 * Math.min(g, metrics - 1));
        }

        // cmap format 4 subtable of Windows Unicode BMP (3, 1)
        int sub = 0;
        for (int i = 0; i < b.getChar(cmap + 2); i++) {
            if (b.getChar(cmap + 4 + 8 * i) == 3 && b.getChar(cmap + 6 + 8 * i) == 1) {
                sub = cmap + b.getInt(cmap + 8 + 8 * i);
            }
        }
        // The field holds segCount×2, so s walks byte offsets into each 2-byte array. The start
        // codes follow the end codes after a 2-byte pad.
        int segments = b.getChar(sub + 6);
        int ends = sub + 14, starts = ends + segments + 2, deltas = starts + segments, ranges = deltas + segments;
        int[] gid = new int[0x10000];
        // These track the lowest and highest codes that map to a nonzero glyph.
        int first = 0xFFFF, last = 0;
        for (int s = 0; s < segments; s += 2) {
            int delta = b.getShort(deltas + s), range = b.getChar(ranges + s);
            for (int c = b.getChar(starts + s); c <= b.getChar(ends + s) && c != 0xFFFF; c++) {
                // A nonzero idRangeOffset is a byte offset from that entry's own address into the
                // glyph array. With range 4 and c = start+1, the glyph is read at ranges+s+6.
                int g = range == 0 ? c : b.getChar(ranges + s + range + 2 * (c - b.getChar(starts + s)));
                // Glyph 0 stays 0 and gets no delta; other glyphs add idDelta modulo 65536.
                gid[c] = g == 0 ? 0 : (g + delta) & 0xFFFF;
                if (gid[c] != 0) {
                    first = Math.min(first, c);
                    last = Math.max(last, c);
                }
            }
        }
        // Codes up to last with no glyph get glyph 0's advance.
        int[] width = new int[last + 1];
        for (int c = 0; c <= last; c++) {
            width[c] = advance[gid[c]];
        }

        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // Closing the deflater finishes the compressed data before packed.size() is read.
        try (DeflaterOutputStream z = new DeflaterOutputStream(packed)) {
            z.write(ttf);
        }
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(args[1])))) {
            // Only the length byte is written, so names must stay under 256 bytes.
            byte[] name = Paths.get(args[0]).getFileName().toString().replaceFirst("\\.ttf$", "").getBytes(StandardCharsets.US_ASCII);
            out.writeByte(name.length);
            out.write(name);
            out.writeInt(b.getChar(head + 18));                     // units per em
            for (int i = 0; i < 4; i++) {
                out.writeInt(b.getShort(head + 36 + 2 * i));       // bounding box
            }
            out.writeInt(b.getShort(hhea + 4));                     // ascent
            out.writeInt(b.getShort(hhea + 6));                     // descent
            out.writeInt(first);
            out.writeInt(last);
            out.writeInt(b.getShort(os2 + 88));                     // cap height
            out.writeInt(b.getShort(post + 8));                     // underline position
            out.writeInt(b.getShort(post + 10));                    // underline thickness
            // Each array is written as its length, then each value as a 16-bit short. gid always
            // has 65536 entries.
            for (int[] list : new int[][] {advance, width, gid}) {
                out.writeInt(list.length);
                for (int v : list) {
                    out.writeShort(v);
                }
            }
            out.writeInt(ttf.length);
            out.writeInt(packed.size());
            packed.writeTo(out);
        }
    }
}
