/*
 * Forwards a JSON array and callback to the request handler when run, and also hosts a static
 * string transform, decrypt, that other tasks call. On first use decrypt has initTables build
 * shared state once: a substitution box, four round lookup tables, an expanded 128-bit key, a seed
 * block and a stack-frame index found by findCallerIndex. Each call hashes the class and method
 * name at that frame, mixes the hash into the seed to form a starting block, and repeatedly
 * encrypts that block to make keystream. The keystream is XORed into the characters, so the output
 * depends on the calling code as well as the input.
 */
package com.dorbefen.locationmanager.adapter;

import org.json.JSONArray;

class SetArrayTask implements Runnable {

    final BackgroundGeolocation geolocation;
    private JSONArray array;
    private TSCallback callback;

    public SetArrayTask(final BackgroundGeolocation geolocation, JSONArray array, TSCallback callback) {
        this.geolocation = geolocation;
        this.array = array;
        this.callback = callback;
    }

    /**
     * The callback is passed along to handleArray rather than called here.
     */
    public void run() {
        geolocation.requestHandler.handleArray(array, callback);
    }

    // [0] S-box, [1..4] round tables, [5] expanded key, [6] counter seed, [7] caller stack frame index
    private static Object[] tables;

    /**
     * Fills the shared tables array; decrypt checks it for null and calls this first, so every
     * table exists before any lookup.
     */
    private static final void initTables() {
        final int[] rcon = new int[30];
        final int[] SBOX = new int[256];
        final int[] T0 = new int[256];
        final int[] T1 = new int[256];
        final int[] T2 = new int[256];
        final int[] T3 = new int[256];
        final byte[] S105 = new byte[256];
        // Placeholder key bytes
        final byte[] monkeySecret = new byte[16];
        int x = 1;
        int xTimesTwo;
        int Si;
        final int m1 = 283;
        // Each step multiplies x by 3 in GF(2^8): x<<1 doubles, XOR with 283 (0x11B) reduces when
        // the top bit was set, and XOR with x adds the original, so SBOX holds successive powers
        // of 3, e.g. 1, 3, 5, 15.
        for (int xCount = 0; xCount < 256; xCount++) {
            SBOX[xCount] = x;
            xTimesTwo = x << 1;
            xTimesTwo = xTimesTwo ^ ((x >>> 7) * m1);
            x = x ^ xTimesTwo;
        }
        // Zero has no inverse, so its entry is set directly to 99 (0x63), the affine constant
        // alone.
        S105[0] = 99;
        try {
            // SBOX[255-i] is the inverse of SBOX[i] because 3^(255-i)·3^i = 3^255 = 1; the
            // doubled-byte shifts by 4 to 7 rotate it, and the XOR with 0x63 completes the affine
            // step, so S105 becomes the forward substitution box indexed by value.
            for (int i = 0; i < 255; i++) {
                Si = SBOX[255 - i];
                Si = Si | Si << 8;
                Si = Si ^ Si >> 4 ^ Si >> 5 ^ Si >> 6 ^ Si >> 7;
                Si = Si ^ 0x63;
                S105[SBOX[i]] = (byte) Si;
            }
            // T0 packs the mix column for S-box value s as bytes 2s, s, s, 3s from low to high; T1
            // to T3 are that word rotated left by 8, 16 and 24 bits, so one lookup per byte covers
            // substitution and mixing.
            for (int i = 0; i < 256; i++) {
                Si = S105[i] & 0xFF;
                xTimesTwo = Si << 1;
                xTimesTwo = xTimesTwo ^ ((Si >>> 7) * m1);
                T0[i] = Si << 8 ^ Si << 16 ^ (Si ^ xTimesTwo) << 24 ^ xTimesTwo;
                T0[i] &= ~0;
                T1[i] = T0[i] >>> -8 | T0[i] << 8;
                T2[i] = T0[i] >>> -16 | T0[i] << 16;
                T3[i] = T0[i] >>> -24 | T0[i] << 24;
            }
            x = 1;
            // Round constants double in the same field: 1, 2, 4, up to 128, then 128<<1 ^ 283 =
            // 0x1B; the key schedule reads only indices 0 to 9.
            for (int i = 0; i < 30; i++) {
                rcon[i] = x;
                x = x << 1 ^ (x >>> 7) * m1;
            }
        } catch (Exception e) {
        }

        // AES-128 key schedule: 4 words from the key bytes, expanded to 44 words
        final int[] w = new int[44];
        int i;
        // Key bytes are packed little-endian into the first four words; the index expression
        // (i>>2)*4+(i&3) reduces to i.
        for (i = 0; i < 4; i++)
            w[(i >> 2) * 4 + (i & 3)] = monkeySecret[4 * i] & 0xFF | (monkeySecret[4 * i + 1] & 0xFF) << 8 |
                    (monkeySecret[4 * i + 2] & 0xFF) << 16 | (monkeySecret[4 * i + 3] << 24);
        // Each later word is the word four back XORed with the previous word; every fourth word
        // first has that previous word rotated right by 8 bits, substituted through S105 and XORed
        // with a round constant, giving 11 round keys of four words.
        for (; i < w.length; i++) {
            int temp = w[(i - 1 >> 2) * 4 + ((i - 1) & 3)];
            if (i % 4 == 0) {
                temp = substituteWord(S105, rotateRight(temp, 8)) ^ rcon[(i / 4) - 1];
            }
            w[(i >> 2) * 4 + (i & 3)] = w[((i - 4) >> 2) * 4 + ((i - 4) & 3)] ^ temp;
        }
        tables = new Object[] {
                S105, T0, T1, T2, T3, w, new int[] {0, 0, 0, 0} /* placeholder */, null
        };
        findCallerIndex();
    }

    /**
     * Scans the current stack from index 1 and stores in tables[7] the first frame whose class
     * name plus method name has the fixed hash. A failure while naming a frame stores 4 and the
     * scan continues; a failure reading the stack stores 3.
     */
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            int stackLength = stack.length;
            for (int i = 1; i < stackLength; i++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb.append(stack[i].getClassName()).append(stack[i].getMethodName());
                } catch (Exception e) {
                    tables[7] = 4;
                } catch (Error e) {
                    if (sb.toString().hashCode() != -946111594) {
                        throw e;
                    }
                    tables[7] = i;
                    return;
                }
                if (sb.toString().hashCode() == -946111594) {
                    tables[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            tables[7] = 3;
        }
    }

    /**
     * Substitutes each of the four bytes of a word; the three lower results are masked with 0xFF
     * to stop sign extension, while the top byte's extra sign bits are shifted out by <<24.
     */
    private static final int substituteWord(byte[] sBox, int word) {
        byte s3 = sBox[(word >> 24) & 0xFF];
        byte s2 = sBox[(word >> 16) & 0xFF];
        byte s1 = sBox[(word >> 8) & 0xFF];
        byte s0 = sBox[word & 0xFF];
        return ((s3 << 24) | ((s2 & 0xFF) << 16) | ((s1 & 0xFF) << 8) | (s0 & 0xFF));
    }

    private static final int rotateRight(int x, int y) {
        int num = y + x >> 24;
        // A shift by -y uses only its low five bits, i.e. 32 - y, so this rotates right by y; e.g.
        // y = 8 moves the low byte to the top.
        return (x >>> y) | (x << -y);
    }

    final static String decrypt(String secret) {
        if (tables == null)
            initTables();

        // The frame at the stored index gives the class-plus-method hash, which is XORed into each
        // seed word to form the starting 128-bit block.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int callerIndex = ((Integer) tables[7]).intValue();
        int temp = (stack[callerIndex].getClassName() + stack[callerIndex].getMethodName()).hashCode();
        int[] seed = (int[]) tables[6];
        int e0 = temp ^ seed[0];
        int e1 = temp ^ seed[1];
        int e2 = temp ^ seed[2];
        int e3 = temp ^ seed[3];
        int[] WK = (int[]) tables[5];
        int[] t0Table = (int[]) tables[1];
        int[] t1Table = (int[]) tables[2];
        int[] t2Table = (int[]) tables[3];
        int[] t5Table = (int[]) tables[4];
        byte[] sBox = (byte[]) tables[0];
        char[] chars = secret.toCharArray();
        // Every 8 characters the block e0 to e3 is encrypted and replaced by its own output, and
        // each character then uses 16 bits of it; as XOR undoes itself, a second call with the
        // same frame name returns the original text.
        for (int n = 0; n < chars.length; n++) {
            if (n % 8 == 0) {
                // Encrypt the running block to get the next 8 characters of keystream
                int t0 = e0 ^ WK[0];
                int t1 = e1 ^ WK[1];
                int t2 = e2 ^ WK[2];
                int t3 = WK[3] ^ e3;
                int c0;
                // Each pass does two rounds, as c0 advances by 4 twice, using key words 4 to 35
                // for rounds 1 to 8; round 9 after the loop uses words 36 to 39 and the S-box
                // round uses 40 to 43.
                for (c0 = 4; c0 < 36; c0 += 4) {
                    int a0 = t0Table[t0 & 0xFF] ^ t1Table[t1 >> 8 & 0xFF] ^ t2Table[t2 >> 16 & 0xFF] ^ t5Table[t3 >>> 24] ^ WK[c0];
                    int a1 = t0Table[t1 & 0xFF] ^ t1Table[t2 >> 8 & 0xFF] ^ t2Table[t3 >> 16 & 0xFF] ^ t5Table[t0 >>> 24] ^ WK[c0 + 1];
                    int a2 = t0Table[t2 & 0xFF] ^ t1Table[t3 >> 8 & 0xFF] ^ t2Table[t0 >> 16 & 0xFF] ^ t5Table[t1 >>> 24] ^ WK[c0 + 2];
                    int a3 = t0Table[t3 & 0xFF] ^ t1Table[t0 >> 8 & 0xFF] ^ t2Table[t1 >> 16 & 0xFF] ^ t5Table[t2 >>> 24] ^ WK[c0 + 3];
                    c0 += 4;
                    t0 = t0Table[a0 & 0xFF] ^ t1Table[a1 >> 8 & 0xFF] ^ t2Table[a2 >> 16 & 0xFF] ^ t5Table[a3 >>> 24] ^ WK[c0];
                    t1 = t0Table[a1 & 0xFF] ^ t1Table[a2 >> 8 & 0xFF] ^ t2Table[a3 >> 16 & 0xFF] ^ t5Table[a0 >>> 24] ^ WK[c0 + 1];
                    t2 = t0Table[a2 & 0xFF] ^ t1Table[a3 >> 8 & 0xFF] ^ t2Table[a0 >> 16 & 0xFF] ^ t5Table[a1 >>> 24] ^ WK[c0 + 2];
                    t3 = t0Table[a3 & 0xFF] ^ t1Table[a0 >> 8 & 0xFF] ^ t2Table[a1 >> 16 & 0xFF] ^ t5Table[a2 >>> 24] ^ WK[c0 + 3];
                }
                int a0 = t0Table[t0 & 0xFF] ^ t1Table[t1 >> 8 & 0xFF] ^ t2Table[t2 >> 16 & 0xFF] ^ t5Table[t3 >>> 24] ^ WK[c0];
                int a1 = t0Table[t1 & 0xFF] ^ t1Table[t2 >> 8 & 0xFF] ^ t2Table[t3 >> 16 & 0xFF] ^ t5Table[t0 >>> 24] ^ WK[c0 + 1];
                int a2 = t0Table[t2 & 0xFF] ^ t1Table[t3 >> 8 & 0xFF] ^ t2Table[t0 >> 16 & 0xFF] ^ t5Table[t1 >>> 24] ^ WK[c0 + 2];
                int a3 = t0Table[t3 & 0xFF] ^ t1Table[t0 >> 8 & 0xFF] ^ t2Table[t1 >> 16 & 0xFF] ^ t5Table[t2 >>> 24] ^ WK[c0 + 3];
                int last = c0 + 4;
                // Final round uses the S-box without the mix step
                e0 = WK[last] ^ (sBox[a0 & 0xFF] & 0xFF ^ (sBox[a1 >> 8 & 0xFF] & 0xFF) << 8
                        ^ (sBox[a2 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[a3 >>> 24] << 24);
                e1 = WK[last + 1] ^ (sBox[a1 & 0xFF] & 0xFF ^ (sBox[a2 >> 8 & 0xFF] & 0xFF) << 8
                        ^ (sBox[a3 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[a0 >>> 24] << 24);
                e2 = WK[last + 2] ^ (sBox[a2 & 0xFF] & 0xFF ^ (sBox[a3 >> 8 & 0xFF] & 0xFF) << 8
                        ^ (sBox[a0 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[a1 >>> 24] << 24);
                e3 = WK[last + 3] ^ (sBox[a3 & 0xFF] & 0xFF ^ (sBox[a0 >> 8 & 0xFF] & 0xFF) << 8
                        ^ (sBox[a1 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[a2 >>> 24] << 24);
            }
            // Each character is XORed with the high or low half of a keystream word
            switch (n % 8) {
                case 0:
                    // Even positions take the upper 16 bits of the keystream word and odd
                    // positions the lower 16, which the compound XOR narrows to a char; e.g. n = 5
                    // uses the low half of e2.
                    chars[n] = (char) (e0 >> 16 ^ chars[n]);
                    break;
                case 1:
                    chars[n] ^= e0;
                    break;
                case 2:
                    chars[n] = (char) (e1 >> 16 ^ chars[n]);
                    break;
                case 3:
                    chars[n] ^= e1;
                    break;
                case 4:
                    chars[n] = (char) (e2 >> 16 ^ chars[n]);
                    break;
                case 5:
                    chars[n] ^= e2;
                    break;
                case 6:
                    chars[n] = (char) (e3 >> 16 ^ chars[n]);
                    break;
                case 7:
                    chars[n] ^= e3;
                    break;
                default:
                    break;
            }
        }
        // A new string is built from the changed array; toCharArray gave a copy, so the argument
        // is not changed.
        return new String(chars);
    }
}
