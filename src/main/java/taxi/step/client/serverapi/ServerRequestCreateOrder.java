package taxi.step.client.serverapi;

import android.text.format.DateFormat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONArray;

import taxi.step.client.data.OrderData;

/**
 * Builds the order form body. Every field is always appended, text and JSON values URL-encoded,
 * and coordinates and services go as JSON arrays.
 */
public abstract class ServerRequestCreateOrder implements IServerRequest {
    private static final String ACTION = "?action=create_order";

    private OrderData orderData = null;

    public ServerRequestCreateOrder(OrderData orderData) {
        this.orderData = orderData;
    }

    @Override
    public String getUrl() {
        return "https://cms.ride-service.example/api/client/" + ACTION;
    }

    @Override
    public String getPostParameters() {
        JSONArray sourceCoords = new JSONArray(orderData.sourceCoords);
        JSONArray destinationCoords = new JSONArray(orderData.destinationCoords);
        JSONArray stopsCoords = new JSONArray(orderData.stopsCoords);
        // route holds three nested arrays in a fixed order, source, stops, destination, e.g.
        // [[s],[stops],[d]].
        JSONArray route = new JSONArray();
        JSONArray services = new JSONArray(orderData.services);

        route.put(sourceCoords);
        route.put(stopsCoords);
        route.put(destinationCoords);

        // orderStartTime is taken as epoch milliseconds and formatted as day.month.year with
        // 24-hour time in the device time zone.
        String postParameters;
        try {
            postParameters = "date_start=" + URLEncoder.encode(DateFormat.format("dd.MM.yyyy HH:mm:ss", new Date(orderData.orderStartTime)).toString(), "UTF-8");

            postParameters += "&source=" + URLEncoder.encode(String.valueOf(orderData.source), "UTF-8");
            postParameters += "&destination=" + URLEncoder.encode(String.valueOf(orderData.destination), "UTF-8");
            postParameters += "&stops=" + URLEncoder.encode(String.valueOf(orderData.stops), "UTF-8");
            postParameters += "&source_coords=" + URLEncoder.encode(sourceCoords.toString(), "UTF-8");
            postParameters += "&destination_coords=" + URLEncoder.encode(destinationCoords.toString(), "UTF-8");
            postParameters += "&stops_coords=" + URLEncoder.encode(stopsCoords.toString(), "UTF-8");
            postParameters += "&route=" + URLEncoder.encode(route.toString(), "UTF-8");
            postParameters += "&client_phone=" + URLEncoder.encode(String.valueOf(orderData.clientPhone), "UTF-8");
            postParameters += "&comment=" + URLEncoder.encode(String.valueOf(orderData.comment), "UTF-8");
            postParameters += "&seat=" + orderData.seat;
            postParameters += "&id_legal_entity=" + orderData.idLegalEntity;
            postParameters += "&card_pay=" + orderData.cardPay;
            postParameters += "&balance_pay=" + orderData.balancePay;
            postParameters += "&car_body_type=" + orderData.carBodyType;
            postParameters += "&car_class=" + orderData.carClass;
            postParameters += "&services=" + URLEncoder.encode(services.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }

        return postParameters;
    }

    /**
     * there are no requests to perform after success order creation
     */
    @Override
    public boolean doNext() {
        return false;
    }
}
