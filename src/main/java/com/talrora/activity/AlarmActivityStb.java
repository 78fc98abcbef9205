/*
 * Shows the alarms of one vehicle, whose id and name come from the launching intent, in a paged
 * list with pull-to-refresh and an alarm-type filter. setViews reads the intent and sets up the
 * connection and preferences before the first request. Requests carry stb_id instead of a user id,
 * and replies tagged 10029 arrive through the event bus at on_deal21. The filter popup, checkbox
 * toggling and filter string work through the shared fields flist and filterstr in the same way as
 * in the all-alarms screen.
 */
package com.talrora.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.meldavex.mobile.asyncsocket.AsyncConnection;
import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.bradalia.R;
import com.talrora.adapter.AlarmAdapter;
import com.talrora.adapter.AlarmFilterAdapter;
import com.talrora.autoviews.xlistview.XListView;
import com.talrora.base.BaseActivity;
import com.talrora.gsonclass.AlarmClass;
import com.talrora.gsonclass.AlarmFilterClass;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.Subcriber;

/////////////
/////某车的所有报警
////////////////////
public class AlarmActivityStb extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
     
	
	
	private AlarmAdapter adapter;
	private  AlarmFilterAdapter adp;
	private XListView  lisView;
	private PopupWindow  popupWindow; 
	/**
	 * Filled only by on_deal21; its last element's id is the cursor for the next page.
	 */
	private List<AlarmClass> list = new ArrayList<AlarmClass>();
 	 
	/**
	 * Comma-prefixed type codes chosen in the popup, or empty for no filter.
	 */
	private  String  filterstr = ""; 
	
 	  String PREFS_NAME ="com.guodong.gps";
 	  SharedPreferences  sp = null;
 	 AsyncConnection  mAsyncConnection = null;
 	JSONArray array = null;
 	
 	/**
 	 * Vehicle id from the intent, sent in every request; it must be read before the first
 	 * sendAlarmsRequest call.
 	 */
 	private String   stb_id = "";
 	
 	
 	private List<AlarmFilterClass> flist = new ArrayList<AlarmFilterClass>();
 	 
	    @Override
	    protected int layoutId() { 
	        return R.layout.activity_alarm;
	    }
	    
	    @Override
	    protected void setViews() {  
	    	
	        stb_id =  this.getIntent().getStringExtra("stb_id");
  	    	   mAsyncConnection =  AsyncConnection.getDefaultInstance(this);
  	    	   sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);  
  	    	  
  	    	 // String concatenation turns a missing stb_name extra into the text "null" in the
  	    	 // title instead of throwing.
  	    	 setTitle(""+getIntent().getStringExtra("stb_name"),true,R.drawable.ic_more_menu_2_bar,0);
  	    	 
  			lisView = (XListView) findViewById(R.id.listview);
  			// Pull-to-refresh is on here, so onRefresh below is reachable by pulling down.
  			lisView.setPullRefreshEnable(true);
  			lisView.setPullLoadEnable(true);
  			lisView.setAutoLoadEnable(true);
  		 
  			lisView.setRefreshTime(null);
  			
  			 
  			adapter = new AlarmAdapter(list, this);
  			lisView.setAdapter(adapter);
  
  			lisView.setXListViewListener(new XListView.IXListViewListener() {

  				@Override
  				public void onRefresh() { 
  					list.clear(); 
  					// Notifying right after clearing shows the empty list at once, before the
  					// first page comes back.
  					adapter.notifyDataSetChanged();
  					sendAlarmsRequest(0);
  				}

  				@Override
  				public void onLoadMore() {
  		 
  				    if(list.size() > 0)
  				    {
  				       // The id must parse as an int; for example, "88" makes the next request ask
  				       // for rows after 88.
  				       sendAlarmsRequest(Integer.parseInt(list.get(list.size()-1).getId()));	
  				    }else
  				    {
  				    	 sendAlarmsRequest(0);
  				    }
  				    
  				}
  			});

  			 
  			sendAlarmsRequest(0);
  			
  			
  			// Row i in the popup is flist index i. Index 0 is show-all and has no type, and the
  			// others map to codes 1, 7, 8, 4 and 0.
  			for(int i = 0;i<6;i++)
 			{ 
 				AlarmFilterClass cls = new AlarmFilterClass();
 				cls.setId(0);
 				if(i == 0 )
 				{
 					cls.setName("全部显示"); 
 				}else if(i == 4)
 				{
 					cls.setName("超速报警"); 
 					cls.setType(4); 
 				}else if(i ==2)
 				{
 					cls.setName("震动报警"); 
 					cls.setType(7); 
 				}else if(i ==3)
 				{
 					cls.setName("围栏报警"); 
 					cls.setType(8); 
 				}else if(i ==1)
 				{
 					cls.setName("电压报警"); 
 					cls.setType(1); 
 				}else if(i ==5)
 				{
 					cls.setName("断电报警"); 
 					cls.setType(0); 
 				} 
 				cls.setChecked(false);
 				flist.add(cls);
 			} 			
  			
 	}
 	  
	    
	    
	    void   sendAlarmsRequest(int lastAlarmId)
	 		 {
	 		     
	 			JSONObject  obj = new JSONObject();
				try {
					
					   // Asks for one vehicle's alarms, keyed by stb_id, with rownum as the paging
					   // cursor and filterstr as the type filter.
					   obj.put("CmdId","00029");
					   obj.put("stb_id", stb_id); 		
					   obj.put("rownum", lastAlarmId);	
					   obj.put("filter", filterstr);	
					   mAsyncConnection.sendPacket(new AsyncJSONPacket(null, obj));
  			          
					   
				} catch (JSONException e) { 
					e.printStackTrace();
				}
	 		}
	    
	    /**
	     * Codes outside the listed ones map to an empty name, and codes 8 and 9 give the same
	     * name.
	     */
	    String getAlarmName(String type)
	 		 {
	 			 String alarmName ="";
	 			if(type.equals("0"))
	 			{
	 				alarmName = "断电报警";
	 		    }else if(type.equals("4"))
	 		    {
	 		    	alarmName = "超速报警";
	 		    }else if(type.equals("2"))
	 		    {
	 		    	alarmName = "SOS报警";
	 		    }else if(type.equals("3"))
	 		    {
	 		    	alarmName = "防盗报警";
	 		    }else if(type.equals("1"))
	 		    {
	 		    	alarmName = "电压报警";
	 		    }
	 		   else if(type.equals("7"))
			    {
	 		    	alarmName = "震动报警";
			    }
	 				else if(type.equals("8"))
	 		    {
	 		    	alarmName = "电子围栏报警";
	 		    }
	 		    else if(type.equals("9"))
			    {
	 		    	alarmName = "电子围栏报警";
			    }
	 			return alarmName; 
	 		 }
	 		
	 		
	 	
	    
	    /**
	     * Receives event-bus posts tagged 10029. If append is 0 the current rows are dropped,
	     * otherwise the page is added after them.
	     */
	    @Subcriber(tag = "10029")
	 	private void  on_deal21(JSONObject  obj)
	 	{
	 		 
	    	try {
				if(obj.getInt("append")  == 0)
				 {
					 list.clear();
				 } 
	 		    		
	 		    		
               array =  obj.getJSONArray("list");
				
				
		 		 for(int i = 0; i < array.length() ; i++)
		 		 {  
		 			 AlarmClass alarmClass = new AlarmClass();
		 			 // Name and address get fixed label prefixes here, while time and id are
		 			 // stored as received.
		 			 alarmClass.setName("名称:"+array.getJSONObject(i).get("STB_NAME").toString());
		 			 alarmClass.setAddress("地址:"+array.getJSONObject(i).get("ADDRESS").toString());
		 			 alarmClass.setAlarmType(getAlarmName(array.getJSONObject(i).get("ALARM_TYPE").toString()));
		 			 alarmClass.setTime(array.getJSONObject(i).get("ALARM_TIME").toString());
		 			 alarmClass.SetId(array.getJSONObject(i).get("ALARM_ID").toString());
		 			 list.add(alarmClass);
		 		 }
		 		 
		 		 // Runs after every reply, so the list's load or refresh indicator ends whether or
		 		 // not any rows came back.
		 		 lisView.onLoad();
		 		 adapter.notifyDataSetChanged();	
				
			} catch (JSONException e) { 
				e.printStackTrace();
			}
	 	    
	
	 	}
	
	    
	    
	    
	    

		@Override
		public void titleRightonClick() {
			View  tv_right =  findViewById(R.id.tv_right); 
			
			View  popupWindow_view = getLayoutInflater().inflate(R.layout.pop_alarmfilter, null, false);
			
			ListView  lsview  = (ListView) popupWindow_view.findViewById(R.id.fileter_list);
			
			Button obbt = new Button(this);
			obbt.setText("确定");
			// The OK button is a footer, not an flist row, and its click goes to onClick.
			lsview.addFooterView(obbt);
			obbt.setOnClickListener(this);
			
			lsview.setOnItemClickListener(this);
			adp = new AlarmFilterAdapter(flist, this); 		
			lsview.setAdapter(adp);
			
			popupWindow = new PopupWindow(popupWindow_view, (int)getResources().getDimension(R.dimen.s300), (int)getResources().getDimension(R.dimen.s90)*8, true);
	 
			popupWindow.showAsDropDown(tv_right, 0, 18);

			
			
			
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			AlarmFilterClass cls = flist.get(position); 
			cls.setChecked(!cls.isChecked());
			 
			// The show-all row sets every entry to its own new state; the other rows toggle only
			// themselves.
			if(position == 0)
			{
				for(int i =0;i<flist.size();i++)
				{
					flist.get(i).setChecked(cls.isChecked());
				}
			}
			
			adp.notifyDataSetChanged();	
			
		}

		@Override
		public void onClick(View v) {
			       popupWindow.dismiss();
				
				
				filterstr = "";
				for(int i =0;i<flist.size();i++)
				{
					  if(flist.get(i).isChecked() ){
						  // For example, checking types 1 and 0 gives ",1,0".
						  filterstr += ","+ flist.get(i).getType();
					  }
				}
				
				// A checked show-all entry overrides the other checks and sends no filter.
				if(flist.get(0).isChecked())
				{
					filterstr = "";
				}
				
				
				// Restarts from the first page so the filtered results are fetched from the start.
				sendAlarmsRequest(0);
			
		}
	 
	 
}
