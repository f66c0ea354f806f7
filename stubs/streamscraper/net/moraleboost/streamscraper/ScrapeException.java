/*
 * Stand-in for the streamscraper library, which no registry serves: only what the app calls.
 */
package net.moraleboost.streamscraper;

public class ScrapeException extends Exception {
    public ScrapeException(String message, Throwable cause) {
        super(message, cause);
    }
}
