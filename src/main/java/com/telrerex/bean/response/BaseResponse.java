/*
 * Gives every typed reply the parsed head; subclasses add their own fields beside it.
 */
package com.telrerex.bean.response;

/**
 * 应答基类: {"head":{"resultCode":0,"resultMsg":".."}, ...}
 */
public class BaseResponse
{
    private ResponseHeader head;

    public ResponseHeader getHead()
    {
        return head;
    }
}
