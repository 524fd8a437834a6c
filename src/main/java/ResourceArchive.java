/*
 * Loads a packed resource file into memory and serves its entries by name. The constructor reads a
 * three-int header (total length, index size, entry count), parses the index into names, lengths
 * and running offsets, and keeps the remaining bytes as one data block. find copies one entry out
 * of that block and, when it starts with the MAGIC_A header, expands it through decompress. After
 * release, find returns null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceArchive {
    private static byte[] MAGIC_A = new byte[]{10, 11, 12, 33};
    private static byte[] MAGIC_B = new byte[]{10, 11, 12, 46};
    private byte[][] names;
    private int[] entryLengths;
    private int[] offsets;
    private byte[] data;
    private int size;
    private int count;
    private int totalLength;

    /**
     * The data block is totalLength - size - 12 bytes, so totalLength counts the 12 header bytes
     * and the index. If the resource is missing, the arrays stay null and find returns null.
     */
    public ResourceArchive(String resourcePath) {
        try {
            InputStream inputStream = getClass().getResourceAsStream(resourcePath);
            if (inputStream != null) {
                try {
                    DataInputStream dataStream = new DataInputStream(inputStream);
                    byte[] buffer = new byte[4];
                    dataStream.readFully(buffer);
                    totalLength = GameCore.readInt(buffer);
                    dataStream.readFully(buffer);
                    size = GameCore.readInt(buffer);
                    dataStream.readFully(buffer);
                    count = GameCore.readInt(buffer);
                    buffer = new byte[size];
                    dataStream.readFully(buffer);
                    readIndex(buffer);
                    data = new byte[totalLength - size - 12];
                    dataStream.readFully(data);
                } catch (IOException ignored) {
                }
                inputStream.close();
            }
        } catch (Exception ignored) {
        }
    }

    public final void release() {
        names = null;
        entryLengths = null;
        offsets = null;
        data = null;
        System.gc();
    }

    public final byte[] find(String name) {
        // The first byte of the key is skipped, so a stored name matches a name with one leading
        // character added. If nothing matches, or the archive was not loaded, find returns null.
        byte[] key = name.trim().getBytes();
        int matchIndex = -1;

        for (int i = 0; offsets != null && i < offsets.length; i++) {
            boolean match = false;
            if (key.length - 1 == names[i].length) {
                match = true;

                for (int j = 1; j < key.length; j++) {
                    if (key[j] != names[i][j - 1]) {
                        match = false;
                        break;
                    }
                }
            }

            if (match) {
                matchIndex = i;
                break;
            }
        }

        if (matchIndex == -1) {
            return null;
        }

        byte[] entryBytes = new byte[entryLengths[matchIndex]];
        System.arraycopy(data, offsets[matchIndex], entryBytes, 0, entryBytes.length);
        int mode = 0;
        ByteArrayInputStream compressedStream = new ByteArrayInputStream(entryBytes);
        ByteArrayOutputStream decompressedStream = new ByteArrayOutputStream();

        try {
            byte[] header = new byte[4];
            compressedStream.read(header);

            // A MAGIC_A header means compressed; a MAGIC_B header or any other start returns the
            // stored bytes unchanged, header included.
            for (int i = 2; i >= 0; i--) {
                if (header[i] != MAGIC_A[i]) {
                    mode = 1;
                }
            }

            if (mode == 0 && header[3] != MAGIC_A[3]) {
                if (header[3] == MAGIC_B[3]) {
                    mode = 2;
                } else {
                    mode = 1;
                }
            }

            if (mode == 0) {
                decompress(compressedStream, decompressedStream, 0);
                return decompressedStream.toByteArray();
            }
        } catch (Exception ignored) {
        }

        return entryBytes;
    }

    /**
     * Expands flag bytes, literals and two-byte back-references through a 4096-byte ring window
     * whose write position starts at 4078. Each flag bit, lowest first, marks the next item: 1 is
     * one literal byte, 0 is a reference. Input that ends early stops decoding and keeps what was
     * written. Returns the byte count, or -1 for none.
     */
    private static int decompress(ByteArrayInputStream input, ByteArrayOutputStream output, int extraArg) {
        int state = 0;
        int control = 0;
        int repeatByte = 0;
        int repeatCount = 0;
        int repeatOffset = 0;
        byte[] window = new byte[4113];
        int outputIndex = 0;
        int windowIndex = 4078;
        int bits = 0;

        while (true) {
            // copy the pending back-reference one byte per pass
            if (state == 2 && repeatByte <= repeatCount) {
                byte repeated = window[repeatOffset + repeatByte & 4095];
                window[windowIndex++] = repeated;
                output.write(repeated);
                windowIndex &= 4095;
                ++repeatByte;
                ++outputIndex;
                continue;
            }

            bits >>>= 1;
            if ((bits & 256) == 0) {
                if ((control = input.read()) == -1) {
                    break;
                }
                // OR-ing 65280 puts eight 1 bits above the flags, so bit 8 stays set for exactly
                // eight shifts. For example control 5 gives 0xFF05, whose bit 8 clears on the
                // eighth shift and triggers the next flag byte.
                bits = 65280 | control;
            }

            if ((bits & 1) == 1) {
                if ((control = input.read()) == -1) {
                    break;
                }

                window[windowIndex++] = (byte) control;
                windowIndex &= 4095;
                output.write(control);
                ++outputIndex;
                state = 1;
            } else {
                if ((control = input.read()) == -1) {
                    break;
                }

                int extra = input.read();
                if (extra == -1) {
                    break;
                }

                // The offset is 12 bits, from the high nibble of the second byte and all of the
                // first. The copy length is the low nibble plus 3, since repeatByte runs
                // 0..repeatCount inclusive; bytes 0x34 and 0x52 give offset 0x534 and 5 bytes.
                repeatOffset = (extra & 240) << 4 | control;
                repeatCount = 2 + (extra & 15);
                repeatByte = 0;
                state = 2;
            }
        }

        if (outputIndex == 0) {
            return -1;
        }

        return outputIndex;
    }

    /**
     * Each entry is a 4-byte big-endian length followed by its name and ended by byte 13. Offsets
     * add the lengths in order, so entries lie back to back in the data block. The buffer's final
     * byte is never part of a name, and count must cover every entry.
     */
    private void readIndex(byte[] buffer) {
        names = new byte[count][];
        offsets = new int[count];
        entryLengths = new int[count];
        int start = 0;
        int entryIndex = 0;
        int offset = 0;

        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] == 13 || i == buffer.length - 1) {
                // For example, a name "ab" starting at 0 has its separator at 6, giving 6 - 0 - 4
                // = 2 name bytes.
                int length = i - start - 4;
                if (length > 0) {
                    entryLengths[entryIndex] = (buffer[start] & 255) << 24
                            | (buffer[start + 1] & 255) << 16
                            | (buffer[start + 2] & 255) << 8 | buffer[start + 3] & 255;
                    offsets[entryIndex] = offset;
                    offset += entryLengths[entryIndex];
                    names[entryIndex] = new byte[length];

                    for (int j = 0; j < length; j++) {
                        names[entryIndex][j] = buffer[start + 4 + j];
                    }

                    start = i + 1;
                    ++entryIndex;
                }
            }
        }
    }
}
