// Stand-in for the ONE store in-app purchase SDK (com.gaa.sdk.iap): reads the purchases out of a
// purchase broadcast, checks a purchase's signature against the licence key (an RSA public key,
// Base64) and makes a result from a response code.
package com.gaa.sdk.iap;

import android.os.Bundle;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

public final class IapHelper {
    public static final String KEY_PURCHASE_DATA_LIST = "purchaseDataList";
    public static final String KEY_SIGNATURE_LIST = "signatureList";

    private IapHelper() {
    }

    public static List<PurchaseData> getPurchases(Bundle extras) {
        if (extras == null) {
            return null;
        }
        ArrayList<String> jsons = extras.getStringArrayList(KEY_PURCHASE_DATA_LIST);
        ArrayList<String> signatures = extras.getStringArrayList(KEY_SIGNATURE_LIST);
        if (jsons == null || signatures == null || jsons.size() != signatures.size()) {
            return null;
        }
        List<PurchaseData> purchases = new ArrayList<>();
        try {
            for (int i = 0; i < jsons.size(); i++) {
                purchases.add(new PurchaseData(jsons.get(i), signatures.get(i)));
            }
        } catch (Exception e) {
            return null;
        }
        return purchases;
    }

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (base64PublicKey == null || signedData == null || signature == null) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA512withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    public static IapResult getResult(int responseCode) {
        IapResult.Builder builder = IapResult.c();
        builder.a = responseCode;
        builder.b = responseCode == 0 ? "ok" : "store error " + responseCode;
        return builder.a();
    }
}
