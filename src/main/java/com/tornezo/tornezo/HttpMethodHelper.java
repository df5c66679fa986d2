/*
 * Sends HTTP requests to one JSON service endpoint on background threads and hands back the
 * response body as a string. Each of the three AsyncTask classes builds its URL by appending a
 * caller-supplied suffix to BASE_API_URL, sets 10-second connect and read timeouts on the request,
 * and executes it with a new DefaultHttpClient. GetGZIP asks for gzip, unwraps the body and reads
 * it through convertStreamToString, while Get and Post read the entity with EntityUtils. Each task
 * prints any exception and returns null in that case, so callers must check the result for null.
 * isNetworkConnected is a separate check on the device's active network.
 */
package com.tornezo.tornezo;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpMethodHelper extends Application {
    /**
     * The suffix is concatenated as is, with no URL encoding, so callers must pass an already
     * encoded value; the field is not final, so reassigning it changes the target of every later
     * request.
     */
    public static String BASE_API_URL = "https://apiv2.tornezo.com/JsonServicePage.aspx?type=";

    /**
     * Reads line by line and appends "\n" after each line, so "a\r\nb" becomes "a\nb\n" and any
     * non-empty result ends with a newline. On an IOException the text read so far is returned,
     * and the stream is closed in every case.
     */
    private static String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }


    /**
     * Returns true exactly when getActiveNetworkInfo reports some active network, that is, when
     * the result is non-null.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = conMgr.getActiveNetworkInfo();
        if(ni == null){
            return false;
        }else
            return true;
    }

    static class GetGZIP extends AsyncTask<String, Void, String> {
        String message;
        Context context;
        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                HttpClient httpclient = new DefaultHttpClient();
                // params[0] must hold at least the query value for "type"; with no arguments,
                // params[0] throws, the exception is caught and the task returns null.
                String url = BASE_API_URL + params[0];
                HttpGet httpget = new HttpGet(url);
                httpget.addHeader("Accept-Encoding", "gzip");
                HttpParams httpParameters = httpget.getParams();
                // Set the timeout in milliseconds until a connection is established.
                int timeoutConnection = 10000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = 10000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                HttpResponse response = httpclient.execute(httpget);
                InputStream is = response.getEntity().getContent();
                // GZIPInputStream reads the gzip header in its constructor, so a response body
                // that is not gzip fails here and the task returns null.
                InputStream inputStream = new GZIPInputStream(is);
                result = convertStreamToString(inputStream);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * params[0] is the JSON body, sent as UTF-8, and params[1] must contain "type", which is
     * appended to the URL. Any failure, including fewer than two arguments, prints its stack trace
     * and returns null.
     */
    static class Post extends AsyncTask<JSONObject, Void, String> {

        @Override
        protected String doInBackground(JSONObject... params) {
            HttpClient httpclient;
            String response = null;

            try {
                httpclient = new DefaultHttpClient();
                // JSONObject.get throws when "type" is absent; otherwise the value is turned into
                // a string, so a numeric type of 3 produces "...type=3".
                String url = BASE_API_URL + params[1].get("type");
                HttpPost httppost = new HttpPost(url);
                // The first object is sent whole as the request body, separate from the second
                // object, which only supplies the URL suffix.
                String json = params[0].toString();
                StringEntity se = new StringEntity(json, "UTF-8");
                httppost.setEntity(se);
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json; charset=utf-8");
                HttpParams httpParameters = httppost.getParams();
                // Set the timeout in milliseconds until a connection is established.
                int timeoutConnection = 10000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = 10000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                HttpResponse res = httpclient.execute(httppost);
                // Unlike Get, the body is returned without trimming.
                response = EntityUtils.toString(res.getEntity());

            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }


    }
    static class Get extends AsyncTask<String, Void, String> {
        String message;

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                HttpClient httpclient = new DefaultHttpClient();
                // No Accept-Encoding header is sent here, so the entity is read as it arrives,
                // with no gzip unwrapping as in GetGZIP.
                String url = BASE_API_URL + params[0];
                HttpGet httpget = new HttpGet(url);
                HttpParams httpParameters = httpget.getParams();
                // Set the timeout in milliseconds until a connection is established.
                int timeoutConnection = 10000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = 10000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                HttpResponse response = httpclient.execute(httpget);
                // trim removes leading and trailing whitespace, such as a final newline, before
                // the caller sees the body.
                result = EntityUtils.toString(response.getEntity()).trim();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }
}
