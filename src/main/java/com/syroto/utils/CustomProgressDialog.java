/*
 * Shows a centred loading dialog whose image background is a frame animation, with a text line
 * under it. The animation runs while the dialog is started and stops when it stops, and setMessage
 * changes the text. The dialog is built through createDialog, which sets its style and the layout
 * that holds both views.
 */
package com.syroto.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.syroto.baduanjin.R;

/**
 * 
 * ClassName:CustomProgressDialog
 * Function: 页面加载提示框，显示时播放加载动画
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.customprogressdialog);
		// Gravity is written into the window's current attributes after setContentView. The other
		// methods look up both views by id in this layout.
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
	}

	/**
	 * 显示时启动加载动画
	 */
	@Override
	protected void onStart() {
		super.onStart();
		getLoadingAnimation().start();
	}

	/**
	 * 隐藏时停止加载动画
	 */
	@Override
	protected void onStop() {
		// The animation is stopped before the superclass stop, the reverse of the order used in
		// onStart.
		getLoadingAnimation().stop();
		super.onStop();
	}

	/**
	 * The view is looked up again on each call, so nothing is cached. The cast holds only while
	 * the image's background is an AnimationDrawable.
	 */
	private AnimationDrawable getLoadingAnimation() {
		ImageView imageView = (ImageView) findViewById(R.id.loadingImageView);
		return (AnimationDrawable) imageView.getBackground();
	}

	/**
	 * 设置提示信息
	 * @param strMessage 提示信息
	 */
	public void setMessage(String strMessage) {
		TextView tvMsg = (TextView) findViewById(R.id.id_tv_loadingmsg);
		tvMsg.setText(strMessage);
	}
}
