/*
 * Holds fixed application strings; TAG is the log tag that every logging call in FeedDefinitions
 * and DBHandler passes to Log.
 */
package co.prilevia.secco.news.constant;

public class Constants {

    public final static String TAG = "wiadomoscizpabianic";
    public final static String CONTACT_EMAIL = "contact@developer.example";
    public final static String WEBSITE_URL = "http://developer.example";
    public final static String DEVELOPER = "Example Studio";

}
