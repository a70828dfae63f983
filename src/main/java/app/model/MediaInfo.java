package app.model;

/**
 * One video found on a page, as UrlExtractTask scrapes it and PrefsStore keeps it (Gson, in
 * "TIKTOK_LIST").
 */
public class MediaInfo {
    /** The author, "N_A" when the page names none. */
    public String title;
    /** The page's description. */
    public String caption;
    /** The downloaded file's name in the download folder, e.g. "<postId>.mp4". */
    public String fileName;
    /** The video's own URL. */
    public String mediaLink;
    /** The page the video was found on. */
    public String pageUrl;
    public String thumbnailUrl;
    public String downloadType;
    public String quality_indic;
}
