/*
 * Parses the tag, length and value at the start of a byte string, and builds one TLV from a tag
 * and a value.
 */
package org.fenrovia.format;

import org.fenrovia.Binary;

//one BER-TLV
public class BerTLV {
    public int tag;
    public Binary value = Binary.Bin();

    public BerTLV(Binary tlv) {
        int i = 0;
        tag = tlv.get(i++);
        //multi-byte tag: subsequent bytes while bit 8 is set
        if ((tag & 0x1F) == 0x1F)
            do tag = tag << 8 | tlv.get(i); while ((tlv.get(i++) & 0x80) != 0);

        int len = tlv.get(i++);
        //long form: 81 xx, 82 xx xx
        if (len > 0x80) {
            int n = len - 0x80;
            for (len = 0; n > 0; n--)
                len = len << 8 | tlv.get(i++);
        }
        value.assign(tlv, i, len);
    }

    public static Binary Tlv(int tag, Binary value) {
        int len = value.size();
        // E.g. a 200-byte value gives length bytes 81C8.
        String lenHex = String.format(len < 0x80 ? "%02X" : len < 0x100 ? "81%02X" : "82%04X", len);
        return Binary.Bin(String.format("%02X", tag) + lenHex).add(value);
    }
}
