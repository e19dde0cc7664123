/*
 * Holds a nullable Boolean enabled flag and, beside it, two independent families of static helpers
 * that transform a string by XORing each char with a keystream made by the AES-128 block cipher.
 * Each family lazily fills its own Object[] state on first use (S-box, four lookup tables,
 * expanded key, four seed words, stack-frame index) and never reads the other's. Each call then
 * hashes the class and method name found at the stored stack index, mixes that hash into the seed
 * words, and re-encrypts the running state every eight chars. Because XOR undoes itself, feeding
 * the output back in from the same frame context restores the input.
 */
package com.dorbefen.locationmanager.scheduler;

/**
 * Holds the enabled state of a schedule event.
 */
public class ScheduleEvent {
    /**
     * May hold null; getEnabled returns it without unboxing, so callers must handle null
     * themselves.
     */
    private Boolean enabled;

    public ScheduleEvent(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * Lazily initialises primaryState, then XORs every char with the keystream. Input must be
     * non-null because toCharArray is called on it. A zero-length input never enters the loop and
     * returns a new empty string.
     */
    static final String decryptString(String input) {
        if (primaryState == null) {
            initPrimaryState();
        }

        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Slot 7 is an Integer and is unboxed here. If findCallerIndex matched no frame and caught
        // nothing, the slot stays null and this line throws NullPointerException.
        String callerClass = stack[(Integer)primaryState[7]].getClassName();
        String callerMethod = stack[(Integer)primaryState[7]].getMethodName();

        // Class and method names are concatenated before hashing, so only the joined text matters
        // to the resulting key.
        int keyPart = (callerClass + callerMethod).hashCode();
        int[] keyRaw = (int[])primaryState[6];

        // All four seed words take the same hash, each XORed with its own word from slot 6.
        int s0 = keyPart ^ keyRaw[0];
        int s1 = keyPart ^ keyRaw[1];
        int s2 = keyPart ^ keyRaw[2];
        int s3 = keyPart ^ keyRaw[3];

        int[] ek = (int[])primaryState[5];
        int[] t0 = (int[])primaryState[1];
        int[] t1 = (int[])primaryState[2];
        int[] t2 = (int[])primaryState[3];
        int[] t3 = (int[])primaryState[4];
        byte[] sb = (byte[])primaryState[0];

        char[] chars = input.toCharArray();
        int len = chars.length;

        // Each block encrypts the previous block's output words s0..s3, so later chars depend on
        // every earlier block. For a 10-char input, blocks are made at idx 0 and idx 8, and the
        // second block encrypts the first one's result.
        for (int idx = 0; idx < len; idx++) {
            // A new keystream block is encrypted every 8 characters
            if (idx % 8 == 0) {
                // Initial AddRoundKey with expanded-key words 0..3.
                int tv0 = s0 ^ ek[0];
                int tv1 = s1 ^ ek[1];
                int tv2 = s2 ^ ek[2];
                int tv3 = s3 ^ ek[3];

                int rp = 4;
                // Eight full rounds use key words 4..35. Each T-table lookup takes byte k from the
                // word k positions along, which folds ShiftRows into the indexing. The tables fold
                // SubBytes and MixColumns into one lookup per byte.
                for (int r = 0; r < 8; r++) {
                    int nv0 = t0[tv0 & 0xff] ^ t1[(tv1 >> 8) & 0xff] ^ t2[(tv2 >> 16) & 0xff] ^ t3[(tv3 >>> 24)] ^ ek[rp];
                    int nv1 = t0[tv1 & 0xff] ^ t1[(tv2 >> 8) & 0xff] ^ t2[(tv3 >> 16) & 0xff] ^ t3[(tv0 >>> 24)] ^ ek[rp + 1];
                    int nv2 = t0[tv2 & 0xff] ^ t1[(tv3 >> 8) & 0xff] ^ t2[(tv0 >> 16) & 0xff] ^ t3[(tv1 >>> 24)] ^ ek[rp + 2];
                    int nv3 = t0[tv3 & 0xff] ^ t1[(tv0 >> 8) & 0xff] ^ t2[(tv1 >> 16) & 0xff] ^ t3[(tv2 >>> 24)] ^ ek[rp + 3];
                    tv0 = nv0; tv1 = nv1; tv2 = nv2; tv3 = nv3;
                    rp += 4;
                }

                // A ninth full round uses key words 36..39, leaving rp at 40 for the last round.
                int f0 = t0[tv0 & 0xff] ^ t1[(tv1 >> 8) & 0xff] ^ t2[(tv2 >> 16) & 0xff] ^ t3[(tv3 >>> 24)] ^ ek[rp];
                int f1 = t0[tv1 & 0xff] ^ t1[(tv2 >> 8) & 0xff] ^ t2[(tv3 >> 16) & 0xff] ^ t3[(tv0 >>> 24)] ^ ek[rp + 1];
                int f2 = t0[tv2 & 0xff] ^ t1[(tv3 >> 8) & 0xff] ^ t2[(tv0 >> 16) & 0xff] ^ t3[(tv1 >>> 24)] ^ ek[rp + 2];
                int f3 = t0[tv3 & 0xff] ^ t1[(tv0 >> 8) & 0xff] ^ t2[(tv1 >> 16) & 0xff] ^ t3[(tv2 >>> 24)] ^ ek[rp + 3];
                rp += 4;

                // Final round uses the plain S-box with no MixColumns, XORed with key words
                // 40..43. The top byte is not masked because the left shift by 24 discards its
                // sign-extension bits.
                s0 = ((sb[f0 & 0xff] & 0xff) ^ ((sb[(f1 >> 8) & 0xff] & 0xff) << 8) ^ ((sb[(f2 >> 16) & 0xff] & 0xff) << 16) ^ (sb[f3 >>> 24] << 24)) ^ ek[rp + 0];
                s1 = ((sb[f1 & 0xff] & 0xff) ^ ((sb[(f2 >> 8) & 0xff] & 0xff) << 8) ^ ((sb[(f3 >> 16) & 0xff] & 0xff) << 16) ^ (sb[f0 >>> 24] << 24)) ^ ek[rp + 1];
                s2 = ((sb[f2 & 0xff] & 0xff) ^ ((sb[(f3 >> 8) & 0xff] & 0xff) << 8) ^ ((sb[(f0 >> 16) & 0xff] & 0xff) << 16) ^ (sb[f1 >>> 24] << 24)) ^ ek[rp + 2];
                s3 = ((sb[f3 & 0xff] & 0xff) ^ ((sb[(f0 >> 8) & 0xff] & 0xff) << 8) ^ ((sb[(f1 >> 16) & 0xff] & 0xff) << 16) ^ (sb[f2 >>> 24] << 24)) ^ ek[rp + 3];
            }

            // Each 32-bit word supplies two 16-bit chars, high half first, so eight chars use all
            // 128 bits of a block. For example, idx 5 XORs with the low 16 bits of s2.
            switch (idx % 8) {
                case 0:
                    chars[idx] = (char)(chars[idx] ^ (char)(s0 >> 16));
                    break;
                case 1:
                    chars[idx] = (char)(chars[idx] ^ (char)s0);
                    break;
                case 2:
                    chars[idx] = (char)(chars[idx] ^ (char)(s1 >> 16));
                    break;
                case 3:
                    chars[idx] = (char)(chars[idx] ^ (char)s1);
                    break;
                case 4:
                    chars[idx] = (char)(chars[idx] ^ (char)(s2 >> 16));
                    break;
                case 5:
                    chars[idx] = (char)(chars[idx] ^ (char)s2);
                    break;
                case 6:
                    chars[idx] = (char)(chars[idx] ^ (char)(s3 >> 16));
                    break;
                case 7:
                    chars[idx] = (char)(chars[idx] ^ (char)s3);
                    break;
            }
        }

        return new String(chars);
    }

    /**
     * Slot layout: 0 S-box, 1 to 4 round tables t0..t3, 5 the 44-word expanded key, 6 the four
     * seed words, 7 the boxed stack-frame index. The casts in decryptString rely on this order.
     */
    private static Object[] primaryState;

    private static final void initPrimaryState() {
        // Powers of the generator 3 in GF(2^8)
        int[] pow = new int[256];

        // Each step multiplies tmp by 3 in GF(2^8) as tmp*2 XOR tmp, reducing by 0x11b when bit 7
        // was set. Example: 1, 3, 5, 15. The cycle length is 255, so pow[255] wraps back to 1.
        int tmp = 1;
        for (int idx = 0; idx < 256; idx++) {
            pow[idx] = tmp;
            tmp ^= (tmp << 1) ^ (0x11b * (tmp >>> 7));
        }

        byte[] sbox = new byte[256];
        // Zero is not a power of 3 and has no inverse, so its entry is set directly to 0x63.
        sbox[0] = 99;

        for (int idx = 0; idx < 255; idx++) {
            // The inverse of 3^idx is 3^(255-idx). Copying the byte into bits 8..15 makes the
            // right shifts act as rotations within the low byte, giving the AES affine transform
            // plus 0x63. Example: idx 0 gives inv 1, then 0x101^0x10^0x08^0x04^0x02^0x63 = 0x17c,
            // stored as byte 0x7c.
            int inv = pow[255 - idx];
            inv = inv | (inv << 8);
            sbox[pow[idx]] = (byte)(inv ^ (inv >> 4) ^ (inv >> 5) ^ (inv >> 6) ^ (inv >> 7) ^ 0x63);
        }

        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];

        for (int idx = 0; idx < 256; idx++) {
            int x = sbox[idx] & 0xff;
            // x2 is x times 2 reduced by 0x11b, and x3 is x times 3. val packs the MixColumns
            // column (3x, x, x, 2x) from high byte to low for little-endian words. t1..t3 are val
            // rotated left by 8, 16 and 24 bits.
            int x2 = (x << 1) ^ (0x11b * (x >>> 7));
            int x3 = x ^ x2;
            int val = (x3 << 24) ^ (x << 16) ^ (x << 8) ^ x2;

            t0[idx] = val;
            t1[idx] = (val << 8) | (val >>> 24);
            t2[idx] = (val << 16) | (val >>> 16);
            t3[idx] = (val << 24) | (val >>> 8);
        }

        // Entries are successive doublings in GF(2^8): 1, 2, 4, ..., 0x80, 0x1b, 0x36. The key
        // schedule reads indexes 0 to 9, one for each idx from 4 to 40 in steps of 4.
        int[] rcon = new int[30];
        int c = 1;
        for (int idx = 0; idx < 30; idx++) {
            rcon[idx] = c;
            c = (c << 1) ^ (0x11b * (c >>> 7));
        }

        byte[] rawKey = new byte[16];
        rawKey[0] = (byte)0;
        rawKey[1] = (byte)0;
        rawKey[2] = (byte)0;
        rawKey[3] = (byte)0;
        rawKey[4] = (byte)0;
        rawKey[5] = (byte)0;
        rawKey[6] = (byte)0;
        rawKey[7] = (byte)0;

        rawKey[8] = (byte)0;
        rawKey[9] = (byte)0;
        rawKey[10] = (byte)0;
        rawKey[11] = (byte)0;
        rawKey[12] = (byte)0;
        rawKey[13] = (byte)0;
        rawKey[14] = (byte)0;
        rawKey[15] = (byte)0;

        int[] ek = new int[44];
        int ekKey = 0;

        // Packs the 16 key bytes into words 0..3 in little-endian order. og simplifies to ekKey,
        // since for example ekKey 5 gives 1*4+1. The unmasked top byte is safe because its sign
        // bits are shifted out.
        for (int idx = 0; idx < 16; idx += 4) {
            if (ekKey < 44) {
                int og = (ekKey >> 2) * 4 + (ekKey & 3);
                ek[og] = (rawKey[idx] & 0xff) | ((rawKey[idx + 1] & 0xff) << 8) | ((rawKey[idx + 2] & 0xff) << 16) | (rawKey[idx + 3] << 24);
                ekKey++;
            }
        }

        // AES-128 key schedule
        for (int idx = 4; idx < 44; idx++) {
            // (n >> 2) * 4 + (n & 3) equals n here, and subtraction binds tighter than the shift,
            // so this reads ek[idx - 1].
            int tmp2 = ek[(idx - 1 >> 2) * 4 + (idx - 1 & 3)];

            if (idx % 4 == 0) {
                // Every fourth word gets RotWord as a right rotation by 8 on the little-endian
                // word, then SubWord, then the round constant XORed into its lowest byte.
                tmp2 = substituteBytes(sbox, rotateRight(tmp2, 8));
                tmp2 = tmp2 ^ rcon[idx / 4 - 1];
            }

            ek[(idx >> 2) * 4 + (idx & 3)] = ek[(idx - 4 >> 2) * 4 + (idx - 4 & 3)] ^ tmp2;
        }

        int[] key = new int[]{
                0,
                0,
                0,
                0
        };

        // The array must be assigned before findCallerIndex runs, because that method writes slot
        // 7 into it.
        primaryState = new Object[]{ sbox, t0, t1, t2, t3, ek, key, null };

        findCallerIndex();
    }

    // Stores the index of the stack frame whose class and method name hash to the expected value
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            int len = stack.length;
            // Scans frames outward from index 1 and stores the first index whose joined class and
            // method name hashes to the constant.
            for (int idx = 1; idx < len; idx++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb.append(stack[idx].getClassName()).append(stack[idx].getMethodName());
                } catch (Exception e) {
                    // On an Exception while reading a frame, the slot is set to 4 and the scan
                    // continues, so a later match can still overwrite it.
                    primaryState[7] = 4;
                } catch (Throwable t) {
                    // Other Throwables are rethrown unless the partly built text already hashes to
                    // the target.
                    if (sb.toString().hashCode() != -1399153271) {
                        throw t;
                    }
                }
                if (sb.toString().hashCode() == -1399153271) {
                    primaryState[7] = idx;
                    return;
                }
            }
        } catch (Exception ex) {
            // The fallback index 3 is stored only if getting the stack trace or walking it throws
            // an Exception.
            primaryState[7] = 3;
        }
    }

    private static final int rotateRight(final int x, final int n) {
        // Java masks shift counts to five bits, so n 0 gives x back. Example: 0x11223344 rotated
        // by 8 is 0x44112233.
        return (x >>> n) | (x << (Integer.SIZE - n));
    }

    private static final int substituteBytes(final byte[] sbox, int x) {
        // Replaces each of the four bytes through the S-box. The top byte is not masked because
        // the shift by 24 discards its sign bits.
        return sbox[x >> 24 & 0xff] << 24 | (sbox[x >> 16 & 0xff] & 0xff) << 16 | (sbox[x >> 8 & 0xff] & 0xff) << 8 | sbox[x & 0xff] & 0xff;
    }

    /**
     * Works exactly like decryptString, but reads only secondaryState, which is filled by its own
     * initialiser with a different target hash.
     */
    static final String decryptStringAlt(String input) {
        if (secondaryState == null) {
            initSecondaryState();
        }

        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Unboxes slot 7 of secondaryState. It throws NullPointerException if findCallerIndexAlt
        // stored nothing.
        String callerClass = stack[(Integer)secondaryState[7]].getClassName();
        String callerMethod = stack[(Integer)secondaryState[7]].getMethodName();

        int keyPart = (callerClass + callerMethod).hashCode();
        int[] keyRaw = (int[])secondaryState[6];

        int s0 = keyPart ^ keyRaw[0];
        int s1 = keyPart ^ keyRaw[1];
        int s2 = keyPart ^ keyRaw[2];
        int s3 = keyPart ^ keyRaw[3];

        int[] ek = (int[])secondaryState[5];
        int[] t0 = (int[])secondaryState[1];
        int[] t1 = (int[])secondaryState[2];
        int[] t2 = (int[])secondaryState[3];
        int[] t3 = (int[])secondaryState[4];
        byte[] sb = (byte[])secondaryState[0];

        char[] chars = input.toCharArray();
        int len = chars.length;

        // Same output-feedback loop as the primary routine, using the secondary tables and
        // expanded key.
        for (int idx = 0; idx < len; idx++) {
            // A new keystream block is encrypted every 8 characters
            if (idx % 8 == 0) {
                int tv0 = s0 ^ ek[0];
                int tv1 = s1 ^ ek[1];
                int tv2 = s2 ^ ek[2];
                int tv3 = s3 ^ ek[3];

                int rp = 4;
                for (int r = 0; r < 8; r++) {
                    int nv0 = t0[tv0 & 0xff] ^ t1[(tv1 >> 8) & 0xff] ^ t2[(tv2 >> 16) & 0xff] ^ t3[(tv3 >>> 24)] ^ ek[rp];
                    int nv1 = t0[tv1 & 0xff] ^ t1[(tv2 >> 8) & 0xff] ^ t2[(tv3 >> 16) & 0xff] ^ t3[(tv0 >>> 24)] ^ ek[rp + 1];
                    int nv2 = t0[tv2 & 0xff] ^ t1[(tv3 >> 8) & 0xff] ^ t2[(tv0 >> 16) & 0xff] ^ t3[(tv1 >>> 24)] ^ ek[rp + 2];
                    int nv3 = t0[tv3 & 0xff] ^ t1[(tv0 >> 8) & 0xff] ^ t2[(tv1 >> 16) & 0xff] ^ t3[(tv2 >>> 24)] ^ ek[rp + 3];
                    tv0 = nv0; tv1 = nv1; tv2 = nv2; tv3 = nv3;
                    rp += 4;
                }

                int f0 = t0[tv0 & 0xff] ^ t1[(tv1 >> 8) & 0xff] ^ t2[(tv2 >> 16) & 0xff] ^ t3[(tv3 >>> 24)] ^ ek[rp];
                int f1 = t0[tv1 & 0xff] ^ t1[(tv2 >> 8) & 0xff] ^ t2[(tv3 >> 16) & 0xff] ^ t3[(tv0 >>> 24)] ^ ek[rp + 1];
                int f2 = t0[tv2 & 0xff] ^ t1[(tv3 >> 8) & 0xff] ^ t2[(tv0 >> 16) & 0xff] ^ t3[(tv1 >>> 24)] ^ ek[rp + 2];
                int f3 = t0[tv3 & 0xff] ^ t1[(tv0 >> 8) & 0xff] ^ t2[(tv1 >> 16) & 0xff] ^ t3[(tv2 >>> 24)] ^ ek[rp + 3];
                rp += 4;

                s0 = ((sb[f0 & 0xff] & 0xff) ^ ((sb[(f1 >> 8) & 0xff] & 0xff) << 8) ^ ((sb[(f2 >> 16) & 0xff] & 0xff) << 16) ^ (sb[f3 >>> 24] << 24)) ^ ek[rp + 0];
                s1 = ((sb[f1 & 0xff] & 0xff) ^ ((sb[(f2 >> 8) & 0xff] & 0xff) << 8) ^ ((sb[(f3 >> 16) & 0xff] & 0xff) << 16) ^ (sb[f0 >>> 24] << 24)) ^ ek[rp + 1];
                s2 = ((sb[f2 & 0xff] & 0xff) ^ ((sb[(f3 >> 8) & 0xff] & 0xff) << 8) ^ ((sb[(f0 >> 16) & 0xff] & 0xff) << 16) ^ (sb[f1 >>> 24] << 24)) ^ ek[rp + 2];
                s3 = ((sb[f3 & 0xff] & 0xff) ^ ((sb[(f0 >> 8) & 0xff] & 0xff) << 8) ^ ((sb[(f1 >> 16) & 0xff] & 0xff) << 16) ^ (sb[f2 >>> 24] << 24)) ^ ek[rp + 3];
            }

            // Maps idx % 8 to the high or low 16 bits of s0..s3, in the same order as the primary
            // routine.
            switch (idx % 8) {
                case 0:
                    chars[idx] = (char)(chars[idx] ^ (char)(s0 >> 16));
                    break;
                case 1:
                    chars[idx] = (char)(chars[idx] ^ (char)s0);
                    break;
                case 2:
                    chars[idx] = (char)(chars[idx] ^ (char)(s1 >> 16));
                    break;
                case 3:
                    chars[idx] = (char)(chars[idx] ^ (char)s1);
                    break;
                case 4:
                    chars[idx] = (char)(chars[idx] ^ (char)(s2 >> 16));
                    break;
                case 5:
                    chars[idx] = (char)(chars[idx] ^ (char)s2);
                    break;
                case 6:
                    chars[idx] = (char)(chars[idx] ^ (char)(s3 >> 16));
                    break;
                case 7:
                    chars[idx] = (char)(chars[idx] ^ (char)s3);
                    break;
            }
        }

        return new String(chars);
    }

    /**
     * Uses the same seven-slot layout as primaryState. It is filled independently, so the two
     * families share no arrays.
     */
    private static Object[] secondaryState;

    private static final void initSecondaryState() {
        // Powers of the generator 3 in GF(2^8)
        int[] pow = new int[256];

        // Same power-of-3 table as in initPrimaryState.
        int tmp = 1;
        for (int idx = 0; idx < 256; idx++) {
            pow[idx] = tmp;
            tmp ^= (tmp << 1) ^ (0x11b * (tmp >>> 7));
        }

        byte[] sbox = new byte[256];
        sbox[0] = 99;

        for (int idx = 0; idx < 255; idx++) {
            int inv = pow[255 - idx];
            inv = inv | (inv << 8);
            sbox[pow[idx]] = (byte)(inv ^ (inv >> 4) ^ (inv >> 5) ^ (inv >> 6) ^ (inv >> 7) ^ 0x63);
        }

        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];

        // Builds the same combined SubBytes and MixColumns tables as the primary initialiser.
        for (int idx = 0; idx < 256; idx++) {
            int x = sbox[idx] & 0xff;
            int x2 = (x << 1) ^ (0x11b * (x >>> 7));
            int x3 = x ^ x2;
            int val = (x3 << 24) ^ (x << 16) ^ (x << 8) ^ x2;

            t0[idx] = val;
            t1[idx] = (val << 8) | (val >>> 24);
            t2[idx] = (val << 16) | (val >>> 16);
            t3[idx] = (val << 24) | (val >>> 8);
        }

        int[] rcon = new int[30];
        int c = 1;
        for (int idx = 0; idx < 30; idx++) {
            rcon[idx] = c;
            c = (c << 1) ^ (0x11b * (c >>> 7));
        }

        byte[] rawKey = new byte[16];
        rawKey[0] = (byte)0;
        rawKey[1] = (byte)0;
        rawKey[2] = (byte)0;
        rawKey[3] = (byte)0;
        rawKey[4] = (byte)0;
        rawKey[5] = (byte)0;
        rawKey[6] = (byte)0;
        rawKey[7] = (byte)0;

        rawKey[8] = (byte)0;
        rawKey[9] = (byte)0;
        rawKey[10] = (byte)0;
        rawKey[11] = (byte)0;
        rawKey[12] = (byte)0;
        rawKey[13] = (byte)0;
        rawKey[14] = (byte)0;
        rawKey[15] = (byte)0;

        int[] ek = new int[44];
        int ekKey = 0;

        for (int idx = 0; idx < 16; idx += 4) {
            if (ekKey < 44) {
                int og = (ekKey >> 2) * 4 + (ekKey & 3);
                ek[og] = (rawKey[idx] & 0xff) | ((rawKey[idx + 1] & 0xff) << 8) | ((rawKey[idx + 2] & 0xff) << 16) | (rawKey[idx + 3] << 24);
                ekKey++;
            }
        }

        // AES-128 key schedule
        for (int idx = 4; idx < 44; idx++) {
            // Reads ek[idx - 1]; the index expression reduces to idx - 1.
            int tmp2 = ek[(idx - 1 >> 2) * 4 + (idx - 1 & 3)];

            if (idx % 4 == 0) {
                tmp2 = substituteBytesAlt(sbox, rotateRightAlt(tmp2, 8));
                tmp2 = tmp2 ^ rcon[idx / 4 - 1];
            }

            ek[(idx >> 2) * 4 + (idx & 3)] = ek[(idx - 4 >> 2) * 4 + (idx - 4 & 3)] ^ tmp2;
        }

        int[] key = new int[]{
                0,
                0,
                0,
                0
        };

        // The array must exist before findCallerIndexAlt writes slot 7.
        secondaryState = new Object[]{ sbox, t0, t1, t2, t3, ek, key, null };

        findCallerIndexAlt();
    }

    // Stores the index of the stack frame whose class and method name hash to the expected value
    private static final void findCallerIndexAlt() {
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            int len = stack.length;
            // Same outward scan as findCallerIndex, stopping at the first frame whose joined name
            // hashes to this family's constant.
            for (int idx = 1; idx < len; idx++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb.append(stack[idx].getClassName()).append(stack[idx].getMethodName());
                } catch (Exception e) {
                    // A reading failure stores index 4 but does not stop the scan.
                    secondaryState[7] = 4;
                } catch (Throwable t) {
                    if (sb.toString().hashCode() != 39942126) {
                        throw t;
                    }
                }
                if (sb.toString().hashCode() == 39942126) {
                    secondaryState[7] = idx;
                    return;
                }
            }
        } catch (Exception ex) {
            // Stores index 3 only when the outer block catches an Exception.
            secondaryState[7] = 3;
        }
    }

    /**
     * Same rotation as rotateRight, kept separate for the secondary key schedule.
     */
    private static final int rotateRightAlt(final int x, final int n) {
        return (x >>> n) | (x << (Integer.SIZE - n));
    }

    /**
     * Same per-byte S-box substitution as substituteBytes.
     */
    private static final int substituteBytesAlt(final byte[] sbox, int x) {
        return sbox[x >> 24 & 0xff] << 24 | (sbox[x >> 16 & 0xff] & 0xff) << 16 | (sbox[x >> 8 & 0xff] & 0xff) << 8 | sbox[x & 0xff] & 0xff;
    }
}
