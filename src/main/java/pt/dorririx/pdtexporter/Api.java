/*
 * Posts a JSON body built from a Java object to an HTTP endpoint on a configured server, and
 * returns the reply as text or as an object parsed by Gson. getInstance copies the server address
 * and basic-auth credentials from the default shared preferences into static fields on every call,
 * then returns one shared instance. Every later request uses the values read by the most recent
 * getInstance call. The typed SendRequest wraps the text one and retries a failed attempt through
 * recursion, allowing two attempts in total, counted in an instance field.
 */
package pt.dorririx.pdtexporter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

public class Api {

    /**
     * Timeouts are in milliseconds: 5 s to connect, and 10 s for each read and write.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int MAX_RETRIES = 2;
    private static final int RECEIVE_TIMEOUT = 10000;
    private static Api mInstance;
    private static String ServerURL = "127.0.0.1";
    private static String Username = "user";
    private static String Password = "pwd";
    private final String ContentType = "application/json";
    /**
     * Counts failed attempts of the current typed request; it returns to 0 after a success or
     * after the final failure.
     */
    private int FailedRetriesRequest = 0;


    protected Api(Context context) {
    }

    /**
     * A missing preference key falls back to the current static value, so these defaults hold only
     * until a preference is saved.
     */
    public static synchronized Api getInstance(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        ServerURL = pref.getString("prefApiURL", ServerURL);
        Username = pref.getString("prefApiUser", Username);
        Password = pref.getString("prefApiPwd", Password);
        if (mInstance == null) mInstance = new Api(context);
        return mInstance;
    }

    public void log(String message) {
        Log.d("log", message);
    }

    /**
     * Appends "\n" after every line, so a non-empty result always ends in a newline and "\r\n"
     * endings become "\n": "a\r\nb" yields "a\nb\n". Closing the reader also closes the stream.
     */
    public static String getStringFromInputStream(InputStream stream) {

        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        String line;
        try {

            br = new BufferedReader(new InputStreamReader(stream));
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }

        } catch (IOException e) {
            e.printStackTrace();
            // A body cut short is no reply.
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();

    }

    public static boolean isValidURL(String url) {
        URL u;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            return false;
        }

        try {
            u.toURI();
        } catch (URISyntaxException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns null for an invalid URL, a non-success status, a missing body, or any exception.
     */
    public String SendRequest(String fieldname, Object params, String method) {

        String url = "http://" + ServerURL + "/" + method;

        if (!isValidURL(url))
            return null;

        try {

            JsonObject sendObj = new JsonObject();
            Gson gson = new Gson();

            // With no params the body is "{}". With fieldname "scan" and params {a:1}, the body is
            // {"scan":{"a":1}}. Without a fieldname, params must serialize to a JSON object; a
            // list or primitive makes getAsJsonObject throw, and the outer catch returns null.
            if (params != null)
            {
                JsonElement element = gson.toJsonTree(params);

                if (fieldname != null && !fieldname.isEmpty()) {
                    sendObj.add(fieldname, element);
                }
                else {
                    sendObj = element.getAsJsonObject();
                }
            }

            String reqString = sendObj.toString();

            MediaType JSON = MediaType.parse(ContentType);

            RequestBody body = RequestBody.create(JSON, reqString);

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .header("Accept", ContentType)
                    .header("Content-Type", ContentType)
                    .header("Connection", "close")
                    .build();

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

            logging.setLevel(HttpLoggingInterceptor.Level.NONE);

            // A new client is built for each call. OkHttp calls the authenticator only after a 401
            // reply, so the first request goes without an Authorization header and is repeated
            // with Basic credentials.
            OkHttpClient client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .readTimeout(RECEIVE_TIMEOUT, TimeUnit.MILLISECONDS)
                    .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(RECEIVE_TIMEOUT, TimeUnit.MILLISECONDS)
                    .addInterceptor(logging)
                    .authenticator(new Authenticator() {
                        @Override
                        public Request authenticate(Route route, Response response) throws IOException {
                            String credential = Credentials.basic(Username, Password);
                            return response.request().newBuilder().header("Authorization", credential).build();
                        }
                    })
                    .build();

            try {

                Response response = client.newCall(request).execute();

                // Only 2xx replies with a body produce text; the stream is closed when
                // getStringFromInputStream closes its reader.
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        return getStringFromInputStream(responseBody.byteStream());
                    }
                }
                response.close();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Returns null if both attempts yield no text, or if the text cannot be parsed as
     * responseClass.
     */
    public Object SendRequest(String fieldname, Object params, String method, Class<?> responseClass) {


        try {

            Gson gson = new Gson();

            String resString = SendRequest(fieldname, params, method);

            if (resString != null)
                FailedRetriesRequest = 0;
            else {
                FailedRetriesRequest++;
                // First failure: the count becomes 1, 1 < 2, so it calls itself once more. Second
                // failure: the count becomes 2, it resets and returns null.
                if (FailedRetriesRequest < MAX_RETRIES) {
                    return SendRequest(fieldname, params, method, responseClass);
                }
                FailedRetriesRequest = 0;
                return null;
            }

            try {

                return gson.fromJson(resString, responseClass);

            } catch (Exception ex) {
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            FailedRetriesRequest++;
            if (FailedRetriesRequest < MAX_RETRIES) {
                return SendRequest(fieldname, params, method, responseClass);
            }
            FailedRetriesRequest = 0;
            return null;
        }

    }

}
