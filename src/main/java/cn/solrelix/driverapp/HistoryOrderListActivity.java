/*
 * Lists the driver's past orders in a pull-to-refresh RecyclerView backed by mItemList.
 * initActivity builds the views and a HistoryOrderAdapter over that list, then starts a silent
 * load with refreshData(false); a swipe calls refreshData(true) instead. OrdersApiTask fetches the
 * history URL and passes the body to checkRefreshResult, which parses it into Order objects and
 * replaces the list contents. Tapping a row stores that order in GlobalSettings.mCurrentOrder and
 * opens HistoryOrderActivity.
 */
package cn.solrelix.driverapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryOrderListActivity extends NavActivity   implements OrderAdapter.OnRecyclerViewListener,SwipeRefreshLayout.OnRefreshListener
{
	protected RecyclerView mRecyclerView;
    protected SwipeRefreshLayout mSwipeRefreshWidget;

    private View no_order;

    protected OrderAdapter mOrderAdapter;


	/**
	 * Created once and never reassigned; the adapter is built over this object, so refreshes clear
	 * and refill it in place.
	 */
	private List<Order> mItemList = new ArrayList<Order>();

	@Override
	public void initActivity(Bundle savedInstanceState) 
	{
        setContentView(R.layout.activity_history);

        no_order = findViewById(R.id.no_order);


        
        mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);          
        mSwipeRefreshWidget.setColorSchemeResources(R.color.theme_accent);
      	
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_order);
        mRecyclerView.setHasFixedSize(true);
      //线性布局
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
      //初始化数据
        
        initData();
      //初始化适配器
        mOrderAdapter = new HistoryOrderAdapter(this,mItemList);
		//设置item点击
        mOrderAdapter.setOnRecyclerViewListener(this);
        
     

		//设置适配器
        mRecyclerView.setAdapter(mOrderAdapter);

		//设置刷新监听
        mSwipeRefreshWidget.setOnRefreshListener(this);

		//刷新数据
        refreshData(false);

  //然后检查是否为空
        checkNoOrder();


	}

	private void checkNoOrder() 
	{
		
		
	}


	private void initData() 
	{
		
	}

	/**
	 * fromControl is true only for a swipe; it decides whether the spinner is stopped and whether
	 * a network error dialog appears, so the startup load with false fails without any message.
	 */
	public void refreshData(boolean fromControl)
    {
        String url = ApiManager.getHistoryOrdersUrl();
        OrdersApiTask task = new OrdersApiTask(url);
        // Set before execute so that onPostExecute reads the value meant for this request.
        task.mFromControl = fromControl; 
        task.execute();
    }
	
	class OrdersApiTask extends HttpGetTask
	{
		 public OrdersApiTask(String url) 
		 {
	            super(url);
         }
		 
		 public boolean mFromControl;

	        @Override
	        protected void onPreExecute() 
	        {
	        }

	@Override
    protected void onPostExecute(final Void param) 
    {
            if (mFromControl) 
            {
               mSwipeRefreshWidget.setRefreshing(false);
            }

            
            // An error flag or an empty body returns here without touching mItemList, so the
            // previous orders stay on screen.
            if (mHasError || TextUtils.isEmpty(mResult)) 
            {
            	if(mFromControl)
            	{
            		showNetErrorDialog();
            	}
                return;
            }

            // 处理结果
            checkRefreshResult(mResult);
    } 
	}
	
	protected void checkRefreshResult(String jsonStr)
    {
        final ApiResult result = new ApiResult(jsonStr);

        // A login-required answer is checked before success; a result that is neither leaves the
        // list unchanged.
        if (result.needLogin()) {
            gotoLogin();

        } else if (result.isApiSuccess()) 
        {
        boolean hasError = false;
        List<Order> orders = new ArrayList<Order>();
        // Orders are collected into a separate list first, so a JSONException on any element
        // discards the whole batch instead of leaving mItemList half filled.
        try {
			JSONArray jsonArray = result.getContentArray();
			for (int i = 0; i < jsonArray.length(); i++) 
			{
				JSONObject jsonObject = (JSONObject)jsonArray.opt(i);
				Order order = new Order(jsonObject);
				orders.add(order);
			}
		} catch (JSONException e) {
		
			hasError = true;
		}
        
        if (!hasError) 
        {
			mItemList.clear();
			mItemList.addAll(orders);
			mOrderAdapter.notifyDataSetChanged();
			checkNoOrder();			
		}

              

            
        }
    }

	@Override
	public void onItemClick(int position) 
	{
		// Positions outside the list are ignored; the chosen order is handed over through the
		// shared GlobalSettings field rather than the intent.
		if (position >= 0 && position < mItemList.size()) 
		{			
        	Order o = mItemList.get(position);

        	GlobalSettings.getInstance().mCurrentOrder = o;
 
    		Intent intent = new Intent();            
    		intent.setClass(this, HistoryOrderActivity.class);
    		startActivity(intent);

		}
	}

	@Override
	public boolean onItemLongClick(int position) 
	{
		// Returning false leaves the long press unconsumed.
		return false;
	}

	@Override
	public void onRefresh() 
	{
		// 更新
		refreshData(true);
		
	}
}
