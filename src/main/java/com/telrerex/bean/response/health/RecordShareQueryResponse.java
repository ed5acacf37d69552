/*
 * Adds to the common head the list of users a record is shared with; Gson leaves the list null
 * when the reply has no users key.
 */
package com.telrerex.bean.response.health;

import com.telrerex.bean.common.UserName;
import com.telrerex.bean.response.BaseResponse;

import java.util.List;

/**
 * 档案共享用户列表应答
 */
public class RecordShareQueryResponse extends BaseResponse
{
    private List<UserName> users;

    public List<UserName> getUsers()
    {
        return users;
    }
}
