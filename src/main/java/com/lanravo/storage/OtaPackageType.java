package com.lanravo.storage;

/**
 * Kinds of OTA files. The name travels in Intent and job extras.
 */
public enum OtaPackageType {
    /** The theme file. */
    Theme,
    /** The list of images to prefetch. */
    ImagePrefetchList,
    /** The JS bundle; validated before it is stored. */
    JsBundle
}
