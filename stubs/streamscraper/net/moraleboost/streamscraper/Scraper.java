/*
 * Stand-in for the streamscraper library, which no registry serves: only what the app calls.
 */
package net.moraleboost.streamscraper;

import java.net.URI;
import java.util.List;

/**
 * Reads the status of the streaming server that a stream URI names.
 */
public interface Scraper {
    List<Stream> scrape(URI uri) throws ScrapeException;
}
