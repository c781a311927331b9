/*
 * Fetches one URL on a background thread and reports back through the HttpResponse callback.
 * execute takes the URL and a transaction id; doInBackground applies the header pairs, connects,
 * and keeps the body in mContent only for a 2xx status. onPostExecute then passes the status code
 * (or -1 on an I/O failure), the body and the id to the callback.
 */
package com.symerex.client.mediaEngine.utils;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

public class HttpTask extends AsyncTask<String, Void, Integer> {
    private String TAG = "HTTP TASKS";
    private HttpResponse mNotify = null;
    private String mContent;
    private String mURL;
    private String mTransID;
    /**
     * Each row is a {name, value} pair set as a request header before connecting.
     */
    private String[][] mHeaders = null;

    public HttpTask(HttpResponse notify, String[][] http_header) {
        mNotify = notify;
        mHeaders = http_header;
    }

    public interface HttpResponse {
        void Response(int result, String content, String id);
    }

    private String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }
    private Integer readFromNetwork(String url) throws IOException, MalformedURLException {
        URL u = new URL(url);
        HttpURLConnection httpCon = (HttpURLConnection) u.openConnection();

        if (mHeaders != null) {
            for (String [] header : mHeaders) {
                httpCon.setRequestProperty(header[0], header[1]);
            }
        }
        httpCon.connect();

        int code = httpCon.getResponseCode();
        int length = httpCon.getContentLength();
        new StringBuilder(" HTTP response code:").append(code).append("Content Length").append(length);

        // Integer division picks the 2xx range, for example 204/100 is 2; for any other code the
        // body is not read and mContent stays null.
        if (code/100 == 2) {
            InputStream in = httpCon.getInputStream();
            try {
                BufferedReader rd = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
                mContent = readAll(rd);
            } finally {
                if (in != null) in.close();
                if (httpCon != null) httpCon.disconnect();
            }
        }

        return code;
    }

    @Override
    protected Integer doInBackground(String... urls) {
        // Both arguments are required: urls[0] is the address and urls[1] the id echoed back to
        // the callback.
        mURL = urls[0];
        mTransID = urls[1];

        try {
            return readFromNetwork(mURL);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            new java.lang.StringBuilder("INVALID URL").append(e1.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // -1 marks a malformed URL or an I/O failure, as distinct from a real HTTP status.
        return -1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (mNotify != null) {
            // AsyncTask runs this on the main thread, so the callback may touch UI.
            mNotify.Response(result, mContent, mTransID);
        }
    }
}
