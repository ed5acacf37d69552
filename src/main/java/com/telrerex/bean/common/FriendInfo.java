/*
 * Carries a friend id and the nickname to change it to.
 */
package com.telrerex.bean.common;

public class FriendInfo
{
    private String FriendID;

    private String friendNickNameToChangeString;

    public String getFriendID()
    {
        return FriendID;
    }

    /**
     * The field is spelled FriendID, so the lower-case parameter does not hide it and no this. is
     * needed.
     */
    public void setFriendID(String friendID)
    {
        FriendID = friendID;
    }

    public String getFriendNickNameToChangeString()
    {
        return friendNickNameToChangeString;
    }

    public void setFriendNickNameToChangeString(String friendNickNameToChangeString)
    {
        this.friendNickNameToChangeString = friendNickNameToChangeString;
    }
}
