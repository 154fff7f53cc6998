import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Build step: moves the resource ids of aapt's apk onto those of the given R.java.
 *
 * aapt v1 always makes type 0x01 attr; res/values/public.xml pins every other type one id
 * higher than R.java. This removes the empty attr type from resources.arsc, moves each 0x7f
 * type id down by one and rewrites the references to them in the table and in compiled XML.
 *
 * Usage: java buildtools/ShiftTypes.java in.ap_ out.ap_
 */
public class ShiftTypes {
    static final int PKG = 0x7f;

    public static void main(String[] args) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (e.getName().equals("resources.arsc")) data = table(data);
                else if (e.getName().endsWith(".xml") && data.length > 8 && u16(le(data), 0) == 0x0003) data = xml(data);
                ZipEntry o = new ZipEntry(e.getName());
                if (e.getMethod() == ZipEntry.STORED || e.getName().equals("resources.arsc")) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    o.setMethod(ZipEntry.STORED);
                    o.setSize(data.length);
                    o.setCompressedSize(data.length);
                    o.setCrc(crc.getValue());
                }
                out.putNextEntry(o);
                out.write(data);
                out.closeEntry();
            }
        }
    }

    static ByteBuffer le(byte[] b) { return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN); }
    static int u16(ByteBuffer b, int at) { return b.getShort(at) & 0xffff; }

    /** A reference to one of this package's types past attr moves down one type. */
    static int shift(int ref) {
        int type = (ref >>> 16) & 0xff;
        return (ref >>> 24) == PKG && type > 1 ? ref - 0x10000 : ref;
    }

    /** Res_value at [at]: data type 0x01 reference, 0x02 attribute, 0x07 dynamic reference. */
    static void value(ByteBuffer b, int at) {
        int type = b.get(at + 3) & 0xff;
        if (type == 0x01 || type == 0x02 || type == 0x07) b.putInt(at + 4, shift(b.getInt(at + 4)));
    }

    static byte[] xml(byte[] data) {
        ByteBuffer b = le(data);
        for (int at = u16(b, 2); at < data.length; at += b.getInt(at + 4)) {
            if (u16(b, at) != 0x0102) continue; // start element
            int ext = at + u16(b, at + 2);
            int attrStart = u16(b, ext + 8), attrSize = u16(b, ext + 10), count = u16(b, ext + 12);
            for (int i = 0; i < count; i++) value(b, ext + attrStart + i * attrSize + 12);
        }
        return data;
    }

    static byte[] table(byte[] data) {
        ByteBuffer b = le(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int headerSize = u16(b, 2);
        out.write(data, 0, headerSize);
        for (int at = headerSize; at < data.length; at += b.getInt(at + 4)) {
            int size = b.getInt(at + 4);
            if (u16(b, at) == 0x0200) out.writeBytes(pkg(ByteBuffer.wrap(data, at, size).slice().order(ByteOrder.LITTLE_ENDIAN)));
            else out.write(data, at, size);
        }
        byte[] r = out.toByteArray();
        le(r).putInt(4, r.length);
        return r;
    }

    static byte[] pkg(ByteBuffer p) {
        int headerSize = u16(p, 2), size = p.getInt(4);
        int typeStrings = p.getInt(268), keyStrings = p.getInt(276);
        byte[] header = new byte[headerSize];
        p.get(0, header);
        // The type names' pool loses its first name ("attr"): one offset less, same string data.
        int poolSize = p.getInt(typeStrings + 4), poolHeader = u16(p, typeStrings + 2);
        int count = p.getInt(typeStrings + 8), stringsStart = p.getInt(typeStrings + 20);
        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        byte[] ph = new byte[poolHeader];
        p.get(typeStrings, ph);
        ByteBuffer h = le(ph);
        h.putInt(4, poolSize - 4);
        h.putInt(8, count - 1);
        h.putInt(20, stringsStart - 4);
        pool.writeBytes(ph);
        byte[] rest = new byte[poolSize - poolHeader - 4];
        p.get(typeStrings + poolHeader + 4, rest);
        pool.writeBytes(rest);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer hb = le(header);
        hb.putInt(276, keyStrings - 4);
        hb.putInt(272, Math.max(0, hb.getInt(272) - 1));
        out.writeBytes(header);
        out.writeBytes(pool.toByteArray());
        for (int at = typeStrings + poolSize; at < size; ) {
            int type = u16(p, at), len = p.getInt(at + 4);
            byte[] chunk = new byte[len];
            p.get(at, chunk);
            at += len;
            ByteBuffer c = le(chunk);
            if (type == 0x0202 || type == 0x0201) {
                int id = chunk[8] & 0xff;
                if (id == 1) continue; // the empty attr type
                chunk[8] = (byte) (id - 1);
                if (type == 0x0201) entries(c);
            }
            out.writeBytes(chunk);
        }
        byte[] r = out.toByteArray();
        le(r).putInt(4, r.length);
        return r;
    }

    /** ResTable_type: every entry's values, and a bag's parent and keys. */
    static void entries(ByteBuffer c) {
        int headerSize = u16(c, 2), count = c.getInt(12), start = c.getInt(16);
        for (int i = 0; i < count; i++) {
            int off = c.getInt(headerSize + i * 4);
            if (off == -1) continue;
            int e = start + off, esize = u16(c, e), flags = u16(c, e + 2);
            if ((flags & 0x0001) == 0) { value(c, e + esize); continue; }
            c.putInt(e + 8, shift(c.getInt(e + 8)));
            int n = c.getInt(e + 12);
            for (int j = 0; j < n; j++) {
                int m = e + esize + j * 12;
                c.putInt(m, shift(c.getInt(m)));
                value(c, m + 4);
            }
        }
    }
}
