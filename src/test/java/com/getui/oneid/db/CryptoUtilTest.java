/*
 * Checks that xorBackward restores what xorForward changed, on a short JSON. The input is cloned
 * so raw stays intact for both comparisons, whatever xorForward does with its argument.
 */
package com.getui.oneid.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class CryptoUtilTest {

    @Test
    public void xorBackwardUndoesXorForward() {
        byte[] raw = "{\"oneid\":\"4f1c\"}".getBytes(StandardCharsets.UTF_8);
        byte[] encoded = CryptoUtil.xorForward(raw.clone());
        assertFalse(Arrays.equals(raw, encoded));
        assertArrayEquals(raw, CryptoUtil.xorBackward(encoded));
    }
}
