package cn.solrelix.driverapp;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs mUrl in the background and passes the reply to handleResult, which by default reads the
 * UTF-8 body into mResult. mHasError is true after any exception or a non-2xx status. Subclasses
 * handle the outcome in onPostExecute.
 */
public abstract class HttpGetTask extends AsyncTask<Void, Void, Void> {

    static final int CONNECT_TIMEOUT = 15000;
    static final int READ_TIMEOUT = 30000;

    protected String mUrl;
    public String mResult;
    public boolean mHasError;

    public HttpGetTask(String url) {
        mUrl = url;
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            sendRequest(conn);
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                mHasError = true;
            } else {
                InputStream in = conn.getInputStream();
                try {
                    handleResult(in, conn.getContentType());
                } finally {
                    in.close();
                }
            }
        } catch (Exception ex) {
            mHasError = true;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Sets the request method and writes any body; a GET has none.
     */
    protected void sendRequest(HttpURLConnection conn) throws IOException {
        conn.setRequestMethod("GET");
    }

    /**
     * Called on the background thread with the reply body and its Content-Type header.
     */
    protected void handleResult(InputStream in, String contentType) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        mResult = out.toString("UTF-8");
    }
}
