package com.syrenor.spn.adblock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okio.BufferedSource;
import okio.Okio;

/**
 * Reads the rules file AdBlockRules saved; gives "" until one has been downloaded.
 */
public class AdblockRuleLoader {
    public static String loadRules() {
        File file = new File(AdblockPaths.adblockDir, "safe_mobile_rule.dat");
        if (!file.exists()) {
            return "";
        }
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            return source.readString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
