/*
 * Checks that RegisterChecker.postZxInfo ends in a register: the answer holds a non-empty oneid,
 * and the first payload carries the same ZX data.
 */
package com.getui.oneid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getui.oneid.register.RegisterChecker;
import com.getui.oneid.register.ZxInfo;

import org.json.JSONObject;
import org.junit.Test;

public class RegisterCheckerTest extends OneIdTestBase {

    @Test
    public void postZxInfoRegistersToo() throws Exception {
        ZxInfo zx = new ZxInfo(new JSONObject().put("oaid", "register-checker"), 2);
        Result result = new Result();
        RegisterChecker.postZxInfo(zx, result);
        assertTrue(new JSONObject(result.get()).getString("oneid").length() > 0);
        assertEquals(zx.toString(), server.payloads.get(0).getJSONObject("zx").toString());
    }
}
