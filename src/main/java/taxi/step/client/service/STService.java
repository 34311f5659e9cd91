/*
 * Polls the server for order information in a background service and relays the results to the app
 * through local broadcasts. A Timer task calls getOrderInfo. Both of that request's callbacks end
 * in handleRequestResult, which compares the server's state code with the cached orderState, may
 * post a notification, and decides whether to call informActivity. A local broadcast coming the
 * other way either asks for an immediate fetch, which sets getOrderInfoNow, or confirms the last
 * state, which sets lastStateConfirmed. These two flags and orderState are shared by the timer
 * thread, the request callbacks and the receiver.
 */
package taxi.step.client.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import taxi.step.client.R;
import taxi.step.client.data.OrderInfo;
import taxi.step.client.serverapi.IServerRequest;
import taxi.step.client.serverapi.JsonResponseHelper;
import taxi.step.client.serverapi.OrderStateHelper;
import taxi.step.client.serverapi.ServerCommunications;
import taxi.step.client.serverapi.ServerRequestGetOrderInfo;
import taxi.step.client.serverapi.ServerRequestResult;

public class STService extends Service {
    private static final String LOG_TAG = "DriverFoundActivity";

    /**
     * The first poll runs 1000 ms after onCreate, and later polls follow every 10000 ms, which is
     * 10 seconds.
     */
    private static final int TIMER_START_DELAY = 1000;
    private static final int TIMER_PERIOD = 10000;

    private Timer timer = null;
    /**
     * Holds the last state code taken from a result that has a driver. It starts at 0, so the
     * first code from the server that differs from 0 counts as a change.
     */
    private int orderState = 0;
    /**
     * Set when the receiver gets a broadcast without the get-now flag, and cleared on each state
     * change. While it is true, further results with the same state are not broadcast.
     */
    private boolean lastStateConfirmed = false;
    /**
     * Set when an immediate fetch is requested. The next result is then broadcast even if its
     * state is confirmed or no driver is assigned, and the flag is cleared.
     */
    private boolean getOrderInfoNow = false;

    /**
     * Holds the result that carried the most recent state change.
     */
    private ServerRequestResult currentResult;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so binding returns null.
        return null;
    }

    @Override
    public void onCreate() {
        // Listens for the activity's confirm and get-now broadcasts on one action; onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter(getResources().getString(R.string.order_info_confirm_broadcast_action)));
        // The guard keeps a single polling timer per service instance.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerHandler(), TIMER_START_DELAY, TIMER_PERIOD);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed. The intent is
        // ignored because all the work is set up in onCreate.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        if (timer != null) {
            // cancel stops future runs, and purge then drops the cancelled tasks from the timer's
            // queue.
            timer.cancel();
            timer.purge();
        }
    }


    private void getOrderInfo() {
        // The request runs asynchronously, and its reply arrives later through the callbacks built
        // in createGetOrderInfoRequest.
        ServerCommunications.getInstance().doAsyncRequestToServer(createGetOrderInfoRequest());
    }

    private IServerRequest createGetOrderInfoRequest() {
        // Success and error both go to handleRequestResult, with a flag that is passed on so the
        // activity can tell them apart.
        IServerRequest getOrderInfo = new ServerRequestGetOrderInfo() {
            @Override
            public void onSuccess(final ServerRequestResult result) {
                handleRequestResult(result, true);

            }

            @Override
            public void onError(final ServerRequestResult result) {
                handleRequestResult(result, false);
            }

            @Override
            public boolean doNext() {
                return true;
            }
        };
        return getOrderInfo;
    }

    private void showNotification(final String title, final String message) {
        Log.i(LOG_TAG, "STService: showNotification");
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_directions_car_black)
                .setContentTitle(title)
                .setContentText(message);

        // The id is fixed at 1, so each new notification replaces the previous one instead of
        // stacking.
        int notificationid = 1;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationid, notificationBuilder.build());
    }

    /**
     * Runs on the Timer's own thread, not the main thread.
     */
    private class TimerHandler extends TimerTask {
        @Override
        public void run() {
            getOrderInfo();
        }
    }


    private void handleRequestResult(final ServerRequestResult result, final boolean success){
        // The description is parsed on error too, and the returned OrderInfo is used at once.
        OrderInfo orderInfo = JsonResponseHelper.extractOrderInfo(result.resultDescription);
        if (orderInfo.hasDriver) {
            int orderStateFromServer = OrderStateHelper.orderState2Code(orderInfo.orderState);
            // Example: the cached code is 0 and the server sends 3. The service stores 3 and
            // clears the confirmation, so the new state is broadcast even if the old one had been
            // confirmed.
            if (orderStateFromServer != orderState) {
                currentResult = result;
                lastStateConfirmed = false;
                orderState = orderStateFromServer;
                Log.i(LOG_TAG, "STService handleRequestResult: onReceive: orderState = " + orderState
                        + " stateFromServer = " + orderStateFromServer + "; state = " + orderInfo.orderState);
                // A notification is posted only on the transition into the client-invited state,
                // not on every poll while in it.
                if (orderState == OrderStateHelper.ORDER_STATE_CLIENT_INVITED) {
                    showNotification(getResources().getString(R.string.notification_title),
                            getResources().getString(R.string.Car_submitted) + " "
                                    + getResources().getString(R.string.Registration_plate) + orderInfo.registrationPlate);
                }
            }
            // Each poll re-sends an unconfirmed state, so the activity gets it every 10 seconds
            // until it confirms. A get-now request overrides the confirmation once.
            if (lastStateConfirmed && !getOrderInfoNow) {
                Log.i(LOG_TAG, "STService lastStateConfirmed is true, don't inform activity");
            } else {
                getOrderInfoNow = false;
                informActivity(result.resultDescription, success);
            }
        } else {
            // When there is no driver, only a get-now request, or a successful reply whose state
            // equals the fixed string, reaches the activity. Other polls without a driver are only
            // logged.
            if (getOrderInfoNow || (success && orderInfo.orderState != null &&
                    orderInfo.orderState.compareTo("\u043e\u0442\u043c\u0435\u043d\u0435\u043d") == 0)) { // если заказ отменен не из приложения
                Log.i(LOG_TAG, "getOrderInfoNow is true or order is canceled not from client, orderState = " + orderInfo.orderState);
                getOrderInfoNow = false;
                informActivity(result.resultDescription, success);
            } else {
                Log.i(LOG_TAG, "STService: no driver, orderState = " + orderInfo.orderState);
            }
        }
    }

    private void informActivity(final String orderResultDescription, final boolean success){
        // The raw server description is sent unparsed together with the success flag, so receivers
        // parse it themselves.
        Intent in = new Intent();
        in.putExtra(getResources().getString(R.string.order_info_extra_name), orderResultDescription);
        in.putExtra(getResources().getString(R.string.result_success_extra_name), success);
        in.setAction(this.getResources().getString(R.string.order_info_broadcast_action));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(in);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG, "STService: broadcastReceiver onReceive");
            // A missing extra reads as false, so any broadcast on this action without the flag
            // counts as a confirmation.
            boolean orderStateGetNow = intent.getBooleanExtra(getResources().getString(R.string.order_state_get_now_extra_name), false);
            if (orderStateGetNow) {
                Log.e(LOG_TAG, "STService: broadcastReceiver orderStateGetNow");
                getOrderInfoNow = true;
                getOrderInfo();
            } else {
                lastStateConfirmed = true;
            }
        }
    };
}
