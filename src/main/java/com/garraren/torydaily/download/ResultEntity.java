/*
 * Outcome of one POST. The json or jsonArray field is set only when resultCode is SUCCESS.
 */
package com.garraren.torydaily.download;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultEntity {
    public JSONObject json;
    public JSONArray jsonArray;
    public int resultCode;
    public String method;
    public String message;

}
