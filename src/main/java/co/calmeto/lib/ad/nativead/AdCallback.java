/*
 * Declares an empty interface, the type of IconAd's loader fields.
 */
package co.calmeto.lib.ad.nativead;

public interface AdCallback {
}
