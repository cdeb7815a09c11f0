/*
 * Callback that receives a finished request's ResultEntity; Downloader always passes null as
 * context.
 */
package com.garraren.torydaily.download;

public interface DownloadListener {
    public void downloadCompleted(ResultEntity resultEntity, Object context);
}
