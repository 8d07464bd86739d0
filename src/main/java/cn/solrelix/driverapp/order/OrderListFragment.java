/*
 * Base fragment for one order tab. It inflates a RecyclerView inside a SwipeRefreshLayout and
 * loads data at once through mActivity.refreshData, so the owning OrderListActivity must be
 * assigned before the view is created. The list, adapter, refresh URL and click action come from
 * the overridable initData, initAdapter, getRefreshApiUrl and onClickOrder hooks.
 */
package cn.solrelix.driverapp.order;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.solrelix.driverapp.R;

import java.util.List;

public class OrderListFragment extends Fragment implements OrderAdapter.OnRecyclerViewListener,
		SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Assigned by OrderListActivity.initDatas; onCreateView and both refresh paths call through
	 * it.
	 */
	public OrderListActivity mActivity;
	protected SwipeRefreshLayout mSwipeRefreshWidget;
	protected RecyclerView mRecyclerView;
	protected OrderAdapter mOrderAdapter;
	protected List<Order> mItemList;
	private View no_order;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.order_list, container, false);
		no_order = v.findViewById(R.id.no_order);
		mSwipeRefreshWidget = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_widget);
		mSwipeRefreshWidget.setColorSchemeResources(R.color.theme_accent);
		
		mRecyclerView = (RecyclerView) v.findViewById(R.id.recyclerview_order);
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL, false));
		// initData must come before initAdapter, because the default adapter wraps mItemList.
		initData();
		initAdapter();
		mOrderAdapter.setOnRecyclerViewListener(this);
		mRecyclerView.setAdapter(mOrderAdapter);
		mSwipeRefreshWidget.setOnRefreshListener(this);
		// The initial load passes fromControl false, so it shows no spinner and no error dialog on
		// failure.
		refreshData();
		return v;
	}

	protected void initAdapter() {
		mOrderAdapter = new NewOrderAdapter(getContext(), mItemList);
	}
	
	protected void initData() {
	}
	
	@Override
	public boolean onItemLongClick(int position) {
		return false;
	}

	@Override
	public void onItemClick(int position) {
		// The bounds check drops clicks on positions the timer or a refresh has already removed
		// from the list.
		if (position >= 0 && position < mItemList.size()) {
			onClickOrder(mItemList.get(position));
		}
	}
	protected void onClickOrder(Order order) {
	}

	@Override
	public void onRefresh() {
		// Passing fromControl true makes the activity's task stop the spinner and show a network
		// error dialog when the fetch fails.
		mActivity.refreshData(this, true, getRefreshApiUrl(), mItemList, mOrderAdapter);
	}

	public void hideRefreshWidget() {
		mSwipeRefreshWidget.setRefreshing(false);
	}

	public void refreshData() {
		mActivity.refreshData(this, false, getRefreshApiUrl(), mItemList, mOrderAdapter);
	}
	void checkNoOrder(){
		no_order.setVisibility(mItemList.size() == 0 ? View.VISIBLE : View.GONE);
	}
	/**
	 * The base version returns null as the URL passed to refreshData.
	 */
	protected String getRefreshApiUrl() {
		return null;
	}
}
