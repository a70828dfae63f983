/*
 * Scrapes a web page's meta tags into a media list on a background thread and hands the outcome to
 * a listener. doInBackground first runs extract on the given URL; if that yields null it refetches
 * the page, rebuilds a page URL from its og:url tag and runs extract again on that. extract
 * downloads the HTML, reads the og:image, og:description, title and og:video tags, and builds an
 * item only when a video tag exists. Failures return null and leave their message in error, which
 * onPostExecute passes to the listener.
 */
package app.extractor;

import android.os.AsyncTask;
import android.util.Log;

import app.model.MediaInfo;
import corps.ai.funimatedownloader.R;
import corps.ai.funimatedownloader.initialize.Funimate;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class UrlExtractTask extends AsyncTask {

    /**
     * Last failure, read by onPostExecute only when the result is null; nothing here clears it
     * once set.
     */
    public Exception error = null;

    /**
     * Returns a list holding at most one item, or null with error set; exceptions, including a
     * malformed URL, end in the outer catch and become the error itself.
     */
    public final List<MediaInfo> extract(String downloadUrl)  {

        try {
             URL url= new URL(downloadUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.115 Safari/537.36");


            BufferedReader reader = null;
            StringBuilder builder = new StringBuilder();
            try {
                 // Lines are joined without separators, so the page becomes one string and the
                 // patterns below, whose dot does not match line breaks, can still match tags that
                 // spanned lines.
                 reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line = "";

                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (reader != null)
                    reader.close();
                connection.disconnect();
                this.onCancelled();
                // HttpURLConnection reports an HTTP error status such as 404 by throwing
                // FileNotFoundException from getInputStream, so that maps to the invalid-media
                // message; any other failure becomes a generic connection error.
                if (e instanceof FileNotFoundException) {
                    error = new RuntimeException(Funimate.appContext.getString(R.string.invalid_media));
                }else{
                    error = new RuntimeException("Connection Error");
                }
                return null;
            } finally {
                if (reader != null)
                    reader.close();
                connection.disconnect();
            }

            String document = builder.toString();

            if (document.contains("You must log in to continue."))
            {
                error = new RuntimeException("You must log in to continue.");
                return null;
            }

            // Each pattern matches lazily up to the first `" />` after its property attribute; a
            // tag that ends differently makes the match run on to a later tag's end, which is why
            // each value below is cut at its first `">`.
            Pattern user_pattern = Pattern.compile("<meta property=\"twitter:title\"(.+?)\" />");
            Matcher user_matcher = user_pattern.matcher(document);

            Pattern mDescriptionPattern = Pattern.compile("<meta property=\"og:description\"(.+?)\" />");
            Matcher descMatcher = mDescriptionPattern.matcher(document);

            Pattern mThumbNailPattern = Pattern.compile("<meta property=\"og:image\"(.+?)\" />");
            Matcher thumbNailMatcher = mThumbNailPattern.matcher(document);

            Pattern mVideoPattern = Pattern.compile("<meta property=\"og:video\"(.+?)\" />");
            Matcher videoMatcher = mVideoPattern.matcher(document);

            // A second matcher over the description pattern, used for the file name; descMatcher
            // keeps its own position for the fallback below.
            Pattern mFileNamePattern = Pattern.compile("<meta property=\"og:description\"(.+?)\" />");
            Matcher filenameMatcher = mFileNamePattern.matcher(document);


            String author = "N_A";
            String filename = "";
            String thumbnail = "";



            if (thumbNailMatcher.find()) {
                int startIndex = thumbNailMatcher.start();
                int endIndex = thumbNailMatcher.end();
                String temp = document.substring(startIndex, endIndex);
                temp = temp.replace("<meta property=\"og:image\" content=\"", "");
                temp = temp.replace("\" >", "");
                // A self-closing tag ends in `" />`, which is read as the same `">` end.
                temp = temp.replace("\" />", "\">");
                endIndex = temp.indexOf("\">");
                thumbnail = temp.substring(0, endIndex);
            }

            if (filenameMatcher.find()) {
                int startIndex = filenameMatcher.start();
                int endIndex = filenameMatcher.end();
                String temp = document.substring(startIndex, endIndex);
                temp = temp.replace("<meta property=\"og:description\" content=\"", "");
                temp = temp.replace("\" >", "");
                temp = temp.replace("\" />", "\">");
                endIndex = temp.indexOf("\">");
                filename = temp.substring(0,endIndex);
            }

            if (user_matcher.find()) {
                int startIndex = user_matcher.start();
                int endIndex = user_matcher.end();
                String temp = document.substring(startIndex, endIndex);
                Log.e("Extractor","AUTHOR :: "+temp);
                temp =  temp.replace("<meta property=\"twitter:title\" content=\"", "");
                temp = temp.replace("\" />", "\">");
                endIndex = temp.indexOf("\">");
                temp = temp.substring(0,endIndex);
                // The text from the first "by" up to, but not including, its last character is
                // kept, and every "by " in it is then deleted.
                startIndex = temp.indexOf("by");
                // A title without "by" keeps the default author.
                if (startIndex >= 0)
                author = temp.substring(startIndex,temp.length()-1);
                if (author.contains("by "))
                    author = author.replaceAll("by ","");

            }



            // Reached when the description tag is absent or its content is empty: for `content=""
            // />` the cut at `">` gives an empty name, so this fallback runs on the same tag.
            if (filename.isEmpty()) {
                if (descMatcher.find()) {
                    int startIndex = descMatcher.start();
                    int endIndex = descMatcher.end();
                    String temp = document.substring(startIndex, endIndex);
                    Log.e("Extractor","FILENAME :: "+temp);
                    temp = temp.replace("<meta property=\"og:description\" content=\"", "");
                    temp = temp.replace("\" />", "");

                    // Tries the first 50 characters, then the first 20, then the last path segment
                    // of the requested URL, since substring throws when the text is shorter; a
                    // 30-character description yields its first 20.
                    try {
                        filename = temp.substring(0, 50);
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            filename = temp.substring(0, 20);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            try {
                                String[] strings = downloadUrl.split("/");
                                filename = strings[strings.length - 1];
                            } catch (Exception exc){
                                exc.printStackTrace();
                            }
                        }
                    }

                } else {
                    // The video step below replaces this "N_A" caption with the media link.
                    filename = "N_A";
                }
            }









            ArrayList<MediaInfo> list = new ArrayList<MediaInfo>();

            // Only the first og:video tag becomes an item, labelled HD mp4; without one the list
            // stays empty and the page is reported as an invalid URL.
            if (videoMatcher.find()) {
                String videoUrlIndic = videoMatcher.group().replace("<meta property=\"og:video\" content=\"", "");
                videoUrlIndic = videoUrlIndic.replace("\" />", "");

                MediaInfo info = new MediaInfo();
                info.title = author;
                info.downloadType = "mp4";
                info.caption = filename;
                info.thumbnailUrl = thumbnail;
                info.quality_indic = "HD";

                info.mediaLink = videoUrlIndic;
                info.pageUrl = downloadUrl;
                list.add(info);

                // The caption is changed after add, but the list holds this same object, so the
                // change shows in the result.
                if (info.caption.equalsIgnoreCase("N_A") && !info.mediaLink.equalsIgnoreCase("N_A"))
                    info.caption = info.mediaLink;

            }

            if (list.isEmpty()) {
                error = new RuntimeException("Url Not Valid");
                return null;
            }


            return list;

        } catch (Exception e) {
            error = e;
            return null;
        }
    }



    @Override
    public Object doInBackground(Object[] objects) {



        // Params are cast to String[], so the caller must pass a String array; only its first
        // element is used.
        String urls[] = (String[]) objects;

        if (isCancelled())
            return null;

        List<MediaInfo> extractResponse = null;

        extractResponse = extract(urls[0]);

        // The first pass failed: refetch the same page, read its og:url tag to get another
        // address, and run extract once more on that.
        if (extractResponse == null) {
            String url = null;
            try {
                URL uu = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection) uu.openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.115 Safari/537.36");

                BufferedReader reader = null;
                StringBuilder builder = new StringBuilder();
                String document = "";
                try {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line = "";

                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (reader != null)
                        reader.close();
                    connection.disconnect();
                    this.onCancelled();
                    error = new RuntimeException("Connection Error");
                    return null;
                } finally {
                    if (reader != null)
                        reader.close();
                    connection.disconnect();
                }

                document = builder.toString();

                if (document.contains("You must log in to continue."))
                {
                    error = new RuntimeException("You must log in to continue.");
                    return null;
                }

                Pattern page_url_pattern = Pattern.compile("<meta property=\"og:url\"(.+?)\" />");
                Matcher page_url_matcher = page_url_pattern.matcher(document);

                if (page_url_matcher.find()) {
                    int startIndex = page_url_matcher.start();
                    int endIndex = page_url_matcher.end();
                    String temp = document.substring(startIndex, endIndex);
                    Log.e("Extractor","AUTHOR :: "+temp);
                    temp =  temp.replace("<meta property=\"og:url\" content=\"", "");
                    temp =  temp.replace("\" />", "");
                    String[] urlParts = temp.split("/");
                    // Index 5 is blanked, and the loop below skips an empty part that follows
                    // "videos"; the try covers an empty part at index 0, where there is no
                    // previous part.
                    if (urlParts.length > 5)
                        urlParts[5] = "";
                    // Rebuild the page URL from at most the first seven path parts
                    StringBuilder builder1 = new StringBuilder();
                    for(int i = 0; i< urlParts.length; i++){
                        String urlPart = urlParts[i];
                        try {
                            if (urlPart.isEmpty() && urlParts[i - 1].equalsIgnoreCase("videos"))
                                continue;
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        if(i<7) {
                            builder1.append(urlPart).append("/");
                        }
                    }

                    // The rebuilt URL always ends with "/"; a missing og:url tag gives "N_A",
                    // which extract fails to parse as a URL and records as the error.
                    url = builder1.toString();

                }else
                    url = "N_A";

            } catch (Exception e) {
                // url stays null after any failure here, so the second extract is skipped and the
                // task returns the first pass's null.
                error = e;
                url = null;
            }
            if (url != null){
                extractResponse = extract(url);
            }
        }


        return extractResponse;
    }


    @Override
    public void onPostExecute(Object o) {
        // Runs on the main thread; the task must be a ListeningExtractTask with its listener set,
        // and a null result reports whatever error either pass recorded last.
        List<MediaInfo> res = (List<MediaInfo>) o;
        super.onPostExecute(res);

        if (res != null)
            ((ListeningExtractTask)this).listener.onSuccess2(res);
        else {
            ((ListeningExtractTask)this).listener.onError(error);
        }

    }
}
