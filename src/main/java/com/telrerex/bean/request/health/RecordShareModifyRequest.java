/*
 * Carries a record id, its owner and the share list for a share change; all three are write-only.
 * The list is kept as given, not copied, so later changes by the caller still show up when it is
 * sent.
 */
package com.telrerex.bean.request.health;

import com.telrerex.bean.common.ShareUser;
import com.telrerex.bean.request.BaseRequest;

import java.util.List;

/**
 * 修改档案共享请求，shareUsers为共享用户的完整列表
 */
public class RecordShareModifyRequest extends BaseRequest {
    private String recordId;
    private String userName;
    private List<ShareUser> shareUsers;

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setShareUsers(List<ShareUser> shareUsers) {
        this.shareUsers = shareUsers;
    }
}
