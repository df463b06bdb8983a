/*
 * Stand-in for the GTC base SDK (the maker's code, not fetched): encrypts the request body for the holder
 * of the RSA private key and decrypts the answer. The body goes as {"key": RSA-OAEP(AES key), "data":
 * AES-GCM(body)}, both Base64; the answer comes back as Base64 AES-GCM under the same AES key.
 */
package com.getui.gtc.base.http.crypt;

import android.util.Base64;

import com.getui.gtc.base.crypt.SecureCryptTools;
import com.getui.gtc.base.http.Interceptor;
import com.getui.gtc.base.http.MediaType;
import com.getui.gtc.base.http.Request;
import com.getui.gtc.base.http.RequestBody;
import com.getui.gtc.base.http.Response;
import com.getui.gtc.base.http.ResponseBody;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

public final class PtRASCryptoInterceptor implements Interceptor {

    public static final String KEY_CIPHER = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    private final String appKey;
    private final String publicKey;

    public PtRASCryptoInterceptor(String appKey, String publicKey) {
        this.appKey = appKey;
        this.publicKey = publicKey;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        try {
            SecretKey key = SecureCryptTools.newKey();
            Cipher rsa = Cipher.getInstance(KEY_CIPHER);
            rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            JSONObject envelope = new JSONObject()
                    .put("appKey", appKey)
                    .put("key", Base64.encodeToString(rsa.doFinal(key.getEncoded()), Base64.NO_WRAP))
                    .put("data", Base64.encodeToString(SecureCryptTools.seal(key, request.body.content), Base64.NO_WRAP));
            Response response = chain.proceed(request.newBuilder()
                    .body(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), envelope.toString()))
                    .build());
            byte[] answer = SecureCryptTools.open(key, Base64.decode(response.body().content, Base64.DEFAULT));
            return new Response(response.code, new ResponseBody(answer));
        } catch (GeneralSecurityException | JSONException | IllegalArgumentException e) {
            throw new IOException("PtRAS crypt failed", e);
        }
    }
}
