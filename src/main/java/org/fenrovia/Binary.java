/*
 * Wraps a byte array as a value that can be built up in place. The Bin factories copy or parse
 * their input; add, assign and clear swap in a new array; getBytes hands out a copy. Equality,
 * hashing and ordering all go by content.
 */
package org.fenrovia;

import java.util.Arrays;
import java.util.HexFormat;

//mutable byte string
public class Binary implements Comparable<Binary> {
    private byte[] data;

    private Binary(byte[] data) { this.data = data;}

    public static Binary Bin() { return new Binary(new byte[0]);}

    public static Binary Bin(int n) { return new Binary(new byte[n]);}

    public static Binary Bin(byte[] bytes) { return new Binary(bytes.clone());}

    /**
     * Spaces are dropped first, so "9F70 02" parses as three bytes; odd-length or non-hex text
     * makes HexFormat throw IllegalArgumentException.
     */
    public static Binary Bin(String hex) { return new Binary(HexFormat.of().parseHex(hex.replace(" ", "")));}

    public static Binary Bin(Binary[] parts) {
        Binary res = Bin();
        for (Binary part : parts) res.add(part);
        return res;
    }

    public byte[] getBytes() { return data.clone();}

    public int size() { return data.length;}

    /**
     * Masks to 0..255, so byte 0xFF reads as 255 rather than -1.
     */
    public int get(int i) { return data[i] & 0xFF;}

    /**
     * Arrays.copyOf pads with zero bytes when n exceeds size, e.g. first(4) of 0102 gives
     * 01020000.
     */
    public Binary first(int n) { return new Binary(Arrays.copyOf(data, n));}

    public Binary last(int n) { return new Binary(Arrays.copyOfRange(data, data.length - n, data.length));}

    public void clear() { data = new byte[0];}

    public void assign(Binary src) { data = src.data.clone();}

    public void assign(Binary src, int offset, int len) { data = Arrays.copyOfRange(src.data, offset, offset + len);}

    public Binary add(Binary b) {
        data = org.bouncycastle.util.Arrays.concatenate(data, b.data);
        return this;
    }

    public String Hex(int from) { return HexFormat.of().withUpperCase().formatHex(data, from, data.length);}

    @Override
    public Binary clone() { return new Binary(data.clone());}

    @Override
    public boolean equals(Object o) { return o instanceof Binary && Arrays.equals(data, ((Binary) o).data);}

    @Override
    public int hashCode() { return Arrays.hashCode(data);}

    //byte by byte unsigned, a prefix first
    @Override
    public int compareTo(Binary o) { return Arrays.compareUnsigned(data, o.data);}
}
