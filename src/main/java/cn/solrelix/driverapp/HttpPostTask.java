package cn.solrelix.driverapp;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs form-encoded mPostData to mUrl in the background and passes the reply to handleResult,
 * which by default reads it into mResult. mHasError is true after any exception or a non-2xx
 * status.
 */
public abstract class HttpPostTask extends AsyncTask<Void, Void, Void> {

    protected String mUrl;
    protected String mPostData;
    public String mResult;
    public boolean mHasError;

    public HttpPostTask(String url, String postData) {
        mUrl = url;
        mPostData = postData;
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setConnectTimeout(HttpGetTask.CONNECT_TIMEOUT);
            conn.setReadTimeout(HttpGetTask.READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            try {
                out.write(mPostData.getBytes("UTF-8"));
            } finally {
                out.close();
            }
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
     * Called on the background thread with the reply body and its Content-Type header.
     */
    protected void handleResult(InputStream in, String contentType) throws IOException {
        mResult = HttpGetTask.readText(in);
    }
}
