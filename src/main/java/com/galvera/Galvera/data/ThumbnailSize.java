/*
 * VideoData maps upper-cased JSON keys onto these sizes; any other key throws.
 */
package com.galvera.Galvera.data;

public enum ThumbnailSize {
    SMALL, MEDIUM, LARGE
}
