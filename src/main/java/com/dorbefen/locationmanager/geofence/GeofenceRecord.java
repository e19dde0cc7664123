/*
 * Holds one circular geofence (id, centre, radius, which transitions fire and a dwell delay) and
 * turns it into a Play services Geofence or a JSONObject. The JSON constructor and toJson build
 * their key names at run time by passing decodeString output through StringCrypt.run. decodeString
 * XORs each char with a key stream from an AES-style block cipher, and the cipher's starting state
 * mixes in a hash of the class and method name found at a fixed stack depth. On the first
 * decodeString call, initTables fills the shared static tables array and then calls
 * initCallerIndex, which writes slot 7, so the order is fixed: tables first, caller index second.
 */
package com.dorbefen.locationmanager.geofence;

import com.google.android.gms.location.Geofence;
import com.dorbefen.locationmanager.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are public and mutable, but getGeofence caches its result, so edits made after the
 * first getGeofence call never reach the returned Geofence.
 */
public class GeofenceRecord {

    public String requestId;
    public float radius;
    public double longitude;
    public double latitude;
    /**
     * A derived bitmask written only by getGeofence; it stays 0 until that first call.
     */
    public int transitionTypes;
    public int extraFlags;
    public boolean enterTransition = false;
    public boolean exitTransition = false;
    public boolean dwellTransition = false;

    /**
     * Passed unchanged to Geofence.Builder.setLoiteringDelay, which takes milliseconds.
     */
    public int loiteringDelay = 0;
    private Geofence cachedGeofence;


    /**
     * The radius is narrowed to float because setCircularRegion takes a float radius.
     */
    public GeofenceRecord(String requestId, double radius, double latitude, double longitude, boolean enter, boolean exit, boolean dwell, int loiteringDelay) {
        this.requestId = requestId;
        this.radius = (float) radius;
        this.latitude = latitude;
        this.longitude = longitude;
        this.enterTransition = enter;
        this.exitTransition = exit;
        this.dwellTransition = dwell;
        this.loiteringDelay = loiteringDelay;
    }

    /**
     * The first four reads use get methods, which throw JSONException when a key is missing; the
     * catch then leaves every later field at its default.
     */
    public GeofenceRecord(JSONObject jsonGeofence) {
        try {
            requestId = jsonGeofence.getString(StringCrypt.run(decodeString("")));
            radius = (float) jsonGeofence.getDouble(StringCrypt.run(decodeString("")));
            latitude = jsonGeofence.getDouble(StringCrypt.run(decodeString("")));
            longitude = jsonGeofence.getDouble(StringCrypt.run(decodeString("")));

            // Each transition key is optional, and an absent key leaves its flag false.
            if (jsonGeofence.has(StringCrypt.run(decodeString("")))) {
                enterTransition = jsonGeofence.getBoolean(StringCrypt.run(decodeString("")));
            }
            if (jsonGeofence.has(StringCrypt.run(decodeString("")))) {
                exitTransition = jsonGeofence.getBoolean(StringCrypt.run(decodeString("")));
            }
            if (jsonGeofence.has(StringCrypt.run(decodeString("")))) {
                dwellTransition = jsonGeofence.getBoolean(StringCrypt.run(decodeString("")));
                // The delay is read only when the dwell key is present, so a delay given without
                // it is ignored and stays 0.
                if (jsonGeofence.has(StringCrypt.run(decodeString("")))) {
                    loiteringDelay = jsonGeofence.getInt(StringCrypt.run(decodeString("")));
                }
            }
        } catch(JSONException e) {
            // The exception is logged and swallowed, so the caller gets a partly filled record
            // rather than an error.
            TSLog.e(StringCrypt.run(decodeString("")) + e.getMessage());
            e.printStackTrace();
        }
    }

    // Slots: 0 S-box, 1-4 round tables, 5 round keys, 6 seed words, 7 caller stack index
    private static Object[] tables = null;

    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        int x = 1;
        // Fills powers with successive powers of 3 in GF(2^8): x ^= 2x, where 2x is reduced by 283
        // when bit 7 is set. Starting from 1 this gives 3, then 5, then 15.
        for (int n = 0; n < 256; n++) {
            powers[n] = x;
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its S-box entry is set directly.
        sBox[0] = 99;
        try {
            for (int n = 0; n < 255; n++) {
                // The generator has order 255, so powers[255 - n] is the inverse of powers[n]; for
                // n = 0 both are 1.
                int inverse = powers[255 - n];
                int spread = inverse | inverse << 8;
                // Duplicating the byte into spread makes each right shift act as a byte rotation;
                // the XORed rotations plus 0x63 give the affine step, and the cast keeps the low
                // byte.
                sBox[powers[n]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
            }
            for (int n = 0; n < 256; n++) {
                int s = sBox[n] & 0xff;
                // doubled is 2s in GF(2^8). The packed word holds 2s, s, s and 3s from the low
                // byte upwards, and t1 to t3 are this word rotated left by 8, 16 and 24 bits (a
                // shift by -8 is a shift by 24).
                int doubled = s << 1 ^ (s >>> 7) * 283;
                int word = (s << 8 ^ ((s ^ doubled) << 24 ^ s << 16) ^ doubled) & ~0;
                t0[n] = word;
                t1[n] = word << 8 | word >>> -8;
                t2[n] = word << 16 | word >>> -16;
                t3[n] = word >>> -24 | word << 24;
            }
            int r = 1;
            // Each rcon value is the previous one doubled in GF(2^8). Key expansion reads only the
            // first ten, because n / 4 - 1 runs from 0 to 9.
            for (int n = 0; n < 30; n++) {
                rcon[n] = r;
                r = (r >>> 7) * 283 ^ r << 1;
            }
        } catch (Exception e) {
            // continue with the tables filled so far
        }

        // placeholder key
        byte[] keyBytes = new byte[] {
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0
        };

        // 44 words give 11 round keys of four words, enough for whitening plus ten rounds.
        int[] roundKeys = new int[44];
        try {
            int word = 0;
            // Packs each group of four key bytes little-endian into one word; for words 0 to 3 the
            // index expression reduces to the word number itself.
            for (int offset = 0; offset < 16; offset += 4) {
                int index = (word >> 2) * 4 + word & 3;
                roundKeys[index] = keyBytes[offset] & 0xff | (keyBytes[offset + 1] & 0xff) << 8
                        | (keyBytes[offset + 2] & 0xff) << 16 | keyBytes[offset + 3] << 24;
                word++;
            }
        } catch (Exception e) {
            // go on with key expansion
        }
        try {
            // Each new word is the previous word XORed with the word four places back. Every
            // fourth word first gets a byte rotation, S-box substitution and an rcon XOR.
            for (int n = 4; n < 44; n++) {
                int previous = roundKeys[(n - 1 >> 2) * 4 + (n - 1 & 3)];
                if (n % 4 == 0) {
                    previous = substituteWord(sBox, rotateRight(previous, 8)) ^ rcon[n / 4 - 1];
                }
                roundKeys[(n >> 2) * 4 + (n & 3)] = previous ^ roundKeys[(n - 4 >> 2) * 4 + (n - 4 & 3)];
            }
        } catch (Exception e) {
            // keep the round keys expanded so far
        }

        int[] seed = {};
        // Slot 7 stays null until initCallerIndex sets it on the next line.
        tables = new Object[] {sBox, t0, t1, t2, t3, roundKeys, seed, null};
        initCallerIndex();
    }

    /**
     * XOR with a key stream is its own inverse, so the same call both encodes and decodes a string
     * produced for the same caller.
     */
    static final String decodeString(String str) {
        if (tables == null) {
            initTables();
        }
        // The stack is read on every call, so the output depends on which method sits at the
        // stored depth.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int callerIndex = ((Integer) tables[7]).intValue();
        int hashCode = (stackTrace[callerIndex].getClassName() + stackTrace[callerIndex].getMethodName()).hashCode();
        int[] seed = (int[]) tables[6];
        // The cipher state starts as the caller hash XORed into each of the four seed words.
        int s0 = hashCode ^ seed[0];
        int s1 = hashCode ^ seed[1];
        int s2 = hashCode ^ seed[2];
        int s3 = hashCode ^ seed[3];
        int[] roundKeys = (int[]) tables[5];
        int[] t0 = (int[]) tables[1];
        int[] t1 = (int[]) tables[2];
        int[] t2 = (int[]) tables[3];
        int[] t3 = (int[]) tables[4];
        byte[] sBox = (byte[]) tables[0];
        char[] toCharArray = str.toCharArray();
        try {
            int length = toCharArray.length;
            for (int i = 0; i < length; i++) {
                // every 8 chars the state block is encrypted again to give the next key stream
                if (i % 8 == 0) {
                    // Initial whitening with round key 0.
                    int r0 = s0 ^ roundKeys[0];
                    int r1 = s1 ^ roundKeys[1];
                    int r2 = s2 ^ roundKeys[2];
                    int r3 = roundKeys[3] ^ s3;
                    int round;
                    // Each pass runs two table rounds, because round also advances by 4 inside the
                    // body. Four passes at round 4, 12, 20 and 28 use keys 4 to 35.
                    for (round = 4; round < 36; round += 4) {
                        int a0 = t0[r0 & 0xff] ^ t1[r1 >> 8 & 0xff] ^ t2[r2 >> 16 & 0xff] ^ t3[r3 >>> 24] ^ roundKeys[round];
                        int a1 = t0[r1 & 0xff] ^ t1[r2 >> 8 & 0xff] ^ t2[r3 >> 16 & 0xff] ^ t3[r0 >>> 24] ^ roundKeys[round + 1];
                        int a2 = t0[r2 & 0xff] ^ t1[r3 >> 8 & 0xff] ^ t2[r0 >> 16 & 0xff] ^ t3[r1 >>> 24] ^ roundKeys[round + 2];
                        int a3 = t0[r3 & 0xff] ^ t1[r0 >> 8 & 0xff] ^ t2[r1 >> 16 & 0xff] ^ t3[r2 >>> 24] ^ roundKeys[round + 3];
                        round += 4;
                        r0 = t0[a0 & 0xff] ^ t1[a1 >> 8 & 0xff] ^ t2[a2 >> 16 & 0xff] ^ t3[a3 >>> 24] ^ roundKeys[round];
                        r1 = t0[a1 & 0xff] ^ t1[a2 >> 8 & 0xff] ^ t2[a3 >> 16 & 0xff] ^ t3[a0 >>> 24] ^ roundKeys[round + 1];
                        r2 = t0[a2 & 0xff] ^ t1[a3 >> 8 & 0xff] ^ t2[a0 >> 16 & 0xff] ^ t3[a1 >>> 24] ^ roundKeys[round + 2];
                        r3 = t0[a3 & 0xff] ^ t1[a0 >> 8 & 0xff] ^ t2[a1 >> 16 & 0xff] ^ t3[a2 >>> 24] ^ roundKeys[round + 3];
                    }
                    // A ninth full round, with keys 36 to 39.
                    int a0 = t0[r0 & 0xff] ^ t1[r1 >> 8 & 0xff] ^ t2[r2 >> 16 & 0xff] ^ t3[r3 >>> 24] ^ roundKeys[round];
                    int a1 = t0[r1 & 0xff] ^ t1[r2 >> 8 & 0xff] ^ t2[r3 >> 16 & 0xff] ^ t3[r0 >>> 24] ^ roundKeys[round + 1];
                    int a2 = t0[r2 & 0xff] ^ t1[r3 >> 8 & 0xff] ^ t2[r0 >> 16 & 0xff] ^ t3[r1 >>> 24] ^ roundKeys[round + 2];
                    int a3 = t0[r3 & 0xff] ^ t1[r0 >> 8 & 0xff] ^ t2[r1 >> 16 & 0xff] ^ t3[r2 >>> 24] ^ roundKeys[round + 3];
                    // The final round uses plain S-box lookups with keys 40 to 43. Its output
                    // replaces the state, so the next 8-char block encrypts the previous output.
                    int last = round + 4;
                    s0 = roundKeys[last] ^ ((sBox[a0 & 0xff] & 0xff) ^ (sBox[a1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[a2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[a3 >>> 24] << 24);
                    s1 = roundKeys[last + 1] ^ ((sBox[a1 & 0xff] & 0xff) ^ (sBox[a2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[a3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[a0 >>> 24] << 24);
                    s2 = roundKeys[last + 2] ^ ((sBox[a2 & 0xff] & 0xff) ^ (sBox[a3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[a0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[a1 >>> 24] << 24);
                    s3 = roundKeys[last + 3] ^ ((sBox[a3 & 0xff] & 0xff) ^ (sBox[a0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[a1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[a2 >>> 24] << 24);
                }
                // Each state word supplies two chars, the high half then the low half. For
                // example, i = 2 uses s1 >> 16. The char cast keeps only the low 16 bits, so the
                // sign from the arithmetic shift has no effect.
                switch (i % 8) {
                    case 0:
                        toCharArray[i] = (char) ((s0 >> 16) ^ toCharArray[i]);
                        break;
                    case 1:
                        toCharArray[i] = (char) (toCharArray[i] ^ s0);
                        break;
                    case 2:
                        toCharArray[i] = (char) ((s1 >> 16) ^ toCharArray[i]);
                        break;
                    case 3:
                        toCharArray[i] = (char) (toCharArray[i] ^ s1);
                        break;
                    case 4:
                        toCharArray[i] = (char) ((s2 >> 16) ^ toCharArray[i]);
                        break;
                    case 5:
                        toCharArray[i] = (char) (toCharArray[i] ^ s2);
                        break;
                    case 6:
                        toCharArray[i] = (char) ((s3 >> 16) ^ toCharArray[i]);
                        break;
                    case 7:
                        toCharArray[i] = (char) (toCharArray[i] ^ s3);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // return what has been decoded so far
        }
        return new String(toCharArray);
    }

    /**
     * Scans the frames from index 1 and stores the first one whose class-plus-method hash equals
     * the fixed constant. decodeString later reads that stored depth.
     */
    private static final void initCallerIndex() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            for (int i = 1; i < length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(stackTrace[i].getClassName())
                            .append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    // A failed append stores 4 but the scan goes on, so a later match overwrites
                    // it.
                    tables[7] = 4;
                }
                if (builder.toString().hashCode() == 760221069) {
                    tables[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            tables[7] = 3;
        }
    }

    /**
     * A left shift by -shift is a shift by 32 - shift, so the result is value rotated right by
     * shift bits.
     */
    private static final int rotateRight(int value, int shift) {
        int mixed = shift + value >> 24;
        return value >>> shift | value << -shift;
    }

    /**
     * Applies the S-box to each of the four bytes of value and keeps them in place.
     */
    private static final int substituteWord(byte[] sBox, int value) {
        int result = sBox[14] << 16;
        try {
            int lowBytes = sBox[value & 0xff] & 0xff | (sBox[value >> 8 & 0xff] & 0xff) << 8
                    | (sBox[value >> 16 & 0xff] & 0xff) << 16;
            result = sBox[value >> 24 & 0xff] << 24 | lowBytes;
            return result;
        } catch (Exception e) {
            // fall back below
        }
        try {
            return sBox[value & 0x7f] >> 8;
        } catch (Exception e) {
            // fall back below
        }
        return result;
    }

    /**
     * Builds the Geofence once and then returns the same instance on every later call.
     */
    public Geofence getGeofence() {
        if (cachedGeofence != null) { return cachedGeofence; }
        transitionTypes = 0;
        if (enterTransition) {
            transitionTypes |= Geofence.GEOFENCE_TRANSITION_ENTER;
        }
        if (exitTransition) {
            transitionTypes |= Geofence.GEOFENCE_TRANSITION_EXIT;
        }
        if (dwellTransition) {
            transitionTypes |= Geofence.GEOFENCE_TRANSITION_DWELL;
        }
        // The region never expires, and it fires only the transitions whose flags were set when
        // the bitmask was computed.
        cachedGeofence = new Geofence.Builder()
                .setRequestId(requestId)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transitionTypes)
                .setLoiteringDelay(loiteringDelay)
                .build();

        return cachedGeofence;
    }

    /**
     * Writes all eight fields. A JSONException is printed and swallowed, and the object is
     * returned holding whatever was put before the failure.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(StringCrypt.run(decodeString("")), requestId);
            json.put(StringCrypt.run(decodeString("")), radius);
            json.put(StringCrypt.run(decodeString("")), latitude);
            json.put(StringCrypt.run(decodeString("")), longitude);
            json.put(StringCrypt.run(decodeString("")), enterTransition);
            json.put(StringCrypt.run(decodeString("")), exitTransition);
            json.put(StringCrypt.run(decodeString("")), dwellTransition);
            json.put(StringCrypt.run(decodeString("")), loiteringDelay);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
