package com.talrora.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class PromptUtil {
	/**
	 * Only one dialog is tracked; a new show replaces the reference, and the earlier dialog can
	 * then no longer be dismissed through this class.
	 */
	private static ProgressDialog progressDialog;
	public static void showToast(Context context,int msgid){
		showToast(context, context.getString(msgid));
	}
	/**
	 * 以Toast的形式显示提示信息
	 * 
	 * @param cxt
	 * @param msg
	 */
	public static void showToast(Context cxt, String msg) {
		Toast toast = Toast.makeText(cxt, msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * 
	 * @param context
	 *            当前组件的执行上下文
	 * @param title
	 *            显示的标题
	 * @param msg
	 *            显示的内容
	 */
	public static void showProgressDialog(Context context,int title,int msg){
		showProgressDialog(context, context.getString(title),context.getString(msg));
	}
	/**
	 * 
	 * @param context
	 *            当前组件的执行上下文
	 * @param title
	 *            显示的标题
	 * @param msg
	 *            显示的内容
	 */
	public static void showProgressDialog(Context context, String title, String msg) {
		progressDialog = ProgressDialog.show(context, title, msg);
		// The user can dismiss the dialog with back, so callers cannot assume it is still showing.
		progressDialog.setCancelable(true);
	}
	/**
	 * 
	 * @param context
	 *            当前组件的执行上下文
	 * @param msg
	 *            显示的内容
	 */
	public static void showProgressDialog(Context context, int msg) {
		// A null title shows the dialog without a title.
		showProgressDialog(context, null, context.getString(msg));
	}

	public static void showProgressDialog(
			View.OnClickListener onClickListener, int waitting) {
	}

	/**
	 * 如果正在显示进度对话框就让它消失
	 */
	public static void dissmisProgressDialog() {
		// The isShowing check makes repeated dismissal, or dismissal after the user cancels,
		// harmless.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
}
