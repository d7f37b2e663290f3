// Stand-in for libtorrent's torrent_info (native engine, can't run here): reads a .torrent file's
// bencoded metadata, so a torrent's name, sizes, files, pieces and info-hash come from its input.
package org.cynevo.swig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class torrent_info {
    private final String name;
    private final String infoHash;
    private final long pieceLength;
    private final int numPieces;
    private final long creationDate;
    private final String creator;
    private final String comment;
    private final List<String> filePaths = new ArrayList<>();
    private final List<Long> fileSizes = new ArrayList<>();
    private long totalSize;

    /** Parses a whole .torrent file; throws IllegalArgumentException when it is not valid metadata. */
    public torrent_info(byte[] buffer) {
        // Only the name, file lengths, piece length, piece count, creation date, creator and
        // comment are read; libtorrent's torrent_info also takes trackers from announce and
        // announce-list and web seeds from url-list, which this stub ignores.
        Decoder decoder = new Decoder(buffer);
        Object root = decoder.read();
        if (!(root instanceof Map)) {
            throw new IllegalArgumentException("torrent file is not a dictionary");
        }
        Map<?, ?> dict = (Map<?, ?>) root;
        Object info = dict.get("info");
        if (!(info instanceof Map) || decoder.infoStart < 0) {
            throw new IllegalArgumentException("missing info dictionary");
        }
        Map<?, ?> infoDict = (Map<?, ?>) info;
        name = string(infoDict.get("name"));
        if (name == null) {
            throw new IllegalArgumentException("missing name");
        }
        Object length = infoDict.get("length");
        Object files = infoDict.get("files");
        if (length instanceof Long) {
            addFile(name, (Long) length);
        } else if (files instanceof List) {
            for (Object file : (List<?>) files) {
                Map<?, ?> fileDict = (Map<?, ?>) file;
                StringBuilder path = new StringBuilder(name);
                for (Object part : (List<?>) fileDict.get("path")) {
                    // Path parts are joined as they stand; libtorrent sanitizes each element,
                    // dropping parts such as ".." and replacing characters not allowed in file
                    // names.
                    path.append('/').append(string(part));
                }
                addFile(path.toString(), (Long) fileDict.get("length"));
            }
        } else {
            throw new IllegalArgumentException("missing file list");
        }
        Object pieceLen = infoDict.get("piece length");
        pieceLength = pieceLen instanceof Long ? (Long) pieceLen : 0;
        Object pieces = infoDict.get("pieces");
        // Counted from the length of the pieces string alone; libtorrent also rejects a torrent
        // whose hash count does not match its total size divided by its piece length.
        numPieces = pieces instanceof byte[] ? ((byte[]) pieces).length / 20 : 0;
        Object date = dict.get("creation date");
        creationDate = date instanceof Long ? (Long) date : 0;
        creator = string(dict.get("created by"));
        comment = string(dict.get("comment"));
        infoHash = sha1Hex(buffer, decoder.infoStart, decoder.infoEnd);
    }

    private void addFile(String path, long size) {
        filePaths.add(path);
        fileSizes.add(size);
        totalSize += size;
    }

    public String name() {
        return name;
    }

    public String info_hash() {
        return infoHash;
    }

    public long total_size() {
        return totalSize;
    }

    public int num_files() {
        return filePaths.size();
    }

    public String file_path(int index) {
        return filePaths.get(index);
    }

    public long file_size(int index) {
        return fileSizes.get(index);
    }

    public long piece_length() {
        return pieceLength;
    }

    public int num_pieces() {
        return numPieces;
    }

    /** Seconds since the epoch, 0 when the file names none. */
    public long creation_date() {
        return creationDate;
    }

    public String creator() {
        return creator;
    }

    public String comment() {
        return comment;
    }

    private static String string(Object value) {
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : null;
    }

    static String sha1Hex(byte[] data, int start, int end) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(data, start, end - start);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Bencode: i<n>e integers, <len>:<bytes> strings, l...e lists, d...e dictionaries. */
    private static final class Decoder {
        private final byte[] data;
        private int pos;
        private int depth;
        int infoStart = -1;
        int infoEnd = -1;

        Decoder(byte[] data) {
            this.data = data;
        }

        Object read() {
            if (pos >= data.length) {
                throw new IllegalArgumentException("unexpected end of data");
            }
            byte c = data[pos];
            if (c == 'i') {
                pos++;
                int end = indexOf('e');
                long value = Long.parseLong(new String(data, pos, end - pos, StandardCharsets.US_ASCII));
                pos = end + 1;
                return value;
            } else if (c == 'l') {
                pos++;
                depth++;
                List<Object> list = new ArrayList<>();
                while (peek() != 'e') {
                    list.add(read());
                }
                pos++;
                depth--;
                return list;
            } else if (c == 'd') {
                pos++;
                depth++;
                Map<String, Object> map = new LinkedHashMap<>();
                while (peek() != 'e') {
                    String key = new String((byte[]) read(), StandardCharsets.UTF_8);
                    int valueStart = pos;
                    Object value = read();
                    if (depth == 1 && key.equals("info")) {
                        infoStart = valueStart;
                        infoEnd = pos;
                    }
                    map.put(key, value);
                }
                pos++;
                depth--;
                return map;
            } else if (c >= '0' && c <= '9') {
                int colon = indexOf(':');
                int length = Integer.parseInt(new String(data, pos, colon - pos, StandardCharsets.US_ASCII));
                pos = colon + 1;
                if (length < 0 || pos + length > data.length) {
                    throw new IllegalArgumentException("string runs past the end");
                }
                byte[] value = new byte[length];
                System.arraycopy(data, pos, value, 0, length);
                pos += length;
                return value;
            }
            throw new IllegalArgumentException("bad bencode at " + pos);
        }

        private byte peek() {
            if (pos >= data.length) {
                throw new IllegalArgumentException("unexpected end of data");
            }
            return data[pos];
        }

        private int indexOf(char c) {
            for (int i = pos; i < data.length; i++) {
                if (data[i] == c) {
                    return i;
                }
            }
            throw new IllegalArgumentException("unexpected end of data");
        }
    }
}
