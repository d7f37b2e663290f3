package com.common.unit.ui;

/**
 * BusRegistrar under the name some callers use.
 */
public class EventHelper extends BusRegistrar {
}
