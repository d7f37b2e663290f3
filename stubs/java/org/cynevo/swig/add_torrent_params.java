// Stand-in for libtorrent's add_torrent_params (native engine, can't run here): what a torrent is
// added with, from a .torrent file's metadata or from a magnet link.
package org.cynevo.swig;

import android.net.Uri;

public class add_torrent_params {
    public torrent_info ti;
    public String info_hash;
    public String name;
    public String save_path;

    public add_torrent_params(torrent_info ti, String save_path) {
        this.ti = ti;
        this.info_hash = ti.info_hash();
        this.name = ti.name();
        this.save_path = save_path;
    }

    private add_torrent_params(String info_hash, String name) {
        this.info_hash = info_hash;
        this.name = name;
    }

    /** Reads xt=urn:btih:(40 hex or 32 base32 digits) and dn; throws IllegalArgumentException otherwise. */
    public static add_torrent_params parse_magnet_uri(String uri) {
        // Only xt values with urn:btih and the dn value are read; libtorrent's magnet parser also
        // fills trackers from tr and web seeds from ws, and accepts urn:btmh hashes.
        Uri parsed = Uri.parse(uri);
        if (!"magnet".equalsIgnoreCase(parsed.getScheme())) {
            throw new IllegalArgumentException("not a magnet link: " + uri);
        }
        String query = parsed.getEncodedSchemeSpecificPart();
        Uri params = Uri.parse("magnet://x/" + (query.startsWith("?") ? query : "?" + query));
        String hash = null;
        for (String xt : params.getQueryParameters("xt")) {
            if (xt.regionMatches(true, 0, "urn:btih:", 0, 9)) {
                hash = xt.substring(9);
            }
        }
        if (hash == null) {
            throw new IllegalArgumentException("magnet link names no info-hash: " + uri);
        }
        if (hash.length() == 32) {
            hash = base32ToHex(hash);
        }
        if (!hash.matches("[0-9a-fA-F]{40}")) {
            throw new IllegalArgumentException("bad info-hash: " + hash);
        }
        return new add_torrent_params(hash.toLowerCase(), params.getQueryParameter("dn"));
    }

    private static String base32ToHex(String base32) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder hex = new StringBuilder();
        long buffer = 0;
        int bits = 0;
        for (char c : base32.toUpperCase().toCharArray()) {
            int value = alphabet.indexOf(c);
            if (value < 0) {
                throw new IllegalArgumentException("bad base32 info-hash: " + base32);
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            while (bits >= 8) {
                bits -= 8;
                hex.append(String.format("%02x", (buffer >> bits) & 0xff));
            }
        }
        return hex.toString();
    }
}
