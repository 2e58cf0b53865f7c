/*
 * A plain Dialog subclass that only passes context to the platform Dialog and adds no behaviour of
 * its own.
 */
package com.zenvarex.roadqu;

import android.app.Dialog;
import android.content.Context;

/**
 * 切换账号的对话框。UserAccountActivity只会关闭它，从不创建，切换账号用的是change_user对话框。
 */
public class UserChangeDialog extends Dialog {

	public UserChangeDialog(Context context) {
		super(context);
	}
}
