/*
 * Parses one DER tag-length-value item at an offset and copies its content bytes out. Nested items
 * are then parsed from that copy at offset 0, and getTotalLength gives the offset of the next
 * sibling.
 */
package com.beldatra.serverutil.rsa;

class DERItem {

    byte tag;

    int headLength;

    byte[] data;

    protected int getTotalLength() {
        return headLength + data.length;
    }

    protected int getDataLength() {
        return data.length;
    }

    protected boolean isSEQ() {
        return tag == 0x30;
    }

    protected DERItem(byte tag, int headLength, byte[] data) {
        this.tag = tag;
        this.headLength = headLength;
        this.data = data;
    }

    protected static int byte2Int(byte b) {
        return b & 0x0FF;
    }

    protected static DERItem parseItem(byte[] content, int offset) {
        // Returns null when fewer than two bytes (tag and first length byte) remain at the offset.
        if (content.length < offset + 2) {
            return null;
        }
        byte tag = content[offset];
        int headlength = 2;
        int datalength = byte2Int(content[offset + 1]);
        // Long form: for 30 82 01 0A, 0x82 adds two length bytes, so the head is 4 bytes and the
        // length is 0x010A = 266. Short form 30 05 gives a 2-byte head and length 5.
        if (datalength > 0x80) {
            headlength += datalength - 0x80;
            datalength = byte2Int(content[offset + 2]);
            for (int i = 3; i < headlength; i++) {
                datalength = (datalength << 8) + byte2Int(content[offset + i]);
            }
        }
        byte[] data = new byte[datalength];
        for (int i = 0; i < datalength; i++) {
            data[i] = content[offset + headlength + i];
        }
        return new DERItem(tag, headlength, data);
    }
}
