/*
 * Holds one named setting with a type code and a value in one of several typed fields, read back
 * through plain getters. Alongside it sit two parallel static string decoders, decryptString and
 * decryptStringAlt. On its first call, each one builds AES-style lookup tables and an expanded key
 * into its own static Object array. It then records a stack depth by scanning for a frame whose
 * class-plus-method name hashes to a fixed constant. After that it XORs the string's chars with a
 * keystream that starts from the hash of the frame found at that depth, so applying it twice from
 * the same caller restores the input. The helpers are cross-wired: decryptString uses
 * initDecryptTables, subWordAlt, rotateRightAlt and verifyCallerAlt, while decryptStringAlt uses
 * the unsuffixed ones.
 */
package com.dorbefen.locationmanager.settings;

class SettingValue {
    /**
     * Type codes stored in type; the constructors keep whichever code is passed and do not check
     * it against the overload that supplied the value.
     */
    public static final int TYPE_NONE       = 0;
    public static final int TYPE_INT        = 1;
    public static final int TYPE_LONG       = 2;
    public static final int TYPE_FLOAT      = 3;
    public static final int TYPE_STRING     = 4;
    public static final int TYPE_BOOLEAN    = 5;
    public static final int TYPE_BYTES      = 6;

    // Lookup tables, round keys, seed and caller depth used by decryptStringAlt
    private static Object[] keyTable;
    // Lookup tables, round keys, seed and caller depth used by decryptString
    private static Object[] keyTableAlt;

    public String name;
    public int type;
    private boolean booleanValue;
    /**
     * Boxed, so it stays null unless the Float constructor ran, and getFloatValue then returns
     * null.
     */
    private Float floatValue;
    private int intValue;
    private long longValue;
    private String stringValue;

    /**
     * Leaves every value field at its default: false, null, 0 or 0L.
     */
    public SettingValue(String name, int type) {
        this.name = name;
        this.type = type;
    }
    /**
     * Each typed constructor chains to the two-argument one and fills just one value field; for
     * example new SettingValue(n, TYPE_INT, 7) leaves stringValue null and longValue 0.
     */
    public SettingValue(String name, int type, int value) { this(name, type); this.intValue = value; }
    public SettingValue(String name, int type, long value) { this(name, type); this.longValue = value; }
    /**
     * A primitive float argument reaches this overload by boxing, since there is no primitive
     * float overload.
     */
    public SettingValue(String name, int type, Float value) { this(name, type); this.floatValue = value; }
    public SettingValue(String name, int type, String value) { this(name, type); this.stringValue = value; }
    public SettingValue(String name, int type, boolean value) { this(name, type); this.booleanValue = value; }

    /**
     * Rotates x right by distance bits; the left shift by -distance works because Java masks int
     * shift counts to five bits, so -8 acts as 24. Example: rotateRight(0x11223344, 8) gives
     * 0x44112233.
     */
    private static final int rotateRight(int x, int distance) {
        int mixed = distance + x >> 24;
        return x >>> distance | x << -distance;
    }

    // Builds the tables and round keys for decryptString, then records the caller depth
    private static final void initDecryptTables() {
        // All tables stay local until the end, where they are published together through
        // keyTableAlt.
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        int value = 1;
        // powers[i] holds 3 to the power i in GF(2^8): value ^ xtime(value), where xtime shifts
        // left and XORs 283 when bit 7 was set, folding bit 8 back in. First values: 1, 3, 5, 15,
        // 17.
        for (int index = 0; index < 256; index++) {
            powers[index] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its S-box entry is set directly; the loop below
        // fills the other 255.
        sbox[0] = 99;
        int state = 0;
        while (true) {
            if (state == 0) {
                // state becomes 2 before the try, so if table building throws, continue skips it
                // on the next pass and goes on to key setup with whatever was filled.
                state = 2;
                try {
                    for (int index = 0; index < 255; index++) {
                        // Because 3 generates all 255 nonzero elements, powers[255 - i] is the
                        // inverse of powers[i]; at i = 0 both are 1.
                        int power = powers[255 - index];
                        int spread = power | power << 8;
                        // Duplicating the byte into the upper half turns each right shift into a
                        // byte rotation once the result is cut to a byte; the shifts 4 to 7 and
                        // 0x63 form the AES affine step. Example: power 1 gives 0x101 ^ 0x1E ^
                        // 0x63 = 0x17C, so sbox[1] = 0x7C.
                        sbox[powers[index]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                    }
                    for (int index = 0; index < 256; index++) {
                        int entry = sbox[index] & 0xff;
                        int doubled = entry << 1 ^ (entry >>> 7) * 283;
                        // Packs the column multiples 2s, s, s, 3s into bytes 0 to 3 of a
                        // little-endian word; for s = 0x7C, doubled is 0xF8 and the word is
                        // 0x847C7CF8.
                        int word = (entry << 8 ^ ((entry ^ doubled) << 24 ^ entry << 16) ^ doubled) & ~0;
                        table0[index] = word;
                        // table1 to table3 hold the same word rotated left by 8, 16 and 24 bits
                        // (word >>> -8 is word >>> 24), so a round indexes each byte position with
                        // its own table instead of rotating at run time.
                        table1[index] = word << 8 | word >>> -8;
                        table2[index] = word << 16 | word >>> -16;
                        table3[index] = word >>> -24 | word << 24;
                    }
                    int roundConstant = 1;
                    // Round constants double in GF(2^8): 1, 2, 4 up to 128, after which 128
                    // reduces to 27. Only the first 10 are read by the 44-word schedule.
                    for (int index = 0; index < 30; index++) {
                        rcon[index] = roundConstant;
                        roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // The 16 key bytes are written in two halves; whichever branch runs, bytes 8 to 15 are
            // set before expansion reads them.
            byte[] keyBytes = new byte[16];
            int keyState = 0;
            while (true) {
                if (keyState == 0) {
                    // keyState is raised before the try, so a caught Exception sends the retry to
                    // the else branch instead of looping.
                    keyState++;
                    try {
                        keyBytes[0] = 0;
                        keyBytes[1] = 0;
                        keyBytes[2] = 0;
                        keyBytes[3] = 0;
                        keyBytes[4] = 0;
                        keyBytes[5] = 0;
                        keyBytes[6] = 0;
                        keyBytes[7] = 0;
                    } catch (Exception e) {
                        continue;
                    } catch (Throwable t) {
                        keyBytes[8] = 0;
                        keyBytes[9] = 0;
                        keyBytes[10] = 0;
                        keyBytes[11] = 0;
                        keyBytes[12] = 0;
                        keyBytes[13] = 0;
                        keyBytes[14] = 0;
                        keyBytes[15] = 0;
                        throw t;
                    }
                    keyBytes[8] = 0;
                    keyBytes[9] = 0;
                    keyBytes[10] = 0;
                    keyBytes[11] = 0;
                    keyBytes[12] = 0;
                    keyBytes[13] = 0;
                    keyBytes[14] = 0;
                    keyBytes[15] = 0;
                } else {
                    keyBytes[8] = 0;
                    keyBytes[9] = 0;
                    keyBytes[10] = 0;
                    keyBytes[11] = 0;
                    keyBytes[12] = 0;
                    keyBytes[13] = 0;
                    keyBytes[14] = 0;
                    keyBytes[15] = 0;
                }
                // 44 words: four from the key plus four for each of ten rounds, the AES-128
                // schedule size.
                int[] roundKeys = new int[44];
                int expandState = 0;
                expand: while (expandState == 0) {
                    // expandState is raised before any work, so continue expand after a failure
                    // exits this loop rather than retrying.
                    expandState += 3;
                    int wordIndex = 0;
                    int offset = 0;
                    load: while (true) {
                        int step = 0;
                        while (true) {
                            if (step == 0) {
                                step += 3;
                                // Each pass reads one little-endian word from four key bytes and
                                // breaks back to load, which resets step; once offset reaches 16,
                                // control falls through to the expansion.
                                if (offset < 16) {
                                    // Parsed as ((wordIndex >> 2) * 4 + wordIndex) & 3, which
                                    // equals wordIndex for words 0 to 3.
                                    int slot = (wordIndex >> 2) * 4 + wordIndex & 3;
                                    try {
                                        // The top byte needs no mask because shifting left by 24
                                        // drops any sign-extended bits.
                                        roundKeys[slot] = keyBytes[offset] & 0xff | (keyBytes[offset + 1] & 0xff) << 8
                                                | (keyBytes[offset + 2] & 0xff) << 16 | keyBytes[offset + 3] << 24;
                                        offset += 4;
                                        wordIndex++;
                                        break;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                            int keyIndex = 4;
                            while (keyIndex < 44) {
                                // (k >> 2) * 4 + (k & 3) reduces to k, so this is word keyIndex -
                                // 1.
                                int previous = (keyIndex - 1 >> 2) * 4 + (keyIndex - 1 & 3);
                                try {
                                    int temp = roundKeys[previous];
                                    // Every fourth word takes the previous word rotated right by 8
                                    // (a byte rotation in this little-endian packing), runs it
                                    // through the S-box and XORs a round constant; keyIndex 4 uses
                                    // w3 and rcon[0] = 1, then XORs w0.
                                    if (keyIndex % 4 == 0) {
                                        temp = subWordAlt(sbox, rotateRightAlt(temp, 8)) ^ rcon[keyIndex / 4 - 1];
                                    }
                                    roundKeys[(keyIndex >> 2) * 4 + (keyIndex & 3)] = temp ^ roundKeys[(keyIndex - 4 >> 2) * 4 + (keyIndex - 4 & 3)];
                                    keyIndex++;
                                } catch (Exception e) {
                                    continue expand;
                                }
                            }
                            break load;
                        }
                    }
                    break;
                }
                // decryptString XORs each seed word with the caller hash to form its starting
                // state.
                int[] seed = {0, 0, 0, 0};
                Object[] tables = new Object[8];
                tables[0] = sbox;
                tables[1] = table0;
                tables[2] = table1;
                tables[3] = table2;
                tables[4] = table3;
                tables[5] = roundKeys;
                tables[6] = seed;
                // The array must be in keyTableAlt before verifyCallerAlt runs, because that
                // method writes the depth into slot 7 of this field; slot 7 is null until then.
                keyTableAlt = tables;
                verifyCallerAlt();
                return;
            }
        }
    }

    // Stores the stack depth of the matching frame in keyTable[7], or a fixed depth on failure
    private static final void verifyCaller() {
        // state turns to 2 when the scan throws an Exception; the next pass then stores the
        // fallback depth 3.
        int state = 0;
        while (true) {
            if (state != 0) {
                keyTable[7] = 3;
                return;
            }
            try {
                // The trace is taken inside this method, so the stored depth counts frames from
                // here, and decryptStringAlt later uses that same number as an index into its own
                // trace.
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Frames are scanned from index 1, and the first whose class name followed by
                // method name hashes to -1691283632 wins; if none matches and no append fails,
                // slot 7 is left unwritten.
                for (int depth = 1; depth < length; depth++) {
                    StringBuilder builder = new StringBuilder();
                    int appendState = 0;
                    lookup: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                if (appendState != 0) {
                                    // An append that threw records depth 4 for now and drops to
                                    // the partial-name check below; a later matching frame still
                                    // overwrites it.
                                    keyTable[7] = 4;
                                    break lookup;
                                }
                                try {
                                    appended = builder.append(stackTrace[depth].getClassName())
                                            .append(stackTrace[depth].getMethodName());
                                    break;
                                } catch (Exception e) {
                                    appendState = 2;
                                }
                            }
                        } catch (Throwable t) {
                            // A non-Exception Throwable from append is rethrown unless the partial
                            // name already matches.
                            if (builder.toString().hashCode() != -1691283632) {
                                throw t;
                            }
                            keyTable[7] = depth;
                            return;
                        }
                        if (appended.toString().hashCode() == -1691283632) {
                            keyTable[7] = depth;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == -1691283632) {
                        keyTable[7] = depth;
                        return;
                    }
                }
            } catch (Exception e) {
                state = 2;
                continue;
            }
            return;
        }
    }

    /**
     * Runs each byte of word through the S-box and keeps it in place; word 0x00000001 gives
     * sbox[1] in byte 0 and sbox[0] in bytes 1 to 3. Each index is masked to 0..255, so a
     * 256-entry table returns from the first attempt.
     */
    private static final int subWord(byte[] sbox, int word) {
        int fallbackState = 0;
        int result = sbox[14] << 16;
        int state = 0;
        while (state == 0) {
            state = 3;
            int lowIndex = word & 0xff;
            try {
                int lower = sbox[lowIndex] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
                // No mask is needed on the top byte because the shift by 24 discards the sign
                // extension.
                result = sbox[word >> 24 & 0xff] << 24 | lower;
                return result;
            } catch (Exception e) {}
        }
        while (fallbackState == 0) {
            fallbackState = 2;
            int index = word & 0x7f;
            try {
                return sbox[index] >> 8;
            } catch (Exception e) {}
        }
        return result;
    }

    // Decrypts a string with a keystream derived from the calling frame's class and method name
    static final String decryptString(String str) {
        // Tables are built only on the first call; later calls reuse keyTableAlt.
        if (keyTableAlt == null) {
            initDecryptTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The frame at the recorded depth in this call's own trace supplies the key; its class
        // name plus method name is hashed, so the same text yields different output when a
        // different frame sits at that depth.
        int hashCode = (stackTrace[((Integer) keyTableAlt[7]).intValue()].getClassName()
                + stackTrace[((Integer) keyTableAlt[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) keyTableAlt[6];
        // All four state words start from the same hash, each XORed with its own seed word.
        int s0 = hashCode ^ seed[0];
        int s1 = hashCode ^ seed[1];
        int s2 = hashCode ^ seed[2];
        int s3 = hashCode ^ seed[3];
        int[] roundKeys = (int[]) keyTableAlt[5];
        int[] table0 = (int[]) keyTableAlt[1];
        int[] table1 = (int[]) keyTableAlt[2];
        int[] table2 = (int[]) keyTableAlt[3];
        int[] table3 = (int[]) keyTableAlt[4];
        byte[] sbox = (byte[]) keyTableAlt[0];
        // The char array is rewritten in place and wrapped in a new String; a zero-length input
        // leaves the loop at once.
        char[] chars = str.toCharArray();
        // Runs one pass only; break outer ends it when pos reaches the length.
        outer: for (int pass = 0; pass == 0; pass = 1) {
            int length;
            int pos;
            try {
                length = chars.length;
                pos = 0;
            } catch (Exception e) {
                continue;
            }
            while (true) {
                int step;
                try {
                    if (pos >= length) {
                        break outer;
                    }
                    // Every 8 chars the state block is encrypted again to get the next keystream block
                    if (pos % 8 == 0) {
                        // Initial whitening XORs round-key words 0 to 3 into the state.
                        int t0 = s0 ^ roundKeys[0];
                        int t1 = s1 ^ roundKeys[1];
                        int t2 = s2 ^ roundKeys[2];
                        int t3 = roundKeys[3] ^ s3;
                        int round;
                        // Each iteration does two full rounds, reading keys round..round+3 and
                        // then the next four after the inner round += 4; starting at 4 it runs
                        // four times, covers words 4 to 35 and leaves round at 36.
                        for (round = 4; round < 36; round += 4) {
                            int u0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                    ^ roundKeys[round];
                            int u1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int u2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int u3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                    ^ roundKeys[round + 3];
                            round += 4;
                            t0 = table0[u0 & 0xff] ^ table1[u1 >> 8 & 0xff] ^ table2[u2 >> 16 & 0xff] ^ table3[u3 >>> 24]
                                    ^ roundKeys[round];
                            int mixed = table0[u1 & 0xff] ^ table1[u2 >> 8 & 0xff] ^ table2[u3 >> 16 & 0xff] ^ table3[u0 >>> 24];
                            t1 = roundKeys[round + 1] ^ mixed;
                            t2 = table0[u2 & 0xff] ^ table1[u3 >> 8 & 0xff] ^ table2[u0 >> 16 & 0xff] ^ table3[u1 >>> 24]
                                    ^ roundKeys[round + 2];
                            t3 = table0[u3 & 0xff] ^ table1[u0 >> 8 & 0xff] ^ table2[u1 >> 16 & 0xff] ^ table3[u2 >>> 24]
                                    ^ roundKeys[round + 3];
                        }
                        // The ninth round uses words 36 to 39; the final round below uses plain
                        // S-box lookups with no column mixing and words 40 to 43, making ten
                        // rounds in all.
                        int u0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                ^ roundKeys[round];
                        int u1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                ^ roundKeys[round + 1];
                        int u2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                ^ roundKeys[round + 2];
                        int u3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                ^ roundKeys[round + 3];
                        int last = round + 4;
                        int f0 = sbox[u0 & 0xff] & 0xff ^ (sbox[u1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u3 >>> 24] << 24;
                        // The block output replaces the state, so each new block encrypts the
                        // previous block's output.
                        s0 = roundKeys[last + 0] ^ f0;
                        int f1 = sbox[u1 & 0xff] & 0xff ^ (sbox[u2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u0 >>> 24] << 24;
                        s1 = roundKeys[last + 1] ^ f1;
                        int f2 = sbox[u2 & 0xff] & 0xff ^ (sbox[u3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u1 >>> 24] << 24;
                        s2 = roundKeys[last + 2] ^ f2;
                        int f3 = sbox[u3 & 0xff] & 0xff ^ (sbox[u0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u2 >>> 24] << 24;
                        s3 = roundKeys[last + 3] ^ f3;
                    }
                    step = 0;
                } catch (Exception e) {
                    break;
                }
                while (true) {
                    if (step == 0) {
                        step = 3;
                        try {
                            // Each state word feeds two chars, its upper 16 bits at even positions
                            // and its lower 16 at odd ones, so eight chars use one 128-bit block.
                            // Example: pos 5 XORs chars[5] with the low half of s2, and pos 8
                            // first makes a new block.
                            switch (pos % 8) {
                                case 0:
                                    chars[pos] = (char) (s0 >> 16 ^ chars[pos]);
                                    break;
                                case 1:
                                    // The compound ^= casts back to char, keeping only the low 16
                                    // bits of s0.
                                    chars[pos] ^= s0;
                                    break;
                                case 2:
                                    chars[pos] = (char) (s1 >> 16 ^ chars[pos]);
                                    break;
                                case 3:
                                    chars[pos] ^= s1;
                                    break;
                                case 4:
                                    chars[pos] = (char) (s2 >> 16 ^ chars[pos]);
                                    break;
                                case 5:
                                    chars[pos] ^= s2;
                                    break;
                                case 6:
                                    chars[pos] = (char) (s3 >> 16 ^ chars[pos]);
                                    break;
                                case 7:
                                    chars[pos] ^= s3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    try {
                        // pos advances so the next outer pass checks the end and the block
                        // boundary before touching chars[pos].
                        step = pos + 1;
                        pos = step;
                        break;
                    } catch (Exception e) {
                    }
                }
            }
        }
        return new String(chars);
    }

    /**
     * Same byte-wise substitution as subWord, used by the key schedule in initDecryptTables.
     */
    private static final int subWordAlt(byte[] sbox, int word) {
        int fallbackState = 0;
        int result = sbox[14] << 16;
        int state = 0;
        while (state == 0) {
            state = 3;
            int lowIndex = word & 0xff;
            try {
                int lower = sbox[lowIndex] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
                result = sbox[word >> 24 & 0xff] << 24 | lower;
                return result;
            } catch (Exception e) {}
        }
        while (fallbackState == 0) {
            fallbackState = 2;
            int index = word & 0x7f;
            try {
                return sbox[index] >> 8;
            } catch (Exception e) {}
        }
        return result;
    }

    // Builds the tables and round keys for decryptStringAlt, then records the caller depth
    private static final void initDecryptTablesAlt() {
        // Same construction as initDecryptTables, but the result goes to keyTable and the schedule
        // uses subWord and rotateRight.
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        int value = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = value;
            // Multiplies value by 3 in GF(2^8), so powers walks every nonzero byte before
            // returning to 1 at index 255.
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        sbox[0] = 99;
        int state = 0;
        while (true) {
            if (state == 0) {
                // Set before the try so a failure skips table building on the retry instead of
                // repeating it.
                state = 2;
                try {
                    for (int index = 0; index < 255; index++) {
                        int power = powers[255 - index];
                        int spread = power | power << 8;
                        // Inverse of powers[index] followed by the affine step; entry 0 keeps the
                        // 99 set above.
                        sbox[powers[index]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                    }
                    for (int index = 0; index < 256; index++) {
                        int entry = sbox[index] & 0xff;
                        int doubled = entry << 1 ^ (entry >>> 7) * 283;
                        // Bytes from low to high are 2s, s, s and 3s; the mask with ~0 leaves the
                        // word unchanged.
                        int word = (entry << 8 ^ ((entry ^ doubled) << 24 ^ entry << 16) ^ doubled) & ~0;
                        table0[index] = word;
                        table1[index] = word << 8 | word >>> -8;
                        table2[index] = word << 16 | word >>> -16;
                        table3[index] = word >>> -24 | word << 24;
                    }
                    int roundConstant = 1;
                    for (int index = 0; index < 30; index++) {
                        rcon[index] = roundConstant;
                        // Doubling with reduction by 283 keeps every constant below 256.
                        roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            byte[] keyBytes = new byte[16];
            int keyState = 0;
            while (true) {
                if (keyState == 0) {
                    // Moving keyState off 0 first means a caught Exception leads to the else
                    // branch on the next pass.
                    keyState++;
                    try {
                        keyBytes[0] = 0;
                        keyBytes[1] = 0;
                        keyBytes[2] = 0;
                        keyBytes[3] = 0;
                        keyBytes[4] = 0;
                        keyBytes[5] = 0;
                        keyBytes[6] = 0;
                        keyBytes[7] = 0;
                    } catch (Exception e) {
                        continue;
                    } catch (Throwable t) {
                        keyBytes[8] = 0;
                        keyBytes[9] = 0;
                        keyBytes[10] = 0;
                        keyBytes[11] = 0;
                        keyBytes[12] = 0;
                        keyBytes[13] = 0;
                        keyBytes[14] = 0;
                        keyBytes[15] = 0;
                        throw t;
                    }
                    keyBytes[8] = 0;
                    keyBytes[9] = 0;
                    keyBytes[10] = 0;
                    keyBytes[11] = 0;
                    keyBytes[12] = 0;
                    keyBytes[13] = 0;
                    keyBytes[14] = 0;
                    keyBytes[15] = 0;
                } else {
                    keyBytes[8] = 0;
                    keyBytes[9] = 0;
                    keyBytes[10] = 0;
                    keyBytes[11] = 0;
                    keyBytes[12] = 0;
                    keyBytes[13] = 0;
                    keyBytes[14] = 0;
                    keyBytes[15] = 0;
                }
                // Filled as four loaded words followed by 40 expanded ones.
                int[] roundKeys = new int[44];
                int expandState = 0;
                expand: while (expandState == 0) {
                    // Any failure in expansion exits through continue expand because the condition
                    // no longer holds.
                    expandState += 3;
                    int wordIndex = 0;
                    int offset = 0;
                    load: while (true) {
                        int step = 0;
                        while (true) {
                            if (step == 0) {
                                step += 3;
                                if (offset < 16) {
                                    int slot = (wordIndex >> 2) * 4 + wordIndex & 3;
                                    try {
                                        // Little-endian: keyBytes[offset] lands in the low byte of
                                        // the word.
                                        roundKeys[slot] = keyBytes[offset] & 0xff | (keyBytes[offset + 1] & 0xff) << 8
                                                | (keyBytes[offset + 2] & 0xff) << 16 | keyBytes[offset + 3] << 24;
                                        offset += 4;
                                        wordIndex++;
                                        break;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                            int keyIndex = 4;
                            while (keyIndex < 44) {
                                int previous = (keyIndex - 1 >> 2) * 4 + (keyIndex - 1 & 3);
                                try {
                                    int temp = roundKeys[previous];
                                    if (keyIndex % 4 == 0) {
                                        // Key words at positions 4, 8 and so on up to 40 apply
                                        // rotation, substitution and rcon[keyIndex / 4 - 1]; the
                                        // rest XOR the previous word with the word four back.
                                        temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[keyIndex / 4 - 1];
                                    }
                                    roundKeys[(keyIndex >> 2) * 4 + (keyIndex & 3)] = temp ^ roundKeys[(keyIndex - 4 >> 2) * 4 + (keyIndex - 4 & 3)];
                                    keyIndex++;
                                } catch (Exception e) {
                                    continue expand;
                                }
                            }
                            break load;
                        }
                    }
                    break;
                }
                // Seed words are XORed with the caller hash in decryptStringAlt to form the
                // starting state.
                int[] seed = {0, 0, 0, 0};
                Object[] tables = new Object[8];
                tables[0] = sbox;
                tables[1] = table0;
                tables[2] = table1;
                tables[3] = table2;
                tables[4] = table3;
                tables[5] = roundKeys;
                tables[6] = seed;
                // Published before verifyCaller, which writes the caller depth into keyTable[7].
                keyTable = tables;
                // Adds the caller depth as slot 7, completing the eight-slot layout
                // decryptStringAlt reads.
                verifyCaller();
                return;
            }
        }
    }

    /**
     * Rotates right as rotateRight does; initDecryptTables calls it with a distance of 8.
     */
    private static final int rotateRightAlt(int x, int distance) {
        int mixed = distance + x >> 24;
        return x >>> distance | x << -distance;
    }

    // Decrypts a string with a keystream derived from the calling frame's class and method name
    static final String decryptStringAlt(String str) {
        // Both the tables and slot 7 are filled once, on the first call.
        if (keyTable == null) {
            initDecryptTablesAlt();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Hashes the class name plus method name of the frame at index keyTable[7] in this call's
        // own trace.
        int hashCode = (stackTrace[((Integer) keyTable[7]).intValue()].getClassName()
                + stackTrace[((Integer) keyTable[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) keyTable[6];
        int s0 = hashCode ^ seed[0];
        int s1 = hashCode ^ seed[1];
        int s2 = hashCode ^ seed[2];
        int s3 = hashCode ^ seed[3];
        int[] roundKeys = (int[]) keyTable[5];
        int[] table0 = (int[]) keyTable[1];
        int[] table1 = (int[]) keyTable[2];
        int[] table2 = (int[]) keyTable[3];
        int[] table3 = (int[]) keyTable[4];
        byte[] sbox = (byte[]) keyTable[0];
        // The same XOR keystream both hides and restores text when the frame at the recorded depth
        // is unchanged.
        char[] chars = str.toCharArray();
        outer: for (int pass = 0; pass == 0; pass = 1) {
            int length;
            int pos;
            try {
                length = chars.length;
                pos = 0;
            } catch (Exception e) {
                continue;
            }
            while (true) {
                int step;
                try {
                    if (pos >= length) {
                        break outer;
                    }
                    // Every 8 chars the state block is encrypted again to get the next keystream block
                    if (pos % 8 == 0) {
                        // Round keys 0 to 3 are XORed in before the first table round.
                        int t0 = s0 ^ roundKeys[0];
                        int t1 = s1 ^ roundKeys[1];
                        int t2 = s2 ^ roundKeys[2];
                        int t3 = roundKeys[3] ^ s3;
                        int round;
                        // Two rounds per iteration, four iterations, ending with round = 36.
                        for (round = 4; round < 36; round += 4) {
                            int u0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                    ^ roundKeys[round];
                            int u1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int u2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int u3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                    ^ roundKeys[round + 3];
                            round += 4;
                            t0 = table0[u0 & 0xff] ^ table1[u1 >> 8 & 0xff] ^ table2[u2 >> 16 & 0xff] ^ table3[u3 >>> 24]
                                    ^ roundKeys[round];
                            int mixed = table0[u1 & 0xff] ^ table1[u2 >> 8 & 0xff] ^ table2[u3 >> 16 & 0xff] ^ table3[u0 >>> 24];
                            t1 = roundKeys[round + 1] ^ mixed;
                            t2 = table0[u2 & 0xff] ^ table1[u3 >> 8 & 0xff] ^ table2[u0 >> 16 & 0xff] ^ table3[u1 >>> 24]
                                    ^ roundKeys[round + 2];
                            t3 = table0[u3 & 0xff] ^ table1[u0 >> 8 & 0xff] ^ table2[u1 >> 16 & 0xff] ^ table3[u2 >>> 24]
                                    ^ roundKeys[round + 3];
                        }
                        // Round nine uses the column-mixing tables one last time, with key words
                        // 36 to 39.
                        int u0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                ^ roundKeys[round];
                        int u1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                ^ roundKeys[round + 1];
                        int u2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                ^ roundKeys[round + 2];
                        int u3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                ^ roundKeys[round + 3];
                        int last = round + 4;
                        // The last round substitutes bytes through sbox only and adds key words 40
                        // to 43.
                        int f0 = sbox[u0 & 0xff] & 0xff ^ (sbox[u1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u3 >>> 24] << 24;
                        s0 = roundKeys[last + 0] ^ f0;
                        int f1 = sbox[u1 & 0xff] & 0xff ^ (sbox[u2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u0 >>> 24] << 24;
                        s1 = roundKeys[last + 1] ^ f1;
                        int f2 = sbox[u2 & 0xff] & 0xff ^ (sbox[u3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u1 >>> 24] << 24;
                        s2 = roundKeys[last + 2] ^ f2;
                        int f3 = sbox[u3 & 0xff] & 0xff ^ (sbox[u0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u2 >>> 24] << 24;
                        s3 = roundKeys[last + 3] ^ f3;
                    }
                    step = 0;
                } catch (Exception e) {
                    break;
                }
                while (true) {
                    if (step == 0) {
                        step = 3;
                        try {
                            // Position mod 8 picks the state word and half: even positions take
                            // bits 16 to 31, odd ones bits 0 to 15.
                            switch (pos % 8) {
                                case 0:
                                    chars[pos] = (char) (s0 >> 16 ^ chars[pos]);
                                    break;
                                case 1:
                                    // Compound assignment narrows the result back to char.
                                    chars[pos] ^= s0;
                                    break;
                                case 2:
                                    chars[pos] = (char) (s1 >> 16 ^ chars[pos]);
                                    break;
                                case 3:
                                    chars[pos] ^= s1;
                                    break;
                                case 4:
                                    chars[pos] = (char) (s2 >> 16 ^ chars[pos]);
                                    break;
                                case 5:
                                    chars[pos] ^= s2;
                                    break;
                                case 6:
                                    chars[pos] = (char) (s3 >> 16 ^ chars[pos]);
                                    break;
                                case 7:
                                    chars[pos] ^= s3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    try {
                        // Moves to the next char; at a multiple of 8 the next pass makes a new
                        // block.
                        step = pos + 1;
                        pos = step;
                        break;
                    } catch (Exception e) {
                    }
                }
            }
        }
        return new String(chars);
    }

    // Stores the stack depth of the matching frame in keyTableAlt[7], or a fixed depth on failure
    private static final void verifyCallerAlt() {
        // A thrown Exception in the scan sets state, and the next pass stores depth 3 in
        // keyTableAlt[7].
        int state = 0;
        while (true) {
            if (state != 0) {
                keyTableAlt[7] = 3;
                return;
            }
            try {
                // The depth found here is later used as an index into the trace that decryptString
                // takes.
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Looks for the first frame from index 1 whose class name plus method name hashes
                // to -1886945531.
                for (int depth = 1; depth < length; depth++) {
                    StringBuilder builder = new StringBuilder();
                    int appendState = 0;
                    lookup: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                if (appendState != 0) {
                                    // Records depth 4 when append fails with an Exception, then
                                    // checks the partial name; a later match replaces it.
                                    keyTableAlt[7] = 4;
                                    break lookup;
                                }
                                try {
                                    appended = builder.append(stackTrace[depth].getClassName())
                                            .append(stackTrace[depth].getMethodName());
                                    break;
                                } catch (Exception e) {
                                    appendState = 2;
                                }
                            }
                        } catch (Throwable t) {
                            // For an Error or other non-Exception Throwable, a match on the
                            // partial name still records depth; otherwise it propagates.
                            if (builder.toString().hashCode() != -1886945531) {
                                throw t;
                            }
                            keyTableAlt[7] = depth;
                            return;
                        }
                        if (appended.toString().hashCode() == -1886945531) {
                            keyTableAlt[7] = depth;
                            return;
                        }
                        continue;
                    }
                    // Reached only after a failed append; a partial name that matches still wins.
                    if (builder.toString().hashCode() == -1886945531) {
                        keyTableAlt[7] = depth;
                        return;
                    }
                }
            } catch (Exception e) {
                state = 2;
                continue;
            }
            return;
        }
    }

    /**
     * The getters return the raw fields with no type check; reading a field the chosen constructor
     * did not fill gives its default.
     */
    public String getStringValue() { return stringValue; }
    public long getLongValue() { return longValue; }
    public int getIntValue() { return intValue; }
    public Float getFloatValue() { return floatValue; }
    public boolean getBooleanValue() { return booleanValue; }
}
