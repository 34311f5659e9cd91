/*
 * Translates the server's textual order state into one of the integer ORDER_STATE_ constants. Two
 * parallel arrays of state texts and codes are zipped by position into a lookup map once, when the
 * class loads. orderState2Code then does an exact, case-sensitive match and returns
 * ORDER_STATE_UNKNOWN for any text not in the table, null included.
 */
package taxi.step.client.serverapi;

import java.util.HashMap;

public class OrderStateHelper {
    /**
     * Code for unrecognized state text; it has no entry in the lookup table.
     */
    public static final int ORDER_STATE_UNKNOWN = -1;
    public static final int ORDER_STATE_SUBMITTED = 1;
    public static final int ORDER_STATE_SENT_TO_DRIVER = 2;
    public static final int ORDER_STATE_DRIVER_RECEIVED = 3;                            // принято водителем
    public static final int ORDER_STATE_DRIVER_CONFIRMED = 4;                           //подтверждено водителем
    public static final int ORDER_STATE_DRIVER_REFUSED = 5;                             //водитель отказался
    public static final int ORDER_STATE_DRIVER_NOT_RECEIVED = 6;
    public static final int ORDER_STATE_DRIVER_NOT_ANSWERED = 7;
    public static final int ORDER_STATE_CLIENT_INVITATION = 8;
    public static final int ORDER_STATE_CLIENT_INVITED = 9;
    public static final int ORDER_STATE_CLIENT_ON_BOARD = 10;
    public static final int ORDER_STATE_FINISHED = 11;
    public static final int ORDER_STATE_CANCELED = 12;
    public static final int ORDER_STATE_AT_DESTINATION_POINT = 13;                     //в зоне высадки
    public static final int ORDER_STATE_AT_SOURCE_POINT = 14;                          //в зоне посадки

    /**
     * Must keep the same order and length as orderStateCode: the i-th text maps to the i-th code,
     * e.g. the third text yields ORDER_STATE_DRIVER_RECEIVED (3).
     */
    static private final String[] orderStateName = {"принят", "отправлен водителю", "получен водителем",
            "водитель подтвердил","водитель отказался","водитель не получил",
            "водитель не ответил","приглашение клиента","клиент приглашен","клиент на борту",
             "выполнен", "отменен", "в зоне высадки", "в зоне посадки"};

    static private final int[] orderStateCode = {ORDER_STATE_SUBMITTED, ORDER_STATE_SENT_TO_DRIVER, ORDER_STATE_DRIVER_RECEIVED,
            ORDER_STATE_DRIVER_CONFIRMED,ORDER_STATE_DRIVER_REFUSED,ORDER_STATE_DRIVER_NOT_RECEIVED,
            ORDER_STATE_DRIVER_NOT_ANSWERED,ORDER_STATE_CLIENT_INVITATION,ORDER_STATE_CLIENT_INVITED,ORDER_STATE_CLIENT_ON_BOARD,
            ORDER_STATE_FINISHED, ORDER_STATE_CANCELED, ORDER_STATE_AT_DESTINATION_POINT, ORDER_STATE_AT_SOURCE_POINT};

    /**
     * Declared after both arrays because static fields initialize in textual order; placed
     * earlier, it would receive null arrays.
     */
    static private final HashMap<String,Integer> orderStatesMap=fillOrderStatesMap(orderStateName,orderStateCode);

    /**
     * Walks the names and takes codes through a shared counter, so a codes array shorter than the
     * names throws ArrayIndexOutOfBoundsException at class load, and surplus codes are ignored.
     */
    private static HashMap<String,Integer> fillOrderStatesMap(String[] orderStateName, int[] orderStateCode) {
        HashMap<String,Integer> ordersMap = new HashMap<>();
        int i = 0;
        for(String state : orderStateName) {
            ordersMap.put(state,orderStateCode[i++]);
        }
        return ordersMap;
    }

    public static int orderState2Code (String orderState) {
        if (orderStatesMap.containsKey(orderState)) {
            return orderStatesMap.get(orderState);
        } else {
            return ORDER_STATE_UNKNOWN;
        }
    }
}
