/*
 * Reversible in-place byte scrambling. The same array is modified and returned, and null or empty
 * input comes back unchanged.
 */
package com.getui.oneid.db;

/**
 * 数据加密解密
 */
public final class CryptoUtil {
    private static final byte XOR_KEY = 0x17;

    /**
     * 数据编码
     *
     * @param raw 待编码数据
     * @return 经编码后的数据
     */
    public static byte[] xorForward(byte[] raw) {
        if (raw == null || raw.length == 0) {
            return raw;
        }
        // 正向异或
        byte k = XOR_KEY;
        for (int i = 0, len = raw.length; i < len; i++) {
            raw[i] ^= k;
            // Chains the bytes: out[i] = raw[i] ^ out[i-1], so each output byte masks the next
            // one.
            k = raw[i];
        }
        return raw;
    }

    /**
     * 数据解码
     *
     * @param enc 待解码数据
     * @return 经解码后的数据
     */
    public static byte[] xorBackward(byte[] enc) {
        if (enc == null || enc.length == 0) {
            return enc;
        }
        // 反向异或
        for (int i = enc.length - 1; i > 0; i--) {
            enc[i] ^= enc[i - 1];
        }
        enc[0] ^= XOR_KEY;
        return enc;
    }
}
