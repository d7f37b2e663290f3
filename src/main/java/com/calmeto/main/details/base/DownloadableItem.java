package com.calmeto.main.details.base;

/**
 * An item that can be downloaded from its details, with the download state it carries.
 */
public class DownloadableItem extends DownloadInfo {
}
