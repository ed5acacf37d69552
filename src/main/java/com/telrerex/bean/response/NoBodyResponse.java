/*
 * Adds nothing to BaseResponse, so instances carry only the inherited fields.
 */
package com.telrerex.bean.response;

public class NoBodyResponse extends BaseResponse
{
}
