/*
 * Carries a request header that starts as a fresh object, so getHead is non-null until setHead
 * replaces it.
 */
package com.telrerex.bean.request;

public class BaseRequest {
    private RequestHeader head = new RequestHeader();

    public RequestHeader getHead() {
        return head;
    }

    public void setHead(RequestHeader head) {
        this.head = head;
    }
}
