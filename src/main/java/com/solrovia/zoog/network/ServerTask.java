/*
 * Runs one request on a background thread and delivers the parsed JSON object on the main thread.
 * Subclasses fix the path and optional body in the constructor and implement onAnswer. An I/O
 * error, a non-200 status or a body that is not a JSON object becomes a null result. onPostExecute
 * closes the optional progress dialog, then routes that null to onFailure.
 */
package com.solrovia.zoog.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.solrovia.zoog.R;
import com.solrovia.zoog.utils.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** A GET or, with a body, a POST to the shop's server: onAnswer gets the answer, or onFailure runs. */
public abstract class ServerTask extends AsyncTask<Void, Void, JSONObject> {
    /**
     * Static and mutable, so all tasks share one base, which the tests repoint at their own
     * server.
     */
    public static String serverUrl = "http://localhost:8080";

    private final Context mContext;
    private final boolean mShowProgress;
    private final String mPath;
    private final JSONObject mBody;
    private ProgressDialog mProgressDialog;

    protected ServerTask(Context context, boolean showProgress, String path, JSONObject body) {
        mContext = context;
        mShowProgress = showProgress;
        mPath = path;
        mBody = body;
    }

    protected abstract void onAnswer(JSONObject answer);

    protected void onFailure() {
        Toast.makeText(mContext, R.string.txt_server_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPreExecute() {
        if (mShowProgress) {
            // Indeterminate, with no title or message.
            mProgressDialog = ProgressDialog.show(mContext, null, null, true);
        }
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + mPath).openConnection();
            if (mBody != null) {
                // Setting doOutput turns the request into a POST; without a body it stays a GET.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.getOutputStream().write(mBody.toString().getBytes("UTF-8"));
            }
            // Reading the status sends the request, including any body written above.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // The \A delimiter makes the Scanner return the whole stream as one token.
            return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        } catch (IOException | JSONException e) {
            MyLog.d("%s failed: %s", mPath, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject answer) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (answer == null) {
            onFailure();
        } else {
            onAnswer(answer);
        }
    }
}
