/*
 * Ad priority modes; LOW is also the fallback for any code AdEntry does not recognise.
 */
package co.calmeto.lib.ad.model;

public enum AdMode {
    HIGH,
    CAROUSEL,
    LOW
}
