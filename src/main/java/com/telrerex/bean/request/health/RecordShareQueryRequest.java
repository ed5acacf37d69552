/*
 * Carries the record id and owner name for a share query; both fields are write-only, with setters
 * and no getters.
 */
package com.telrerex.bean.request.health;

import com.telrerex.bean.request.BaseRequest;

/**
 * 查询档案共享用户请求
 */
public class RecordShareQueryRequest extends BaseRequest {
    private String recordId;
    private String userName;

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
