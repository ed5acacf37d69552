/*
 * Holds the data for one group operation: the member list, group name and id, a new name to apply,
 * and a friend id to ban. These are plain fields with getters and setters, and no setter checks
 * for null or empty values.
 */
package com.telrerex.bean.common;

import java.util.List;

public class CreatGroupBean
{
    /**
     * @Field: groupShareUser
     * @Description: 群组成员
     */
    private List<ShareUser> groupShareUser;

    /**
     * @Field: groupName
     * @Description: 群组名称
     */
    private String groupName;
    /**
     * @Field: groupID
     * @Description: 群id
     */
    private String groupID;
    /**
     * @Field: groupChangeName
     * @Description: 修改群名称 昵称
     */
    private String groupChangeName;

    /**
     * @Field: banFriendID
     * @Description: 禁用好友id
     */
    private String banFriendID;

    public List<ShareUser> getGroupShareUser()
    {
        return groupShareUser;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes to that list show
     * through getGroupShareUser.
     */
    public void setGroupShareUser(List<ShareUser> groupShareUser)
    {
        this.groupShareUser = groupShareUser;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    public String getGroupID()
    {
        return groupID;
    }

    public void setGroupID(String groupID)
    {
        this.groupID = groupID;
    }

    public String getGroupChangeName()
    {
        return groupChangeName;
    }

    public void setGroupChangeName(String groupChangeName)
    {
        this.groupChangeName = groupChangeName;
    }

    public String getBanFriendID()
    {
        return banFriendID;
    }

    public void setBanFriendID(String banFriendID)
    {
        this.banFriendID = banFriendID;
    }
}
