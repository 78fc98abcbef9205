/*
 * Base for screens: onCreate hides the title bar, sets the layout a subclass names, registers the
 * screen on the default EventBus, then calls the setViews and getData hooks in that order, and
 * onDestroy unregisters it. One lazily built loading popup is shared by showLoading and
 * dismissLoading. The two setTitle overloads wire the back button to finish and the right-side
 * image or text to titleRightonClick. startActivity and finish choose a transition animation from
 * the two tag fields, which a subclass may change before calling them.
 */
package com.talrora.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalia.R;
import com.talrora.autoviews.LoadingPopup;

import org.simple.eventbus.EventBus;

public abstract class BaseActivity extends Activity{
	private LoadingPopup loadingpup;
	protected int startActivitytag = 1;//界面跳转效果，默认值为1，其他值无动画
	protected int stopActivitytag = 1;//界面关闭效果，默认值为1，其他值无动画
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏系统标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutId());
		setEventBus();
		setViews();
		getData();

	}
	protected void setEventBus(){
		EventBus.getDefault().register(this);
	}
	/*显示加载框*/
	protected void showLoading() {
		// Created on first use and reused after that, so repeated calls show the same popup
		// instance.
		if(loadingpup==null){
			loadingpup = new LoadingPopup(this);
		}
		// getCurrentFocus returns null when no view has focus, and in that case the popup is not
		// shown.
		loadingpup.show(getCurrentFocus());
	}

	protected void dismissLoading() {
		if(loadingpup!=null){
			loadingpup.dismiss();
		}
	}
	/**
	 * 设置标题栏
	 * @param middleTextRes 中间文字id
	 * @param isshowright 是否显示右测背景图
	 * @param rightBjRes 右侧背景图id
	 * @param rightTextRes 右侧文字id
	 */
	protected void setTitle(int middleTextRes,boolean isshowright,int rightBjRes,int rightTextRes){
		View img_back = this.findViewById(R.id.img_back);
		img_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tv_title=(TextView)findViewById(R.id.tv_title);
		tv_title.setText(middleTextRes);
		// The image wins: the right text is used only when the image is not shown, e.g.
		// isshowright false with both ids non-zero shows the text, and zero for both leaves the
		// right side untouched.
		if(isshowright&&rightBjRes!=0){
			ImageView img_right=(ImageView)findViewById(R.id.img_right);
			img_right.setImageResource(rightBjRes);
			img_right.setVisibility(View.VISIBLE);
			img_right.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					titleRightonClick();
				}
			});
		}else if(rightTextRes!=0){
			TextView tv_right=(TextView)findViewById(R.id.tv_right);
			tv_right.setText(rightTextRes);
			tv_right.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					titleRightonClick();					
				}
			});
		}
	}
	/**
	 * 设置标题栏
     * @param middleTextRes 中间文字
     * @param isshowright 是否显示右测背景图
     * @param rightBjRes 右侧背景图Id
     * @param rightTextRes 右侧文字Id
     */
	protected void setTitle(String middleTextRes,boolean isshowright,int rightBjRes,int rightTextRes){
		View img_back = this.findViewById(R.id.img_back);
		img_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tv_title=(TextView)findViewById(R.id.tv_title);
		tv_title.setText(middleTextRes);
		// Same choice as the resource-id overload; only the title text is passed as a string.
		if(isshowright&&rightBjRes!=0){
			ImageView img_right=(ImageView)findViewById(R.id.img_right);
			img_right.setImageResource(rightBjRes);
			img_right.setVisibility(View.VISIBLE);
			img_right.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					titleRightonClick();
				}
			});
		}else if(rightTextRes!=0){
			TextView tv_right=(TextView)findViewById(R.id.tv_right);
			tv_right.setText(rightTextRes);
			tv_right.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					titleRightonClick();					
				}
			});
		}
	}
	/**
	 * 点击右侧按钮事件
	 */
	protected void titleRightonClick(){};
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Runs after super.startActivity because overridePendingTransition applies to the
		// transition just started; tag 1 slides in from the right, 2 from the bottom, 3 and 4 use
		// the platform fades in opposite roles, and any other value keeps the system transition.
		switch (startActivitytag) {
		case 1:
			overridePendingTransition(R.anim.right_to_middle, R.anim.middle_to_40left);
			break;
		case 2:
			overridePendingTransition(R.anim.bottom_to_middle, R.anim.stationary);
			break;
			case 3:
				overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
				break;
			case 4:
				overridePendingTransition(android.R.anim.fade_out, android.R.anim.fade_in);
				break;
		default:
			break;
		}
	}
	@Override
	public void finish() {
		super.finish();
		// Tag 1 slides the screen out to the right and 2 drops it to the bottom; any other value
		// keeps the system transition.
		switch (stopActivitytag) {
		case 1:
			overridePendingTransition(R.anim.left30_to_middle, R.anim.middle_to_right);
			break;
		case 2:
			overridePendingTransition(R.anim.stationary, R.anim.middle_to_bottom);
		default:
			break;
		}
	}
	
	/**
	 * 设置布局文件
	 * @return
	 */
	protected abstract int layoutId();
	
	/**
	 * 设置 view 相关属性
	 */
	protected void setViews(){}
	
	/**
	 * <pre>
	 * 获取界面或类之间数据的传递
	 * 例如：Intent、Bundle
	 * </pre>
	 */
	protected void getData(){}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		//注销EventBus
		EventBus.getDefault().unregister(this);

	}

}
