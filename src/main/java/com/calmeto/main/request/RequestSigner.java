/*
 * Computes request signatures. A parameter map is turned into one canonical string, with pairs
 * sorted by key and joined as key=value with "&", and that string and a secret are passed to
 * HashUtil.hmacSha256Hex, whose result ServerApi stores as the "sign" field.
 */
package com.calmeto.main.request;

import com.calmeto.main.util2.HashUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

public class RequestSigner {
    private volatile static OkHttpClient primaryClient;
    private volatile static OkHttpClient secondaryClient;
    private volatile static OkHttpClient tertiaryClient;


    public static String signUrl(String secret, String data) {
        return HashUtil.hmacSha256Hex(secret, data);
    }

    public static String sign(Map<String, String> data, String secret) {
        List<Map.Entry<String, String>> entryList = new ArrayList<Map.Entry<String, String>>(data.entrySet());

        // Sorting uses String.compareTo on the original keys, which is case-sensitive, so
        // uppercase keys sort ahead of lowercase ones even though keys are lowercased when joined;
        // for {b=2, a=1} the joined string is "a=1&b=2".
        Collections.sort(entryList, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> e1, Map.Entry<String, String> e2) {
                return e1.getKey().compareTo(e2.getKey());
            }

        });
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < entryList.size(); i++) {
            Map.Entry<String, String> entry = entryList.get(i);
            if (i > 0) {
                stringBuilder.append("&");
            }
            // Values are appended raw with no encoding, and the "&" is only written between pairs,
            // never before the first one.
            stringBuilder.append(entry.getKey().toLowerCase()).append("=").append(entry.getValue());
        }
        return signUrl(secret, stringBuilder.toString());
    }
}
