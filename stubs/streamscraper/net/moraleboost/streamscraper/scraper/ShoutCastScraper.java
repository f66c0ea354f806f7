/*
 * Stand-in for the streamscraper library, which no registry serves: only what the app calls.
 */
package net.moraleboost.streamscraper.scraper;

import net.moraleboost.streamscraper.ScrapeException;
import net.moraleboost.streamscraper.Scraper;
import net.moraleboost.streamscraper.Stream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/**
 * Reads a ShoutCast (v1) server's status page, /7.html on the stream's host and port, whose line is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class ShoutCastScraper implements Scraper {

    @Override
    public List<Stream> scrape(URI uri) throws ScrapeException {
        String page;
        try {
            URLConnection connection = new URL("http", uri.getHost(), uri.getPort(), "/7.html").openConnection();
            // The server sends the status page only to a browser; other clients get the audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
        } catch (IOException | RuntimeException e) {
            throw new ScrapeException("Cannot read the status of " + uri, e);
        }
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            return Collections.singletonList(new Stream(Integer.parseInt(fields[0]),
                    Integer.parseInt(fields[5]), fields[6]));
        } catch (RuntimeException e) {
            throw new ScrapeException("Not a ShoutCast status: " + page, e);
        }
    }
}
