/*
 * Volley error callback that reports a failed request to its LocationSyncer, plus a static string
 * transformer. The transformer builds lookup tables and a 44-word key schedule once into the
 * shared keys array. It then XORs each character with a key stream made by repeatedly encrypting a
 * 128-bit state seeded from the hash of one stack frame's class and method name. Because XOR
 * undoes itself, running a string through twice with the same frame restores it.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

/**
 * Volley error callback that reports a failed request to its {@link LocationSyncer}
 * together with the records that were sent.
 */
class HttpErrorListener implements Response.ErrorListener {

    /**
     * The records that were sent; they are passed back unchanged when the request fails.
     */
    final List records;
    final LocationSyncer owner;

    HttpErrorListener(LocationSyncer owner, List records) {
        super();
        this.owner = owner;
        this.records = records;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The error is reported first, then the same records are passed to updateRecords with
        // false.
        owner.handleError(error);
        owner.updateRecords(false,records);
    }



    /**
     * Filled once by initTables: index 0 is the S-box, 1 to 4 the round tables, 5 the 44 round
     * keys, 6 the four seed words, and 7 the boxed stack-frame index set by findCallerIndex.
     */
    private static Object[] keys = null;

    private static final int subWord(byte[] sb, int word)
    {
        int fallbackTried = 0;
        int result = sb[14] << 16;
        int attempted = 0;
        while (attempted == 0) {
            attempted = 3;
            try {
                // Substitutes each of the word's four bytes through sb; the top byte is
                // sign-extended, but shifting it left by 24 drops the extra bits.
                int low = sb[( word & 0xFF )] & 0xFF | (sb[( word >> 8 & 0xFF )] & 0xFF) << 8 | (sb[( word >> 16 & 0xFF )] & 0xFF) << 16;
                result = sb[( word >> 24 & 0xFF )] << 24 | low;
                return result;
            }
            catch (Exception ignored) {}
        }
        while (fallbackTried == 0) {
            fallbackTried = 2;
            try
            {
                return sb[( word & 0x7F )] >> 8;
            }
            catch (Exception ignored) {}
        }
        return result;
    }

    // Builds the S-box, the round tables and the expanded round keys, then locates the caller frame.
    private static final void initTables()
    {
        int[] powers = new int[256];
        byte[] sb = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        for (int i = 1, j = 0; j < 256; ++j)
        {
            powers[j] = i;
            // Sets i to i times 3 in GF(2^8), with (i >>> 7)*283 folding bit 8 back in, so powers
            // runs 1, 3, 5, 15 and so on.
            i ^= i << 1 ^ (i >>> 7)*283;
        }
        // Zero has no inverse in the loop below, so its entry is set directly.
        sb[0] = 99;
        try {
            for (int k = 0; k < 255; ++k) {
                int l = powers[(255 - k)];
                int doubled = l | l << 8;
                // powers[255-k] is the inverse of powers[k], so each entry is the affine transform
                // of that element's inverse.
                sb[powers[k]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
            }
            for (int k = 0; k < 256; ++k) {
                int s = sb[k] & 0xFF;
                int s2 = s << 1 ^ (s >>> 7)*283;
                // Packs 2s, s, s and 3s into bytes 0 to 3 of one column word.
                int column = (s << 8 ^ (s << 16 ^ (s ^ s2) << 24) ^ s2) & 0xFFFFFFFF;
                table0[k] = column;
                // A shift by -8 is masked to 24, so this is a left rotation by 8; the next two
                // lines rotate by 16 and 24.
                table1[k] = (column << 8 | column >>> -8);
                table2[k] = (column << 16 | column >>> -16);
                table3[k] = (column << 24 | column >>> -24);
            }
            int i = 1;
            for (int k = 0; k < 30; ++k) {
                rcon[k] = i;
                // Doubles in the same field, giving 1, 2, 4 and so on; only rcon[0] to rcon[9] are
                // read by the expansion.
                i = i << 1 ^ (i >>> 7)*283;
            }
        } catch (Exception ignored) {
        }

        // 16-byte cipher key
        byte[] keyBytes = {
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0
        };
        int[] roundKeys = new int[44];
        try {
            for (int word = 0, offset = 0; offset < 16; word++, offset += 4) {
                // Packs the key bytes little-endian, four to a word, into words 0 to 3.
                roundKeys[word] = keyBytes[offset] & 0xFF | (keyBytes[offset + 1] & 0xFF) << 8
                        | (keyBytes[offset + 2] & 0xFF) << 16 | keyBytes[offset + 3] << 24;
            }
            for (int j = 4; j < 44; j++) {
                int l = roundKeys[j - 1];
                // Each fourth word is rotated, substituted and XORed with a round constant; for
                // example, j = 4 uses rcon[0] = 1.
                if (j % 4 == 0)
                    l = subWord(sb, rotateRight(l, 8)) ^ rcon[(j / 4 - 1)];
                roundKeys[j] = l ^ roundKeys[j - 4];
            }
        } catch (Exception ignored) {
        }

        // initial counter words, combined with the caller's hash
        int[] nonce = { 0, 0, 0, 0 };
        keys = new Object[]{sb, table0, table1, table2, table3, roundKeys, nonce, null};
        // Runs inside initTables, so the frame index is found during the first call to
        // decryptString.
        findCallerIndex();
    }


    private static final int rotateRight(int value, int distance)
    {
        int shifted = distance + value >> 24;
        // Negative shift distances are masked to 32 minus distance, which makes this a right
        // rotation.
        return ( value >>> distance | value << -distance );
    }


    static final String decryptString(String encrypted) {

        if (keys == null) {
            initTables();
        }

        // the key stream is seeded with the hash of the calling class and method name
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();

        // Keys[7] must already hold a boxed Integer; unboxing it selects the frame whose names
        // seed the stream.
        int key = (elements[(int)keys[7]].getClassName() +
                elements[(int)keys[7]].getMethodName())
                .hashCode();

        int i = key ^ ((int[])keys[6])[0];
        int j = key ^ ((int[])keys[6])[1];
        int k = key ^ ((int[])keys[6])[2];
        int l = key ^ ((int[])keys[6])[3];

        int[] roundKeys = (int[])keys[5];

        int[] table0 = (int[])keys[1];
        int[] table1 = (int[])keys[2];
        int[] table2 = (int[])keys[3];
        int[] table3 = (int[])keys[4];
        byte[] sb = (byte[])keys[0];

        // A null input throws here. An empty one skips the loop and returns an empty string.
        char[] ch = encrypted.toCharArray();

        try {
            for (int pos = 0; pos < ch.length; pos++) {
                // every eight characters the counter block is encrypted again
                if (pos % 8 == 0) {

                    // Whitening with round keys 0 to 3 before the rounds.
                    int m = i ^ roundKeys[0];
                    int m1 = j ^ roundKeys[1];
                    int m2 = k ^ roundKeys[2];
                    int m3 = l ^ roundKeys[3];

                    int r = 4;

                    // Each pass does two rounds because r also grows inside the body, so passes
                    // start at 4, 12, 20 and 28 and the loop stops at 36.
                    for (r = 4; r < 36; r += 4) {
                        int t0 = table0[(m & 0xFF)] ^ table1[(m1 >> 8 & 0xFF)] ^ table2[(m2 >> 16 & 0xFF)] ^ table3[(m3 >>> 24)] ^ roundKeys[r];
                        int t1 = table0[(m1 & 0xFF)] ^ table1[(m2 >> 8 & 0xFF)] ^ table2[(m3 >> 16 & 0xFF)] ^ table3[(m >>> 24)] ^ roundKeys[r + 1];
                        int t2 = table0[(m2 & 0xFF)] ^ table1[(m3 >> 8 & 0xFF)] ^ table2[(m >> 16 & 0xFF)] ^ table3[(m1 >>> 24)] ^ roundKeys[r + 2];
                        int t3 = table0[(m3 & 0xFF)] ^ table1[(m >> 8 & 0xFF)] ^ table2[(m1 >> 16 & 0xFF)] ^ table3[(m2 >>> 24)] ^ roundKeys[r + 3];
                        r += 4;
                        m = table0[(t0 & 0xFF)] ^ table1[(t1 >> 8 & 0xFF)] ^ table2[(t2 >> 16 & 0xFF)] ^ table3[(t3 >>> 24)] ^ roundKeys[r];
                        m1 = table0[(t1 & 0xFF)] ^ table1[(t2 >> 8 & 0xFF)] ^ table2[(t3 >> 16 & 0xFF)] ^ table3[(t0 >>> 24)] ^ roundKeys[r + 1];
                        m2 = table0[(t2 & 0xFF)] ^ table1[(t3 >> 8 & 0xFF)] ^ table2[(t0 >> 16 & 0xFF)] ^ table3[(t1 >>> 24)] ^ roundKeys[(r + 2)];
                        m3 = table0[(t3 & 0xFF)] ^ table1[(t0 >> 8 & 0xFF)] ^ table2[(t1 >> 16 & 0xFF)] ^ table3[(t2 >>> 24)] ^ roundKeys[(r + 3)];
                    }

                    // Ninth table round, using round keys 36 to 39.
                    int t0 = table0[(m & 0xFF)] ^ table1[(m1 >> 8 & 0xFF)] ^ table2[(m2 >> 16 & 0xFF)] ^ table3[(m3 >>> 24)] ^ roundKeys[r];
                    int t1 = table0[(m1 & 0xFF)] ^ table1[(m2 >> 8 & 0xFF)] ^ table2[(m3 >> 16 & 0xFF)] ^ table3[(m >>> 24)] ^ roundKeys[r + 1];
                    int t2 = table0[(m2 & 0xFF)] ^ table1[(m3 >> 8 & 0xFF)] ^ table2[(m >> 16 & 0xFF)] ^ table3[(m1 >>> 24)] ^ roundKeys[r + 2];
                    int t3 = table0[(m3 & 0xFF)] ^ table1[(m >> 8 & 0xFF)] ^ table2[(m1 >> 16 & 0xFF)] ^ table3[(m2 >>> 24)] ^ roundKeys[r + 3];
                    int last = r + 4;

                    // Final round uses the S-box only, with keys 40 to 43. The result replaces the
                    // state, so each 8-character block uses the encryption of the previous block's
                    // output.
                    i = (sb[(t0 & 0xFF)] & 0xFF) ^ ((sb[(t1 >> 8 & 0xFF)] & 0xFF) << 8) ^ ((sb[(t2 >> 16 & 0xFF)] & 0xFF) << 16) ^ (sb[(t3 >>> 24)] << 24) ^ roundKeys[(last + 0)];
                    j = (sb[(t1 & 0xFF)] & 0xFF) ^ ((sb[(t2 >> 8 & 0xFF)] & 0xFF) << 8) ^ ((sb[(t3 >> 16 & 0xFF)] & 0xFF) << 16) ^ (sb[(t0 >>> 24)] << 24) ^ roundKeys[(last + 1)];
                    k = (sb[(t2 & 0xFF)] & 0xFF) ^ ((sb[(t3 >> 8 & 0xFF)] & 0xFF) << 8) ^ ((sb[(t0 >> 16 & 0xFF)] & 0xFF) << 16) ^ (sb[(t1 >>> 24)] << 24) ^ roundKeys[(last + 2)];
                    l = (sb[(t3 & 0xFF)] & 0xFF) ^ ((sb[(t0 >> 8 & 0xFF)] & 0xFF) << 8) ^ ((sb[(t1 >> 16 & 0xFF)] & 0xFF) << 16) ^ (sb[(t2 >>> 24)] << 24) ^ roundKeys[(last + 3)];

                }

                // Each state word yields two characters: its upper 16 bits, then its lower 16. For
                // example, pos 13 gives 13 % 8 = 5, the low half of k, from the block rebuilt at
                // pos 8.
                switch (pos % 8) {
                    case 0: {
                        ch[pos] = (char) (ch[pos] ^ (i >> 16));
                        break;
                    }
                    case 1: {
                        ch[pos] = (char) (ch[pos] ^ i);
                        break;
                    }
                    case 2: {
                        ch[pos] = (char) (ch[pos] ^ (j >> 16));
                        break;
                    }
                    case 3: {
                        ch[pos] = (char) (ch[pos] ^ j);
                        break;
                    }
                    case 4: {
                        ch[pos] = (char) (ch[pos] ^ (k >> 16));
                        break;
                    }
                    case 5: {
                        ch[pos] = (char) (ch[pos] ^ k);
                        break;
                    }
                    case 6: {
                        ch[pos] = (char) (ch[pos] ^ (l >> 16));
                        break;
                    }
                    case 7: {
                        ch[pos] = (char) (ch[pos] ^ l);
                        break;
                    }
                }

            }


        } catch (Exception e){

        }


        // Any exception in the loop is swallowed, so the characters changed up to that point are
        // returned.
        return new String(ch);

    }



    // Finds the stack frame whose class and method name hash to the expected value.
    private static final void findCallerIndex() {
        // Set when reading the stack throws; the next pass then stores 3 and returns.
        boolean z = false;
        while (true) {
            if (z) {
                keys[7] = 3;
                return;
            }
            try {
                StackTraceElement[] elements = Thread.currentThread().getStackTrace();
                int length = elements.length;
                int i = 1;
                // Frame 0 is skipped; later frames are tested in order and the first match wins.
                while (i < length) {
                    boolean executed = false;
                    StringBuilder origin = new StringBuilder();

                    while (true) {
                        if (executed) {
                            // Reached only when reading a frame's names throws an Exception; 4 is
                            // stored, then the partial name is still compared and the scan goes
                            // on.
                            keys[7] = Integer.valueOf(4);
                            break;
                        }

                        try {
                            origin
                                    .append(elements[i].getClassName())
                                    .append(elements[i].getMethodName());
                        } catch (Exception e) {
                            executed = true;
                            continue;
                        } catch (Error err) {
                            // An Error is rethrown unless the text built so far already hashes to
                            // the expected value.
                            if (origin.toString().hashCode() != -498809511) {
                                throw err;
                            }
                            keys[7] = Integer.valueOf(i);
                            return;
                        }

                        break;
                    }

                    // Class name followed by method name, compared by String.hashCode; on a match
                    // the frame's index is kept.
                    if (origin.toString()
                            .hashCode() == -498809511) {
                        keys[7] = Integer.valueOf(i);
                        return;
                    }

                    i++;
                }
            } catch (Exception e2) {
                z = true;
                continue;
            }
            // When the scan ends with no match, keys[7] keeps whatever value it held before.
            return;
        }
    }
}
