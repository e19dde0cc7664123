/*
 * Persists task payloads as rows of one SQLite table and hands them back as TaskPayload objects
 * for the GeofenceStore interface. Every data method first calls openDatabase, which keeps one
 * writable connection per instance and reopens it after close. Each method then synchronizes on
 * that connection object, so a read and the update that follows it are not interleaved with other
 * locked calls on the same connection. getBatch and next write 1 into a column of the rows they
 * return, while release and releaseAll write 0 into a column. Every table name, column, clause and
 * log text is produced at run time: a literal goes first through StringDecoder.decodeString and
 * then through this class's own decodeString, whose cipher tables are built once and kept in a
 * static array.
 */
package com.dorbefen.locationmanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.payload.GeofenceStore;
import com.dorbefen.locationmanager.payload.TaskPayload;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of Tracking Store using Sqlite.
 */
public class SqliteLocationStore implements GeofenceStore {

    /**
     * Slots 0 to 6 hold the S-box, four round tables, the 44 round-key words and the seed words,
     * and slot 7 holds the boxed stack-frame index. The array is null until the first decodeString
     * call runs initTables.
     */
    private static Object[] decodeState;

    /**
     * Computed during class initialization, so loading this class is what first triggers
     * initTables for it.
     */
    private static
    final String tableName = decodeString(StringDecoder.decodeString(""));

    /**
     * Replaced by openDatabase whenever it is null or closed, and used as the lock object by every
     * data method.
     */
    private SQLiteDatabase database;
    private Context context;

    /**
     * Opening here means a failed open is logged at construction; the field then stays unset and
     * later calls try again through openDatabase.
     */
    public SqliteLocationStore(Context context) {
        this.context = context;
        openDatabase();
    }

    /**
     * Looks up four bytes of the S-box, one for each byte of the given word.
     */
    private static final int subWord(byte[] sBox, int word) {
        int retried = 0;
        int result = sBox[14] << 16;
        int flag = 0;
        while (flag == 0) {
            flag = 3;
            int low = word & 0xff;
            try {
                // Byte n of the input selects the S-box entry that becomes byte n of the result;
                // for example, input 0x00000001 gives sBox[1] in the low byte and sBox[0] in each
                // of the other three.
                int lower = sBox[low] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8 | (sBox[word >> 16 & 0xff] & 0xff) << 16;
                // The top byte is not masked because shifting the sign-extended value left by 24
                // drops every bit above it.
                result = sBox[word >> 24 & 0xff] << 24 | lower;
                return result;
            } catch (Exception e) {}
        }
        while (retried == 0) {
            retried = 2;
            int index = word & 0x7f;
            try {
                return sBox[index] >> 8;
            } catch (Exception e) {}
        }
        return result;
    }

    /**
     * Converts a task JSON object into {@link ContentValues}.
     *
     * @param json object representing the task payload.
     * @return populated {@link ContentValues}.
     */
    private ContentValues toContentValues(JSONObject json) {
        ContentValues values = new ContentValues();

        // If the JSON lacks the key read in the second put, getString throws, the third put is
        // skipped, and the caller gets values holding only the serialized JSON.
        try {
            values.put(decodeString(StringDecoder.decodeString("")), json.toString());
            values.put(decodeString(StringDecoder.decodeString("")),
                    json.getString(decodeString(StringDecoder.decodeString(""))));
            // New rows start with 0 in this column.
            values.put(decodeString(StringDecoder.decodeString("")), 0);
        } catch (JSONException e) {
            TSLog.e(e.getMessage());
            e.printStackTrace();
        }

        return values;
    }

    /**
     * Converts a {@link Cursor} into a {@link TaskPayload}.
     *
     * @param cursor database cursor
     * @return populated {@link TaskPayload}.
     */
    private TaskPayload toRecord(Cursor cursor) {
        // Columns are looked up by name, so the queries may return them in any order; the store
        // itself is passed as the first constructor argument.
        return new TaskPayload(
                this,
                cursor.getInt(cursor.getColumnIndex(decodeString(StringDecoder.decodeString("")))),
                cursor.getString(cursor.getColumnIndex(decodeString(StringDecoder.decodeString("")))),
                cursor.getString(cursor.getColumnIndex(decodeString(StringDecoder.decodeString("")))));
    }

    /**
     * Finds the stack frame whose class and method name key the decoding and stores its index.
     */
    private static final void checkCallStack() {
        int failed = 0;
        while (true) {
            // Reached only after the stack walk threw an Exception; slot 7 then falls back to
            // frame index 3.
            if (failed != 0) {
                decodeState[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Starts at 1 to skip the frame of getStackTrace itself. The first frame whose
                // class name plus method name hashes to the constant wins, and its index is stored
                // in slot 7.
                for (int index = 1; index < length; index++) {
                    StringBuilder builder = new StringBuilder();
                    int appendFailed = 0;
                    frame: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                // If appending a frame's names threw, slot 7 is set to 4 and the
                                // partial builder text is still tested after the block.
                                if (appendFailed != 0) {
                                    decodeState[7] = 4;
                                    break frame;
                                }
                                try {
                                    appended = builder.append(stackTrace[index].getClassName())
                                            .append(stackTrace[index].getMethodName());
                                    break;
                                } catch (Exception e) {
                                    appendFailed = 2;
                                }
                            }
                        } catch (Throwable e) {
                            // A throwable that is not an Exception is swallowed only when the text
                            // built so far already matches; otherwise it propagates.
                            if (builder.toString().hashCode() != -1404698786) {
                                throw e;
                            }
                            decodeState[7] = index;
                            return;
                        }
                        // String.hashCode is the base-31 polynomial over the characters, for
                        // example "ab" gives 97 * 31 + 98 = 3105, so only the exact
                        // class-plus-method text reproduces the constant.
                        if (appended.toString().hashCode() == -1404698786) {
                            decodeState[7] = index;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == -1404698786) {
                        decodeState[7] = index;
                        return;
                    }
                }
            } catch (Exception e) {
                failed = 2;
                continue;
            }
            return;
        }
    }

    /**
     * Decodes a string constant; the key depends on the calling class and method.
     */
    static final String decodeString(String encoded) {
        // The tables are built on the first call only; later calls reuse decodeState.
        if (decodeState == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The same literal yields different text depending on the class and method names at the
        // stored frame index, so the key stream is tied to that frame.
        int callerHash = (stackTrace[((Integer) decodeState[7]).intValue()].getClassName()
                + stackTrace[((Integer) decodeState[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) decodeState[6];
        // The four state words start as the caller hash XORed with the seed words and are then
        // encrypted in place to form the key stream.
        int s0 = callerHash ^ seed[0];
        int s1 = callerHash ^ seed[1];
        int s2 = callerHash ^ seed[2];
        int s3 = callerHash ^ seed[3];
        int[] roundKeys = (int[]) decodeState[5];
        int[] t0 = (int[]) decodeState[1];
        int[] t1 = (int[]) decodeState[2];
        int[] t2 = (int[]) decodeState[3];
        int[] t3 = (int[]) decodeState[4];
        byte[] sBox = (byte[]) decodeState[0];
        char[] chars = encoded.toCharArray();
        outer:
        for (int pass = 0; pass == 0; pass = 1) {
            int length;
            int index;
            try {
                length = chars.length;
                index = 0;
            } catch (Exception e) {
                continue;
            }
            while (true) {
                int step;
                try {
                    if (index >= length) {
                        break outer;
                    }
                    // every 8 characters the key stream is advanced by one block encryption
                    if (index % 8 == 0) {
                        // Initial round-key addition with words 0 to 3 of the schedule.
                        int x0 = s0 ^ roundKeys[0];
                        int x1 = s1 ^ roundKeys[1];
                        int x2 = s2 ^ roundKeys[2];
                        int x3 = roundKeys[3] ^ s3;
                        int k;
                        // Each iteration performs two table rounds, so k = 4, 12, 20 and 28 give
                        // eight rounds. One more table round at k = 36 follows the loop, and the
                        // S-box-only round uses words 40 to 43, the last of the 44.
                        for (k = 4; k < 36; k += 4) {
                            // Each lookup combines byte substitution, row shifting and column
                            // mixing for one byte: output word i takes byte 0 from word i, byte 1
                            // from word i+1, byte 2 from i+2 and byte 3 from i+3, counted modulo
                            // 4.
                            int y0 = t0[x0 & 0xff] ^ t1[x1 >> 8 & 0xff] ^ t2[x2 >> 16 & 0xff] ^ t3[x3 >>> 24]
                                    ^ roundKeys[k];
                            int y1 = t0[x1 & 0xff] ^ t1[x2 >> 8 & 0xff] ^ t2[x3 >> 16 & 0xff] ^ t3[x0 >>> 24]
                                    ^ roundKeys[k + 1];
                            int y2 = t0[x2 & 0xff] ^ t1[x3 >> 8 & 0xff] ^ t2[x0 >> 16 & 0xff] ^ t3[x1 >>> 24]
                                    ^ roundKeys[k + 2];
                            int y3 = t0[x3 & 0xff] ^ t1[x0 >> 8 & 0xff] ^ t2[x1 >> 16 & 0xff] ^ t3[x2 >>> 24]
                                    ^ roundKeys[k + 3];
                            k += 4;
                            x0 = t0[y0 & 0xff] ^ t1[y1 >> 8 & 0xff] ^ t2[y2 >> 16 & 0xff] ^ t3[y3 >>> 24]
                                    ^ roundKeys[k];
                            int mixed = t0[y1 & 0xff] ^ t1[y2 >> 8 & 0xff] ^ t2[y3 >> 16 & 0xff] ^ t3[y0 >>> 24];
                            x1 = roundKeys[k + 1] ^ mixed;
                            x2 = t0[y2 & 0xff] ^ t1[y3 >> 8 & 0xff] ^ t2[y0 >> 16 & 0xff] ^ t3[y1 >>> 24]
                                    ^ roundKeys[k + 2];
                            x3 = t0[y3 & 0xff] ^ t1[y0 >> 8 & 0xff] ^ t2[y1 >> 16 & 0xff] ^ t3[y2 >>> 24]
                                    ^ roundKeys[k + 3];
                        }
                        // This ninth table round stays outside the loop because its output feeds
                        // the final S-box round instead of another table round.
                        int y0 = t0[x0 & 0xff] ^ t1[x1 >> 8 & 0xff] ^ t2[x2 >> 16 & 0xff] ^ t3[x3 >>> 24]
                                ^ roundKeys[k];
                        int y1 = t0[x1 & 0xff] ^ t1[x2 >> 8 & 0xff] ^ t2[x3 >> 16 & 0xff] ^ t3[x0 >>> 24]
                                ^ roundKeys[k + 1];
                        int y2 = t0[x2 & 0xff] ^ t1[x3 >> 8 & 0xff] ^ t2[x0 >> 16 & 0xff] ^ t3[x1 >>> 24]
                                ^ roundKeys[k + 2];
                        int y3 = t0[x3 & 0xff] ^ t1[x0 >> 8 & 0xff] ^ t2[x1 >> 16 & 0xff] ^ t3[x2 >>> 24]
                                ^ roundKeys[k + 3];
                        int last = k + 4;
                        // The last round uses the plain S-box with the same byte-to-word pattern
                        // but no column mixing, then adds the final round key.
                        int z0 = sBox[y0 & 0xff] & 0xff ^ (sBox[y1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[y2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[y3 >>> 24] << 24;
                        // The output replaces the state, so the next block of eight characters is
                        // keyed by encrypting this block's output again, in the manner of output
                        // feedback.
                        s0 = roundKeys[last + 0] ^ z0;
                        int z1 = sBox[y1 & 0xff] & 0xff ^ (sBox[y2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[y3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[y0 >>> 24] << 24;
                        s1 = roundKeys[last + 1] ^ z1;
                        int z2 = sBox[y2 & 0xff] & 0xff ^ (sBox[y3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[y0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[y1 >>> 24] << 24;
                        s2 = roundKeys[last + 2] ^ z2;
                        int z3 = sBox[y3 & 0xff] & 0xff ^ (sBox[y0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[y1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[y2 >>> 24] << 24;
                        s3 = roundKeys[last + 3] ^ z3;
                    }
                    step = 0;
                } catch (Exception e) {
                    break;
                }
                // step is 0 only on the first pass, so each character is XORed once, even when the
                // switch throws and the loop repeats to advance the index.
                while (true) {
                    if (step == 0) {
                        step = 3;
                        try {
                            // Each state word covers two characters: the even position uses its
                            // high 16 bits and the odd position its low 16 bits. For example,
                            // index 13 gives 13 % 8 = 5, the low half of s2 from the second block.
                            switch (index % 8) {
                                case 0:
                                    chars[index] = (char) (s0 >> 16 ^ chars[index]);
                                    break;
                                case 1:
                                    // The compound XOR narrows to char, so only the low 16 bits of
                                    // s0 take part.
                                    chars[index] ^= s0;
                                    break;
                                case 2:
                                    chars[index] = (char) (s1 >> 16 ^ chars[index]);
                                    break;
                                case 3:
                                    chars[index] ^= s1;
                                    break;
                                case 4:
                                    chars[index] = (char) (s2 >> 16 ^ chars[index]);
                                    break;
                                case 5:
                                    chars[index] ^= s2;
                                    break;
                                case 6:
                                    chars[index] = (char) (s3 >> 16 ^ chars[index]);
                                    break;
                                case 7:
                                    chars[index] ^= s3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    try {
                        step = index + 1;
                        index = step;
                        break;
                    } catch (Exception e) {
                    }
                }
            }
        }
        // XOR is its own inverse, so running the same caller-keyed stream over the output restores
        // the input.
        return new String(chars);
    }

    /**
     * Builds the S-box, round tables and expanded key used by {@link #decodeString(String)}.
     */
    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        int power = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = power;
            // Multiplies by 3 in GF(2^8): power << 1 doubles, and when bit 7 was set, the XOR with
            // 283 (0x11B) clears bit 8 and reduces. The sequence runs 1, 3, 5, 15, 17, and
            // powers[i] holds 3^i.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero is not a power of 3, so its entry is set directly; 99 equals the constant 0x63 that
        // the affine step adds to every other entry.
        sBox[0] = 99;
        int tablesFlag = 0;
        while (true) {
            if (tablesFlag == 0) {
                tablesFlag = 2;
                try {
                    for (int i = 0; i < 255; i++) {
                        // 3 has order 255, so powers[255 - i] is the multiplicative inverse of
                        // powers[i]; for i = 0 both are 1.
                        int inverse = powers[255 - i];
                        // Copying the byte into bits 8 to 15 makes the right shifts by 4, 5, 6 and
                        // 7 act as left rotations by 4, 3, 2 and 1 on the low byte, which the byte
                        // cast keeps.
                        int doubled = inverse | inverse << 8;
                        sBox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                    }
                    for (int i = 0; i < 256; i++) {
                        int s = sBox[i] & 0xff;
                        // s2 is 2·s in the same field, and column packs 2s, s, s and 3s into bytes
                        // 0 to 3, since s ^ s2 is 3s.
                        int s2 = s << 1 ^ (s >>> 7) * 283;
                        int column = (s << 8 ^ ((s ^ s2) << 24 ^ s << 16) ^ s2) & ~0;
                        t0[i] = column;
                        // Java masks shift counts to five bits, so >>> -8 is >>> 24; t1, t2 and t3
                        // are column rotated left by 8, 16 and 24 bits, one per input byte
                        // position.
                        t1[i] = column << 8 | column >>> -8;
                        t2[i] = column << 16 | column >>> -16;
                        t3[i] = column >>> -24 | column << 24;
                    }
                    int rc = 1;
                    // Successive doublings give 1, 2, 4, up to 128, then 27 and 54. The key
                    // expansion reads only indexes 0 to 9, because n / 4 - 1 ranges over 0 to 9
                    // for n = 4 to 40.
                    for (int i = 0; i < 30; i++) {
                        rcon[i] = rc;
                        rc = (rc >>> 7) * 283 ^ rc << 1;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // Sixteen key bytes, loaded below as four little-endian words.
            byte[] key = new byte[16];
            int keyFlag = 0;
            while (true) {
                if (keyFlag == 0) {
                    keyFlag++;
                    try {
                        key[0] = 0;
                        key[1] = 0;
                        key[2] = 0;
                        key[3] = 0;
                        key[4] = 0;
                        key[5] = 0;
                        key[6] = 0;
                        key[7] = 0;
                    } catch (Exception e) {
                        continue;
                    } catch (Throwable e) {
                        key[8] = 0;
                        key[9] = 0;
                        key[10] = 0;
                        key[11] = 0;
                        key[12] = 0;
                        key[13] = 0;
                        key[14] = 0;
                        key[15] = 0;
                        throw e;
                    }
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                } else {
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                }
                // 44 words: the four key words plus ten further groups of four, one round key per
                // round.
                int[] roundKeys = new int[44];
                int expandFlag = 0;
                expand:
                while (expandFlag == 0) {
                    expandFlag += 3;
                    int word = 0;
                    int offset = 0;
                    load:
                    while (true) {
                        int loadFlag = 0;
                        while (true) {
                            if (loadFlag == 0) {
                                loadFlag += 3;
                                if (offset < 16) {
                                    int slot = (word >> 2) * 4 + word & 3;
                                    try {
                                        // Little-endian packing: byte offset becomes bits 0 to 7
                                        // and byte offset + 3 becomes bits 24 to 31.
                                        roundKeys[slot] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                                | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                                        offset += 4;
                                        word++;
                                        break;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                            int n = 4;
                            // Each new word is the previous word XORed with the word four back.
                            // Every fourth word first has its bytes rotated, substituted and
                            // combined with a round constant.
                            while (n < 44) {
                                int previous = (n - 1 >> 2) * 4 + (n - 1 & 3);
                                try {
                                    int temp = roundKeys[previous];
                                    if (n % 4 == 0) {
                                        // With little-endian words, rotating right by 8 moves byte
                                        // 1 into the low position, which is the usual one-byte
                                        // left rotation of a key word.
                                        temp = subWord(sBox, rotateRight(temp, 8)) ^ rcon[n / 4 - 1];
                                    }
                                    roundKeys[(n >> 2) * 4 + (n & 3)] = temp ^ roundKeys[(n - 4 >> 2) * 4 + (n - 4 & 3)];
                                    n++;
                                } catch (Exception e) {
                                    continue expand;
                                }
                            }
                            break load;
                        }
                    }
                    break;
                }
                int[] seed = {};
                // Slot 7 is left empty here and is written by checkCallStack.
                Object[] state = new Object[8];
                state[0] = sBox;
                state[1] = t0;
                state[2] = t1;
                state[3] = t2;
                state[4] = t3;
                state[5] = roundKeys;
                state[6] = seed;
                // The array is published before checkCallStack runs because that method writes
                // slot 7 of it.
                decodeState = state;
                checkCallStack();
                return;
            }
        }
    }

    private static final int rotateRight(int input, int bits) {
        int unused = bits + input >> 24;
        // Java masks shift counts, so << -bits equals << (32 - bits) for bits 1 to 31; for
        // example, rotateRight(0x11223344, 8) gives 0x44112233.
        return input >>> bits | input << -bits;
    }

    /**
     * Opens connection to the database (or does nothing if already open).
     *
     * @return SQLiteDatabase object for access to underlying database.
     */
    private SQLiteDatabase openDatabase() {
        // A connection closed by close() is replaced with a fresh one from the helper returned by
        // getInstance.
        if ((database == null) || !database.isOpen()) {
            try {
                database = LocationDatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.i(decodeString(StringDecoder.decodeString("")));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.e(decodeString(StringDecoder.decodeString("")));
                e.printStackTrace();
            }
        }

        return database;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TaskPayload> getAll() {
        List<TaskPayload> events = new ArrayList<>();

        SQLiteDatabase db = openDatabase();

        // The lock object is the connection just returned, so calls that share this connection run
        // one at a time.
        synchronized (db) {
            Cursor cursor = null;

            try {
                // No selection, ordering or limit, so every row is read in whatever order SQLite
                // returns.
                cursor = db.query(
                        false,
                        decodeString(StringDecoder.decodeString("")),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);

                while (cursor.moveToNext()) {
                    TaskPayload event = toRecord(cursor);
                    events.add(event);
                }
            } finally {
                // The cursor is closed even when toRecord throws partway through.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return events;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TaskPayload> getBatch(Integer limit) {
        Cursor cursor = null;
        List<TaskPayload> events = new ArrayList<>();

        SQLiteDatabase db = openDatabase();

        // A limit of 0 or less means no limit: 25 becomes "25", while 0 passes null and every
        // matching row is read. A null Integer throws on unboxing.
        String limitQuery = (limit > 0) ? limit.toString() : null;

        synchronized (db) {
            try {
                cursor = db.query(
                        false,
                        decodeString(StringDecoder.decodeString("")),
                        null,
                        decodeString(StringDecoder.decodeString("")),
                        null,
                        null,
                        null,
                        null,
                        limitQuery);

                // Ids come from column 0, the table's first column, since every column is
                // selected. They are joined into the update clause below.
                List<Integer> ids = new ArrayList<>();

                while (cursor.moveToNext()) {
                    ids.add(cursor.getInt(0));
                    events.add(toRecord(cursor));
                }

                // Rows read in this call get 1 in a single update made while the lock is still
                // held, so no other locked call on this connection runs between the read and the
                // mark.
                ContentValues values = new ContentValues();
                values.put(decodeString(StringDecoder.decodeString("")), 1);

                int rows = db.update(
                        decodeString(StringDecoder.decodeString("")),
                        values,
                        decodeString(StringDecoder.decodeString(""))
                                + TextUtils.join(decodeString(StringDecoder.decodeString("")), ids)
                                + decodeString(StringDecoder.decodeString("")),
                        null);

                TSLog.i(decodeString(StringDecoder.decodeString("")) + rows + decodeString(StringDecoder.decodeString("")));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return events;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeAt(int index) {
        SQLiteDatabase db = openDatabase();

        synchronized (db) {
            // index is concatenated into the where clause as text, not bound as an argument.
            db.beginTransaction();

            TSLog.i(decodeString(StringDecoder.decodeString("")) + index + decodeString(StringDecoder.decodeString("")));
            db.delete(decodeString(StringDecoder.decodeString("")),
                    decodeString(StringDecoder.decodeString(""))
                            + index + decodeString(StringDecoder.decodeString("")), null);

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean release(TaskPayload payload) {
        boolean success = true;
        SQLiteDatabase db = openDatabase();

        synchronized (db) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(decodeString(StringDecoder.decodeString("")), 0);
            // taskId is bound as a selection argument, so only rows with that exact value change.
            int rows = db.update(decodeString(StringDecoder.decodeString("")), values,
                    decodeString(StringDecoder.decodeString("")), new String[]{payload.taskId.toString()});

            db.setTransactionSuccessful();
            db.endTransaction();

            TSLog.i(decodeString(StringDecoder.decodeString("")) + payload.token);

            // Success needs exactly one updated row; a missing id returns false even though the
            // transaction was committed.
            if (rows != 1) {
                success = false;
            }
        }
        return success;
    }

    @Override
    public boolean releaseAll(List<TaskPayload> list) {
        SQLiteDatabase db = openDatabase();

        List<Integer> ids = new ArrayList<>();
        // Ids are collected before taking the lock, one per list entry.
        for (TaskPayload tp : list) {
            ids.add(tp.taskId);
        }

        ContentValues values = new ContentValues();
        values.put(decodeString(StringDecoder.decodeString("")), 0);

        int rows;

        synchronized (db) {
            db.beginTransaction();

            rows = db.update(
                    decodeString(StringDecoder.decodeString("")),
                    values,
                    decodeString(StringDecoder.decodeString(""))
                            + TextUtils.join(decodeString(StringDecoder.decodeString("")), ids)
                            + decodeString(StringDecoder.decodeString("")),
                    null);


            // Duplicate ids lower rows below the list size: three payloads where two share an id
            // update two rows, so 2 != 3 and the result is false. An empty list compares against
            // 0.
            boolean success = rows == list.size();
            if (success) {
                TSLog.i(decodeString(StringDecoder.decodeString(""))
                        + rows
                        + decodeString(StringDecoder.decodeString("")));
            } else {
                TSLog.e(decodeString(StringDecoder.decodeString(""))
                        + rows
                        + decodeString(StringDecoder.decodeString("")));
            }

            // The update is committed whether or not the count matched.
            db.setTransactionSuccessful();
            db.endTransaction();

            return success;
        }
    }

    /**
     * Add TaskPayload as JSONObject.
     *
     * @param task task payload as JSON
     * @param existingTaskId id of a stored task to delete after a successful insert; negative for none
     * @return true on success
     */
    @Override
    public boolean insert(JSONObject task, int existingTaskId) {
        SQLiteDatabase db = openDatabase();

        ContentValues values = toContentValues(task);

        long taskId;
        synchronized (db) {
            db.beginTransaction();

            // SQLiteDatabase.insert returns -1 on failure instead of throwing, which the check
            // after the block relies on.
            taskId = db.insert(decodeString(StringDecoder.decodeString("")), null, values);
            try {
                // The token is read only for the log; a missing key is printed and does not change
                // the result.
                String token = task.getString(decodeString(StringDecoder.decodeString("")));
                TSLog.i(decodeString(StringDecoder.decodeString("")) + token);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }
        // The old row is deleted only after the new row was stored, outside this lock and
        // transaction. A failed insert therefore never loses the existing task, and both rows
        // exist briefly.
        if (taskId > -1) {
            // Id 0 counts as a stored task; only negative values skip the deletion.
            if (existingTaskId >= 0) {
                deleteById(existingTaskId);
            }
            return true;
        } else {
            TSLog.e(decodeString(StringDecoder.decodeString(""))
                    + taskId);
        }
        return false;
    }

    @Override
    @Nullable
    public TaskPayload next() {
        Cursor cursor = null;
        TaskPayload event = null;

        SQLiteDatabase db = openDatabase();

        synchronized (db) {
            try {
                // Selection, ordering and a limit are all passed, and only the first returned row
                // is used.
                cursor = db.query(
                        false,
                        decodeString(StringDecoder.decodeString("")),
                        null,
                        decodeString(StringDecoder.decodeString("")),
                        null,
                        null,
                        null,
                        decodeString(StringDecoder.decodeString("")),
                        decodeString(StringDecoder.decodeString("")));

                if (cursor.moveToFirst()) {
                    event = toRecord(cursor);

                    ContentValues values = new ContentValues();
                    values.put(decodeString(StringDecoder.decodeString("")), 1);

                    // The decoded clause is followed by the task id, so only this row is marked.
                    int rows = db.update(
                            decodeString(StringDecoder.decodeString("")),
                            values,
                            decodeString(StringDecoder.decodeString("")) + event.taskId,
                            null);

                    TSLog.i(decodeString(StringDecoder.decodeString("")) + rows + decodeString(StringDecoder.decodeString("")));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Stays null when the query matched no row.
        return event;
    }

    /**
     * Delete TaskPayload from store using its id.
     *
     * @param index id of the stored task
     */
    public void deleteById(int index) {
        SQLiteDatabase db = openDatabase();

        synchronized (db) {
            db.beginTransaction();

            TSLog.i(decodeString(StringDecoder.decodeString("")) + index);

            // The id is placed between two decoded pieces of the clause.
            String whereClause = decodeString(StringDecoder.decodeString(""))
                    + index
                    + decodeString(StringDecoder.decodeString(""));
            db.delete(decodeString(StringDecoder.decodeString("")), whereClause, null);

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteAll(List<TaskPayload> list) {
        SQLiteDatabase db = openDatabase();

        List<Integer> ids = new ArrayList<>();
        for (TaskPayload tp : list) {
            ids.add(tp.taskId);
        }

        int rows;

        synchronized (db) {
            db.beginTransaction();

            rows = db.delete(
                    decodeString(StringDecoder.decodeString("")),
                    decodeString(StringDecoder.decodeString(""))
                            + TextUtils.join(decodeString(StringDecoder.decodeString("")), ids)
                            + decodeString(StringDecoder.decodeString("")),
                    null);

            // Success means every listed id removed a row; duplicates or ids already gone make
            // rows smaller than the list size.
            boolean success = rows == list.size();
            if (success) {
                TSLog.i(decodeString(StringDecoder.decodeString(""))
                        + rows
                        + decodeString(StringDecoder.decodeString("")));
                // The sent flags are set only on full success; on a mismatch the payloads are left
                // as they were.
                for (TaskPayload task : list) {
                    task.sent = true;
                }
            } else {
                TSLog.w(decodeString(StringDecoder.decodeString(""))
                        + rows
                        + decodeString(StringDecoder.decodeString("")));
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean delete(TaskPayload payload) {
        boolean success = true;
        SQLiteDatabase db = openDatabase();

        synchronized (db) {
            db.beginTransaction();

            // The id is bound as a selection argument, so exactly one row matches when the id
            // exists.
            int rows = db.delete(decodeString(StringDecoder.decodeString("")),
                    decodeString(StringDecoder.decodeString("")), new String[]{payload.taskId.toString()});

            if (rows == 1) {
                TSLog.i(decodeString(StringDecoder.decodeString("")) + payload.token);
            } else {
                TSLog.w(decodeString(StringDecoder.decodeString("")) + payload.token);
            }

            // The transaction is committed even when no row was deleted.
            db.setTransactionSuccessful();
            db.endTransaction();

            if (rows != 1) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Resets the same column to 0 on every stored record.
     *
     * @return true if exactly one row was updated.
     */
    @Override
    public boolean isEmpty() {
        boolean success = true;
        SQLiteDatabase db = openDatabase();

        synchronized (db) {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(decodeString(StringDecoder.decodeString("")), 0);
            // A null where clause updates every row, so a table of three rows returns false here
            // and only a single-row table returns true.
            int rows = db.update(decodeString(StringDecoder.decodeString("")), values, null, null);

            db.setTransactionSuccessful();
            db.endTransaction();
            if (rows != 1) {
                success = false;
            }
        }
        return success;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean clear() {
        SQLiteDatabase db = openDatabase();

        synchronized (db) {
            db.beginTransaction();
            // The number of deleted rows is ignored, and the method reports success regardless.
            db.delete(decodeString(StringDecoder.decodeString("")), null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int count() {
        Cursor cursor = null;
        int count = 0;
        SQLiteDatabase db = openDatabase();

        String countQuery = decodeString(StringDecoder.decodeString(""));

        synchronized (db) {
            try {
                // The value comes from column 0 of the first row of whatever the decoded query
                // returns.
                cursor = db.rawQuery(countQuery, null);
                cursor.moveToFirst();
                count = cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        // Only an open connection is closed; any later store call reopens one through
        // openDatabase.
        if ((database != null) && database.isOpen()) {
            TSLog.boxRow(decodeString(StringDecoder.decodeString("")));
            database.close();
        }
    }
}
