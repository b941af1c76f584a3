/*
 * Provides app-wide helpers: downloading a page as text over HTTPS, starting intents to share
 * text, send feedback email or open a web page, and hiding the soft keyboard. The download
 * upgrades http: links to https:, installs the Play Services security provider, and reads the
 * whole response into one String, gunzipping it when the server reports gzip. Its checked failures
 * and OutOfMemoryError are mapped to IOException or the two nested exceptions. The other methods
 * share no state; each works only on the Context or Activity its caller passes in.
 */
package co.prilevia.secco.news.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import co.prilevia.secco.news.BuildConfig;
import co.prilevia.secco.news.R;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class Utils {

    private static final String CLASS_NAME = "Utils ";

    /**
     * Blocks until the whole body is read, so it must not run on the main thread; a missing page
     * surfaces as Response404Exception and a body too large for memory as AppOutOfMemoryException.
     */
    public static String httpConnect(Context context, String urlString) throws IOException, Response404Exception, AppOutOfMemoryException {
        Log.v("wiadomoscizpabianic", CLASS_NAME + "httpConnect " + urlString);
        if(urlString != null && urlString.startsWith("http:")) {
            urlString = urlString.replaceFirst("http:", "https:");
            Log.i("wiadomoscizpabianic", CLASS_NAME + "httpConnect REPLACING with HTTPS " + urlString);
        }
        HttpsURLConnection connection = null;
        try {
            // The link is requested as written: decoding its escapes or its '+' would change
            // what it names.
            URL url = new URL(urlString);
            // Update the security provider and check that TLSv1.2 is available
            ProviderInstaller.installIfNeeded(context);
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            // The cast relies on the URL being https, which the upgrade above ensures for http:
            // links.
            connection = (HttpsURLConnection) url.openConnection();

            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept-Encoding", "identity");
            // getResponseCode() sends the request and waits for the status, so the 30-second
            // connect and read timeouts apply from here; a 404 does not throw yet, only
            // getInputStream below does.
            Log.d("wiadomoscizpabianic", CLASS_NAME + "httpConnect after connect " + connection.getResponseCode());
            Reader reader;
            // open the stream and put it into a Reader
            if ("gzip".equals(connection.getContentEncoding())) {
                Log.v("wiadomoscizpabianic", CLASS_NAME + "httpConnect GZIP");
                reader = new InputStreamReader(new GZIPInputStream(connection.getInputStream()), StandardCharsets.UTF_8);
            } else {
                Log.v("wiadomoscizpabianic", CLASS_NAME + "httpConnect no GZIP");
                reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
            }

            int ch;
            StringBuilder builder = new StringBuilder();
            // process the stream and store it in StringBuilder
            while ((ch = reader.read()) != -1) {
                builder.append((char) ch);
            }
            return builder.toString();
        } catch (IOException   e ) {
            // FileNotFoundException is how the connection reports a missing page (404 or 410);
            // the status was received, so getResponseCode() in the log does not throw. Any other
            // IOException, e.g. a timeout or a refused connection, is rethrown as it is.
            if(e instanceof FileNotFoundException) {
                Log.e("wiadomoscizpabianic", CLASS_NAME + "httpConnect 404 ERROR " + connection.getResponseCode());
                throw new Response404Exception(e.getMessage());
            } else {
                Log.e("wiadomoscizpabianic", CLASS_NAME + "httpConnect IOException ERROR " + e.getMessage());
                throw e;
            }
        } catch (OutOfMemoryError e) {
            Log.e("wiadomoscizpabianic", CLASS_NAME + "httpConnect OutOfMemoryError ERROR " + e.getMessage());
            throw new AppOutOfMemoryException(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e("wiadomoscizpabianic", CLASS_NAME + "httpConnect NoSuchAlgorithmException ERROR " + e.getMessage());
            e.printStackTrace();
            throw new IOException();
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("wiadomoscizpabianic", CLASS_NAME + "httpConnect GooglePlayServicesNotAvailableException ERROR " + e.getMessage());
            e.printStackTrace();
            throw new IOException();
        } catch (KeyManagementException e) {
            Log.e("wiadomoscizpabianic", CLASS_NAME + "httpConnect KeyManagementException ERROR " + e.getMessage());
            e.printStackTrace();
            throw new IOException();
        } catch (GooglePlayServicesRepairableException e) {
            Log.e("wiadomoscizpabianic", CLASS_NAME + "httpConnect GooglePlayServicesRepairableException ERROR " + e.getMessage());
            e.printStackTrace();
            throw new IOException();
        } finally {
            // Runs after the return value is built and on every throw, releasing the connection in
            // both cases.
            if(connection != null) connection.disconnect();
        }

    }//httpConnect

    /**
     * Unlike sendEmail and visitWebpage, this does not check resolveActivity before starting the
     * chooser; chooser is the chooser's title.
     */
    public static void sendIt(Context context, String title, String body, String chooser) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(sendIntent, chooser));
    }

    /**
     * Does nothing when no view has focus, since the window token is taken from the focused view.
     */
    public static void closeTheKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        Log.d("wiadomoscizpabianic", CLASS_NAME + "closeTheKeyboard");
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            Log.d("wiadomoscizpabianic", CLASS_NAME + "closeTheKeyboard CLOSED");
        }
    }

    public static void sendEmail(Context context) {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "feedback@mail.example", null));
        Log.d("wiadomoscizpabianic", "AboutActivity email title: " + context.getString(R.string.about_email_title, Utils.getApplicationVersion()));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.about_email_title, Utils.getApplicationVersion()));

        // When no app can handle mailto, a toast is shown and nothing is started.
        if (sendIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.about_send_email)));
        } else {
            Toast.makeText(context, R.string.no_email_application_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any exception thrown while resolving or starting the view intent, not just a missing
     * browser, ends in the same toast.
     */
    public static void visitWebpage(Context context, String URL) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(Uri.parse(URL));
        try {
            if (sendIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(sendIntent);
            } else {
                Toast.makeText(context, R.string.no_browser_application_found, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("wiadomoscizpabianic", "AboutActivity.visitWebpage exception " + e.getMessage());
            Toast.makeText(context, R.string.no_browser_application_found, Toast.LENGTH_SHORT).show();
        }

    }

    public static String getApplicationVersion() {
        // Also fills the subject of the feedback email in sendEmail.
        return BuildConfig.VERSION_NAME;
    }



    /**
     * Thrown by httpConnect when the server reports a missing page; the constructor is
     * package-private, so only this package creates it.
     */
    public static class Response404Exception extends Exception {
        Response404Exception(String e) {
            super(e);
        }
    }

    /**
     * Carries the message of the OutOfMemoryError caught in httpConnect.
     */
    public static class AppOutOfMemoryException extends Exception {
        AppOutOfMemoryException(String e) {
            super(e);
        }
    }

    /**
     * Always returns false; there is no check behind it.
     */
    public static boolean isProInstalled() {
        return false;
    }

}
