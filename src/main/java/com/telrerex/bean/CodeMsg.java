/*
 * Gathers the fields of every interface reply into one flat class, so a caller reads only the
 * fields its interface fills and the rest stay 0 or null. Only rcm has a setter, which lets
 * SupperHttp.pareResultCodeMsgFromJson build a result header from status and msg when a reply has
 * none.
 */
package com.telrerex.bean;

import com.telrerex.bean.response.ResponseHeader;

/**
 * 接口应答的通用实体类，字段名即应答json的键。
 * status为0表示成功；rcm是失败时显示的结果信息；其余字段视接口而定
 * (code/msg/key: 验证码，url: 上传文件地址，needUpdate/notes/updatepackage: 版本检查)
 */
public class CodeMsg {
	private int status;
	private ResponseHeader rcm;
	private int code;
	private String msg;
	private String key;
	private String url;
	private int needUpdate;
	private String notes;
	private String updatepackage;

	public int getStatus() {
		return status;
	}
	public ResponseHeader getRcm() {
		return rcm;
	}
	public void setRcm(ResponseHeader rcm) {
		this.rcm = rcm;
	}
	public int getCode() {
		return code;
	}
	public String getMsg() {
		return msg;
	}
	public String getKey() {
		return key;
	}
	public String getUrl() {
		return url;
	}
	public int getNeedUpdate() {
		return needUpdate;
	}
	public String getNotes() {
		return notes;
	}
	public String getUpdatepackage() {
		return updatepackage;
	}
}
