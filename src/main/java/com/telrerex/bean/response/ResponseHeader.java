/*
 * Holds a reply's result code and message; the setters let SupperHttp.pareResultCodeMsgFromJson
 * build one from status and msg when a reply has no rcm.
 */
package com.telrerex.bean.response;

/**
 * 应答结果，resultCode为0表示成功
 */
public class ResponseHeader
{
    private int resultCode;
    private String resultMsg;

    public int getResultCode()
    {
        return resultCode;
    }

    public void setResultCode(int resultCode)
    {
        this.resultCode = resultCode;
    }

    public String getResultMsg()
    {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg)
    {
        this.resultMsg = resultMsg;
    }
}
