/*
 * Carries the record id and owning user for a record deletion; both fields are write-only, with
 * setters and no getters.
 */
package com.telrerex.bean.request.health;

import com.telrerex.bean.request.BaseRequest;

/**
 * 删除档案请求
 */
public class DeleteRecordRequest extends BaseRequest {
    private String recordId;
    private String userName;

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
