/*
 * Shows the driver's messages in a swipe-to-refresh list. OrdersApiTask fetches the list silently
 * on open and with feedback when the user pulls to refresh. checkRefreshResult parses the reply,
 * replaces mItemList in place and notifies the adapter, which holds the same list object. Tapping
 * an item puts it into GlobalSettings.mCurrentMessage and opens ShowMessageActivity.
 */
package cn.solrelix.driverapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import cn.solrelix.driverapp.entity.MessageEntity;
import cn.solrelix.driverapp.utils.GlobalSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity extends NavActivity 
implements MessageListAdapter.OnRecyclerViewListener
	,SwipeRefreshLayout.OnRefreshListener {
	protected MessageListAdapter mOrderAdapter;
	private View no_order;
	protected SwipeRefreshLayout mSwipeRefreshWidget;
    protected RecyclerView mRecyclerView;
	/**
	 * Shared by reference with mOrderAdapter, so it must be changed in place and never reassigned.
	 */
	private List<MessageEntity> mItemList=new ArrayList<MessageEntity>();
	
	@Override
	public void initActivity(Bundle savedInstanceState){
		setContentView(R.layout.activity_message_list);
		
		no_order=findViewById(R.id.no_order);
		mSwipeRefreshWidget = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_widget);
        mSwipeRefreshWidget.setColorSchemeResources(R.color.theme_accent);

        mRecyclerView = (RecyclerView)findViewById(R.id.recyclerview_order);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, 
        		LinearLayoutManager.VERTICAL, false));
        
        initData();
        
        mOrderAdapter = new MessageListAdapter(this,mItemList);
        mOrderAdapter.setOnRecyclerViewListener(this);
        mRecyclerView.setAdapter(mOrderAdapter);
        
        mSwipeRefreshWidget.setOnRefreshListener(this);
        
        // The first load passes fromControl false, so a failure shows no dialog; the empty-state
        // view stays visible until a load succeeds.
        refreshData(false);
        checkNoOrder();
	 }
	
	 private void checkNoOrder() {
		 if(mItemList.size()==0){
			 no_order.setVisibility(View.VISIBLE);
		 }
		 else{
			 no_order.setVisibility(View.GONE);
		 }
	 }
	
	public void refreshData(boolean fromControl){
		OrdersApiTask task=new OrdersApiTask(ApiManager.getMessageListUrl());
		// Swipe-triggered refreshes set this to true, so the task stops the spinner and reports
		// network errors; the first load does neither.
		task.mFromControl=fromControl;
		task.execute();
	}
	
	protected void checkRefreshResult(String result){
		ApiResult ret = new ApiResult(result);
		// An expired session goes to login; any other failure leaves the current list untouched.
		if (ret.needLogin()) {
			gotoLogin();
		} else if (ret.isApiSuccess()){
			boolean parseFailed=false;
			// Items are parsed into a temporary list first, so a JSONException part way through
			// leaves the shown list unchanged instead of half filled.
			List<MessageEntity> tmp=new ArrayList<MessageEntity>();
			try{
				JSONArray items= ret.getContentArray();
				for(int i=0;i<items.length();i++){
					JSONObject obj=(JSONObject) items.opt(i);
					tmp.add(new MessageEntity(obj));
				}
			} catch (JSONException e) {
				parseFailed=true;
			}	
			if(!parseFailed){
				mItemList.clear();
				mItemList.addAll(tmp);
				mOrderAdapter.notifyDataSetChanged();
		        checkNoOrder();
			}
		}
	}
	
	@Override
	public void onItemClick(int position) {
		// Guards against stale positions, for example a click reported as -1 or past the end after
		// the list shrank.
		if(position>=0&&position<mItemList.size()){
			MessageEntity message=mItemList.get(position);
			// The selected message is handed to the next screen through GlobalSettings rather than
			// intent extras.
			GlobalSettings.getInstance().mCurrentMessage=message;
			Intent intent = new Intent();
			intent.setClass(this, ShowMessageActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onRefresh() {
		refreshData(true);
	}
	
	@Override
	public boolean onItemLongClick(int position) {
		return false;
	}
	

	private void initData() {
		
	}
	
	class OrdersApiTask extends HttpGetTask{
		public boolean mFromControl;
		public OrdersApiTask(String url) {
			super(url);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// The spinner runs only for user-triggered refreshes, so only those need it stopped.
			if(mFromControl)
				mSwipeRefreshWidget.setRefreshing(false);
			
			// A network error or an empty body is reported only to a user who pulled to refresh;
			// background loads fail silently.
			if(mHasError||TextUtils.isEmpty(mResult)){
				if(mFromControl)
					showNetErrorDialog();
			}
			else
				checkRefreshResult(mResult);
		}
	}
}
