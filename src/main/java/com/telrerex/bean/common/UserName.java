/*
 * One entry of RecordShareQueryResponse.users: a read-only user name.
 */
package com.telrerex.bean.common;

/**
 * 档案共享给的用户
 */
public class UserName
{
    private String userName;

    public String getUserName()
    {
        return userName;
    }
}
