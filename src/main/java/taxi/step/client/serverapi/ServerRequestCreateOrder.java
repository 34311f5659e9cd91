/*
 * Posts a new order to the create_order action, turning an OrderData into one form body whose
 * fields always appear in the same order.
 */
package taxi.step.client.serverapi;

import android.text.format.DateFormat;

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
        return SERVER_ADDRESS + ACTION;
    }

    @Override
    public String getPostParameters() {
        JSONArray sourceCoords = new JSONArray(orderData.sourceCoords);
        JSONArray destinationCoords = new JSONArray(orderData.destinationCoords);
        JSONArray stopsCoords = new JSONArray(orderData.stopsCoords);
        // The route nests the three coordinate arrays in the order source, stops, destination,
        // which differs from the order of the separate fields below.
        JSONArray route = new JSONArray();
        JSONArray services = new JSONArray(orderData.services);

        route.put(sourceCoords);
        route.put(stopsCoords);
        route.put(destinationCoords);

        // orderStartTime is taken as epoch milliseconds and formatted in the device's time zone as
        // day.month.year with a 24-hour time.
        String postParameters = "date_start=" + ServerCommunications.encode(DateFormat.format("dd.MM.yyyy HH:mm:ss", new Date(orderData.orderStartTime)).toString());

        // String.valueOf turns a null text field into the word "null" instead of throwing.
        postParameters += "&source=" + ServerCommunications.encode(String.valueOf(orderData.source));
        postParameters += "&destination=" + ServerCommunications.encode(String.valueOf(orderData.destination));
        postParameters += "&stops=" + ServerCommunications.encode(String.valueOf(orderData.stops));
        postParameters += "&source_coords=" + ServerCommunications.encode(sourceCoords.toString());
        postParameters += "&destination_coords=" + ServerCommunications.encode(destinationCoords.toString());
        postParameters += "&stops_coords=" + ServerCommunications.encode(stopsCoords.toString());
        postParameters += "&route=" + ServerCommunications.encode(route.toString());
        postParameters += "&client_phone=" + ServerCommunications.encode(String.valueOf(orderData.clientPhone));
        postParameters += "&comment=" + ServerCommunications.encode(String.valueOf(orderData.comment));
        // These fields are appended by string concatenation in their plain string form, without
        // URL encoding.
        postParameters += "&seat=" + orderData.seat;
        postParameters += "&id_legal_entity=" + orderData.idLegalEntity;
        postParameters += "&card_pay=" + orderData.cardPay;
        postParameters += "&balance_pay=" + orderData.balancePay;
        postParameters += "&car_body_type=" + orderData.carBodyType;
        postParameters += "&car_class=" + orderData.carClass;
        // Services go as the text of one JSON array, URL-encoded like the coordinates.
        postParameters += "&services=" + ServerCommunications.encode(services.toString());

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
