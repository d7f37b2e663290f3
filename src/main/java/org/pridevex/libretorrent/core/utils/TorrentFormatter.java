/*
 * Turns torrent values into display text: dates, sizes, decimals, speeds, progress, time left and
 * piece counts. The TextView variants write straight into the view and use its context for
 * locale-aware formatting. The String variants fill app string templates. All byte values go
 * through SizeFormatter, so sizes read alike on every page.
 */
package org.pridevex.libretorrent.core.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.widget.TextView;

import org.pridevex.libretorrent.R;

import java.util.Date;
import java.util.Locale;

/** The texts of the torrent detail pages. */
public class TorrentFormatter {
    /**
     * Same as the labelled form with a null label, so only the date and time appear.
     */
    public static void formatDate(TextView view, long millis) {
        formatDate(view, millis, null);
    }

    /** Date and time of millis, after the label when one is given; empty for 0. */
    public static void formatDate(TextView view, long millis, String label) {
        if (millis == 0) {
            view.setText("");
            return;
        }
        Date date = new Date(millis);
        // Uses the device's medium date format and its 12- or 24-hour time setting, joined by one
        // space.
        String text = DateFormat.getMediumDateFormat(view.getContext()).format(date) + " "
                + DateFormat.getTimeFormat(view.getContext()).format(date);
        view.setText(label == null ? text : label + ": " + text);
    }

    /** The size, after the label when one is given. */
    public static void formatFileSize(TextView view, long bytes, String label) {
        String size = SizeFormatter.formatSize(view.getContext(), bytes);
        view.setText(label == null ? size : label + ": " + size);
    }

    public static void formatDouble(TextView view, double value, int decimals) {
        // The decimal count is built into the pattern, so 2 gives "%.2f" and 1.5 shows as 1.50 in
        // a locale that uses a decimal point.
        view.setText(String.format(Locale.getDefault(), "%." + decimals + "f", value));
    }

    public static String formatSpeed(Context context, long downloadSpeed, long uploadSpeed) {
        // Both speeds are formatted as sizes and filled into the template, download first.
        return context.getString(R.string.torrent_speed_template,
                SizeFormatter.formatSize(context, downloadSpeed), SizeFormatter.formatSize(context, uploadSpeed));
    }

    /** Received of total bytes and the progress 0..1000 as a percentage. */
    public static String formatProgress(Context context, long receivedBytes, long totalBytes, int progress) {
        // Progress is in tenths of a percent; integer division drops the last digit, so 756 shows
        // as 75.
        return context.getString(R.string.torrent_progress_template, SizeFormatter.formatSize(context, receivedBytes),
                SizeFormatter.formatSize(context, totalBytes), progress / 10);
    }

    /** Seconds left as h:mm:ss, infinity when unknown. */
    public static String formatEta(Context context, long eta) {
        if (eta < 0) {
            return context.getString(R.string.torrent_eta_infinity);
        }
        // Shows m:ss under an hour and h:mm:ss from an hour up, so 125 gives 2:05 and 3725 gives
        // 1:02:05.
        return DateUtils.formatElapsedTime(eta);
    }

    public static String formatPieces(Context context, int downloadedPieces, int numPieces, int pieceLength) {
        // The piece length is shown as a byte size after the downloaded and total piece counts.
        return context.getString(R.string.torrent_pieces_template, downloadedPieces, numPieces,
                SizeFormatter.formatSize(context, pieceLength));
    }
}
