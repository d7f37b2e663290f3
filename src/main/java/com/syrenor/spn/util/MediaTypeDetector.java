/*
 * Finds a media file's MIME type in two steps. It first asks MediaMetadataRetriever, and if that
 * gives nothing, it takes the first MediaExtractor track whose format carries a non-empty
 * "file-format" string. Any failure yields an empty string rather than an exception. isVideoFile
 * counts only types that start with "video/" as video. The single shared instance keeps no state.
 */
package com.syrenor.spn.util;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MediaTypeDetector {
  public static final MediaTypeDetector instance = new MediaTypeDetector();

  private MediaTypeDetector() {
  }

  public final String getMimeType(String filePath) {
    Intrinsics.checkNotNullParameter(filePath, "filePath");
    String mimeType;
    MediaMetadataRetriever retriever = null;
    try {
      retriever = new MediaMetadataRetriever();
      retriever.setDataSource(filePath);
      mimeType = retriever.extractMetadata(12);
      // A null metadata value throws here and is caught below, so it ends up as an empty string.
      Intrinsics.checkNotNullExpressionValue(mimeType, "retriever.extractMetadat\u2026er.METADATA_KEY_MIMETYPE)");
    } catch (Exception e) {
      mimeType = "";
    } finally {
      // The retriever is released even when setDataSource fails; errors from release are
      // swallowed, so they cannot replace the result.
      if (retriever != null) {
        try {
          retriever.release();
        } catch (Exception ignored) {
        }
      }
    }

    // Only an empty result from the retriever triggers the extractor fallback.
    if (mimeType.length() > 0) {
      return mimeType;
    }

    // Fall back to the first non-empty "file-format" reported by the extractor's tracks
    MediaExtractor extractor = new MediaExtractor();
    try {
      extractor.setDataSource(filePath);
      int trackCount = extractor.getTrackCount();
      for (int i = 0; i < trackCount; i++) {
        MediaFormat trackFormat = extractor.getTrackFormat(i);
        Intrinsics.checkNotNullExpressionValue(trackFormat, "mediaExtractor.getTrackFormat(i)");
        String fileFormat = trackFormat.getString("file-format");
        if (fileFormat != null && fileFormat.length() != 0) {
          mimeType = fileFormat;
          break;
        }
      }
    } catch (Exception e) {
      // Extractor errors give an empty string, and the extractor is still released in finally.
      return "";
    } finally {
      try {
        extractor.release();
      } catch (Exception ignored) {
      }
    }

    // Stays empty when no track has a non-empty "file-format".
    return mimeType;
  }

  public final boolean isVideoFile(String filePath) {
    Intrinsics.checkNotNullParameter(filePath, "filePath");
    // The match is case-sensitive, so a type such as "VIDEO/mp4" is not counted as video.
    return StringsKt.startsWith(this.getMimeType(filePath), "video/", false);
  }
}
