/*
 * Describes one POST: the target URL, the method name echoed into the result, the form parameters,
 * and whether the response body is a JSON array rather than an object.
 */
package com.garraren.torydaily.download;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class RequestEntity {
    public String url;
    public String method;
    public ArrayList<NameValuePair> parameters;
    public boolean isResultAnArray;
        
    public RequestEntity() {
    }
    
    public RequestEntity(String url, String method, ArrayList<NameValuePair> parameters, boolean isResultAnArray) {
        this.url = url;
        this.method = method;
        this.parameters = parameters;
        this.isResultAnArray = isResultAnArray; 
    }
    
}
