/*
 * Reads a text asset into one String in one of three ways: lines joined with no separator, the
 * same but trimmed, or each line followed by a newline and the whole trimmed. Each method returns
 * "" when the asset cannot be opened or read. Bytes are decoded with the platform default charset.
 */
package us.zaltemex.common.cache;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AssetReader {
    /**
     * Lines are joined with no separator, so "a\nb" becomes "ab", and the result is not trimmed.
     * Any Exception, not only IOException, yields "".
     */
    public static String readAssetLinesConcatenated(Context context, String fileName) {
        String fileContents = "";
        try (BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(fileName)))) {
            String currentLine;
            while ((currentLine = bufferedReader.readLine()) != null) {
                // Each concatenation copies the whole result so far, so the cost grows with the
                // square of the line count.
                fileContents += currentLine;
            }
            return fileContents;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String readAssetJoined(Context context, String fileName) {
        StringBuilder stringBuilder = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(assetManager.open(fileName)))) {
            String str;
            while ((str = br.readLine()) != null) {
                stringBuilder.append(str);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Clears any partial content, so a failed read returns "" rather than the lines read
            // so far.
            stringBuilder.delete(0, stringBuilder.length());
        }
        return stringBuilder.toString().trim();
    }

    public static String readAssetWithNewlines(Context context, String fileName) {
        StringBuilder stringBuilder = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(assetManager.open(fileName)))) {
            String str;
            while ((str = br.readLine()) != null) {
                stringBuilder.append(str);
                stringBuilder.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            stringBuilder.delete(0, stringBuilder.length());
        }
        // trim removes the final newline and any outer whitespace of the whole text. For example,
        // lines "a" and " b " give "a\n b \n", which becomes "a\n b".
        return stringBuilder.toString().trim();
    }
}
