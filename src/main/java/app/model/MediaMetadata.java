/*
 * Holder for a single mutable title string.
 */
package app.model;

public class MediaMetadata {
    public String title;
}
