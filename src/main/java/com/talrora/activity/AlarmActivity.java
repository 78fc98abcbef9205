/*
 * Shows the signed-in user's alarms in a paged list that can be filtered by alarm type. setViews
 * must run first, because it sets the preferences and connection that sendAlarmsRequest reads, and
 * it asks for the first page. Replies come back through the event bus to on_deal21, which fills
 * the shared list and refreshes the adapter. Scrolling to the end asks for the page after the last
 * alarm shown. The title's right button opens a popup of filter checkboxes, and its OK button
 * turns the checked types into filterstr and reloads from the first page.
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

////////////////////////////
//////所有报警
/////////////////////////////
public class AlarmActivity extends BaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener {
	
	private AlarmAdapter adapter;
	private  AlarmFilterAdapter adp;
	private XListView  lisView;
	private PopupWindow  popupWindow; 
	/**
	 * Backing list for the adapter. Only on_deal21 fills it, and onLoadMore reads the id of its
	 * last element as the paging cursor.
	 */
	private List<AlarmClass> list = new ArrayList<AlarmClass>();
	
	  String PREFS_NAME ="com.guodong.gps";
 	  SharedPreferences  sp = null;
 	 AsyncConnection  mAsyncConnection = null;
 	 /**
 	  * Comma-prefixed alarm type codes sent with every request; empty means no type filter.
 	  */
 	 private String  filterstr ="";
 	 /**
 	  * Six filter entries built in setViews. Index 0 is the show-all entry and is never given a
 	  * type.
 	  */
 	 private List<AlarmFilterClass> flist = new ArrayList<AlarmFilterClass>();
 	 JSONArray array = null;
 	 
 	    @Override
 	    protected int layoutId() { 
 	        return R.layout.activity_alarm;
 	    }
 	   
 	    @Override
 	    protected void setViews() {  
 	    	   // Both fields are read by sendAlarmsRequest, so they must be set before the first
 	    	   // request below.
 	    	   mAsyncConnection =  AsyncConnection.getDefaultInstance(this);
 	    	   sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);  
 	    	  
 	    	 setTitle(R.string.jinqibaojing,true,R.drawable.ic_more_menu_2_bar,0);
 	    	 
 			lisView = (XListView) findViewById(R.id.listview);
 			lisView.setPullRefreshEnable(false);
 			lisView.setPullLoadEnable(true);
 			lisView.setAutoLoadEnable(true);
 		 
 			lisView.setRefreshTime(null);
 			
 			 
 			adapter = new AlarmAdapter(list, this);
 			lisView.setAdapter(adapter);
 
 			lisView.setXListViewListener(new XListView.IXListViewListener() {

 				@Override
 				public void onRefresh() { 
 					list.clear(); 
 					sendAlarmsRequest(0);
 				}

 				@Override
 				public void onLoadMore() {
 		 
 				    if(list.size() > 0)
 				    {
 				       // The last alarm's id must be a numeric string or parseInt throws; for
 				       // example, a last id of "1520" requests rownum 1520.
 				       sendAlarmsRequest(Integer.parseInt(list.get(list.size()-1).getId()));	
 				    }else
 				    {
 				    	 sendAlarmsRequest(0);
 				    }
 				    
 				}
 			});

 			 
 			sendAlarmsRequest(0);
 			
 			
 			// Popup rows follow i, so the order is show-all, then type codes 1, 7, 8, 4 and 0.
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

 		 
 		 /**
 		  * Turns a numeric type code into a display name; codes 8 and 9 share one name, and any
 		  * unlisted code gives an empty string.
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
 		   * lastAlarmId is 0 for the first page, otherwise the id of the last alarm shown; it is
 		   * sent as rownum.
 		   */
 		  void   sendAlarmsRequest(int lastAlarmId)
 		 {
 		     
 			JSONObject  obj = new JSONObject();
			try {
				
				   obj.put("CmdId","00021");
				   obj.put("user_id", sp.getString("user_id", ""));		
				   // 0 asks for the first page; any other value is the id of the last alarm
				   // already shown.
				   obj.put("rownum", lastAlarmId);	
				  obj.put("filter", filterstr);	
				   // Nothing comes back from this call; the reply is delivered later to on_deal21.
				   mAsyncConnection.sendPacket(new AsyncJSONPacket(null, obj));
				   
			} catch (JSONException e) { 
				e.printStackTrace();
			}
 		}
 		 
 		 
 		    /**
 		     * Handles event-bus posts tagged 10021. When append is 0 the list is replaced,
 		     * otherwise rows are added after the existing ones.
 		     */
 		    @Subcriber(tag = "10021")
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
			 			 alarmClass.setName("名称:"+array.getJSONObject(i).get("STB_NAME").toString());
			 			 alarmClass.setAddress("地址:"+array.getJSONObject(i).get("ADDRESS").toString());
			 			 // The raw type code is turned into a name here, so the adapter only ever
			 			 // sees display text.
			 			 alarmClass.setAlarmType(getAlarmName(array.getJSONObject(i).get("ALARM_TYPE").toString()));
			 			 alarmClass.setTime(array.getJSONObject(i).get("ALARM_TIME").toString());
			 			 alarmClass.SetId(array.getJSONObject(i).get("ALARM_ID").toString());
			 			 list.add(alarmClass);
			 		 }
			 		 
			 		 lisView.onLoad();
			 		 adapter.notifyDataSetChanged();	
					
				} catch (JSONException e) { 
					e.printStackTrace();
				}
 			    
 	
 			}
 
 			@Override
 			public void titleRightonClick() {
 				 
 				 
 				// A new popup and adapter are built on each opening, but flist is kept, so
 				// checkmarks carry over between openings.
 				View  tv_right =  findViewById(R.id.tv_right); 
 				
 				View  popupWindow_view = getLayoutInflater().inflate(R.layout.pop_alarmfilter, null, false);
 				
 				ListView  lsview  = (ListView) popupWindow_view.findViewById(R.id.fileter_list);
 				
 				// The footer OK button sends its click to onClick, which applies the filter.
 				Button obbt = new Button(this);
 				obbt.setText("确定");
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
 				 
 				// Toggling show-all sets every entry, itself included, to its new state.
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
 				
 				
 				// Collects checked types; for example, checking types 7 and 8 gives ",7,8".
 				filterstr = "";
 				for(int i =0;i<flist.size();i++)
 				{
 					  if(flist.get(i).isChecked() ){
 						  filterstr += ","+ flist.get(i).getType();
 					  }
 				}
 				
 				// A checked show-all entry clears the filter, and so does nothing checked at all.
 				if(flist.get(0).isChecked())
 				{
 					filterstr = "";
 				}
 				
 				
 				sendAlarmsRequest(0);
 				
 			}
 		 
	 }
