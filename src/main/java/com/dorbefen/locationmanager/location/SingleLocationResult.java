/*
 * Holds a request id together with its Location, and also carries a static routine that XORs text
 * with a keystream. On the first decrypt call, i30548 builds a substitution box and four round
 * tables over GF(2^8), expands 16 fixed bytes into 44 round-key words, and stores them in the
 * shared cipherTables array. It then calls locateCallerFrame to record which stack depth to read.
 * Each decrypt call hashes the class and method name at that depth and mixes it with a fixed
 * four-word mask into a 128-bit state. It re-encrypts that state every 8 characters and XORs each
 * character with one 16-bit half of a state word.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

/**
 * Wrapper for single-location request.
 */
public class SingleLocationResult {

    /**
     * Set once by the constructor; the class itself never reads or changes it afterwards.
     */
    public int requestId;
    public Location location;
    /**
     * Stores both arguments as given; a null location is accepted.
     */
    public SingleLocationResult(int requestId, Location location) {
        this.requestId = requestId;
        this.location = location;
    }

    // [0] S-box, [1..4] round tables, [5] round keys, [6] seed mask, [7] caller frame depth
    private static Object[] cipherTables;

    /**
     * A negative shift count in Java uses only its low five bits, so value << -distance equals
     * value << (32 - distance); for example, rotateRight(0x11223344, 8) gives 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        int unused = distance + value >> 24;
        return value >>> distance | value << -distance;
    }

    /**
     * Applies the S-box to each byte of the given word.
     */
    private static final int substituteWord(final byte[] box, final int word) {
        int fallbackDone = 0;
        int result = box[14] << 16;
        int done = 0;
        while (done == 0) {
            done = 3;
            int low = word & 0xff;
            try {
                // Each of the four bytes, taken from the low byte up, is replaced through the box
                // and kept in the same position; the & 0xff masks stop sign extension of negative
                // box entries.
                int packed = box[low] & 0xff | (box[word >> 8 & 0xff] & 0xff) << 8 | (box[word >> 16 & 0xff] & 0xff) << 16;
                // The top byte needs no mask, because the bits that sign extension sets are
                // shifted out by << 24.
                result = box[word >> 24 & 0xff] << 24 | packed;
                return result;
            } catch (final Exception ignored) {}
        }
        while (fallbackDone == 0) {
            fallbackDone = 2;
            int index = word & 0x7f;
            try {
                return box[index] >> 8;
            } catch (final Exception ignored) {}
        }
        return result;
    }

    /**
     * Decrypts the given string with a key stream derived from the calling frame's class and method name.
     *
     * @param cipherText encrypted data
     * @return Decrypted data
     */
    static final String decrypt(String cipherText) {
        // The tables are built lazily and only when the array is still null, so i30548 runs on the
        // first call.
        if (cipherTables == null) {
            i30548();
        }

        // Mix the caller's class and method name into the state:
        final StackTraceElement[] callFrame = Thread.currentThread().getStackTrace();
        // The stored depth is read from slot 7, so the keystream depends on the class and method
        // name at that frame, and a text transformed for one caller gives different output from
        // another.
        int callerHash = (callFrame[((Integer) cipherTables[7]).intValue()].getClassName()
                + callFrame[((Integer) cipherTables[7]).intValue()].getMethodName()).hashCode();
        int[] seedMask = (int[]) cipherTables[6];
        // Each state word is the same caller hash XORed with a different mask word, so the
        // starting state differs per caller.
        int s0 = callerHash ^ seedMask[0];
        int s1 = callerHash ^ seedMask[1];
        int s2 = callerHash ^ seedMask[2];
        int s3 = callerHash ^ seedMask[3];

        // Grab symbols:
        int[] key = (int[]) cipherTables[5];
        final int[] te0 = (int[]) cipherTables[1];
        final int[] te1 = (int[]) cipherTables[2];
        final int[] te2 = (int[]) cipherTables[3];
        final int[] te3 = (int[]) cipherTables[4];
        final byte[] norm = (byte[]) cipherTables[0];
        // Decrypt data:
        char[] cipherText_array = cipherText.toCharArray();
        outer: for (int pass = 0; pass == 0; pass = 1) {
            int length;
            int w_p;
            try {
                length = cipherText_array.length;
                w_p = 0;
            } catch (Exception ignored) {
                continue;
            }
            while (true) {
                int step;
                try {
                    if (w_p >= length) {
                        break outer;
                    }
                    // Every 8 characters the state is run through the block cipher again:
                    if (w_p % 8 == 0) {
                        // Whitening with key words 0 to 3 comes before the first table round.
                        int t0 = s0 ^ key[0];
                        int t1 = s1 ^ key[1];
                        int t2 = s2 ^ key[2];
                        int t3 = key[3] ^ s3;
                        int key_p;
                        // Each iteration does two rounds, so key_p takes the values 4, 12, 20 and
                        // 28, covering key words 4 to 35 in eight rounds.
                        for (key_p = 4; key_p < 36; key_p += 4) {
                            int u0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24]
                                    ^ key[key_p];
                            int u1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24]
                                    ^ key[key_p + 1];
                            int u2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24]
                                    ^ key[key_p + 2];
                            int u3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24]
                                    ^ key[key_p + 3];
                            // Advances to the second round of the pair; together with the loop's
                            // own += 4, each iteration consumes eight key words.
                            key_p += 4;
                            t0 = te0[u0 & 0xff] ^ te1[u1 >> 8 & 0xff] ^ te2[u2 >> 16 & 0xff] ^ te3[u3 >>> 24]
                                    ^ key[key_p];
                            int mixed = te0[u1 & 0xff] ^ te1[u2 >> 8 & 0xff] ^ te2[u3 >> 16 & 0xff] ^ te3[u0 >>> 24];
                            t1 = key[key_p + 1] ^ mixed;
                            t2 = te0[u2 & 0xff] ^ te1[u3 >> 8 & 0xff] ^ te2[u0 >> 16 & 0xff] ^ te3[u1 >>> 24]
                                    ^ key[key_p + 2];
                            t3 = te0[u3 & 0xff] ^ te1[u0 >> 8 & 0xff] ^ te2[u1 >> 16 & 0xff] ^ te3[u2 >>> 24]
                                    ^ key[key_p + 3];
                        }
                        // The ninth table round uses key words 36 to 39; after the loop exits,
                        // key_p is 36.
                        int u0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24]
                                ^ key[key_p];
                        int u1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24]
                                ^ key[key_p + 1];
                        int u2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24]
                                ^ key[key_p + 2];
                        int u3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24]
                                ^ key[key_p + 3];
                        // Apply last pass:
                        int last = key_p + 4;
                        // The final round uses only the substitution box, with no table mixing,
                        // together with key words 40 to 43. Its output replaces the state, so each
                        // block of 8 characters is keyed by the encryption of the previous state.
                        int w0 = norm[u0 & 0xff] & 0xff ^ (norm[u1 >> 8 & 0xff] & 0xff) << 8
                                ^ (norm[u2 >> 16 & 0xff] & 0xff) << 16 ^ norm[u3 >>> 24] << 24;
                        s0 = key[last + 0] ^ w0;
                        int w1 = norm[u1 & 0xff] & 0xff ^ (norm[u2 >> 8 & 0xff] & 0xff) << 8
                                ^ (norm[u3 >> 16 & 0xff] & 0xff) << 16 ^ norm[u0 >>> 24] << 24;
                        s1 = key[last + 1] ^ w1;
                        int w2 = norm[u2 & 0xff] & 0xff ^ (norm[u3 >> 8 & 0xff] & 0xff) << 8
                                ^ (norm[u0 >> 16 & 0xff] & 0xff) << 16 ^ norm[u1 >>> 24] << 24;
                        s2 = key[last + 2] ^ w2;
                        int w3 = norm[u3 & 0xff] & 0xff ^ (norm[u0 >> 8 & 0xff] & 0xff) << 8
                                ^ (norm[u1 >> 16 & 0xff] & 0xff) << 16 ^ norm[u2 >>> 24] << 24;
                        s3 = key[last + 3] ^ w3;
                    }
                    // Step 0 lets the inner loop below XOR the current character exactly once
                    // before it advances.
                    step = 0;
                } catch (Exception ignored) {
                    break;
                }
                // XOR current character:
                while (true) {
                    if (step == 0) {
                        step = 3;
                        try {
                            // Each state word serves two characters: an even position takes the
                            // high 16 bits, and an odd position takes the low 16 bits through the
                            // char cast of the compound ^=. For example, w_p = 13 gives 13 % 8 =
                            // 5, the low half of s2, from the block refreshed at w_p = 8.
                            switch (w_p % 8) {
                                case 0:
                                    // Shifting right by 16 and casting to char keeps bits 16 to 31
                                    // of s0.
                                    cipherText_array[w_p] = (char) (s0 >> 16 ^ cipherText_array[w_p]);
                                    break;
                                case 1:
                                    cipherText_array[w_p] ^= s0;
                                    break;
                                case 2:
                                    cipherText_array[w_p] = (char) (s1 >> 16 ^ cipherText_array[w_p]);
                                    break;
                                case 3:
                                    cipherText_array[w_p] ^= s1;
                                    break;
                                case 4:
                                    cipherText_array[w_p] = (char) (s2 >> 16 ^ cipherText_array[w_p]);
                                    break;
                                case 5:
                                    cipherText_array[w_p] ^= s2;
                                    break;
                                case 6:
                                    cipherText_array[w_p] = (char) (s3 >> 16 ^ cipherText_array[w_p]);
                                    break;
                                case 7:
                                    cipherText_array[w_p] ^= s3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception ignored) {
                            continue;
                        }
                    }
                    try {
                        // Moves to the next character; the block refresh above fires again
                        // whenever the new position is a multiple of 8.
                        step = w_p + 1;
                        w_p = step;
                        break;
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // Because the transform is only an XOR, running it twice from the same caller restores the
        // input; an empty input gives an empty string.
        return new String(cipherText_array);
    }

    /**
     * Finds the stack depth of the frame whose class and method name hash to a fixed value
     * and stores it, so that decrypt() reads its caller's frame at that depth.
     */
    private static final void locateCallerFrame() {
        int failed = 0;
        while (true) {
            if (failed != 0) {
                // If walking the stack throws, depth 3 is stored as a fallback.
                cipherTables[7] = 3;
                return;
            }
            try {
                final StackTraceElement[] callFrame = Thread.currentThread().getStackTrace();
                int callFrameLength = callFrame.length;
                // The search starts at index 1 and stores the first index whose class and method
                // name hash matches the fixed value; if none matches, slot 7 is left unset.
                for (int i = 1; i < callFrameLength; i++) {
                    StringBuilder builder = new StringBuilder();
                    int appendFailed = 0;
                    appendBlock: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                if (appendFailed != 0) {
                                    // When appending throws an Exception, depth 4 is stored, and
                                    // the partial builder is still tested below, so a later match
                                    // can overwrite it.
                                    cipherTables[7] = 4;
                                    break appendBlock;
                                }
                                try {
                                    appended = builder.append(callFrame[i].getClassName())
                                            .append(callFrame[i].getMethodName());
                                    break;
                                } catch (Exception ignored) {
                                    appendFailed = 2;
                                }
                            }
                        } catch (Throwable e) {
                            // On any other Throwable, the contents that were built are still
                            // checked, and the error is rethrown only if they do not match.
                            if (builder.toString().hashCode() != -1546513730) {
                                throw e;
                            }
                            cipherTables[7] = i;
                            return;
                        }
                        if (appended.toString().hashCode() == -1546513730) {
                            cipherTables[7] = i;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == -1546513730) {
                        cipherTables[7] = i;
                        return;
                    }
                }
            } catch (Exception ignored) {
                failed = 2;
                continue;
            }
            return;
        }
    }

    /**
     * Initialise memory related to cipher engine.
     */
    private static final void i30548() {
        // re[i] holds 3 to the power i in GF(2^8); the multiplier 283 folds a carry out of bit 7
        // back into the byte.
        int[] re = new int[256];
        final byte[] hcomp = new byte[256];
        final int[] initA = new int[256];
        final int[] initB = new int[256];
        final int[] initC = new int[256];
        final int[] initD = new int[256];
        final int[] rcon = new int[30];
        int power = 1;
        for (int i = 0; i < 256; i++) {
            re[i] = power;
            // Multiplies by 3 (x ^ 2x); for example, 1 becomes 3, 3 becomes 5, and 5 becomes 15.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse, so its box entry is set directly instead of in the loop.
        hcomp[0] = 99;
        int tablesDone = 0;
        while (true) {
            if (tablesDone == 0) {
                tablesDone = 2;
                try {
                    for (int i = 0; i < 255; i++) {
                        // Because 3 to the power 255 is 1, the entry re[255 - i] is the
                        // multiplicative inverse of re[i].
                        int inverse = re[255 - i];
                        // Doubling the byte into 16 bits lets the right shifts act as 8-bit
                        // rotations before the byte cast drops the extra bits.
                        int spread = inverse | inverse << 8;
                        hcomp[re[i]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                    }
                    for (int i = 0; i < 256; i++) {
                        int s = hcomp[i] & 0xff;
                        int s2 = s << 1 ^ (s >>> 7) * 283;
                        // For box value s, the word packs the bytes 2s, s, s and 3s from low to
                        // high; for example, s = 1 gives 0x03010102.
                        int r0 = (s << 8 ^ ((s ^ s2) << 24 ^ s << 16) ^ s2) & ~0;
                        initA[i] = r0;
                        // The other three tables are the same word rotated left by 8, 16 and 24
                        // bits, so one byte lookup per table serves each column position.
                        initB[i] = r0 << 8 | r0 >>> -8;
                        initC[i] = r0 << 16 | r0 >>> -16;
                        initD[i] = r0 >>> -24 | r0 << 24;
                    }
                    int roundConstant = 1;
                    for (int i = 0; i < 30; i++) {
                        rcon[i] = roundConstant;
                        // Doubles in GF(2^8); for example, the entry after 128 is 256 ^ 283 = 27.
                        roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
                    }
                } catch (final Exception ignored) {
                    continue;
                }
            }
            // Holds 16 fixed bytes; each branch below writes the same values to bytes 8 to 15.
            byte[] testKey = new byte[16];
            int keyStep = 0;
            while (true) {
                if (keyStep == 0) {
                    keyStep++;
                    try {
                        testKey[0] = 97;
                        testKey[1] = -8;
                        testKey[2] = 99;
                        testKey[3] = 13;
                        testKey[4] = 22;
                        testKey[5] = 111;
                        testKey[6] = -33;
                        testKey[7] = 20;
                    } catch (Exception ignored) {
                        continue;
                    } catch (Throwable e) {
                        testKey[8] = -42;
                        testKey[9] = 90;
                        testKey[10] = 74;
                        testKey[11] = -2;
                        testKey[12] = 105;
                        testKey[13] = 95;
                        testKey[14] = -123;
                        testKey[15] = -10;
                        throw e;
                    }
                    testKey[8] = -42;
                    testKey[9] = 90;
                    testKey[10] = 74;
                    testKey[11] = -2;
                    testKey[12] = 105;
                    testKey[13] = 95;
                    testKey[14] = -123;
                    testKey[15] = -10;
                } else {
                    testKey[8] = -42;
                    testKey[9] = 90;
                    testKey[10] = 74;
                    testKey[11] = -2;
                    testKey[12] = 105;
                    testKey[13] = 95;
                    testKey[14] = -123;
                    testKey[15] = -10;
                }
                // Key expansion into 44 round key words:
                int[] tick = new int[44];
                int expandPass = 0;
                expand: while (expandPass == 0) {
                    expandPass += 3;
                    int word = 0;
                    int offset = 0;
                    words: while (true) {
                        int step = 0;
                        while (true) {
                            if (step == 0) {
                                step += 3;
                                if (offset < 16) {
                                    // With + binding tighter than &, this evaluates to word & 3,
                                    // which equals word for the first four words.
                                    int slot = (word >> 2) * 4 + word & 3;
                                    try {
                                        // The bytes are packed little-endian, four per word, into
                                        // words 0 to 3.
                                        tick[slot] = testKey[offset] & 0xff | (testKey[offset + 1] & 0xff) << 8
                                                | (testKey[offset + 2] & 0xff) << 16 | testKey[offset + 3] << 24;
                                        offset += 4;
                                        word++;
                                        break;
                                    } catch (Exception ignored) {
                                        continue;
                                    }
                                }
                            }
                            int k = 4;
                            // Each word from 4 to 43 is the XOR of the word four back with the
                            // previous word. Every fourth word first rotates the previous word,
                            // passes it through the box and XORs in round constant k/4 - 1.
                            while (k < 44) {
                                int previous = (k - 1 >> 2) * 4 + (k - 1 & 3);
                                try {
                                    int value = tick[previous];
                                    if (k % 4 == 0) {
                                        value = substituteWord(hcomp, rotateRight(value, 8)) ^ rcon[k / 4 - 1];
                                    }
                                    tick[(k >> 2) * 4 + (k & 3)] = value ^ tick[(k - 4 >> 2) * 4 + (k - 4 & 3)];
                                    k++;
                                } catch (Exception ignored) {
                                    continue expand;
                                }
                            }
                            break words;
                        }
                    }
                    break;
                }
                // Mask mixed with the caller hash to form the initial state:
                int[] testIV = {1819868184, 1962320789, 1769287411, -430889096};
                Object[] tables = new Object[8];
                tables[0] = hcomp;
                tables[1] = initA;
                tables[2] = initB;
                tables[3] = initC;
                tables[4] = initD;
                tables[5] = tick;
                tables[6] = testIV;
                // The array must be published before locateCallerFrame runs, because that method
                // writes its result into slot 7.
                cipherTables = tables;
                locateCallerFrame();
                return;
            }
        }
    }
}
