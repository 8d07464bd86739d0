/*
 * Drives an assigned order through the steps before service with a single slide button: setting
 * off, arriving at the pickup point, then starting service. onCreate first reacts to the status
 * the order already has, then binds the order's details and sets the screen up for that status.
 * Each slide calls clickOK, which picks the step from OrderStatus. The network steps run an
 * ApiTask whose tag comes back through checkApiResult to the matching result method. On success
 * the result method changes mOrder's status on the device and calls initViewStatus again, so the
 * next slide performs the next step.
 */
package cn.solrelix.driverapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.solrelix.driverapp.order.Order;
import cn.solrelix.driverapp.order.OrderActivity;
import cn.solrelix.driverapp.order.OrderLocationService;
import cn.solrelix.driverapp.order.OrderMapActivity;
import cn.solrelix.driverapp.utils.GlobalSettings;
import cn.solrelix.driverapp.utils.NavigationHelper;

// 派单并未开始，正在等待客人上车
public class WaittingStartActivity extends OrderActivity implements View.OnClickListener {

    /**
     * Used only for a 100 ms buzz when the slide button unlocks.
     */
    private Vibrator vibrator;

    // 航班号/车次
    private View flightnumber_layout;
    private TextView tv_flightnumber_title, tv_flightnumber;


    private TextView tv_status;
    private View ll_passenger_remind01, ll_passenger_remind02;

    private SlideButton btn_ok;
    private Button btn_map_navigation;

    private View img_connect_call, img_connect_passenger;

    private View card_order_info;

    public void onClickNavigation(View v) {
        NavigationHelper.getInstance().startNavi(this, mOrder.StartLat, mOrder.StartLon);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // mOrder is read right after this call, so it must already hold the order by the time the
        // base onCreate returns.
        super.onCreate(savedInstanceState);

        // An order that is already underway gets its id stored as the working order and the
        // location service started. An order whose service has begun is also stored as the
        // servicing order and passed straight to startServiceActivity.
        if (mOrder.OrderStatus == Order.STATUS_DRIVER_STARTED
                || mOrder.OrderStatus == Order.STATUS_WAIT_FOR_SERVICE) {
            GlobalSettings.getInstance().setWorkingOrderId(mOrder.OrderID);
            startService(new Intent(this, OrderLocationService.class));
        } else if (mOrder.OrderStatus == Order.STATUS_SERVICE_STARTED) {
            GlobalSettings.getInstance().mServicingOrder = mOrder;
            GlobalSettings.getInstance().setWorkingOrderId(mOrder.OrderID);
            startService(new Intent(this, OrderLocationService.class));
            startServiceActivity();
        }

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);


        setContentView(R.layout.activity_waittingstartorder);

        // 航班号/车次
        flightnumber_layout = findViewById(R.id.flightnumber_layout);
        // These three views must be found before bindOrder, which hides or fills them.
        tv_flightnumber_title = (TextView) findViewById(R.id.tv_flightnumber_title);
        tv_flightnumber = (TextView) findViewById(R.id.tv_flightnumber);

        bindOrder();

        tv_status = (TextView) findViewById(R.id.tv_status);

        ll_passenger_remind01 = findViewById(R.id.ll_passenger_remind01);
        ll_passenger_remind02 = findViewById(R.id.ll_passenger_remind02);

        btn_ok = (SlideButton) findViewById(R.id.btn_ok);

        btn_ok.setOnUnLockListener(new SlideButton.OnUnLockListener() {
            public void setUnLocked(boolean unLocked) {
                // Only a true unlock runs a step, and clickOK chooses that step from the order's
                // current status.
                if (unLocked) {
                    vibrator.vibrate(100);
                    clickOK();
                    btn_ok.reset();
                }
            }
        });

        btn_map_navigation = (Button) findViewById(R.id.btn_map_navigation);

        img_connect_call = findViewById(R.id.img_connect_call);
        img_connect_call.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GlobalSettings.getInstance().showCallTelDialog( WaittingStartActivity.this, mOrder.PassengerMobile );
            }
        });

        img_connect_passenger = findViewById(R.id.img_connect_passenger);
        img_connect_passenger.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String smsTel = mOrder.PassengerMobile;
                // With no passenger mobile number the tap does nothing; otherwise the SMS composer
                // opens, addressed through an smsto: URI.
                if (!TextUtils.isEmpty(smsTel)) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO,
                            Uri.parse("smsto:" + smsTel));
                    startActivity(intent);
                }
            }
        });

        // 订单详情
        card_order_info = findViewById(R.id.card_order_info);
        card_order_info.setOnClickListener(this);

        // Runs last because it needs tv_status, btn_ok and btn_map_navigation, which are all found
        // above.
        initViewStatus();
    }

    public void onClick(View v) {
        if (v.equals(card_order_info)) {
            // Publishes this order as the shared current order, then opens the map screen.
            GlobalSettings.getInstance().mCurrentOrder = mOrder;
            Intent intent = new Intent();
            intent.setClass(this, OrderMapActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected Order getCurrentOrder() {
        Intent i = getIntent();
        // A screen launched from a push, flagged by EXTRA_PUSH_ORDER, takes the push servicing
        // order. A missing extra counts as false and falls back to the current order.
        if (i.getBooleanExtra(GlobalSettings.EXTRA_PUSH_ORDER, false)) {
            return GlobalSettings.getInstance().mPushServicingOrder;
        } else {
            return GlobalSettings.getInstance().mCurrentOrder;
        }
    }

    @Override
    protected void bindOrder() {
        super.bindOrder();

        Order order = mOrder;

        ((TextView) findViewById(R.id.tv_passenger_name)).setText(order.PassengerName);
        ((TextView) findViewById(R.id.tv_status)).setText(order.getStatusRes());

        ((TextView) findViewById(R.id.tv_cartype)).setText(order.CarTypeName);

        // 航班号
        if (TextUtils.isEmpty(order.Flt)) {
            // Without a flight or train number the whole row is hidden.
            flightnumber_layout.setVisibility(View.GONE);
        } else {
            // 车次　
            if (order.isHuoChe()) {
                // A train order only swaps the row's title to the train label; for other orders
                // the title set in the layout stays.
                tv_flightnumber_title.setText(R.string.chechi);
            }
            tv_flightnumber.setText(order.Flt);
        }

        if (order.DrivingDistance > 0) {
            // DrivingDistance is divided by 1000 to get kilometres, so 12345 becomes 12.345 before
            // formatKM and the km unit string are applied. A value of zero or less hides the
            // distance block.
            double driving_km = order.DrivingDistance / 1000.0;
            String kmString = GlobalSettings.getInstance().formatKM(driving_km) + getString(R.string.service_km);
            ((TextView) findViewById(R.id.tv_driving_distance)).setText(kmString);
        } else {
            findViewById(R.id.layout_amap_driving).setVisibility(View.GONE);
        }
    }

    private void clickOK() {
        // Each slide performs one step for the current status. Day-rent orders leave this screen
        // for StartDayRentActivity, transfer orders call the start-service API, and any other
        // status does nothing.
        if (mOrder.OrderStatus == Order.STATUS_DRIVER_NOT_START) {
            startToGetInLocation(); //准备前往上车点

        } else if (mOrder.OrderStatus == Order.STATUS_DRIVER_STARTED) {
            arriveGetInLocation();

        } else if (mOrder.OrderStatus == Order.STATUS_WAIT_FOR_SERVICE ||
                mOrder.OrderStatus == Order.STATUS_SERVICE_SUSPEND) {
            if (mOrder.isDayRent()) {
                dayRentStartService();
            } else {
                transferStartService();
            }
        }
    }

    private void initViewStatus() {
        tv_status.setText(mOrder.getStatusRes());
        // Button text and hints follow the status. Setting off shows no hints and no navigation;
        // en route shows the first reminder and navigation; waiting shows the second reminder;
        // suspended shows neither reminder. Other statuses leave the views as the layout set them.
        if (mOrder.OrderStatus == Order.STATUS_DRIVER_NOT_START) {
            ll_passenger_remind01.setVisibility(View.GONE);
            btn_map_navigation.setVisibility(View.GONE);
            ll_passenger_remind02.setVisibility(View.GONE);
            btn_ok.setText(R.string.driver_start);

        } else if (mOrder.OrderStatus == Order.STATUS_DRIVER_STARTED) {
            ll_passenger_remind01.setVisibility(View.VISIBLE);
            btn_ok.setText(R.string.ready_to_serve);
            btn_map_navigation.setVisibility(View.VISIBLE);
            ll_passenger_remind02.setVisibility(View.GONE);

        } else if (mOrder.OrderStatus == Order.STATUS_WAIT_FOR_SERVICE ||
                mOrder.OrderStatus == Order.STATUS_SERVICE_SUSPEND) {
            ll_passenger_remind01.setVisibility(View.GONE);
            btn_map_navigation.setVisibility(View.GONE);
            if (mOrder.OrderStatus == Order.STATUS_SERVICE_SUSPEND) {
                ll_passenger_remind02.setVisibility(View.GONE);
            } else {
                ll_passenger_remind02.setVisibility(View.VISIBLE);
            }
            btn_ok.setText(R.string.start_service);
        }
    }

    private void startToGetInLocation() {
        // Sends the order id with the driver's position taken from the shared location. The
        // response arrives later in checkApiResult under the tag starttogetinlocation.
        String url = ApiManager.getStartToGetInLocationUrl(mOrder.OrderID,
                GlobalSettings.getInstance().mLocation.mLatitude,
                GlobalSettings.getInstance().mLocation.mLongitude);
        ApiTask task = new ApiTask("starttogetinlocation", url);
        task.execute();
    }

    private void startToGetInLocationResult(String response) {
        ApiResult result = new ApiResult(response);
        if (result.needLogin()) {
            gotoLogin();
        } else {
            if (result.isApiSuccess()) {
                // 不用向服务器请求数据，直接修改订单状态
                mOrder.OrderStatus = Order.STATUS_DRIVER_STARTED;
                // StatusChanged and the timestamp record the change made here on the device, and
                // checkOrderListStatus then runs with the new status.
                mOrder.StatusChanged = true;
                mOrder.DriverStartTime = System.currentTimeMillis();
                checkOrderListStatus();

                // Tracking starts only after the server accepts the departure, matching what
                // onCreate does for an order that has already started.
                GlobalSettings.getInstance().setWorkingOrderId(mOrder.OrderID);
                startService(new Intent(this, OrderLocationService.class));

                // Switches the button to the ready-to-serve text for the next slide.
                initViewStatus();

            } else {
                showApiErrorDialog(result.msg);
            }
        }
    }

    private void arriveGetInLocation() {
        // Follows the same pattern as the departure call, using the tag arrivegetinlocation.
        String url = ApiManager.getArriveGetInLocationUrl(mOrder.OrderID,
                GlobalSettings.getInstance().mLocation.mLatitude,
                GlobalSettings.getInstance().mLocation.mLongitude);
        ApiTask task = new ApiTask("arrivegetinlocation", url);
        task.execute();
    }

    private void arriveGetInLocationResult(String response) {
        ApiResult result = new ApiResult(response);
        if (result.needLogin()) {
            gotoLogin();
        } else {
            if (result.isApiSuccess()) {
                // 不用向服务器请求数据，直接修改订单状态
                mOrder.OrderStatus = Order.STATUS_WAIT_FOR_SERVICE;
                mOrder.StatusChanged = true;
                mOrder.DriverArriveTime = System.currentTimeMillis();
                checkOrderListStatus();

                // Shows the waiting state, with the second reminder and the start-service text.
                initViewStatus();
            } else {
                showApiErrorDialog(result.msg);
            }
        }
    }

    // 开始包天租车
    private void dayRentStartService() {
        Intent intent = new Intent();
        intent.setClass(this, StartDayRentActivity.class);
        startActivity(intent);
        // The day-rent start screen replaces this one, so going back does not return here.
        finish();
    }

    private void transferStartService() {
        String url = ApiManager.getTransferStartServiceUrl(mOrder.OrderID,
                GlobalSettings.getInstance().mLocation.mLatitude,
                GlobalSettings.getInstance().mLocation.mLongitude);
        ApiTask task = new ApiTask("transfer.startservice", url);
        task.execute();
    }

    private void transferStartServiceResult(String response) {
        ApiResult result = new ApiResult(response);
        if (result.needLogin()) {
            gotoLogin();
        } else {
            if (result.isApiSuccess()) {
                // Only a successful transfer start calls startOrderService; login and error
                // handling match the other result methods.
                startOrderService();
            } else {
                showApiErrorDialog(result.msg);
            }
        }
    }


    protected void checkApiResult(String tag, String response) {
        // The base class handles the response first. The tag strings here must match exactly the
        // ones given to each ApiTask, and any other tag is ignored.
        super.checkApiResult(tag, response);

        if ("starttogetinlocation".equals(tag)) {
            startToGetInLocationResult(response);
        } else if ("arrivegetinlocation".equals(tag)) {
            arriveGetInLocationResult(response);
        } else if ("transfer.startservice".equals(tag)) {
            transferStartServiceResult(response);
        }
    }


}
