/*
 * Overrides only sendRequest to send mPostData as a UTF-8 form body, so HttpGetTask's timeouts,
 * status check and reply reading apply unchanged to the POST.
 */
package cn.solrelix.driverapp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * POSTs form-encoded mPostData to mUrl in the background; the reply is handled as HttpGetTask's.
 */
public abstract class HttpPostTask extends HttpGetTask {

    protected String mPostData;

    public HttpPostTask(String url, String postData) {
        super(url);
        mPostData = postData;
    }

    @Override
    protected void sendRequest(HttpURLConnection conn) throws IOException {
        conn.setRequestMethod("POST");
        // Output has to be enabled before getOutputStream. The body must be fully written and
        // closed before HttpGetTask asks for the response code.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = conn.getOutputStream();
        try {
            out.write(mPostData.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
