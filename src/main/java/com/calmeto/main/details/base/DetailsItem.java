package com.calmeto.main.details.base;

/**
 * An item the video details screen shows: downloadable, with its play parameters.
 */
public class DetailsItem extends DownloadableItem {
}
