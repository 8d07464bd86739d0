/*
 * Shows three order lists as tabs in a ViewPager: new (0), priced (1) and servicing (2), each with
 * its own adapter over a shared list held in GlobalSettings. A timer that ticks once a second
 * removes expired orders while the activity is not paused and reloads all three lists from the
 * server every 60 ticks; onResume also moves orders whose status has changed to the right list.
 * Each reload is an OrdersApiTask whose onPostExecute hands the response to checkRefreshResult,
 * which swaps the list contents under mLock and notifies the adapter. initDatas has to run before
 * the pager gets its adapter and before the timer starts, because both use the adapters and tab
 * indicators it creates.
 */
package cn.solrelix.driverapp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import cn.solrelix.driverapp.data.PreferenceStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListActivity extends NavActivity
        implements
        ViewPager.OnPageChangeListener,View.OnClickListener {
    /**
     * Intent extra naming the tab to open first, 0 to 2; it defaults to 0.
     */
    public static final String EXTRA_INIT_TAB = "INIT_TAB";
    public static final String EXTRA_CHECK_STARTED_ORDER = "CHECK_STARTED_ORDER";
    private ViewPager mViewPager;
    private FragmentPagerAdapter mAdapter;
    private List<Fragment> mTabs = new ArrayList<Fragment>();
    private List<View> mTabIndicator=new ArrayList<View>();

    protected OrderAdapter mNewOrderAdapter;
    protected OrderAdapter mPricedOrderAdapter;
    protected OrderAdapter mServicingOrderAdapter;

    /**
     * Lock taken around every removal, insertion and replacement of the shared order lists in this
     * class.
     */
    private Object mLock=new Object();
    Handler mHandler=new Handler();
    Runnable mTimerRunnable;


    private int mBGColor;

    PreferenceStore mPref;
    /**
     * False between onPause and onResume; the timer keeps ticking during that time but skips
     * pruning and reloading.
     */
    private boolean mTimerEnable=true;


    @Override
    public void initActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_orders);
        if(GlobalSettings.getInstance().isDebug)
            setTitle("测试版本，请勿发布！！！！！！");
        mPref=new PreferenceStore(this);

        Intent actintent = getIntent();
        mStartTab = actintent.getIntExtra(EXTRA_INIT_TAB, 0);
        // If no tab was requested and servicing orders already exist, open on the servicing tab
        // instead.
        if(mStartTab==0) {
            if (GlobalSettings.getInstance().mServicingOrderList.size() > 0)
                mStartTab = 2;
        }
        mCheckStartedOrder = actintent.getBooleanExtra(EXTRA_CHECK_STARTED_ORDER, true);

        // Loads the saved token and client id into GlobalSettings; a missing client id is replaced
        // by a random UUID and saved, so later launches reuse it.
        GlobalSettings.getInstance().mToken=mPref.getToken();
        GlobalSettings.getInstance().mClientID=mPref.getClientID();

        if(TextUtils.isEmpty(GlobalSettings.getInstance().mClientID)){
            GlobalSettings.getInstance().mClientID= UUID.randomUUID().toString();
            mPref.setClientID(GlobalSettings.getInstance().mClientID);
        }


        if(!GlobalSettings.getInstance().mUserInfo.mHasData)
            GlobalSettings.getInstance().mUserInfo.GetInfo();

        PushHelper.bindAccount();

        mViewPager = (ViewPager) findViewById(R.id.id_viewpager);

        mBGColor=getResources().getColor(R.color.theme_primary_dark);

        // Builds the adapters, fragments and tab indicators that setAdapter, the timer and
        // setCurrentTab below depend on.
        initDatas();

        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(this);


        Intent i=new Intent(this,BusService.class);
        startService(i);

        Intent i1=new Intent(this,DriverLocationService.class);
        startService(i1);


        // Reposts itself every 1000 ms. timerN starts at 0, so the first tick already reloads
        // every list, and after that every 60th tick does, roughly once a minute; timerN keeps
        // counting while the timer is disabled.
        mTimerRunnable=new Runnable() {
            @Override
            public void run() {

                if(mTimerEnable){
                    checkOfferDeadLine();

                    if(timerN%60==0){
                        RefreshAll();
                    }

                }

                timerN++;

                mHandler.postDelayed(mTimerRunnable,1000);
            }
        };

        // Prunes once right away so that expired orders are not shown during the first second.
        checkOfferDeadLine();
        mHandler.postDelayed(mTimerRunnable,1000);

        setCurrentTab(mStartTab);

    }

    private int timerN=0;

    /**
     * Drops new orders that have expired or are no longer STATUS_NEW, and priced orders that have
     * expired; adapters are notified after the lock is released, and only for the lists that
     * changed.
     */
    private void checkOfferDeadLine() {
        boolean newChanged=false;
        boolean pricedChanged=false;
        synchronized (mLock) {
            Iterator<Order> iterator = GlobalSettings.getInstance().mNewOrderList.iterator();
            while (iterator.hasNext()) {
                Order o = iterator.next();
                if(o.OrderStatus!=Order.STATUS_NEW || o.isExpired()) {
                    iterator.remove();
                    newChanged=true;
                }
            }

            // Priced orders are removed here only when they expire; a change of status is handled
            // in checkOrderData.
            iterator = GlobalSettings.getInstance().mPricedOrderList.iterator();
            while (iterator.hasNext()) {
                Order o = iterator.next();
                if(o.isExpired()) {
                    iterator.remove();
                    pricedChanged=true;
                }
            }
        }
        if(newChanged)
            mNewOrderAdapter.notifyDataSetChanged();
        if(pricedChanged)
            mPricedOrderAdapter.notifyDataSetChanged();
    }

    /**
     * 初始化所有的视图显示的数据
     */
    private void initDatas() {
        mNewOrderAdapter=new NewOrderAdapter(this,GlobalSettings.getInstance().mNewOrderList);
        OrderListFragment f1 = new NewOrderListFragment();
        f1.mActivity=this;
        mTabs.add(f1);

        mPricedOrderAdapter=new PricedOrderAdapter(this,GlobalSettings.getInstance().mPricedOrderList);
        OrderListFragment f2 = new PricedOrderListFragment();
        f2.mActivity=this;
        mTabs.add(f2);

        mServicingOrderAdapter=new ServicingOrderAdapter(this,GlobalSettings.getInstance().mServicingOrderList);
        OrderListFragment f3 = new ServicingOrderListFragment();
        f3.mActivity=this;
        mTabs.add(f3);


        // Returns the fragments in mTabs by position, so the page order 0 new, 1 priced, 2
        // servicing matches the three indicator views and onClick.
        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager())
        {

            @Override
            public int getCount()
            {
                return mTabs.size();
            }

            @Override
            public Fragment getItem(int position)
            {
                return mTabs.get(position);
            }

        };

        initTabIndicator();

    }

    /**
     * 初始化头部的按钮，添加点击事件，设置背景色
     */
    private void initTabIndicator() {
        View one=findViewById(R.id.id_indicator_one);
        View two=findViewById(R.id.id_indicator_two);
        View three=findViewById(R.id.id_indicator_three);


        mTabIndicator.add(one);
        mTabIndicator.add(two);
        mTabIndicator.add(three);


        one.setOnClickListener(this);
        two.setOnClickListener(this);
        three.setOnClickListener(this);

        // Only the first indicator is highlighted at first; setCurrentTab at the end of
        // initActivity moves the highlight to the start tab.
        changeBG(mTabIndicator.get(0),mBGColor);

    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

        // A positive offset means the page is between position and position + 1, so both
        // indicators exist, and the highlight is shared between them. Example: an offset of 0.25
        // gives the left indicator alpha 191 and the right one alpha 63.
        if (positionOffset > 0) {
            View left =  mTabIndicator.get(position);
            View right =  mTabIndicator.get(position + 1);
            changeBG(left,getBGColor(mBGColor,1-positionOffset));
            changeBG(right,getBGColor(mBGColor,positionOffset));
        } else {
            // When the page is at rest, all indicators are cleared and only the current one is
            // highlighted.
            resetOtherTabs();
            changeBG(mTabIndicator.get(position),mBGColor);
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.id_indicator_one:
                setCurrentTab(0);
                break;
            case R.id.id_indicator_two:
                setCurrentTab(1);
                break;
            case R.id.id_indicator_three:
                setCurrentTab(2);
                break;
        }

    }


    /**
     * 切换tab
     */
    private void setCurrentTab(int i) {
        // Clears every indicator, then highlights index i, which must be 0 to 2; setCurrentItem
        // with false switches page without animation.
        resetOtherTabs();
        changeBG(mTabIndicator.get(i),mBGColor);

        mViewPager.setCurrentItem(i,false);

    }

    /**
     * 重置其他的TabIndicator的颜色
     */
    private void resetOtherTabs() {
        for (int i = 0; i < mTabIndicator.size(); i++) {
            changeBG(mTabIndicator.get(i),Color.TRANSPARENT);
        }

    }

    /**
     * 改变颜色
     */
    private void changeBG(View txtView, int color) {

        txtView.setBackgroundColor(color);
    }

    /**
     * 获取颜色
     */
    private int getBGColor(int color, float alpha) {
        //十六进制的颜色值
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // Keeps the red, green and blue of color and replaces its alpha with 255 * alpha,
        // truncated, so alpha is expected to be between 0 and 1.
        return Color.argb((int) (255 * alpha), r, g, b);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The timer callback stays posted while the activity is paused; only onDestroy removes it.
        mTimerEnable=false;
    }

    @Override
    protected void onDestroy() {
        // Removes the pending tick so the runnable stops reposting itself once the activity is
        // gone.
        mHandler.removeCallbacks(mTimerRunnable);
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
        mTimerEnable=true;
        // Moves orders whose status changed while the activity was away before any redraw.
        checkOrderData();

        // When the global mNeedRefresh flag is set, redraws all three lists, clears the flag so
        // this happens once, and reloads the lists from the server.
        if(GlobalSettings.getInstance().mNeedRefresh){
            mNewOrderAdapter.notifyDataSetChanged();
            mPricedOrderAdapter.notifyDataSetChanged();
            mServicingOrderAdapter.notifyDataSetChanged();

            GlobalSettings.getInstance().mNeedRefresh=false;

            RefreshAll();
        }

        checkStartedOrder(GlobalSettings.getInstance().mServicingOrderList);
    }

    @Override
    protected void handlePushCommand(String command) {
        // A new-order push opens tab 0; bidding, notification and cancel pushes open the servicing
        // tab 2; any other command leaves the current tab alone.
        int tab=-1;
        if(PushHelper.COMMAND_NEWORDER.equals(command))
            tab=0;
        else if(PushHelper.COMMAND_BIDDING.equals(command))
            tab=2;
        else if(PushHelper.COMMAND_NOTIFICATION.equals(command))
            tab=2;
        else if(PushHelper.COMMAND_CANCEL.equals(command))
            tab=2;
        if(tab>=0)
            setCurrentTab(tab);
    }

    /**
     * Matches the lists to each order's current status. Priced orders in the new list are copied
     * to the front of the priced list and then removed from the new list. The priced list loses
     * any order that is not STATUS_PRICED, and the servicing list loses any order that is no
     * longer servicing.
     */
    private void checkOrderData() {
        boolean newChanged=false;
        boolean pricedChanged=false;
        boolean servicingChanged=false;

        synchronized (mLock) {
            Iterator<Order> iterator = GlobalSettings.getInstance().mNewOrderList.iterator();
            while (iterator.hasNext()) {
                Order o = iterator.next();
                // Runs before the removal below, so a newly priced order is moved to the priced
                // list rather than dropped.
                if(o.OrderStatus==Order.STATUS_PRICED){
                    if(addPricedOrder(o))
                        pricedChanged=true;
                }
                if(o.OrderStatus!=Order.STATUS_NEW || o.isExpired()) {
                    iterator.remove();
                    newChanged=true;
                }
            }

            iterator = GlobalSettings.getInstance().mPricedOrderList.iterator();
            while (iterator.hasNext()) {
                Order o = iterator.next();
                if(o.OrderStatus!=Order.STATUS_PRICED) {
                    iterator.remove();
                    pricedChanged=true;
                }
            }

            iterator = GlobalSettings.getInstance().mServicingOrderList.iterator();
            while (iterator.hasNext()) {
                Order o = iterator.next();
                // Clearing StatusChanged after reading it means each status change causes one
                // redraw.
                if(o.StatusChanged) {
                    servicingChanged=true;
                    o.StatusChanged = false;
                }
                if(!o.isServicing()) {
                    iterator.remove();
                    servicingChanged=true;
                }

            }
        }

        if(newChanged)
            mNewOrderAdapter.notifyDataSetChanged();
        if(pricedChanged)
            mPricedOrderAdapter.notifyDataSetChanged();
        if(servicingChanged)
            mServicingOrderAdapter.notifyDataSetChanged();

    }

    /**
     * Linear search by OrderID, called only under mLock from checkOrderData. It inserts at index 0
     * so the moved order shows first, and returns false when an order with the same id is already
     * in the list.
     */
    private boolean addPricedOrder(Order order) {
        boolean added=false;
        boolean found=false;
        for(Order o:GlobalSettings.getInstance().mPricedOrderList){
            if(o.OrderID.equals(order.OrderID)){
                found=true;
                break;
            }
        }

        if(!found){
            GlobalSettings.getInstance().mPricedOrderList.add(0,order);
            added=true;
        }
        return added;
    }

    /**
     * Passes no fragment and fromControl false, so these background reloads touch no refresh
     * spinner and show no error dialog.
     */
    public void RefreshAll() {
        refreshData(null,false,
                ApiManager.getNewOrdersUrl(), GlobalSettings.getInstance().mNewOrderList,mNewOrderAdapter);

        refreshData(null,false,
                ApiManager.getQuotedOrdersUrl(), GlobalSettings.getInstance().mPricedOrderList,mPricedOrderAdapter);

        refreshData(null,false,
                ApiManager.getServicingOrdersUrl(), GlobalSettings.getInstance().mServicingOrderList,mServicingOrderAdapter);
    }

    /**
     * Starts one asynchronous GET; the task carries the target list and adapter to onPostExecute.
     * With fromControl true the fragment must not be null, because onPostExecute calls
     * hideRefreshWidget on it.
     */
    public void refreshData(OrderListFragment orderListFragment,boolean fromControl,String url,List<Order> itemList,OrderAdapter adapter){
        OrdersApiTask t = new OrdersApiTask(url);
        t.mFromControl=fromControl;
        t.mOrderListFragment=orderListFragment;
        t.mItemList=itemList;
        t.mOrderAdapter=adapter;
        t.execute();

    }

    class OrdersApiTask extends HttpGetTask{
        public OrderListFragment mOrderListFragment=null;
        public boolean mFromControl;
        public List<Order> mItemList;
        public OrderAdapter mOrderAdapter;

        public OrdersApiTask(String url){
            super(url);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void param) {
            // The spinner is hidden first, whatever the outcome of the request.
            if(mFromControl)
                mOrderListFragment.hideRefreshWidget();

            // A failed request or an empty body shows a dialog only for a refresh the user
            // started; otherwise it is ignored and the current list stays as it is.
            if(mHasError||TextUtils.isEmpty(mResult))
            {
                if(mFromControl)
                    showNetErrorDialog();
            }
            else {
                checkRefreshResult(mResult,mOrderListFragment,mItemList,mOrderAdapter);
            }
        }
    }


    /**
     * A response asking for login goes to the login screen. On success the whole content array is
     * parsed into a new list first, so any JSONException leaves the shared list untouched; an
     * empty array clears it.
     */
    protected void checkRefreshResult(String result,OrderListFragment orderListFragment,List<Order> itemList,OrderAdapter adapter){
        ApiResult ar=new ApiResult(result);
        if(ar.needLogin()){
            gotoLogin();
        }
        else if(ar.isApiSuccess()){
            boolean hasError=false;
            List<Order> list=new ArrayList<>();
            try {
                JSONArray ja=ar.getContentArray();
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject item = (JSONObject) ja.opt(i);
                    Order order=new Order(item);
                    list.add(order);
                }
            } catch (JSONException e1) {
                hasError=true;
            }
            if(!hasError) {
                synchronized (mLock) {
                    // The clear and addAll happen together under mLock, so the list is replaced in
                    // one locked step.
                    itemList.clear();
                    itemList.addAll(list);

                }
                adapter.notifyDataSetChanged();
                if(orderListFragment!=null)
                    orderListFragment.checkNoOrder();

                checkStartedOrder(list);
            }

        }
    }


    /**
     * Read from the intent in initActivity; it defaults to true.
     */
    private boolean mCheckStartedOrder=true;
    int mStartTab=0;

    private void checkStartedOrder(List<Order> orderList) {

    }
}
