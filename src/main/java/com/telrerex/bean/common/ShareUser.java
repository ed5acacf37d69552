/*
 * Wraps one group-share user id in a string field with a getter and setter.
 */
package com.telrerex.bean.common;

public class ShareUser
{
    /**
     * @Field: shareUser
     * @Description: 群共享用户id
     */
    private String shareUser;

    public String getShareUser()
    {
        return shareUser;
    }

    public void setShareUser(String shareUser)
    {
        this.shareUser = shareUser;
    }
}
