/*
 * Holds an HTTP status and body text, treating 200, 201 and 204 as success, and provides
 * decryptString, which XORs each character of its input with a generated keystream. On first use,
 * initTables builds substitution and lookup tables plus an expanded key into the shared static
 * cipherState. findCallerIndex then records which stack-trace depth to read. Each decryptString
 * call hashes the class and method name found at that depth and mixes the hash into a starting
 * block. It re-encrypts that block every 8 characters, so the same input gives different output
 * when called from different methods.
 */
package com.dorbefen.locationmanager.http;

import java.net.HttpURLConnection;

public class HttpResponse {
    public int status;
    /**
     * The default keeps responseText non-null when data is null.
     */
    public String responseText = "";

    public HttpResponse(int status, byte[] data) {
        this.status = status;
        if (data != null) {
            // Bytes are decoded with the platform default charset.
            responseText = new String(data);
        }
    }

    public Boolean isSuccessful() {
        // Only these three codes count, so other 2xx codes such as 202 are treated as failures.
        return status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED || status == HttpURLConnection.HTTP_NO_CONTENT;
    }

    /**
     * Slot 0 is the S-box, 1 to 4 the rotated lookup tables, 5 the 44 round-key words, 6 an int
     * array and 7 the boxed stack depth. It stays null until the first decryptString call.
     */
    private static Object[] cipherState;

    // Builds the AES S-box, lookup tables and round keys used by decryptString.
    private static final void initTables() {
        int seed, i;
        int[] pow = new int[256];
        // pow[i] is the i-th power of 3 in GF(2^8): seed ^ xtime(seed), reduced by 0x11b when bit
        // 8 is set, gives 1, 3, 5, 15, 17 and so on.
        seed = 1; for (i = 0; i < 256; i++) { pow[i] = seed; seed = (seed ^ ((seed << 1) ^ (((seed >>> 7) & 0xff) * 0x11b))); }
        byte[] inv = new byte[256];
        inv[0] = 99;
        // The inverse of pow[i] is pow[255-i]; the shifts apply the affine transform and 0x63 is
        // then added. The result, stored in the array named inv, is the forward S-box; entry 0 is
        // set above because 0 has no inverse.
        for (i = 0; i < 0xff; i++) { int j = pow[0xff - i]; j = j | (j << 8); j = j ^ (j >> 4) ^ (j >> 5) ^ (j >> 6) ^ (j >> 7); inv[pow[i]] = (byte) (j ^ 0x63); }
        int xt1, xt2, xt3;
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        // For each S-box output s, te0 packs 2s, s, s and 3s from the low byte up; te1, te2 and
        // te3 are te0 rotated left by 8, 16 and 24 bits.
        for (i = 0; i < 256; i++) { seed = inv[i] & 0xff; xt1 = (seed << 1) ^ (((seed >>> 7) & 0xff) * 0x11b); xt2 = xt1 ^ seed; xt3 = (seed << 8) ^ (seed << 16) ^ (xt2 << 24); seed = (xt3 ^ xt1) & -1; te0[i] = seed; te1[i] = (seed << 8) | ((seed >>> 24) & 0xff); te2[i] = (seed << 16) | ((seed >>> 16) & 0xffff); te3[i] = (seed << 24) | ((seed >>> 8) & 0xffffff); }
        int key_words = 4;
        byte[] key = new byte[16]; // placeholder key
        int[] rcon = new int[30];
        int KC_REQ_ROUNDS = 10;
        // 10 rounds need 11 round keys of 4 words each, 44 words in total, which is why
        // decryptString reads up to index 43.
        int ROUND_KEY_COUNT = (KC_REQ_ROUNDS + 1) * 4;
        i = 0;
        int kPos = 1;
        while (i < 0x1E) {
            rcon[i++] = kPos;
            // Each step doubles in GF(2^8): 1, 2, 4 up to 0x80, then 0x1b.
            kPos = (kPos << 1) ^ ((kPos >> 7) * 0x11b);
        }
        int[] t = new int[key_words];
        int[] W = new int[ROUND_KEY_COUNT];
        for (i = 0, kPos=0; i < key_words; i++, kPos+=4 ) t[i] = ((key[kPos] & 0xff) | ((key[kPos + 1] & 0xff) << 8) | ((key[kPos + 2] & 0xff) << 16) | (key[kPos + 3] << 24));
        for (i = 0; i < key_words; ) W[i]=t[i++];
        // Every fourth word is rotated by 8 bits, passed through the S-box and XORed with the next
        // rcon; each word is then XORed with the word four places back. The expression
        // ((i>>2)*4+(i&3)) equals i.
        for( i= key_words; i < ROUND_KEY_COUNT; i++) { int v = W[((i-1)>>2) * 4 + ((i-1)&3)]; if ((i % key_words) == 0) v = substituteWord(inv, rotateRight(v, 8)) ^ rcon[(i/key_words)-1]; W[((i>>2) * 4 +(i&3))] = v ^ W[((i-key_words)>>2) * 4+((i-key_words)&3)]; }
        Object[] cipherEngine = new Object[8];
        cipherEngine[0] = inv;
        cipherEngine[1] = te0;
        cipherEngine[2] = te1;
        cipherEngine[3] = te2;
        cipherEngine[4] = te3;
        cipherEngine[5] = W;
        cipherEngine[6] = new int[]{};
        cipherState = cipherEngine;

        // This must run after cipherState is assigned, because it writes slot 7.
        findCallerIndex();
    }

    private static final int rotateRight(int w, int n) {
        // For example, rotateRight(0x11223344, 8) gives 0x44112233.
        return (w >>> (n % 32)) | ( w << (32 - (n % 32)));
    }

    // Applies the S-box to each byte of the word.
    private static final int substituteWord(byte[] data, int i) {
        // The top byte is left unmasked because shifting a sign-extended byte left by 24 discards
        // the extra sign bits.
        int  b1 = data[i       & 0xff] & 0xff;
        int b2 = data[i >> 8 & 0xff] & 0xff;
        int b3 = data[i >> 16 & 0xff] & 0xff;
        return b1 | (b2 << 8) | (b3 << 16) | (data[ i >> 24 & 0xff] << 24);
    }

    // Stores the stack depth of the frame whose class and method name match the expected hash.
    private static final void findCallerIndex() {
        // The scan starts at index 1 and stops at the first frame whose name hash matches. If
        // reading a frame throws, slot 7 is set to 4 and the scan continues.
        int l = Thread.currentThread().getStackTrace().length;
        StringBuilder sb = new StringBuilder();
        for (int i=1;i<l;i++) {
            sb = new StringBuilder();
            try {
                sb.append(Thread.currentThread().getStackTrace()[i].getClassName()).append(Thread.currentThread().getStackTrace()[i].getMethodName());
                if (sb.toString().hashCode() == -864386122) {
                    cipherState[7] = i;
                    break;
                }
            } catch (Exception e) {
                cipherState[7] = 4;
            }
        }
    }

    // Decrypts a string with an AES keystream seeded from the calling class and method name.
    static final String decryptString(String encryptedString) {
        // The tables are built lazily, on the first call only.
        if (cipherState == null) {
            initTables();
        }

        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // The caller's name hash seeds the block, so it acts as part of the key.
        int signatureHash = (stack[((int)cipherState[7])].getClassName() + stack[((int)cipherState[7])].getMethodName()).hashCode();

        int[] cs6 = (int[]) cipherState[6];
        int c_1 = signatureHash ^ cs6[0];
        int c_2 = signatureHash ^ cs6[1];
        int c_3 = signatureHash ^ cs6[2];
        int c_4 = signatureHash ^ cs6[3];
        int[] cs5 = (int[]) cipherState[5];
        int[] cs1 = (int[]) cipherState[1];
        int[] cs2 = (int[]) cipherState[2];
        int[] cs3 = (int[]) cipherState[3];
        int[] cs4 = (int[]) cipherState[4];
        byte[] cs0 = (byte[]) cipherState[0];

        int t1, t2, t3;
        char[] chars = encryptedString.toCharArray();
        int l = chars.length;
        for (int i=0;i<l;i++) {
            // Every 8 characters use one 128-bit block, two 16-bit halves from each of the four
            // ints. The block is XORed with round key 0 and encrypted in place, so each refill
            // encrypts the previous output.
            if (i % 8 == 0) {
                c_1 ^= cs5[0];
                c_2 ^= cs5[1];
                c_3 ^= cs5[2];
                c_4 ^= cs5[3];

                // Nine full rounds use round keys 4 to 39, with k advancing by 4 per round. The
                // final round below uses only the S-box and keys 40 to 43.
                for (int k=4, r = 1; r < 10; r++) {
                    t1  = cs1[c_1 & 0xff] ^ cs2[c_2 >> 8 & 0xff] ^ cs3[(c_3 >> 16) & 0xff] ^ cs4[c_4 >>> 24] ^ cs5[k++];
                    t2 = cs1[c_2 & 0xff] ^ cs2[c_3 >> 8 & 0xff] ^ cs3[(c_4 >> 16) & 0xff] ^ cs4[c_1 >>> 24] ^ cs5[k++];
                    t3 = cs1[c_3 & 0xff] ^ cs2[c_4 >> 8 & 0xff] ^ cs3[(c_1 >> 16) & 0xff] ^ cs4[c_2 >>> 24] ^ cs5[k++];
                    c_4 = cs1[c_4 & 0xff] ^ cs2[c_1 >> 8 & 0xff] ^ cs3[(c_2 >> 16) & 0xff] ^ cs4[c_3 >>> 24] ^ cs5[k++];
                    c_1 = t1;
                    c_2 = t2;
                    c_3 = t3;
                }

                t1 = (cs0[c_1 & 0xff] & 0xff) | ((cs0[c_2 >> 8 & 0xff] & 0xff) << 8) | ((cs0[(c_3 >> 16) & 0xff] & 0xff) << 16) | (cs0[c_4 >>> 24] << 24);
                t2 = (cs0[c_2 & 0xff] & 0xff) | ((cs0[c_3 >> 8 & 0xff] & 0xff) << 8) | ((cs0[c_4 >> 16 & 0xff] & 0xff) << 16) | (cs0[c_1 >>> 24] << 24);
                t3 = (cs0[c_3 & 0xff] & 0xff) | ((cs0[c_4 >> 8 & 0xff] & 0xff) << 8) | ((cs0[c_1 >> 16 & 0xff] & 0xff) << 16) | (cs0[c_2 >>> 24] << 24);
                c_4 = ((cs0[c_4 & 0xff] & 0xff) | ((cs0[c_1 >> 8 & 0xff] & 0xff) << 8) | ((cs0[c_2 >> 16 & 0xff] & 0xff) << 16) | (cs0[c_3 >>> 24] << 24)) ^ cs5[43];
                c_1 = t1 ^ cs5[40];
                c_2 = t2 ^ cs5[41];
                c_3 = t3 ^ cs5[42];
            }

            // Even positions XOR with a word's high 16 bits and odd positions with its low 16
            // bits; for example, i = 3 uses c_2's low half. Casting to char keeps only 16 bits.
            switch (i % 8) {
                case 0: chars[i] = (char) (c_1 >> 16 ^ chars[i]);
                    break;
                case 1: chars[i] ^= c_1;
                    break;
                case 2: chars[i] = (char) (c_2 >> 16 ^ chars[i]);
                    break;
                case 3: chars[i] ^= c_2;
                    break;
                case 4: chars[i] = (char) (c_3 >> 16 ^ chars[i]);
                    break;
                case 5: chars[i] ^= c_3;
                    break;
                case 6: chars[i] = (char) (c_4 >> 16 ^ chars[i]);
                    break;
                case 7: chars[i] ^= c_4;
            }
        }

        // Because XOR undoes itself, passing the output back in from the same calling method and
        // depth restores the input.
        return new String( chars );
    }
}
