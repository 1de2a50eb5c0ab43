/*
 * Formats bytes as uppercase hex in two styles: toHexRange produces a compact digit string, while
 * hexDump produces a multi-line listing with 16 bytes per row, each row labelled by an 8-digit 0x
 * offset and followed by a text column. intToHex builds those labels by passing intToBytes through
 * toHexString.
 */
package com.ralrobex.linkblucon.helper;

public class HexUtils {
    private static final char[] HEX_DIGITS =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static String toHex(byte[] buffer) {
        return buffer == null ? "<null>" : hexDump(buffer, 0, buffer.length);
    }

    /**
     * Converts byte array to hex string
     *
     * @param buffer the byte array to convert to hex
     * @return Hex string representation of byte array
     */
    public static String toHexString(byte[] buffer) {
        return toHexRange(buffer, 0, buffer.length);
    }

    public static String hexDump(byte[] sourceBuffer, int offset, int length) {
        if (sourceBuffer == null) {
            return "<null>";
        }

        StringBuilder hex = new StringBuilder();
        byte ascii[] = new byte[16];
        int ascii_idx = 0;

        hex.append("\n0x");
        // The label is the offset in 8 hex digits, e.g. offset 16 gives "0x00000010".
        hex.append(intToHex(offset));

        for (int i = offset; i < offset + length; i++) {

            // A full row is flushed only when the next byte arrives, so the new label uses i, the
            // offset of that next byte; the last, possibly partial row is finished after the loop.
            if (ascii_idx == 16) {
                hex.append(" ");

                for (int x = 0; x < 16; x++) {
                    // Only bytes 33 to 125 print as characters; space, control bytes, '~', DEL and
                    // negative bytes become '.'.
                    if (ascii[x] > 32 && ascii[x] < 126) {
                        hex.append(new String(ascii, x, 1));
                    } else {
                        hex.append(".");
                    }
                }
                ascii_idx = 0;

                hex.append("\n0x");
                hex.append(intToHex(i));
            }

            int b = sourceBuffer[i];
            hex.append(" ");
            // b keeps the byte's sign, so each nibble is masked with 0xF, e.g. byte -1 gives "FF".
            hex.append(HEX_DIGITS[(b >>> 4) & 0xF]);
            hex.append(HEX_DIGITS[b & 0xF]);

            ascii[ascii_idx] = sourceBuffer[i];
            ascii_idx++;
        }

        if (ascii_idx > 0) {
            // Pads the missing byte columns so the text column lines up. With 10 bytes left, (16 -
            // 10) * 3 + 1 = 19 spaces: 3 per missing " XX" and 1 separator; a full last row gets
            // the separator alone.
            int spaces = (16 - ascii_idx) * 3 + 1;

            for (int i = 0; i < spaces; i++) {
                hex.append(" ");
            }
            for (int i = 0; i < ascii_idx; i++) {
                if (ascii[i] > 32 && ascii[i] < 126) {
                    hex.append(new String(ascii, i, 1));
                } else {
                    hex.append(".");
                }
            }
        }

        return hex.toString();
    }

    public static String toHexRange(byte[] sourceBuffer, int offset, int length) {
        // Two characters per byte; offset + length must stay within the array or indexing throws.
        char transhex[] = new char[length * 2];
        int idx = 0;
        for (int i = offset; i < offset + length; i++) {
            int b = sourceBuffer[i];
            transhex[idx++] = HEX_DIGITS[(b >>> 4) & 0xF];
            transhex[idx++] = HEX_DIGITS[b & 0xF];
        }
        return new String(transhex);
    }

    public static String intToHex(int value) {
        return toHexString(intToBytes(value));
    }

    public static byte[] intToBytes(int value) {
        byte[] ret = new byte[4];
        // Big-endian order, e.g. 0x12345678 becomes {0x12, 0x34, 0x56, 0x78}.
        ret[3] = (byte) (value & 0xFF);
        ret[2] = (byte) ((value >> 8) & 0xFF);
        ret[1] = (byte) ((value >> 16) & 0xFF);
        ret[0] = (byte) ((value >> 24) & 0xFF);
        return ret;
    }
}
