/*
 * Runs one PostRequestBuilder POST in one of two ways. Through AsyncTask, it posts off the calling
 * thread and hands the result to the listener afterward. Through doInForeground, it posts on the
 * caller's own thread, returns the result and never touches the listener.
 */
package com.garraren.torydaily.download;

import android.os.AsyncTask;

public class Downloader extends AsyncTask<RequestEntity, Integer, ResultEntity> {

    private DownloadListener listener;

    public Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ResultEntity doInBackground(RequestEntity... request) {
        PostRequestBuilder postBuilder = new PostRequestBuilder();
        // Only the first request is posted and any further arguments are ignored; calling with no
        // arguments throws ArrayIndexOutOfBoundsException.
        ResultEntity resultEntity = postBuilder.postData(request[0]);
        return resultEntity;
    }

    @Override
    protected void onPostExecute(ResultEntity resultEntity) {
        super.onPostExecute(resultEntity);
        // AsyncTask calls this on the UI thread once doInBackground returns, and there is no null
        // check, so the listener must be set by then.
        this.listener.downloadCompleted(resultEntity, null);
    }

    // Same as "doInBackground" but does not use AsyncTask subclass.  Actually performs on same thread as caller.
    public ResultEntity doInForeground(RequestEntity... request) {
        PostRequestBuilder postBuilder = new PostRequestBuilder();
        // Blocks until the POST finishes or fails, so calling this on the UI thread freezes it for
        // up to the connection timeout and beyond.
        ResultEntity resultEntity = postBuilder.postData(request[0]);
        return resultEntity;
    }

    public DownloadListener getListener() {
        return listener;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

}
