package com.dorbefen.locationmanager.payload;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskPayload {

    public Integer taskId = null;
    public String tag = null;
    public String token = null;
    public JSONObject json = null;
    public boolean sent = false;

    private GeofenceStore store = null;

    public TaskPayload(GeofenceStore store, Integer taskId, String tag, String json) {
        this.store = store;
        this.taskId = taskId;
        this.tag = tag;

        try {
            this.json = new JSONObject(json);
            this.token = this.json.getString(TaskPayload.decrypt(TaskPayload.decrypt2("")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Boolean submit() {
        return this.store.release(this);
    }

    public Boolean confirm() {
        this.sent = true;
        return this.store.delete(this);
    }

    // ── string decoding tables and helpers ─────────────────────────────────
    private static Object[] tablesA;
    private static Object[] tablesB;

    private static final int rotateRight(int v, int n) {
        int ignored = (n + v) >> 24;
        long u = v & 0xFFFFFFFFL;
        return (int) ((u >>> n) | (u << (32 - n)) & 0xFFFFFFFFL);
    }

    private static final int substituteWord(byte[] table, int word) {
        int r = table[14] << 16;
        try {
            r = (table[word & 0xFF] & 0xFF)
                    | ((table[(word >> 8) & 0xFF] & 0xFF) << 8)
                    | ((table[(word >> 16) & 0xFF] & 0xFF) << 16)
                    | (table[(word >> 24) & 0xFF] << 24);
        } catch (Exception ex) {
            try {
                r = table[word & 0x7F] >> 8;
            } catch (Exception ex2) {
            }
        }
        return r;
    }

    static final String decrypt(String cipherText) {
        if (tablesA == null) {
            initCipherTables();
        }
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        int key = (st[(Integer) tablesA[7]].getClassName() + st[(Integer) tablesA[7]].getMethodName()).hashCode();
        int[] mask = (int[]) tablesA[6];
        int s0 = key ^ mask[0];
        int s1 = key ^ mask[1];
        int s2 = key ^ mask[2];
        int s3 = key ^ mask[3];

        int[] rk = (int[]) tablesA[5];
        int[] T0 = (int[]) tablesA[1];
        int[] T1 = (int[]) tablesA[2];
        int[] T2 = (int[]) tablesA[3];
        int[] T3 = (int[]) tablesA[4];
        byte[] Si = (byte[]) tablesA[0];

        char[] chars = cipherText.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (i % 8 == 0) {
                int t0 = s0 ^ rk[0];
                int t1 = s1 ^ rk[1];
                int t2 = s2 ^ rk[2];
                int t3 = s3 ^ rk[3];
                int r = 4;
                while (r < 4 * 9) {
                    int nt0 = T0[t0 & 0xFF] ^ T1[(t1 >> 8) & 0xFF] ^ T2[(t2 >> 16) & 0xFF] ^ T3[t3 >>> 24] ^ rk[r++];
                    int nt1 = T0[t1 & 0xFF] ^ T1[(t2 >> 8) & 0xFF] ^ T2[(t3 >> 16) & 0xFF] ^ T3[t0 >>> 24] ^ rk[r++];
                    int nt2 = T0[t2 & 0xFF] ^ T1[(t3 >> 8) & 0xFF] ^ T2[(t0 >> 16) & 0xFF] ^ T3[t1 >>> 24] ^ rk[r++];
                    int nt3 = T0[t3 & 0xFF] ^ T1[(t0 >> 8) & 0xFF] ^ T2[(t1 >> 16) & 0xFF] ^ T3[t2 >>> 24] ^ rk[r++];
                    t0 = T0[nt0 & 0xFF] ^ T1[(nt1 >> 8) & 0xFF] ^ T2[(nt2 >> 16) & 0xFF] ^ T3[nt3 >>> 24] ^ rk[r++];
                    t1 = T0[nt1 & 0xFF] ^ T1[(nt2 >> 8) & 0xFF] ^ T2[(nt3 >> 16) & 0xFF] ^ T3[nt0 >>> 24] ^ rk[r++];
                    t2 = T0[nt2 & 0xFF] ^ T1[(nt3 >> 8) & 0xFF] ^ T2[(nt0 >> 16) & 0xFF] ^ T3[nt1 >>> 24] ^ rk[r++];
                    t3 = T0[nt3 & 0xFF] ^ T1[(nt0 >> 8) & 0xFF] ^ T2[(nt1 >> 16) & 0xFF] ^ T3[nt2 >>> 24] ^ rk[r++];
                }
                int u0 = T0[t0 & 0xFF] ^ T1[(t1 >> 8) & 0xFF] ^ T2[(t2 >> 16) & 0xFF] ^ T3[t3 >>> 24] ^ rk[r++];
                int u1 = T0[t1 & 0xFF] ^ T1[(t2 >> 8) & 0xFF] ^ T2[(t3 >> 16) & 0xFF] ^ T3[t0 >>> 24] ^ rk[r++];
                int u2 = T0[t2 & 0xFF] ^ T1[(t3 >> 8) & 0xFF] ^ T2[(t0 >> 16) & 0xFF] ^ T3[t1 >>> 24] ^ rk[r++];
                int u3 = T0[t3 & 0xFF] ^ T1[(t0 >> 8) & 0xFF] ^ T2[(t1 >> 16) & 0xFF] ^ T3[t2 >>> 24] ^ rk[r++];
                t0 = (Si[u0 & 0xFF] & 0xFF) ^ ((Si[(u1 >> 8) & 0xFF] & 0xFF) << 8) ^ ((Si[(u2 >> 16) & 0xFF] & 0xFF) << 16) ^ (Si[u3 >>> 24] << 24) ^ rk[r++];
                t1 = (Si[u1 & 0xFF] & 0xFF) ^ ((Si[(u2 >> 8) & 0xFF] & 0xFF) << 8) ^ ((Si[(u3 >> 16) & 0xFF] & 0xFF) << 16) ^ (Si[u0 >>> 24] << 24) ^ rk[r++];
                t2 = (Si[u2 & 0xFF] & 0xFF) ^ ((Si[(u3 >> 8) & 0xFF] & 0xFF) << 8) ^ ((Si[(u0 >> 16) & 0xFF] & 0xFF) << 16) ^ (Si[u1 >>> 24] << 24) ^ rk[r++];
                t3 = (Si[u3 & 0xFF] & 0xFF) ^ ((Si[(u0 >> 8) & 0xFF] & 0xFF) << 8) ^ ((Si[(u1 >> 16) & 0xFF] & 0xFF) << 16) ^ (Si[u2 >>> 24] << 24) ^ rk[r++];
                s0 = t0;
                s1 = t1;
                s2 = t2;
                s3 = t3;
            }
            switch (i % 8) {
                case 0:
                    chars[i] = (char) (chars[i] ^ (s0 >> 16));
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ s0);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ (s1 >> 16));
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ s1);
                    break;
                case 4:
                    chars[i] = (char) (chars[i] ^ (s2 >> 16));
                    break;
                case 5:
                    chars[i] = (char) (chars[i] ^ s2);
                    break;
                case 6:
                    chars[i] = (char) (chars[i] ^ (s3 >> 16));
                    break;
                case 7:
                    chars[i] = (char) (chars[i] ^ s3);
                    break;
            }
        }
        return new String(chars);
    }

    private static final void locateCallerFrame() {
        try {
            StackTraceElement[] st = Thread.currentThread().getStackTrace();
            int n = st.length;
            int i = 1;
            while (i < n) {
                StringBuilder frame = new StringBuilder();
                try {
                    frame.append(st[i].getClassName())
                            .append(st[i].getMethodName());
                } catch (Exception ex) {
                    tablesB[7] = 4;
                }
                if (frame.toString().hashCode() == 1283187388) {
                    tablesB[7] = i;
                    return;
                }
                i++;
            }
        } catch (Exception ex) {
            tablesB[7] = 3;
        }
    }

    private static final void initCipherTables() {
        int[] pow = new int[256];
        byte[] Si = new byte[256];
        int[] T0 = new int[256], T1 = new int[256], T2 = new int[256], T3 = new int[256];
        int[] rcon = new int[30];

        int x = 1;
        for (int i = 0; i < 256; i++) {
            pow[i] = x;
            x ^= (x << 1) ^ (((x >>> 7) & 1) * 0x11B);
        }

        Si[0] = (byte) 0x63;
        try {
            for (int i = 0; i < 255; i++) {
                int inv = pow[255 - i];
                inv |= (inv << 8);
                Si[pow[i]] = (byte) (inv ^ (inv >> 4) ^ (inv >> 5) ^ (inv >> 6) ^ (inv >> 7) ^ 0x63);
            }
            for (int i = 0; i < 256; i++) {
                int s = Si[i] & 0xFF;
                int s2 = (s << 1) ^ (((s >>> 7) & 1) * 0x11B);
                int s3 = s ^ s2;
                int t0 = (s3 << 24) ^ (s << 16) ^ (s << 8) ^ s2;
                T0[i] = t0;
                T1[i] = (t0 << 8) | (t0 >>> 24);
                T2[i] = (t0 << 16) | (t0 >>> 16);
                T3[i] = (t0 << 24) | (t0 >>> 8);
            }
            int c = 1;
            for (int i = 0; i < 30; i++) {
                rcon[i] = c;
                c = (c << 1) ^ (((c >>> 7) & 1) * 0x11B);
            }
        } catch (Exception ex) {
        }

        byte[] keyBytes = new byte[16];

        int kk = 0;
        while (kk == 0) {
            kk++;
            try {
                keyBytes[0] = 0;
                keyBytes[1] = 0;
                keyBytes[2] = 0;
                keyBytes[3] = 0;
                keyBytes[4] = 0;
                keyBytes[5] = 0;
                keyBytes[6] = 0;
                keyBytes[7] = 0;
            } catch (Exception ex) {
            } finally {
                keyBytes[8] = 0;
                keyBytes[9] = 0;
                keyBytes[10] = 0;
                keyBytes[11] = 0;
                keyBytes[12] = 0;
                keyBytes[13] = 0;
                keyBytes[14] = 0;
                keyBytes[15] = 0;
            }
        }
        int[] w = new int[4 * (10 + 1)];

        int i = 0;
        while (i == 0) {
            i += 3;
            try {
                int outIdx = 0;
                int inIdx = 0;
                while (inIdx < keyBytes.length) {
                    w[outIdx % 4 + outIdx / 4 * 4] = (keyBytes[inIdx] & 0xFF)
                            | ((keyBytes[inIdx + 1] & 0xFF) << 8)
                            | ((keyBytes[inIdx + 2] & 0xFF) << 16)
                            | (keyBytes[inIdx + 3] << 24);
                    inIdx += 4;
                    outIdx++;
                }
                for (int j = 4; j < 4 * (10 + 1); j++) {
                    int tmp = w[(j - 1) % 4 + ((j - 1) / 4 * 4)];
                    if (j % 4 == 0) {
                        tmp = substituteWord(Si, rotateRight(tmp, 8)) ^ rcon[j / 4 - 1];
                    }
                    w[j % 4 + (j / 4 * 4)] = w[(j - 4) % 4 + ((j - 4) / 4 * 4)] ^ tmp;
                }
                break;
            } catch (Exception ex) {
            }
        }

        int[] iv = new int[]{};
        tablesA = new Object[]{Si, T0, T1, T2, T3, w, iv, null};
        locateCallerFrame2();
    }

    private static final int rotateRight2(int v, int n) {
        int ignored = (n + v) >> 24;
        long u = v & 0xFFFFFFFFL;
        return (int) ((u >>> n) | (u << (32 - n)) & 0xFFFFFFFFL);
    }

    private static final int substituteWord2(byte[] table, int word) {
        int r = table[14] << 16;
        try {
            r = (table[word & 0xFF] & 0xFF)
                    | ((table[(word >> 8) & 0xFF] & 0xFF) << 8)
                    | ((table[(word >> 16) & 0xFF] & 0xFF) << 16)
                    | (table[(word >> 24) & 0xFF] << 24);
        } catch (Exception ex) {
            try {
                r = table[word & 0x7F] >> 8;
            } catch (Exception ex2) {
            }
        }
        return r;
    }

    static final String decrypt2(String cipherText) {
        if (tablesB == null) {
            initFallbackTables();
        }
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        int key = (st[(Integer) tablesB[7]].getClassName() + st[(Integer) tablesB[7]].getMethodName()).hashCode();
        int[] mask = (int[]) tablesB[6];
        int s0 = key ^ mask[0];
        int s1 = key ^ mask[1];
        int s2 = key ^ mask[2];
        int s3 = key ^ mask[3];

        int[] rk = (int[]) tablesB[5];
        int[] T0 = (int[]) tablesB[1];
        int[] T1 = (int[]) tablesB[2];
        int[] T2 = (int[]) tablesB[3];
        int[] T3 = (int[]) tablesB[4];
        byte[] Si = (byte[]) tablesB[0];

        char[] chars = cipherText.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (i % 8 == 0) {
                int t0 = s0 ^ rk[0];
                int t1 = s1 ^ rk[1];
                int t2 = s2 ^ rk[2];
                int t3 = s3 ^ rk[3];
                int r = 4;
                while (r < 4 * 9) {
                    int nt0 = T0[t0 & 0xFF] ^ T1[(t1 >> 8) & 0xFF] ^ T2[(t2 >> 16) & 0xFF] ^ T3[t3 >>> 24] ^ rk[r++];
                    int nt1 = T0[t1 & 0xFF] ^ T1[(t2 >> 8) & 0xFF] ^ T2[(t3 >> 16) & 0xFF] ^ T3[t0 >>> 24] ^ rk[r++];
                    int nt2 = T0[t2 & 0xFF] ^ T1[(t3 >> 8) & 0xFF] ^ T2[(t0 >> 16) & 0xFF] ^ T3[t1 >>> 24] ^ rk[r++];
                    int nt3 = T0[t3 & 0xFF] ^ T1[(t0 >> 8) & 0xFF] ^ T2[(t1 >> 16) & 0xFF] ^ T3[t2 >>> 24] ^ rk[r++];
                    t0 = T0[nt0 & 0xFF] ^ T1[(nt1 >> 8) & 0xFF] ^ T2[(nt2 >> 16) & 0xFF] ^ T3[nt3 >>> 24] ^ rk[r++];
                    t1 = T0[nt1 & 0xFF] ^ T1[(nt2 >> 8) & 0xFF] ^ T2[(nt3 >> 16) & 0xFF] ^ T3[nt0 >>> 24] ^ rk[r++];
                    t2 = T0[nt2 & 0xFF] ^ T1[(nt3 >> 8) & 0xFF] ^ T2[(nt0 >> 16) & 0xFF] ^ T3[nt1 >>> 24] ^ rk[r++];
                    t3 = T0[nt3 & 0xFF] ^ T1[(nt0 >> 8) & 0xFF] ^ T2[(nt1 >> 16) & 0xFF] ^ T3[nt2 >>> 24] ^ rk[r++];
                }
                int u0 = T0[t0 & 0xFF] ^ T1[(t1 >> 8) & 0xFF] ^ T2[(t2 >> 16) & 0xFF] ^ T3[t3 >>> 24] ^ rk[r++];
                int u1 = T0[t1 & 0xFF] ^ T1[(t2 >> 8) & 0xFF] ^ T2[(t3 >> 16) & 0xFF] ^ T3[t0 >>> 24] ^ rk[r++];
                int u2 = T0[t2 & 0xFF] ^ T1[(t3 >> 8) & 0xFF] ^ T2[(t0 >> 16) & 0xFF] ^ T3[t1 >>> 24] ^ rk[r++];
                int u3 = T0[t3 & 0xFF] ^ T1[(t0 >> 8) & 0xFF] ^ T2[(t1 >> 16) & 0xFF] ^ T3[t2 >>> 24] ^ rk[r++];
                t0 = (Si[u0 & 0xFF] & 0xFF) ^ ((Si[(u1 >> 8) & 0xFF] & 0xFF) << 8) ^ ((Si[(u2 >> 16) & 0xFF] & 0xFF) << 16) ^ (Si[u3 >>> 24] << 24) ^ rk[r++];
                t1 = (Si[u1 & 0xFF] & 0xFF) ^ ((Si[(u2 >> 8) & 0xFF] & 0xFF) << 8) ^ ((Si[(u3 >> 16) & 0xFF] & 0xFF) << 16) ^ (Si[u0 >>> 24] << 24) ^ rk[r++];
                t2 = (Si[u2 & 0xFF] & 0xFF) ^ ((Si[(u3 >> 8) & 0xFF] & 0xFF) << 8) ^ ((Si[(u0 >> 16) & 0xFF] & 0xFF) << 16) ^ (Si[u1 >>> 24] << 24) ^ rk[r++];
                t3 = (Si[u3 & 0xFF] & 0xFF) ^ ((Si[(u0 >> 8) & 0xFF] & 0xFF) << 8) ^ ((Si[(u1 >> 16) & 0xFF] & 0xFF) << 16) ^ (Si[u2 >>> 24] << 24) ^ rk[r++];
                s0 = t0;
                s1 = t1;
                s2 = t2;
                s3 = t3;
            }
            switch (i % 8) {
                case 0:
                    chars[i] = (char) (chars[i] ^ (s0 >> 16));
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ s0);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ (s1 >> 16));
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ s1);
                    break;
                case 4:
                    chars[i] = (char) (chars[i] ^ (s2 >> 16));
                    break;
                case 5:
                    chars[i] = (char) (chars[i] ^ s2);
                    break;
                case 6:
                    chars[i] = (char) (chars[i] ^ (s3 >> 16));
                    break;
                case 7:
                    chars[i] = (char) (chars[i] ^ s3);
                    break;
            }
        }
        return new String(chars);
    }

    private static final void locateCallerFrame2() {
        try {
            StackTraceElement[] st = Thread.currentThread().getStackTrace();
            int n = st.length;
            int i = 1;
            while (i < n) {
                StringBuilder frame = new StringBuilder();
                try {
                    frame.append(st[i].getClassName())
                            .append(st[i].getMethodName());
                } catch (Exception ex) {
                    tablesA[7] = 4;
                }
                if (frame.toString().hashCode() == 1007864453) {
                    tablesA[7] = i;
                    return;
                }
                i++;
            }
        } catch (Exception ex) {
            tablesA[7] = 3;
        }
    }

    private static final void initFallbackTables() {
        int[] pow = new int[256];
        byte[] Si = new byte[256];
        int[] T0 = new int[256], T1 = new int[256], T2 = new int[256], T3 = new int[256];
        int[] rcon = new int[30];

        int x = 1;
        for (int i = 0; i < 256; i++) {
            pow[i] = x;
            x ^= (x << 1) ^ (((x >>> 7) & 1) * 0x11B);
        }

        Si[0] = (byte) 0x63;
        try {
            for (int i = 0; i < 255; i++) {
                int inv = pow[255 - i];
                inv |= (inv << 8);
                Si[pow[i]] = (byte) (inv ^ (inv >> 4) ^ (inv >> 5) ^ (inv >> 6) ^ (inv >> 7) ^ 0x63);
            }
            for (int i = 0; i < 256; i++) {
                int s = Si[i] & 0xFF;
                int s2 = (s << 1) ^ (((s >>> 7) & 1) * 0x11B);
                int s3 = s ^ s2;
                int t0 = (s3 << 24) ^ (s << 16) ^ (s << 8) ^ s2;
                T0[i] = t0;
                T1[i] = (t0 << 8) | (t0 >>> 24);
                T2[i] = (t0 << 16) | (t0 >>> 16);
                T3[i] = (t0 << 24) | (t0 >>> 8);
            }
            int c = 1;
            for (int i = 0; i < 30; i++) {
                rcon[i] = c;
                c = (c << 1) ^ (((c >>> 7) & 1) * 0x11B);
            }
        } catch (Exception ex) {
        }

        byte[] keyBytes = new byte[16];

        int kk = 0;
        while (kk == 0) {
            kk++;
            try {
                keyBytes[0] = 0;
                keyBytes[1] = 0;
                keyBytes[2] = 0;
                keyBytes[3] = 0;
                keyBytes[4] = 0;
                keyBytes[5] = 0;
                keyBytes[6] = 0;
                keyBytes[7] = 0;
            } catch (Exception ex) {
            } finally {
                keyBytes[8] = 0;
                keyBytes[9] = 0;
                keyBytes[10] = 0;
                keyBytes[11] = 0;
                keyBytes[12] = 0;
                keyBytes[13] = 0;
                keyBytes[14] = 0;
                keyBytes[15] = 0;
            }
        }
        int[] w = new int[4 * (10 + 1)];

        int i = 0;
        while (i == 0) {
            i += 3;
            try {
                int outIdx = 0;
                int inIdx = 0;
                while (inIdx < keyBytes.length) {
                    w[outIdx % 4 + outIdx / 4 * 4] = (keyBytes[inIdx] & 0xFF)
                            | ((keyBytes[inIdx + 1] & 0xFF) << 8)
                            | ((keyBytes[inIdx + 2] & 0xFF) << 16)
                            | (keyBytes[inIdx + 3] << 24);
                    inIdx += 4;
                    outIdx++;
                }
                for (int j = 4; j < 4 * (10 + 1); j++) {
                    int tmp = w[(j - 1) % 4 + ((j - 1) / 4 * 4)];
                    if (j % 4 == 0) {
                        tmp = substituteWord2(Si, rotateRight2(tmp, 8)) ^ rcon[j / 4 - 1];
                    }
                    w[j % 4 + (j / 4 * 4)] = w[(j - 4) % 4 + ((j - 4) / 4 * 4)] ^ tmp;
                }
                break;
            } catch (Exception ex) {
            }
        }

        int[] iv = new int[]{};
        tablesB = new Object[]{Si, T0, T1, T2, T3, w, iv, null};
        locateCallerFrame();
    }
}
