/*
 * Immutable refresh result holding an error flag, a count of new messages and a text, used both
 * for one feed and for the combined result.
 */
package co.prilevia.secco.news.datamodel;

public class RSSFeedback {
    public final boolean isRSSError;
    public final int numberOfLatestNewsFound;
    public final String messageFromRSSCall;

    /**
     * Package-private, so only datamodel code creates results.
     */
    RSSFeedback(boolean isError, int numberOfLatestNewsFound, String messageFromRSSCall) {
        this.isRSSError=isError;
        this.numberOfLatestNewsFound=numberOfLatestNewsFound;
        this.messageFromRSSCall=messageFromRSSCall;
    }

    @Override
    public String toString() {
        return "RSSFeedback{" +
                "isRSSError=" + isRSSError +
                ", numberOfLatestNewsFound=" + numberOfLatestNewsFound +
                ", messageFromRSSCall='" + messageFromRSSCall + '\'' +
                '}';
    }
}
