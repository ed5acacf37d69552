package com.telrerex.bean.request;

import com.telrerex.http.CustomerHttp;

/**
 * 公共请求头，作为"head"随每个请求发送(SupperHttp.headJson也由它生成)
 */
public class RequestHeader {
    /** 客户端类型，2为Android */
    private String devType = "2";
    /** 客户端版本 */
    private String version = CustomerHttp.swVersion;
}
