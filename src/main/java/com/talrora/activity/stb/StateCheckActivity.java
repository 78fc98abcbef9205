/*
 * Queries the status of the device whose id comes in the intent and shows the result after a
 * five-second star animation. layoutId reads the intent extras and the connection, and setViews
 * relies on stb_name and stb_id already being set by it. setViews starts a background timer that
 * posts its tick count on the EventBus tag "checkstbstate" once a second, then sends the query.
 * checkstbstate lights one star per tick, and on_deal10051 stores the reply that arrives on tag
 * "10051". Whichever of tick 5 or the reply comes last triggers setData, which marks each failed
 * flag and re-lights one star per passed flag.
 */
package com.talrora.activity.stb;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.bradalia.R;
import com.talrora.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

/**
 * 设备状体检测界面
 */
public class StateCheckActivity extends BaseActivity {


	private Animation frashanimation = null;	//旋转动画

	private ImageView radarView=null;	//检查界面的雷达扫描面图

	private AsyncConnection mAsyncConnection=null;

	private Thread checkThread=null;
	/**
	 * Incremented on the timer thread and read in on_deal10051; it runs from 0 up to 6.
	 */
	private int CheckTimes=0;	//检查次数,总共检查五次

	private ImageView starImage1=null;
	private ImageView starImage2=null;
	private ImageView starImage3=null;
	private ImageView starImage4=null;
	private ImageView starImage5=null;


	private String stb_id="";	//当前操作的分配机id
	private String stb_name = "";

	/**
	 * Written by on_deal10051 and read by setData at tick 5; a reply arriving once CheckTimes has
	 * reached 5 (in the last second or later) is also shown on arrival.
	 */
	private JSONObject errorobj=null;

	private ImageView errorView1=null;//故障1
	private ImageView errorView2=null;//故障2
	private ImageView errorView3=null;//故障3
	private ImageView errorView4=null;//故障4
	private ImageView errorView5=null;//故障5
	private TextView stateView=null;

	/**
	 * 定义布局id
	 * @return
     */
	@Override
	protected int layoutId() {
		mAsyncConnection= AsyncConnection.getDefaultInstance(this);
		// The empty-string concatenation turns a missing extra into the text "null" rather than a
		// null reference.
		stb_id=""+getIntent().getStringExtra("stb_id");
		stb_name = ""+getIntent().getStringExtra("stb_name");
		return R.layout.activity_stb_check;
	}

	/**
	 * 布局的逻揖
	 */
	@Override
	protected void setViews() {
		setTitle(stb_name, false, 0, 0);
		starImage1=(ImageView) findViewById(R.id.imageView23);
		starImage2=(ImageView) findViewById(R.id.imageView24);
		starImage3=(ImageView) findViewById(R.id.imageView25);
		starImage4=(ImageView) findViewById(R.id.imageView26);
		starImage5=(ImageView) findViewById(R.id.imageView27);
		errorView1=(ImageView) findViewById(R.id.errorView1);
		errorView2=(ImageView) findViewById(R.id.errorView2);
		errorView3=(ImageView) findViewById(R.id.errorView3);
		errorView4=(ImageView) findViewById(R.id.errorView4);
		errorView5=(ImageView) findViewById(R.id.errorView5);
		stateView=(TextView) findViewById(R.id.textView13);
		radarView=(ImageView) findViewById(R.id.imageView28);
		frashanimation=AnimationUtils.loadAnimation(this,R.anim.frashrotation); 	//加载动画特效对象
		LinearInterpolator lin = new LinearInterpolator(); 			//设置插值器
		frashanimation.setInterpolator(lin);

	    frashanimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		checkThread =new Thread(new Runnable() {

			@Override
			public void run() {
				// Posts ticks 1 through 6, and tick 6 matches no branch in checkstbstate.
				// CheckTimes is incremented before the sleep, so it already reads 5 during the
				// second before tick 5 is posted. An interrupt skips that tick's post, but the
				// loop keeps going.
				while(CheckTimes<6){
					try {
						CheckTimes++;
						Thread.sleep(1000);
						EventBus.getDefault().post(""+CheckTimes, "checkstbstate");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
	    // Reset before start so the thread counts from zero.
	    CheckTimes=0;
		checkThread.start();
		radarView.startAnimation(frashanimation); //开始动画
		// Sent after the timer starts; the result shows at the fifth tick, or when the reply
		// arrives if that is later.
		reQuestDatas();
	}

	public void reQuestDatas(){
		// 查询设备状态
    	JSONObject  jsonobj=new JSONObject();
    	try {
    		jsonobj.put("stb_id", stb_id);
    		// CmdId 00051 selects the status query, and the reply is delivered on the EventBus tag
    		// "10051".
    		jsonobj.put("CmdId", "00051");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mAsyncConnection.sendPacket(new AsyncJSONPacket(null, jsonobj));
	}



    /**
     * 每秒点亮一颗星，第五次时显示检测结果
     */
	@Subcriber(tag="checkstbstate")
	private void checkstbstate(String index){
		// index is the decimal tick count posted by the timer thread, for example "3" lights the
		// third star.
		int times=Integer.parseInt(index);
		if(times==1){
			starImage1.setImageResource(R.drawable.star);
		}else if(times==2){
			starImage2.setImageResource(R.drawable.star);
		}else if(times==3){
			starImage3.setImageResource(R.drawable.star);
		}else if(times==4){
			starImage4.setImageResource(R.drawable.star);
		}else if(times==5){
			starImage5.setImageResource(R.drawable.star);
			// Results are evaluated on the fifth star; if no reply has arrived by then, errorobj
			// is null and nothing changes until it does.
			setData();
		}
	}

	/**
	 * 服务器推送设备状态信息
	 */
	@Subcriber(tag="10051")
	private void on_deal10051(JSONObject object){
		errorobj=object;
		if(CheckTimes>=5)setData();
	}

	void setData(){
		int okNum=0;
		try {
			if (errorobj != null) {
				// All five getString calls run before any view changes. If any key is missing, the
				// JSONException skips the whole update and the screen stays as it was.
				String hold_error=""+this.errorobj.getString("hold_error");	//绿色表示正常，红色表示异常
				String break_error=""+this.errorobj.getString("break_error");//绿色表示正常，红色表示异常
				String machinery_error=""+this.errorobj.getString("machinery_error");
				String lesspress_error=""+this.errorobj.getString("lesspress_error");
				String ctl_error=""+this.errorobj.getString("ctl_error");
				stateView.setText("检测完毕");//检查完毕
				// A flag passes only when it is exactly "0"; any other value, for example "1",
				// makes its error view visible.
				if(hold_error.equals("0")){
					okNum++;
				}else{
					errorView1.setVisibility(View.VISIBLE);
				}
				if(break_error.equals("0")){
					okNum++;
				}else{
					errorView2.setVisibility(View.VISIBLE);
				}
				if(machinery_error.equals("0")){
					okNum++;
				}else{
					errorView3.setVisibility(View.VISIBLE);
				}
				if(lesspress_error.equals("0")){
					okNum++;
				}else{
					errorView4.setVisibility(View.VISIBLE);
				}
				if(ctl_error.equals("0")){
					okNum++;
				}else{
					errorView5.setVisibility(View.VISIBLE);
				}

				// All stars are greyed first, then the first okNum are lit from the left. For
				// example, flags 0,1,0,0,1 give okNum 3, which lights stars 1 to 3, and okNum 0
				// leaves all five grey.
				starImage1.setImageResource(R.drawable.startgray);
				starImage2.setImageResource(R.drawable.startgray);
				starImage3.setImageResource(R.drawable.startgray);
				starImage4.setImageResource(R.drawable.startgray);
				starImage5.setImageResource(R.drawable.startgray);

				if(okNum==1){
					starImage1.setImageResource(R.drawable.star);
				}else if(okNum==2){
					starImage1.setImageResource(R.drawable.star);
					starImage2.setImageResource(R.drawable.star);
				}else if(okNum==3){
					starImage1.setImageResource(R.drawable.star);
					starImage2.setImageResource(R.drawable.star);
					starImage3.setImageResource(R.drawable.star);
				}else if(okNum==4){
					starImage1.setImageResource(R.drawable.star);
					starImage2.setImageResource(R.drawable.star);
					starImage3.setImageResource(R.drawable.star);
					starImage4.setImageResource(R.drawable.star);
				}else if(okNum==5){
					starImage1.setImageResource(R.drawable.star);
					starImage2.setImageResource(R.drawable.star);
					starImage3.setImageResource(R.drawable.star);
					starImage4.setImageResource(R.drawable.star);
					starImage5.setImageResource(R.drawable.star);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
