/*
 * Base fragment for one order tab. It inflates a swipe-to-refresh RecyclerView and lets subclasses
 * supply the list (initData), the adapter (initAdapter), the refresh URL and the click handling.
 * All loading goes through refreshData on the owning OrderListActivity, so mActivity must be set
 * before onCreateView, which starts a load at once.
 */
package cn.solrelix.driverapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

   public class OrderListFragment extends Fragment implements OrderAdapter.OnRecyclerViewListener,SwipeRefreshLayout.OnRefreshListener {

    public OrderListActivity mActivity;
    protected List<Order> mItemList;
    protected SwipeRefreshLayout mSwipeRefreshWidget;
    protected RecyclerView mRecyclerView;
    protected OrderAdapter mOrderAdapter;
    private View no_order;


    public OrderListFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.order_list, container, false);

        no_order=result.findViewById(R.id.no_order);
        mSwipeRefreshWidget = (SwipeRefreshLayout) result.findViewById(R.id.swipe_refresh_widget);
        mSwipeRefreshWidget.setColorSchemeResources(R.color.theme_accent);
        mRecyclerView = (RecyclerView) result.findViewById(R.id.recyclerview_order);
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // initData runs before initAdapter so a subclass can set mItemList before the adapter is
        // bound to it; by default the list stays null.
        initData();
        initAdapter();

        mOrderAdapter.setOnRecyclerViewListener(this);
        mRecyclerView.setAdapter(mOrderAdapter);
        mSwipeRefreshWidget.setOnRefreshListener(this);

        refreshData();

        return result;

    }

    protected void initData(){

    }

    protected void initAdapter(){
        // Default adapter, used when a subclass does not override initAdapter.
        mOrderAdapter=new NewOrderAdapter(getContext(),mItemList);
    }

    protected String getRefreshApiUrl(){
        return null;
    }


    protected void onClickOrder(Order o){
    }

    @Override
    public void onItemClick(int position) {
        // Ignores positions outside the current list, e.g. a tap that arrives after the list has
        // shrunk.
        if(position>=0 && position<mItemList.size()){
            Order o=mItemList.get(position);
            onClickOrder(o);
        }
    }

    @Override
    public boolean onItemLongClick(int position) {
        return false;
    }

    @Override
    public void onRefresh() {
        // A pull gesture passes fromControl true, so the task hides this spinner and shows a
        // dialog if the request fails.
        mActivity.refreshData(this,true,getRefreshApiUrl(),mItemList,mOrderAdapter);
    }

    public void hideRefreshWidget(){
        mSwipeRefreshWidget.setRefreshing(false);
    }

    public void refreshData(){
        // Load started from onCreateView, with fromControl false, so failures stay silent.
        mActivity.refreshData(this,false,getRefreshApiUrl(),mItemList,mOrderAdapter);
    }

    void checkNoOrder() {

    }
}
