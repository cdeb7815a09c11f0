/*
 * Status values stored in ResultEntity.resultCode, where each failure code names the stage that
 * failed.
 */
package com.garraren.torydaily.download;

public interface ResultCodes {
    public final static Integer SUCCESS = 1;
    public final static Integer FAIL = 2;
    public final static Integer NETWORK_ERROR = 3;
    public final static Integer PARSE_ERROR = 4;
  }
