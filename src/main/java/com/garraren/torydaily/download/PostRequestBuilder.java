/*
 * Performs one blocking, form-encoded HTTP POST and packs the outcome into a ResultEntity whose
 * resultCode says which stage failed. The body is parsed as a JSON object or a JSON array, as the
 * request asks. The request's method name is copied into the result so a completion handler can
 * tell responses apart. Because it blocks, Downloader runs it either from a background task or on
 * the caller's thread.
 */
package com.garraren.torydaily.download;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostRequestBuilder {

    public ResultEntity postData(RequestEntity requestEntity) {
        HttpParams httpParameters = new BasicHttpParams();

        // 30 second connection timeout
        int timeoutConnection = 30 * 1000;
        // Bounds only the time taken to establish the connection; no read timeout is set on these
        // parameters.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

        // A new client is built for every call, so no connection state carries over between
        // requests.
        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpPost httppost = new HttpPost(requestEntity.url);

        // Result of operation.
        int resultCode = ResultCodes.FAIL;

        // Result of operation.
        ResultEntity resultEntity = new ResultEntity();
        
        JSONObject json = null;
        JSONArray jsonArray = null;

        try {
            // Add your data
            httppost.setEntity(new UrlEncodedFormEntity(requestEntity.parameters));

            // Execute HTTP Post Request.
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            // BasicResponseHandler returns the body only for statuses below 300; for example, a
            // 404 throws HttpResponseException, a ClientProtocolException, and ends as FAIL.
            String response = httpclient.execute(httppost, responseHandler);

            // Success, we have response from web service.
            resultCode = ResultCodes.SUCCESS;

            try {
                // A mismatch between the flag and the body, such as an array body with the flag
                // false, throws JSONException and gives PARSE_ERROR.
                if (! requestEntity.isResultAnArray) {
                    json = new JSONObject(response);
                } else {
                    jsonArray = new JSONArray(response);                    
                }
            } catch(JSONException e) {
                // Parse error.
                resultCode = ResultCodes.PARSE_ERROR;
            }

        } catch (ClientProtocolException e) {
            // Failure.
            resultCode = ResultCodes.FAIL;
        } catch (IOException e) {
            // Network error.
            resultCode = ResultCodes.NETWORK_ERROR;
        } finally {
            // The client is made for this one request, so its connections are released here.
            httpclient.getConnectionManager().shutdown();
        }

        // At most one of json and jsonArray is non-null, and both stay null unless the result is
        // SUCCESS; message is not set here.
        resultEntity.json = json;
        resultEntity.jsonArray = jsonArray;
        resultEntity.resultCode = resultCode;
        resultEntity.method = requestEntity.method;

        return resultEntity;
    }

}
