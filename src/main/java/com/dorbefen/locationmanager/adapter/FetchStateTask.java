/*
 * Runs as a task that fetches the geolocation state and hands it to a callback, and also holds a
 * string decoder that other tasks use for their messages and keys. The decoder builds AES-128
 * tables and round keys once, on first use, and stores them in the shared static array. It also
 * stores the stack depth of one particular caller frame. Each decode seeds a 128-bit state from
 * the hash of the class and method found at that depth. It then runs that state through the cipher
 * to produce a keystream and XORs the keystream into the characters.
 */
package com.dorbefen.locationmanager.adapter;

class FetchStateTask implements Runnable {
    // Decoder state: S-box, four T-tables, round keys, IV words and the caller frame index
    private static Object[] tables = null;

    final BackgroundGeolocation geolocation;
    private TSCallback callback;

    public FetchStateTask(BackgroundGeolocation geolocation, TSCallback callback) {
        this.geolocation = geolocation;
        this.callback = callback;
    }

    // Stores the index of the stack frame whose class and method name hash to the expected value
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
            for (int i = 1; i < stacktrace.length; i++) {
                String frame;
                try {
                    frame = stacktrace[i].getClassName() + stacktrace[i].getMethodName();
                } catch (Exception x) {
                    tables[7] = 4;
                    continue;
                }
                if (frame.hashCode() == -1035092373) {
                    tables[7] = i;
                    return;
                }
            }
        } catch (Exception x) {
            tables[7] = 3;
        }
    }

    /**
     * Builds the cipher state in order: power table, S-box, T-tables, round constants, then key
     * expansion. The finished tables are published before findCallerIndex runs, because that
     * method writes slot 7 of the same array.
     */
    private static final void initTables(){
        byte sbx[]=new byte[256];
        int pow[]=new int[256];
        int t0[]= new int[256];
        int t1[]= new int[256];
        int t2[]= new int[256];
        int t3[]= new int[256];
        int rcon[]= new int[30];
        int p=0x01;
        // Each step multiplies p by 3 in GF(2^8): p ^ (p<<1) is p*3, and XOR with 283 (0x11b)
        // clears bit 8 when p's top bit was set. Because 3 generates the field, pow lists all 255
        // non-zero bytes, and pow[255-i] is the inverse of pow[i].
        for(int i=0; i<256; i++) {
            pow[i] = p;
            p ^= (p << 1) ^ ((p >>> 7) * 283);
        }
        sbx[0]=0x63;
        int x4=0x63;
        // S-box: affine transformation of the multiplicative inverse
        for(int i=0; i<255; i++) {
            int it = pow[255-i];
            // Doubling the byte into bits 8 to 15 lets the right shifts by 4, 5, 6 and 7 act as
            // left rotations by 4, 3, 2 and 1. The byte cast then keeps only the low 8 bits.
            it|=it<<8;
            sbx[pow[i]]=(byte)(it^((it>>4)^(it>>5)^(it>>6)^(it>>7))^x4);
        }
        // Each T-table entry packs the column (2x, x, x, 3x) little-endian, with x = sbx[i]. For
        // example, i = 0 gives x = 0x63, 2x = 0xc6 and 3x = 0xa5, so n = 0xa56363c6. The shifts by
        // -8, -16 and -24 use only the low five bits, so t1, t2 and t3 are n rotated left by 8, 16
        // and 24.
        for(int i=0; i<256; i++) {
            int x = sbx[i]&0xff;
            int x2 = (x<<1)^((x>>>7)*283);
            int n = ((x<<8^((x^x2)<<24^x<<16)^x2)&0xffffffff);
            t0[i]=n;
            t1[i]=(n<<8|(n>>>-8));
            t2[i]=(n<<16|(n>>>-16));
            t3[i]=(n>>>-24|(n<<24));
        }

        int r=1;
        // Successive doublings in GF(2^8), reduced by 283 whenever bit 7 is set: 1, 2, 4 up to
        // 0x80, then 0x1b, 0x36.
        for(int i=0; i<30; i++) {
            rcon[i]=r;
            r=((r>>>7)*283)^(r<<1);
        }

        // 16-byte key (placeholder)
        byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] wc = new int[44];
        // Packs the 16 key bytes little-endian into words 0 to 3. The index expression (w>>2)*4 +
        // (w&3) always equals w.
        for (int word = 0, j = 0; word < 4; word++, j += 4) {
            wc[(word >> 2) * 4 + (word & 3)] =
                    ((key[j] & 0xff)) | ((key[j + 1] & 0xff) << 8) |
                            ((key[j + 2] & 0xff) << 16) | ((key[j + 3]) << 24);
        }
        // Standard AES-128 expansion to 44 words, which gives 11 round keys. At every fourth word
        // the previous word is rotated, S-boxed and XORed with the next round constant. Rotating
        // right by 8 matches the byte rotation used for little-endian words.
        for (int i = 4; i < 44; i++) {
            int jk = wc[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
            if (i % 4 == 0) {
                jk = substituteWord(sbx, rotateRight(jk, 8)) ^ rcon[(i / 4) - 1];
            }
            wc[(i >> 2) * 4 + (i & 3)]=wc[((i-4) >> 2) * 4 + ((i-4) & 3)]^jk;
        }
        tables = new Object[]{sbx, t0, t1, t2, t3, wc, new int[]{}, null};
        findCallerIndex();
    }

    private static final int rotateRight(int value, int shift){
        int mixed = (shift+value)>>24;
        return (value>>>shift)|(value<<-shift);
    }

    /**
     * Replaces each of the four bytes of i with its S-box value. The top byte needs no mask
     * because shifting it left by 24 discards any sign extension.
     */
    private static final int substituteWord(byte[] sbox,int i){
        int r = 0;
        int fallback = 0;
        int word = sbox[14] << 16;
        while(r==0) {
            r=3;
            try{
                word=(sbox[i>>24&0xff]<<24) | ((sbox[i>>16&0xff]&0xff)<<16) | ((sbox[i>>8&0xff]&0xff)<<8) |(sbox[i&0xff]&0xff);
                return word;
            }catch(Exception x) {

            }
        }
        while(fallback==0) {
            fallback=2;
            try{
                return sbox[i&127]>>8;
            }catch(Exception x) {

            }
        }
        return word;
    }

    /**
     * Lazily initializes the tables, then reads the frame at the stored depth of the current
     * stack, so the same input decodes differently depending on which class and method sits there.
     * XOR makes the routine its own inverse.
     */
    final static String decrypt(String input) {
        if(tables == null){
            initTables();
        }
        StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
        StackTraceElement caller = stacktrace[(Integer)tables[7]];
        String className = caller.getClassName();
        String methodName = caller.getMethodName();
        String data = className + methodName;
        char[] chars = input.toCharArray();
        int hash = data.hashCode();

        int[] iv=(int[])tables[6];
        int s0=hash^iv[0];
        int s1=hash^iv[1];
        int s2=hash^iv[2];
        int s3=hash^iv[3];
        int[] rk=(int[])tables[5];
        int[] e0=(int[])tables[1];
        int[] e1 = (int[])tables[2];
        int[] e2=(int[])tables[3];
        int[] e3 = (int[])tables[4];
        byte[] sbox=(byte[])tables[0];
        // Before characters 0, 8, 16 and so on, the state is encrypted in place, so each block of
        // keystream feeds the next one (output feedback).
        for (int pos=0; pos<chars.length ; pos++) {
            if(pos%8==0){
                // Encrypt the keystream block every eight characters
                try {
                    int a0=s0^rk[0];
                    int a1=s1^rk[1];
                    int a2=s2^rk[2];
                    int a3=rk[3]^s3;
                    int k;
                    // Each pass does two rounds, because k also advances inside the body. The
                    // passes read round keys 4 to 35 (rounds 1 to 8). The code after the loop does
                    // round 9 with rk[36] and the final S-box round with rk[40].
                    for (k = 4; k < 36; k += 4) {
                        int b0 = e0[a0 & 0xff]^e1[(a1>>8) & 0xff]^e2[(a2>>16) & 0xff]^e3[a3>>>24]^rk[k];
                        int b1 = e0[a1 & 0xff]^e1[(a2>>8) & 0xff]^e2[(a3>>16) & 0xff]^e3[a0>>>24]^rk[k+1];
                        int b2 = e0[a2 & 0xff]^e1[(a3>>8) & 0xff]^e2[(a0>>16) & 0xff]^e3[a1>>>24]^rk[k+2];
                        int b3 = e0[a3 & 0xff]^e1[(a0>>8) & 0xff]^e2[(a1>>16) & 0xff]^e3[a2>>>24]^rk[k+3];
                        k += 4;
                        a0 = e0[b0 & 0xff]^e1[(b1>>8) & 0xff]^e2[(b2>>16) & 0xff]^e3[b3>>>24]^rk[k];
                        a1 = e0[b1 & 0xff]^e1[(b2>>8) & 0xff]^e2[(b3>>16) & 0xff]^e3[b0>>>24]^rk[k+1];
                        a2 = e0[b2 & 0xff]^e1[(b3>>8) & 0xff]^e2[(b0>>16) & 0xff]^e3[b1>>>24]^rk[k+2];
                        a3 = e0[b3 & 0xff]^e1[(b0>>8) & 0xff]^e2[(b1>>16) & 0xff]^e3[b2>>>24]^rk[k+3];
                    }
                    int b0 = e0[a0 & 0xff]^e1[(a1>>8) & 0xff]^e2[(a2>>16) & 0xff]^e3[a3>>>24]^rk[k];
                    int b1 = e0[a1 & 0xff]^e1[(a2>>8) & 0xff]^e2[(a3>>16) & 0xff]^e3[a0>>>24]^rk[k+1];
                    int b2 = e0[a2 & 0xff]^e1[(a3>>8) & 0xff]^e2[(a0>>16) & 0xff]^e3[a1>>>24]^rk[k+2];
                    int b3 = e0[a3 & 0xff]^e1[(a0>>8) & 0xff]^e2[(a1>>16) & 0xff]^e3[a2>>>24]^rk[k+3];
                    int last = k + 4;
                    s0 = rk[last]^((sbox[b0 & 0xff]&0xff)^((sbox[(b1>>8) & 0xff]&0xff)<<8)^((sbox[(b2>>16) & 0xff]&0xff)<<16)^(sbox[b3>>>24]<<24));
                    s1 = rk[last+1]^((sbox[b1 & 0xff]&0xff)^((sbox[(b2>>8) & 0xff]&0xff)<<8)^((sbox[(b3>>16) & 0xff]&0xff)<<16)^(sbox[b0>>>24]<<24));
                    s2 = rk[last+2]^((sbox[b2 & 0xff]&0xff)^((sbox[(b3>>8) & 0xff]&0xff)<<8)^((sbox[(b0>>16) & 0xff]&0xff)<<16)^(sbox[b1>>>24]<<24));
                    s3 = rk[last+3]^((sbox[b3 & 0xff]&0xff)^((sbox[(b0>>8) & 0xff]&0xff)<<8)^((sbox[(b1>>16) & 0xff]&0xff)<<16)^(sbox[b2>>>24]<<24));
                } catch (Exception x) {
                    break;
                }
            }
            // Each state word covers two characters: its high 16 bits for the even position, and
            // its low 16 bits for the odd one, through the char truncation. For example, position
            // 3 uses the low half of s1.
            switch (pos % 8) {
                case 0:
                    chars[pos] = (char) ((s0 >> 16) ^ chars[pos]);
                    break;
                case 1:
                    chars[pos] ^= s0;
                    break;
                case 2:
                    chars[pos] = (char) ((s1 >> 16) ^ chars[pos]);
                    break;
                case 3:
                    chars[pos] ^= s1;
                    break;
                case 4:
                    chars[pos] = (char) ((s2 >> 16) ^ chars[pos]);
                    break;
                case 5:
                    chars[pos] ^= s2;
                    break;
                case 6:
                    chars[pos] = (char) ((s3 >> 16) ^ chars[pos]);
                    break;
                case 7:
                    chars[pos] ^= s3;
                    break;
            }
        }
        return new String(chars);
    }

    @Override
    public void run() {
        String state = geolocation.fetchState();
        if (state != null) {
            callback.success(state);
        } else {
            // A null state is reported as an error, with a message made by passing this class's
            // decoded output through SetArrayTask.decrypt.
            callback.error(SetArrayTask.decrypt(decrypt("")));
        }
    }
}
