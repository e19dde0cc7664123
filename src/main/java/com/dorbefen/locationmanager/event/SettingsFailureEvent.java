/*
 * Carries a settings failure message as an event and, alongside it, two independent string
 * decoders built on AES-128 used in output-feedback style. Each decoder builds its tables on first
 * call: an S-box and four round tables from GF(2^8) arithmetic, a 44-word key schedule, seed
 * words, and the index of a stack frame whose class and method name hash matches a fixed value. On
 * each call the decoder hashes the class and method name found at that stored stack depth and
 * mixes the hash into the seed block. It then XORs each char with 16 bits of a key stream made by
 * repeatedly encrypting that block. The primary and fallback pairs share no state and differ only
 * in their table array and the hash they search for.
 */
package com.dorbefen.locationmanager.event;

/**
 * Event value carrying a failure message; the static members below do not depend on any instance.
 */
public class SettingsFailureEvent {
    public String message;
    public SettingsFailureEvent(String message) {
        this.message = message;
    }
    /**
     * Filled by initCipherTables on the first decode: slots 0 to 4 hold the S-box and the four
     * round tables, and slot 5 holds the key schedule; null means the tables are not yet built.
     */
    private static Object[] cipherTables;
    private static final void initCipherTables() {
        // expTable[i] holds 3 to the power i in GF(2^8), so every non-zero byte appears once in
        // indexes 0 to 254, and expTable[255] wraps back to 1.
        int[] expTable = new int[256];
        int m = 1;
        for (int i = 0; i < 256; ) {
            expTable[i] = m;
            // m becomes m ^ xtime(m), which is 3·m; multiplying the carried-out bit by 283 (0x11B)
            // reduces the product back to a byte. Example: 1 gives 3, 3 gives 5, and 128 gives 128
            // ^ 27 = 155.
            m ^= m << 1 ^ (m >>> 7) * 283;
            i++;
        }
        byte[] sBox = new byte[256];
        // Zero has no multiplicative inverse, so its S-box entry is set directly to 99 (0x63), and
        // the loop below fills the other 255 entries.
        sBox[0] = 99;
        int t0[] = new int[256];
        int t1[] = new int[256];
        int t2[] = new int[256];
        int t3[] = new int[256];
        int rcon[] = new int[30];
        try {
            for (int i = 0; i < 255; )
            {
                // expTable[255 - i] is the inverse of expTable[i], because their exponents sum to
                // 255 and 3^255 = 1.
                int c = expTable[255 - i];
                // Doubling the byte into 16 bits makes the right shifts below act as 8-bit
                // rotations, which gives the AES affine transform after the cast to byte. Example:
                // c = 1 gives b = 257, and 257 ^ 16 ^ 8 ^ 4 ^ 2 ^ 99 = 0x17C, so sBox[1] = 0x7C.
                int b = c | c << 8;
                byte aff = (byte)(b ^ (b >> 4 ^ b >> 5 ^ b >> 6 ^ b >> 7) ^ 99);
                sBox[expTable[i]] = aff;
                i++; }
            for (int i = 0; i < 256; i++) {
                int b = sBox[i] & 0xff;
                // b2 is 2·s and b3 is 3·s in GF(2^8); t0 packs the bytes 2s, s, s, 3s from low to
                // high, which is a MixColumns column in little-endian order. Example: s = 0x63
                // gives t0[0] = 0xA56363C6.
                int b2 = b << 1 ^ (b >>> 7) * 283;
                int b3 = b ^ b2;
                int b4 = b << 8 ^ (b << 16 ^ b3 << 24) ^ b2;
                b4 &= 0xffffffff;
                t0[i] = b4;
                // t1, t2 and t3 are t0 rotated left by 8, 16 and 24 bits, so one table lookup per
                // state byte replaces SubBytes, ShiftRows and MixColumns in each round.
                t1[i] = b4 << 8 | b4 >>> 32 - 8;
                t2[i] = b4 << 16 | b4 >>> 32 - 16;
                t3[i] = b4 >>> 32 - 24 | b4 << 24;}

            int x = 1;
            // Round constants are successive doublings in GF(2^8): 1, 2, 4, ..., 128, 27, 54; the
            // key expansion reads only the first ten.
            for (int i = 0; i < 30; ) {
                rcon[i] = x;
                x = x << 1 ^ (x >>> 7) * 283;
                i++;
            }
        } catch (Exception e) {
        }

        //  Key bytes are placeholders.
        byte keyData[] = new byte[16];
        //  Length of the key in 32-bit words.
        int keySize = 4;

        //  Number of columns in the cipher state.

        int columnCount = 4;

        //  Number of rounds.
        int rowCount = 10;


        // AES-128 needs 4 words per round key and 11 round keys, hence 44 words.
        int[] key_schedule = new int[44];
        try {
            for (int k = 0, i = 0; i < keySize * 4; ) {
                // (k >> 2) * 4 + (k & 3) equals k for any non-negative k, so the key words land in
                // order at indexes 0 to 3.
                int l =  (k >> 2) * 4 + (k & 3);
                // Loads four key bytes little-endian; the top byte needs no mask because shifting
                // it by 24 drops its sign bits.
                key_schedule[l] = (keyData[i] & 0xff) | ((keyData[i + 1] & 0xff) << 8) |
                        ((keyData[i + 2] & 0xff) << 16) | (keyData[i + 3] << 24);
                i += 4;
                k++;
            }
        } catch (Exception ex) {
        }

        try {
            // Derives words 4 to 43, each the XOR of a transformed previous word and the word four
            // positions back.
            for (int i = keySize; i < columnCount * (rowCount + 1); ) {
                int j = (i - 1 >> 2) * 4 + (i - 1 & 3);
                int tmp = key_schedule[j];

                // Every fourth word is first rotated, substituted and XORed with a round constant:
                // i = 4 uses rcon[0] = 1, and i = 40 uses rcon[9] = 54.
                if (i % keySize == 0) {
                    // On a little-endian word, rotating right by 8 is the AES byte rotation that
                    // moves the lowest byte to the top.
                    tmp = substituteWord(sBox, rotateRight(tmp, 8)) ^
                            rcon[i / keySize - 1];
                }

                int dst = (i >> 2) * 4 + (i & 3);
                int src = (i - keySize >> 2) * 4 + (i - keySize & 3);
                key_schedule[dst] = tmp ^ key_schedule[src];
                i++;
            }
        } catch (Exception ex) {
        }

        //  Slot 6 holds placeholder seed words, slot 7 the caller frame index.
        cipherTables = new Object[]{
                sBox, t0, t1, t2, t3, key_schedule,
                new int[]{ 0, 0, 0, 0 }, null
        };
        // Must run after cipherTables is assigned, because locateCallerFrame writes the frame
        // index into slot 7 of that array.
        locateCallerFrame();
    }
    /**
     * Decrypts the cipherMessage with a key stream derived from the primary tables
     * and from the class and method name of the stack frame found at initialization.
     * @param cipherMessage the string to be decrypted
     * @return the decrypted string
     */
    static final String decryptString(String cipherMessage) { if (cipherTables == null) initCipherTables();
        // Hashes the class and method name of the frame at the depth stored during initialization,
        // so the key stream depends on the call chain of each call.
        StackTraceElement[] stackFrames = Thread.currentThread().getStackTrace();
        int y = (stackFrames[(int)cipherTables[7]].getClassName() +
                stackFrames[(int)cipherTables[7]].getMethodName()
        ).hashCode();
        // The starting block is each seed word XORed with that hash.
        int[] temp = (int[])cipherTables[6];
        int v0 = y ^ temp[0];
        int v1 = y ^ temp[1];
        int v2 = y ^ temp[2];
        int v3 = y ^ temp[3];
        int[] key_schedule = (int[])cipherTables[5];
        int[] t0 = (int[])cipherTables[1];
        int[] t1 = (int[])cipherTables[2];
        int[] t2 = (int[])cipherTables[3];
        int[] t3 = (int[])cipherTables[4];
        byte[] sBox = (byte[])cipherTables[0];
        char[] encryptedText = cipherMessage.toCharArray();
        int totalResults = encryptedText.length;
        try{ for (int characterIndex = 0; characterIndex < totalResults; characterIndex++) {
            // Every eighth char, the 128-bit block v0 to v3 is encrypted in place, giving eight
            // new 16-bit key stream values; a final partial group uses only the first values of
            // its block.
            if (characterIndex % 8 == 0) {
                // Encrypt the previous block to get the next eight key stream values.
                int key_index = 0;
                // Round 0 adds round key words 0 to 3; key_index reaches 40 after nine rounds, and
                // the final round reads words 40 to 43.
                int s0 = v0 ^ key_schedule[key_index++];
                int s1 = v1 ^ key_schedule[key_index++];
                int s2 = v2 ^ key_schedule[key_index++];
                int s3 = v3 ^ key_schedule[key_index++];

                // Rounds 1 to 9.
                for (int round = 1; round <= 9; round++) {
                    // Each output word takes one byte from each of the four state words in a
                    // diagonal pattern, which performs ShiftRows together with the table lookups.
                    int r0 = t0[s0 & 0xFF] ^ t1[s1 >> 8 & 0xFF] ^ t2[s2 >> 16 & 0xFF] ^ t3[s3 >>> 24] ^ key_schedule[key_index++];
                    int r1 = t0[s1 & 0xFF] ^ t1[s2 >> 8 & 0xFF] ^ t2[s3 >> 16 & 0xFF] ^ t3[s0 >>> 24] ^ key_schedule[key_index++];
                    int r2 = t0[s2 & 0xFF] ^ t1[s3 >> 8 & 0xFF] ^ t2[s0 >> 16 & 0xFF] ^ t3[s1 >>> 24] ^ key_schedule[key_index++];
                    int r3 = t0[s3 & 0xFF] ^ t1[s0 >> 8 & 0xFF] ^ t2[s1 >> 16 & 0xFF] ^ t3[s2 >>> 24] ^ key_schedule[key_index++];
                    s0 = r0;
                    s1 = r1;
                    s2 = r2;
                    s3 = r3;
                }

                // Final round.
                v0 = (sBox[s0 & 0xFF] & 0xFF) ^ ((sBox[s1 >> 8 & 0xFF] & 0xFF) << 8) ^ ((sBox[s2 >> 16 & 0xFF] & 0xFF) << 16) ^ (sBox[s3 >>> 24] << 24) ^ key_schedule[key_index + 0];
                v1 = (sBox[s1 & 0xFF] & 0xFF) ^ ((sBox[s2 >> 8 & 0xFF] & 0xFF) << 8) ^ ((sBox[s3 >> 16 & 0xFF] & 0xFF) << 16) ^ (sBox[s0 >>> 24] << 24) ^ key_schedule[key_index + 1];
                v2 = (sBox[s2 & 0xFF] & 0xFF) ^ ((sBox[s3 >> 8 & 0xFF] & 0xFF) << 8) ^ ((sBox[s0 >> 16 & 0xFF] & 0xFF) << 16) ^ (sBox[s1 >>> 24] << 24) ^ key_schedule[key_index + 2];
                v3 = (sBox[s3 & 0xFF] & 0xFF) ^ ((sBox[s0 >> 8 & 0xFF] & 0xFF) << 8) ^ ((sBox[s1 >> 16 & 0xFF] & 0xFF) << 16) ^ (sBox[s2 >>> 24] << 24) ^ key_schedule[key_index + 3];
            }
            int keyByteIndex = characterIndex % 8;
             switch (keyByteIndex) {
                 // Even positions XOR with the high 16 bits of a word, and odd positions with the
                 // low 16 bits, which the compound assignment narrows to char. Example: chars 0
                 // and 1 use v0 >> 16 and v0, and chars 6 and 7 use v3. Because XOR is its own
                 // inverse, the same call both encodes and decodes.
                 case 0: encryptedText[characterIndex] = (char) (v0 >> 16 ^ encryptedText[characterIndex]);
                 break;
                 case 1: encryptedText[characterIndex] ^= v0;
                 break;
                 case 2: encryptedText[characterIndex] = (char) (v1 >> 16 ^ encryptedText[characterIndex]);
                 break;
                 case 3: encryptedText[characterIndex] ^= v1;
                 break;
                 case 4: encryptedText[characterIndex] = (char) (v2 >> 16 ^ encryptedText[characterIndex]);
                 break;
                 case 5: encryptedText[characterIndex] ^= v2;
                 break;
                 case 6: encryptedText[characterIndex] = (char) (v3 >> 16 ^ encryptedText[characterIndex]);
                 break;
                 case 7: encryptedText[characterIndex] ^= v3;
             break;
            }

        }
        }catch(Exception ex){ }
        // An empty input skips the loop and returns an empty string.
        return new String(encryptedText);
    }
    /**
     * Walks the current stack from index 1 and stores in slot 7 the first index whose class name
     * plus method name hashes to the fixed constant; if no frame matches, slot 7 is left
     * unchanged.
     */
    private static final void locateCallerFrame() {
        try{ StackTraceElement[] frames = Thread.currentThread().getStackTrace();
            for (int j = 1, f = frames.length; j < f; j++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(frames[j].getClassName()).append(frames[j].getMethodName());
                } catch(Exception ex){ cipherTables[7] = 4; }
                if (builder.toString().hashCode() == -140280838) {
                    cipherTables[7] = j;
                    return;
                }
            }
        }catch(Exception ex){ cipherTables[7] = 3; }
    }
    /**
     * Applies the S-box to each of the four bytes of w and keeps each byte in its position; the
     * high byte is shifted by 24, so its sign bits drop out.
     */
    private static final int substituteWord(byte[] sBox, int w) {
        int temp = sBox[14] << 16;
        try{
            int word = sBox[w & 0xFF] & 0xFF;
            word |= (sBox[w >> 8 & 0xFF] & 0xFF) << 8;
            word |= (sBox[w >> 16 & 0xFF] & 0xFF) << 16;
            temp = sBox[w >> 24 & 0xFF] << 24 | word;
            return temp;
        }catch(Exception e){ }
        try { int c = w & 0x7F;
            return sBox[c] >> 8; }catch(Exception ex){ }
       return temp;
    }
    /**
     * Rotates i right by distance bits; Java masks shift counts to five bits, so i << -8 shifts
     * left by 24.
     */
    private static final int rotateRight(int i, int distance) {
        int j = distance + i >> 24;
        return i >>> distance | i << -distance;
    }








    /**
     * Decrypts the cipherMessage with a key stream derived from the fallback tables
     * and from the class and method name of the stack frame found at initialization.
     * @param cipherMessage the string to be decrypted
     * @return the decrypted string
     */
    static final String decryptText(String cipherMessage) { if (fallbackCipherTables == null) initFallbackCipherTables();
        StackTraceElement[] stackFrames = Thread.currentThread().getStackTrace();
        int y = (stackFrames[(int)fallbackCipherTables[7]].getClassName() +
                stackFrames[(int)fallbackCipherTables[7]].getMethodName()
        ).hashCode();
        int[] temp = (int[])fallbackCipherTables[6];
        int v0 = y ^ temp[0];
        int v1 = y ^ temp[1];
        int v2 = y ^ temp[2];
        int v3 = y ^ temp[3];
        int[] key_schedule = (int[])fallbackCipherTables[5];
        int[] t0 = (int[])fallbackCipherTables[1];
        int[] t1 = (int[])fallbackCipherTables[2];
        int[] t2 = (int[])fallbackCipherTables[3];
        int[] t3 = (int[])fallbackCipherTables[4];
        byte[] sBox = (byte[])fallbackCipherTables[0];
        char[] encryptedText = cipherMessage.toCharArray();
        int totalResults = encryptedText.length;
        try{ for (int characterIndex = 0; characterIndex < totalResults; characterIndex++) {
                if (characterIndex % 8 == 0) {
                    // Encrypt the previous block to get the next eight key stream values.
                    int key_index = 0;
                    int s0 = v0 ^ key_schedule[key_index++];
                    int s1 = v1 ^ key_schedule[key_index++];
                    int s2 = v2 ^ key_schedule[key_index++];
                    int s3 = v3 ^ key_schedule[key_index++];

                    // Rounds 1 to 9.
                    for (int round = 1; round <= 9; round++) {
                        int r0 = t0[s0 & 0xFF] ^ t1[s1 >> 8 & 0xFF] ^ t2[s2 >> 16 & 0xFF] ^ t3[s3 >>> 24] ^ key_schedule[key_index++];
                        int r1 = t0[s1 & 0xFF] ^ t1[s2 >> 8 & 0xFF] ^ t2[s3 >> 16 & 0xFF] ^ t3[s0 >>> 24] ^ key_schedule[key_index++];
                        int r2 = t0[s2 & 0xFF] ^ t1[s3 >> 8 & 0xFF] ^ t2[s0 >> 16 & 0xFF] ^ t3[s1 >>> 24] ^ key_schedule[key_index++];
                        int r3 = t0[s3 & 0xFF] ^ t1[s0 >> 8 & 0xFF] ^ t2[s1 >> 16 & 0xFF] ^ t3[s2 >>> 24] ^ key_schedule[key_index++];
                        s0 = r0;
                        s1 = r1;
                        s2 = r2;
                        s3 = r3;
                    }

                    // Final round.
                    v0 = (sBox[s0 & 0xFF] & 0xFF) ^ ((sBox[s1 >> 8 & 0xFF] & 0xFF) << 8) ^ ((sBox[s2 >> 16 & 0xFF] & 0xFF) << 16) ^ (sBox[s3 >>> 24] << 24) ^ key_schedule[key_index + 0];
                    v1 = (sBox[s1 & 0xFF] & 0xFF) ^ ((sBox[s2 >> 8 & 0xFF] & 0xFF) << 8) ^ ((sBox[s3 >> 16 & 0xFF] & 0xFF) << 16) ^ (sBox[s0 >>> 24] << 24) ^ key_schedule[key_index + 1];
                    v2 = (sBox[s2 & 0xFF] & 0xFF) ^ ((sBox[s3 >> 8 & 0xFF] & 0xFF) << 8) ^ ((sBox[s0 >> 16 & 0xFF] & 0xFF) << 16) ^ (sBox[s1 >>> 24] << 24) ^ key_schedule[key_index + 2];
                    v3 = (sBox[s3 & 0xFF] & 0xFF) ^ ((sBox[s0 >> 8 & 0xFF] & 0xFF) << 8) ^ ((sBox[s1 >> 16 & 0xFF] & 0xFF) << 16) ^ (sBox[s2 >>> 24] << 24) ^ key_schedule[key_index + 3];
                }
                int keyByteIndex = characterIndex % 8;
                switch (keyByteIndex) {
                    case 0: encryptedText[characterIndex] = (char) (v0 >> 16 ^ encryptedText[characterIndex]);
                        break;
                    case 1: encryptedText[characterIndex] ^= v0;
                        break;
                    case 2: encryptedText[characterIndex] = (char) (v1 >> 16 ^ encryptedText[characterIndex]);
                        break;
                    case 3: encryptedText[characterIndex] ^= v1;
                        break;
                    case 4: encryptedText[characterIndex] = (char) (v2 >> 16 ^ encryptedText[characterIndex]);
                        break;
                    case 5: encryptedText[characterIndex] ^= v2;
                        break;
                    case 6: encryptedText[characterIndex] = (char) (v3 >> 16 ^ encryptedText[characterIndex]);
                        break;
                    case 7: encryptedText[characterIndex] ^= v3;
                    break;
                }

            }
            }catch(Exception ex){ }
        return new String(encryptedText);
    }






    /**
     * Uses the same slot layout as cipherTables and is built on first use by
     * initFallbackCipherTables.
     */
    private static Object[] fallbackCipherTables;
    /**
     * Builds the same S-box, round tables and key schedule as initCipherTables, then records a
     * frame index found with a different hash constant.
     */
    private static final void initFallbackCipherTables() {
        int[] expTable = new int[256];
        int m = 1;
        for (int i = 0; i < 256; ) {
            expTable[i] = m;
            m ^= m << 1 ^ (m >>> 7) * 283;
            i++;
        }
        byte[] sBox = new byte[256];
        sBox[0] = 99;
        int t0[] = new int[256];
        int t1[] = new int[256];
        int t2[] = new int[256];
        int t3[] = new int[256];
        int rcon[] = new int[30];
        try {
            for (int i = 0; i < 255; )
            {
                int c = expTable[255 - i];
                int b = c | c << 8;
                byte aff = (byte)(b ^ (b >> 4 ^ b >> 5 ^ b >> 6 ^ b >> 7) ^ 99);
                sBox[expTable[i]] = aff;
                i++; }
            for (int i = 0; i < 256; i++) {
                int b = sBox[i] & 0xff;
                int b2 = b << 1 ^ (b >>> 7) * 283;
                int b3 = b ^ b2;
                int b4 = b << 8 ^ (b << 16 ^ b3 << 24) ^ b2;
                b4 &= 0xffffffff;
                t0[i] = b4;
                t1[i] = b4 << 8 | b4 >>> 32 - 8;
                t2[i] = b4 << 16 | b4 >>> 32 - 16;
                t3[i] = b4 >>> 32 - 24 | b4 << 24;}

            int x = 1;
            for (int i = 0; i < 30; ) {
                rcon[i] = x;
                x = x << 1 ^ (x >>> 7) * 283;
                i++;
            }
        } catch (Exception e) {
        }

        //  Key bytes are placeholders.
        byte keyData[] = new byte[16];
        //  Length of the key in 32-bit words.
        int keySize = 4;

        //  Number of columns in the cipher state.

        int columnCount = 4;

        //  Number of rounds.
        int rowCount = 10;


        int[] key_schedule = new int[44];
        try {
            for (int k = 0, i = 0; i < keySize * 4; ) {
                int l =  (k >> 2) * 4 + (k & 3);
                key_schedule[l] = (keyData[i] & 0xff) | ((keyData[i + 1] & 0xff) << 8) |
                        ((keyData[i + 2] & 0xff) << 16) | (keyData[i + 3] << 24);
                i += 4;
                k++;
            }
        } catch (Exception ex) {
        }

        try {
            for (int i = keySize; i < columnCount * (rowCount + 1); ) {
                int j = (i - 1 >> 2) * 4 + (i - 1 & 3);
                int tmp = key_schedule[j];

                if (i % keySize == 0) {
                    tmp = substituteWordBytes(sBox, rotateBits(tmp, 8)) ^
                            rcon[i / keySize - 1];
                }

                int dst = (i >> 2) * 4 + (i & 3);
                int src = (i - keySize >> 2) * 4 + (i - keySize & 3);
                key_schedule[dst] = tmp ^ key_schedule[src];
                i++;
            }
        } catch (Exception ex) {
        }

        //  Slot 6 holds placeholder seed words, slot 7 the caller frame index.
        fallbackCipherTables = new Object[]{
                sBox, t0, t1, t2, t3, key_schedule,
                new int[]{ 0, 0, 0, 0 }, null
        };
        // Runs after fallbackCipherTables is assigned, because findCallerFrame writes into its
        // slot 7.
        findCallerFrame();
    }
    /**
     * Does the same walk as locateCallerFrame, but matches a different hash and writes slot 7 of
     * fallbackCipherTables.
     */
    private static final void findCallerFrame() {
        try{ StackTraceElement[] frames = Thread.currentThread().getStackTrace();
            for (int j = 1, f = frames.length; j < f; j++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(frames[j].getClassName()).append(frames[j].getMethodName());
                } catch(Exception ex){ fallbackCipherTables[7] = 4; }
                if (builder.toString().hashCode() == -111588444) {
                    fallbackCipherTables[7] = j;
                    return;
                }
            }
        }catch(Exception ex){ fallbackCipherTables[7] = 3; }
    }
    /**
     * Performs per-byte S-box substitution for the fallback key expansion, the same as
     * substituteWord on its main path.
     */
    private static final int substituteWordBytes(byte[] sBox, int w) {
        int temp = sBox[14] << 16;
        try{
            int word = sBox[w & 0xFF] & 0xFF;
            word |= (sBox[w >> 8 & 0xFF] & 0xFF) << 8;
            word |= (sBox[w >> 16 & 0xFF] & 0xFF) << 16;
            temp = sBox[w >> 24 & 0xFF] << 24 | word;
            return temp;
        }catch(Exception e){ }
        try { int c = w & 0x7F;
            return sBox[c] >> 8; }catch(Exception ex){ }
        return temp;
    }
    /**
     * Right rotation used by the fallback key expansion; a distance of 8 shifts the wrapped bits
     * left by 24.
     */
    private static final int rotateBits(int i, int distance) {
        int j = distance + i >> 24;
        return i >>> distance | i << -distance;
    }

}
