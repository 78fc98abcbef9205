/*
 * Shows the live state of one vehicle unit identified by stb_id and sends it remote commands over
 * a shared AsyncConnection. A background thread posts the "frashstatestb" event every 10 seconds,
 * and its subscriber sends a CmdId 00048 request. The "10048" reply fills the speed, mileage,
 * signal, battery and fault views, then setStbState applies the engine, guard and error flags.
 * Tapping a command icon sends CmdId 00050 with a type code kept in sendTag and shows a loading
 * dialog. The "10050" reply starts a short poll, and setStbState closes the dialog once the
 * reported state matches sendTag; setStop ends both loops and unregisters from EventBus.
 */
package com.talrora.activity.stb.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.guodong.loadingprogress.LoadingDialog;
import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.bradalia.R;
import com.talrora.activity.stb.MainStbActivity;
import com.talrora.activity.stb.StateCheckActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class CarStateFragment extends Fragment  implements View.OnClickListener{
	private AsyncConnection mAsyncConnection=null;
	 private TextView todayMileageView=null;
	 private TextView allMileageView=null;
	 private TextView siteNumView=null;
	 private TextView speedTextView=null;
	 private ImageView gsmView=null;
	 private String stb_id=null;
	 private String user_id=null;
	 private Thread myThread=null;
	 private Thread checkThread=null;
	 View view=null;
	 /**
	  * Both flags are written by UI code and read by worker threads. isRun ends the 10-second
	  * refresh loop and isCheckRun ends the poll that follows a command.
	  */
	 private volatile Boolean isRun=true;
	 private volatile Boolean isCheckRun=true;
	 private ImageView e485ErrorView=null;
	 private ArcsView speedview;
	 private GridLayout cmdLayout;
	 private LinearLayout leftlayout,rightlayout;
	 private ImageView breakView;
	 private ImageView enginView;
	 private ImageView handbarView;
	 private ImageView ecuView;
	 private ImageView startGuardView,stopGuardView;
	 private ImageView enginstate;
	 private TextView gearView;
	 private ImageView checkView,stopView,lockView,findView,resumeView,unlockView,lowpresserror;
	 private TextView startLabel;
	 private String stb_name="";
	 private LoadingDialog dialog;
	 /**
	  * Type code of the last command sent from onClick, or empty when no command awaits
	  * confirmation; setStbState clears it once the reported state matches.
	  */
	 private String sendTag="";
	 /**
	  * Counts the poll rounds of checkThread and is reset to 0 on each 10050 reply.
	  */
	 private volatile int checkTimes=0;
	public CarStateFragment() {
		// Built here but only started in onCreateView. The flag is tested before each 10-second
		// sleep, so after setStop the loop can still post once more before it ends.
		myThread=new Thread(new Runnable() {
			@Override
			public void run() {
				while(isRun){
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					EventBus.getDefault().post("frashstatestb", "frashstatestb");
				}
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Registered before the first request is sent so that the 10048 reply finds its
		// subscriber.
		EventBus.getDefault().register(this);
		mAsyncConnection=AsyncConnection.getDefaultInstance(getActivity().getApplicationContext());
		view = inflater.inflate(R.layout.fragment_carstate,container, false);
		Bundle bundle=getArguments();
		// With no arguments set, bundle is null and this line throws NullPointerException.
		user_id=bundle.getString("user_id");
		stb_name=bundle.getString("stb_name");
		speedview = (ArcsView)view.findViewById(R.id.speedView);
		  siteNumView=(TextView)view.findViewById(R.id.textView8);
		  todayMileageView=(TextView)view.findViewById(R.id.textView6);
		  allMileageView=(TextView)view.findViewById(R.id.textView7);
		  gsmView=(ImageView)view.findViewById(R.id.imageView3);
		  // The host activity must be a MainStbActivity. stb_id is read before requestData because
		  // the packet carries it.
		  stb_id=((MainStbActivity)getActivity()).stb_id;
		  speedTextView=(TextView)view.findViewById(R.id.textView4);
		  requestData();
		  // A Thread can be started only once, so this relies on onCreateView running once per
		  // fragment instance.
		  myThread.start();
		  leftlayout=(LinearLayout)view.findViewById(R.id.leftlayout);
		  rightlayout=(LinearLayout)view.findViewById(R.id.rightlayout);
		  cmdLayout=(GridLayout)view.findViewById(R.id.gridlayout);
		  breakView=(ImageView)view.findViewById(R.id.imageView8);
		  enginView=(ImageView)view.findViewById(R.id.imageView9);
		  handbarView=(ImageView)view.findViewById(R.id.imageView10);
		  ecuView=(ImageView)view.findViewById(R.id.imageView11);
		  e485ErrorView=(ImageView)view.findViewById(R.id.imageView485);
		  startGuardView=(ImageView)view.findViewById(R.id.imageView12);
		  stopGuardView=(ImageView)view.findViewById(R.id.imageView13);
		  enginstate=(ImageView)view.findViewById(R.id.imageView14);
		  gearView=(TextView)view.findViewById(R.id.textView9);
		  checkView=(ImageView)view.findViewById(R.id.imageView15);
		  stopView=(ImageView)view.findViewById(R.id.imageView16);
		  lockView=(ImageView)view.findViewById(R.id.imageView17);
		  findView=(ImageView)view.findViewById(R.id.imageView25);
		  resumeView=(ImageView)view.findViewById(R.id.imageView26);
		  unlockView=(ImageView)view.findViewById(R.id.imageView27);
		  lowpresserror=(ImageView)view.findViewById(R.id.imageView5);
		  startLabel=(TextView)view.findViewById(R.id.textView11);
		  checkView.setOnClickListener(this);
		  stopView.setOnClickListener(this);
		  lockView.setOnClickListener(this);
		  findView.setOnClickListener(this);
		  resumeView.setOnClickListener(this);
		  unlockView.setOnClickListener(this);
		  dialog=new LoadingDialog(getActivity(), R.layout.view_tips_loading2);
		  // Back can close the dialog but a touch outside cannot; otherwise it stays until
		  // setStbState sees the expected state.
		  dialog.setCancelable(true);
		  dialog.setCanceledOnTouchOutside(false);
		return view;
	}
	/**
	 * Clears both flags without interrupting sleeping threads, and unregisters so no further 10048
	 * or 10050 replies reach this fragment.
	 */
	public void setStop(){
		isRun=false;
		isCheckRun=false;
		EventBus.getDefault().unregister(this);
	}
	/**
	 * Each block compares a reported flag with sendTag; a command counts as confirmed when the
	 * state it should cause appears. For example, sendTag "16" is confirmed by stb_engin "0",
	 * which then stops the poll and closes the dialog.
	 */
	void setStbState(JSONObject obj){
		try {
			// Any value other than "0" is treated as engine running.
			if(obj.getString("stb_engin").equals("0")){
				startLabel.setText("一键启动");
				stopView.setImageResource(R.drawable.start);
				startGuardView.setImageResource(R.drawable.ic_startguard1);
				enginstate.setImageResource(R.drawable.ic_key);
				if(sendTag.equals("16")){
					isCheckRun=false;
					dialog.dismiss();
					sendTag="";
				}
			}
			else{
				startLabel.setText("一键停止");
				stopView.setImageResource(R.drawable.onekeystart);
				startGuardView.setImageResource(R.drawable.ic_startguard);
				enginstate.setImageResource(R.drawable.ic_key1);
				if(sendTag.equals("11")){
					isCheckRun=false;
					dialog.dismiss();
					sendTag="";
				}
			}
			// Runs after the engine block, so startGuardView's final image is set by guard_state,
			// not stb_engin.
			if(obj.getString("guard_state").equals("0")){
				lockView.setImageResource(R.drawable.ic_startguard);
				lockView.setEnabled(false);
				startGuardView.setImageResource(R.drawable.ic_startguard1);
				stopGuardView.setImageResource(R.drawable.ic_stopguard);
				unlockView.setEnabled(true);
				unlockView.setImageResource(R.drawable.ic_stopguard1);
				// The lock command "12" is confirmed when guard_state is "0".
				if(sendTag.equals("12")){
					isCheckRun=false;
					dialog.dismiss();
					sendTag="";
				}
			}
			else{
				lockView.setImageResource(R.drawable.ic_startguard1);
				lockView.setEnabled(true);
				startGuardView.setImageResource(R.drawable.ic_startguard);
				stopGuardView.setImageResource(R.drawable.ic_stopguard1);
				unlockView.setEnabled(false);
				unlockView.setImageResource(R.drawable.ic_stopguard);
				if(sendTag.equals("15")){
					isCheckRun=false;
					dialog.dismiss();
					sendTag="";
				}
			}
			gearView.setText("档 "+obj.getString("stb_gear"));
			if(obj.getString("break_error").equals("1")){
				breakView.setImageResource(R.drawable.ic_break1);
			}
			else{
				breakView.setImageResource(R.drawable.ic_break);
			}
			if(obj.getString("machinery_error").equals("1")){
				enginView.setImageResource(R.drawable.ic_engin1);
				resumeView.setEnabled(true);
				resumeView.setImageResource(R.drawable.resume);
			}
			else{
				enginView.setImageResource(R.drawable.ic_engin);
				resumeView.setEnabled(false);
				resumeView.setImageResource(R.drawable.resume1);
			}
			if(obj.getString("hold_error").equals("1")){
				handbarView.setImageResource(R.drawable.ic_shaba1);
			}
			else{
				handbarView.setImageResource(R.drawable.ic_shaba);
			}
			if(obj.getString("ctl_error").equals("1")){
				ecuView.setImageResource(R.drawable.ic_ecu1);
			}
			else{
				ecuView.setImageResource(R.drawable.ic_ecu);
				// The resume command "14" is confirmed when ctl_error is anything but "1".
				if(sendTag.equals("14")){
					isCheckRun=false;
					dialog.dismiss();
					sendTag="";
				}
			}
			//findView
			if(sendTag.equals("13")){
				isCheckRun=false;
				dialog.dismiss();
				sendTag="";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Subcriber(tag = "frashstatestb")   
    private void frashstate(String arg){
		requestData();
	}
	private void requestData(){
		JSONObject jsonobj=new JSONObject();
		try {
			jsonobj.put("stb_id", stb_id);
			jsonobj.put("CmdId", "00048");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns without waiting; the reply arrives later as the "10048" event.
		mAsyncConnection.sendPacket(new AsyncJSONPacket(null, jsonobj));
	}
	@Subcriber(tag="10048")
	private void on_deal10048(JSONObject obj){
		try {
			// Integer.parseInt throws NumberFormatException, which the JSONException catch below
			// does not handle.
			int speed=Integer.parseInt(obj.getString("speed"));
			speedview.setSpeed(speed);
			speedTextView.setText(speed+"");
			String mileageStr=obj.getString("mileage");
			 String premileage=obj.getString("premileage");
			String sitenum=obj.getString("sitenum");
			int gsmnum=Integer.parseInt(obj.getString("gsmnum"));
			   // Integer division by 1000 drops the remainder: mileage 125400 and premileage
			   // 120000 give 5400/1000 = 5.
			   todayMileageView.setText("今日里程\n" +(Integer.parseInt(mileageStr)-Integer.parseInt(premileage) )/1000+"km");
			   allMileageView.setText("总 里 程\n"+Integer.parseInt(mileageStr)/1000+"km");
			   // Buckets the value for the icons: 0 to 5 give 0, 20 gives 3, and 30 or more give 5
			   // or more, which all fall to the last icon.
			   gsmnum/=6;
		       if(gsmnum==0){
		    	   gsmView.setImageResource(R.drawable.vip2_tixing_0);
		       }
		       else if(gsmnum==1){
		    	   gsmView.setImageResource(R.drawable.vip2_tixing_1);
		       }
		       else if(gsmnum==2){
		    	   gsmView.setImageResource(R.drawable.vip2_tixing_2);
		       }
		       else if(gsmnum==3){
		    	   gsmView.setImageResource(R.drawable.vip2_tixing_3);
		       }
		       else if(gsmnum==4){
		    	   gsmView.setImageResource(R.drawable.vip2_tixing_4);
		       }
		       else{
		    	   gsmView.setImageResource(R.drawable.vip2_tixing_5);
		       }
		       siteNumView.setText(sitenum);
		       // Only stb_type "7" shows the command grid and the side panels.
		       if(obj.getString("stb_type").equals("7")){
		    	   setLayOutVisiable(true);
		       }
		       else{
		    	   setLayOutVisiable(false);
		       }
		       if(obj.getString("stb485_error").equals("1")){
		    	   e485ErrorView.setImageResource(R.drawable.e485error1);
		       }
		       else{
		    	   e485ErrorView.setImageResource(R.drawable.e485error);
		       }
		       int charge=Integer.parseInt(obj.getString("battary_per"));
		       // For example, 20 gives charge1, 45 gives charge3, and anything above 80 gives
		       // charge5.
		       if(charge<=20){
		    	   lowpresserror.setImageResource(R.drawable.charge1);
		       }
		       else if(charge>20&&charge<=40){
		    	   lowpresserror.setImageResource(R.drawable.charge2);
		       }
		       else if(charge>40&&charge<=60){
		    	   lowpresserror.setImageResource(R.drawable.charge3);
		       }
		       else if(charge>60&&charge<=80){
		    	   lowpresserror.setImageResource(R.drawable.charge4);
		       }
		       else{
		    	   lowpresserror.setImageResource(R.drawable.charge5); 
		       }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Placed after the catch, so the engine and guard state is still applied when a field
		// above throws JSONException.
		setStbState(obj);
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * INVISIBLE hides the panels but keeps their space in the layout.
	 */
	void setLayOutVisiable(Boolean tag){
		if(tag){
			cmdLayout.setVisibility(LinearLayout.VISIBLE);
			leftlayout.setVisibility(LinearLayout.VISIBLE);
			rightlayout.setVisibility(LinearLayout.VISIBLE);
		}
		else{
			cmdLayout.setVisibility(LinearLayout.INVISIBLE);
			leftlayout.setVisibility(LinearLayout.INVISIBLE);
			rightlayout.setVisibility(LinearLayout.INVISIBLE);
		}
	}
	@Override
	public void onClick(View view) {
		String type="0";
		if(view.getId()==R.id.imageView16){
			// The label text set by setStbState decides the command: "11" when it shows the start
			// text, "16" otherwise.
			if(startLabel.getText().toString().equals("一键启动")){
				type="11";
			}
			else{
				type="16";
			}
		}
		else if(view.getId()==R.id.imageView15){
        Intent newIntent=new Intent(getActivity(),StateCheckActivity.class);
        newIntent.putExtra("stb_id", stb_id);
        newIntent.putExtra("stb_name", stb_name);
        startActivity( newIntent);
        // The state check opens another screen and sends no command, so sendTag and the dialog are
        // left untouched.
        return;
		}
		else if(view.getId()==R.id.imageView17){
			type="12";
		}
		else if(view.getId()==R.id.imageView25){
			type="13";
		}
		else if(view.getId()==R.id.imageView26){
			type="14";
		}
		else if(view.getId()==R.id.imageView27){
			type="15";
		}
		// Stored before sending so that setStbState can match the following state replies against
		// it.
		sendTag=type;
		JSONObject jsonobj=new JSONObject();
		try {
			jsonobj.put("stb_id", stb_id);
			jsonobj.put("CmdId", "00050");
			jsonobj.put("type", type);
			jsonobj.put("user_id", user_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mAsyncConnection.sendPacket(new AsyncJSONPacket(null, jsonobj));
		dialog.show();
	}
	 @Subcriber(tag="10050")
	 private void onDeal10050(JSONObject obj){
		 // Each 10050 reply builds and starts a fresh thread.
		 checkThread=new Thread(new Runnable() {
				@Override
				public void run() {
					while(isCheckRun){
						checkTimes++;
						try {
							Thread.sleep(1300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						EventBus.getDefault().post("frashstatestb", "frashstatestb");
						// checkTimes grows before this test, so the loop posts 7 refreshes about
						// 1.3 s apart, roughly 9 s in all, unless setStbState clears isCheckRun
						// first.
						if(checkTimes>6){
						  isCheckRun=false;	
						}
					}
				}
			});
		 // Reset before start so the new thread begins at zero. Setting the flag here also revives
		 // polling that an earlier confirmation stopped.
		 isCheckRun=true;
		 checkTimes=0;
		 checkThread.start();
	 }
}
