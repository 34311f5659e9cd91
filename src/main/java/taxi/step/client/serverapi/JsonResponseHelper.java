/*
 * Turns JSON text from the server into the client's data objects, and marks which server-offered
 * order options match the user's saved choice. Each extractor parses its own input and reads only
 * the keys it knows. On a JSONException it logs and returns whatever it had filled so far, so
 * callers get a partly filled object or list instead of an exception. The option tables link
 * server option names to choice keys by shared index. extractServerAvailableOptions builds the
 * per-option lists, and parseUserChoice later changes their enabled flags in place on that same
 * map.
 */
package taxi.step.client.serverapi;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import taxi.step.client.data.CarOnMapData;
import taxi.step.client.data.OrderInfo;
import taxi.step.client.data.OrderTime;
import taxi.step.client.data.Profile;
import taxi.step.client.data.STClientVersion;
import taxi.step.client.data.ServerOption;
import taxi.step.client.data.ServicesList;
import taxi.step.client.data.TaxiServiceType;

public class JsonResponseHelper {
    private final static String LOG_TAG = "JsonResponseHelper";
    /**
     * Gates only the error log in extractCarOnMapData.
     */
    private static final boolean DEBUG_INFO = true;
    /**
     * Server option names, read at the positions given by the *_INDEX constants below; each name
     * is also the JSON array key extractServiceTypes reads and the map key
     * extractServerAvailableOptions returns.
     */
    public final static ServerOption[] serverOptions = {
            new ServerOption(true, "car_body_types"),
            new ServerOption(false, "car_classes"),
            new ServerOption(true, "services"),
            new ServerOption(false, "discounts")
    };

    /**
     * Keys of the user's current choice, parallel to serverOptions for the first four indexes;
     * parseUserChoice reads index 4 directly as the order time, and index 5 has no server option
     * counterpart here.
     */
    public final static String userChoiceOptionNames[] = {
            "car_body_type_selected",
            "car_class_selected",
            "services_selected",
            "discount_selected",
            "date_start",
            "source"};

    /**
     * Shared positions into serverOptions and userChoiceOptionNames; reordering one array without
     * the other breaks the mapping below and the lookups in parseUserChoice.
     */
    public static final int CAR_BODY_TYPES_INDEX = 0;
    public static final int CAR_CLASSES_INDEX = 1;
    public static final int SERVICES_INDEX = 2;
    public static final int DISCOUNTS_INDEX = 3;

    /**
     * Maps each of the four server option names to its choice key, e.g. "services" to
     * "services_selected".
     */
    public static HashMap<String, String> serverToOrderOptionNameMapping = null;

    static {
        // Static initializers run in textual order, so both arrays above are already set when this
        // runs; moving the block above them would read null arrays.
        serverToOrderOptionNameMapping = initServerToOrderOptionNameMapping();
    }

    private static HashMap<String, String> initServerToOrderOptionNameMapping() {
        HashMap<String, String> serverToOrderOptionNameMapping = new HashMap<>();
        serverToOrderOptionNameMapping.put(serverOptions[CAR_BODY_TYPES_INDEX].optionName, userChoiceOptionNames[CAR_BODY_TYPES_INDEX]);
        serverToOrderOptionNameMapping.put(serverOptions[CAR_CLASSES_INDEX].optionName, userChoiceOptionNames[CAR_CLASSES_INDEX]);
        serverToOrderOptionNameMapping.put(serverOptions[SERVICES_INDEX].optionName, userChoiceOptionNames[SERVICES_INDEX]);
        serverToOrderOptionNameMapping.put(serverOptions[DISCOUNTS_INDEX].optionName, userChoiceOptionNames[DISCOUNTS_INDEX]);

        return serverToOrderOptionNameMapping;
    }

    /**
     * A null response yields a fresh ServerRequestResult with its default fields.
     * Boolean.parseBoolean gives true only for "true" in any letter case, so every other success
     * value counts as failure. A present "debuginfo" is appended after a space to the description.
     * On a JSONException, for example a missing "success" key, the exception message becomes the
     * description.
     */
    public static ServerRequestResult extractResult(JSONObject jsonResponse) {
        ServerRequestResult result = new ServerRequestResult();
        if (jsonResponse == null) return result;

        try {
            String success = jsonResponse.getString("success");
            result.result = Boolean.parseBoolean(success);
            if (jsonResponse.has("message")) {
                result.resultDescription = jsonResponse.getString("message");
            }
            if (jsonResponse.has("debuginfo")) {
                result.resultDescription = result.resultDescription + " " + jsonResponse.getString("debuginfo");
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            result.resultDescription = ex.getMessage();
        }
        return result;
    }

    /**
     * Reads name, then the phone of the first "phones" element as secondPhone, then email; a
     * failure at any step, such as an empty phones array, leaves the later fields unset and
     * returns the partly filled Profile.
     */
    public static Profile extractProfile(String message) {
        Profile profileResults = new Profile();
        try {
            JSONObject jsonMessage = new JSONObject(message);
            profileResults.userName = jsonMessage.getString("name");
            JSONArray jsonPhoneArray = jsonMessage.getJSONArray("phones");
            profileResults.secondPhone = jsonPhoneArray.getJSONObject(0).getString("phone");
            profileResults.email = jsonMessage.getString("email");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return profileResults;
    }

    /**
     * The version arrives as a string and is converted with Integer.valueOf; the URL is read only
     * after the version has been read.
     */
    public static STClientVersion extractVersion(String message) {
        STClientVersion stClientVersionResults = new STClientVersion();
        try {
            JSONObject jsonMessage = new JSONObject(message);

            stClientVersionResults.version = Integer.valueOf(jsonMessage.getString("version"));
            stClientVersionResults.downloadURL = jsonMessage.getString("url");

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return stClientVersionResults;
    }

    /**
     * Collects each element of the named array as a string; if the message is not JSON or lacks
     * the array, the returned list is empty.
     */
    public static ArrayList<String> extractStringArray(String message, String stringArrayName) {
        ArrayList<String> resultArray = new ArrayList<>();
        try {
            JSONObject jsonMessage = new JSONObject(message);
            JSONArray carTypes = jsonMessage.getJSONArray(stringArrayName);
            for (int i = 0; i < carTypes.length(); i++) {
                resultArray.add(carTypes.getString(i));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return resultArray;
    }

    /**
     * Builds one TaxiServiceType per element of the named array from its "id" and "name", tagging
     * each with typeName so items keep the option they came from. An element missing either key
     * ends the loop, and the items built before it are still returned.
     */
    public static ArrayList<TaxiServiceType> extractServiceTypes(String message, String typeName) {
        ArrayList<TaxiServiceType> resultArray = new ArrayList<>();
        try {
            JSONObject jsonMessage = new JSONObject(message);
            JSONArray carTypes = jsonMessage.getJSONArray(typeName);
            for (int i = 0; i < carTypes.length(); i++) {
                JSONObject carType = carTypes.getJSONObject(i);
                TaxiServiceType carTypeData = new TaxiServiceType();
                carTypeData.value = carType.getString("id");
                carTypeData.name = carType.getString("name");
                carTypeData.type = typeName;
                resultArray.add(carTypeData);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return resultArray;
    }

    /**
     * Copies only the listed keys that exist in the message into a new JSONObject, each as a
     * string; other keys are dropped, and an unparsable message gives an empty object.
     */
    public static JSONObject extractCurrentChoice(String message, String[] userChoiceOptionNames) {
        Log.i(LOG_TAG, "extractCurrentChoice: message = " + message);
        JSONObject result = new JSONObject();
        try {
            JSONObject jsonMessage = new JSONObject(message);
            for (String optionName : userChoiceOptionNames) {
                if (jsonMessage.has(optionName)) {
                    String optionValue = jsonMessage.getString(optionName);
                    Log.i(LOG_TAG, "extractCurrentChoice: field = " + optionName + " = " + optionValue);
                    result.put(optionName, optionValue);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Returns an empty string when the message is not JSON or has no "cost" key.
     */
    public static String extractCost(String message) {
        String result = "";
        try {
            JSONObject jsonMessage = new JSONObject(message);
            result = jsonMessage.getString("cost");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Returns 0 when the message itself is not JSON, but -3 when it parses and "cost" is missing
     * or cannot be read as an int, so the two cases give different values.
     */
    public static int extractCostAsInt(String message) {
        int result = 0;
        try {
            JSONObject jsonMessage = new JSONObject(message);
            result = jsonMessage.optInt("cost", -3);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Every field is optional and set only when its key is present; the textual order_state is
     * also turned into a numeric code through OrderStateHelper, which gives ORDER_STATE_UNKNOWN
     * for unlisted text.
     */
    public static OrderInfo extractOrderInfo(String message) {
        OrderInfo orderInfo = new OrderInfo();
        try {
            JSONObject jsonMessage = new JSONObject(message);

            if (jsonMessage.has("order_state")) {
                orderInfo.orderState = jsonMessage.getString("order_state");
                orderInfo.orderStateInt = OrderStateHelper.orderState2Code(orderInfo.orderState);
            }

            if (jsonMessage.has("has_driver")) {
                orderInfo.hasDriver = jsonMessage.getBoolean("has_driver");
            }

            if (jsonMessage.has("registration_plate")) {
                orderInfo.registrationPlate = jsonMessage.getString("registration_plate");
            }

            if (jsonMessage.has("car_color")) {
                orderInfo.carColor = jsonMessage.getString("car_color");
            }

            if (jsonMessage.has("car_brand")) {
                orderInfo.carBrand = jsonMessage.getString("car_brand");
            }

            if (jsonMessage.has("car_model")) {
                orderInfo.carModel = jsonMessage.getString("car_model");
            }

            if (jsonMessage.has("driver_name")) {
                orderInfo.driverName = jsonMessage.getString("driver_name");
            }

            if (jsonMessage.has("id_driver")) {
                orderInfo.driverId = jsonMessage.getString("id_driver");
            }

            if (jsonMessage.has("lat")) {
                orderInfo.carCurrentLat = jsonMessage.getDouble("lat");
            }

            if (jsonMessage.has("lng")) {
                orderInfo.carCurrentLng = jsonMessage.getDouble("lng");
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return orderInfo;
    }

    /**
     * Parses the same message once per server option and stores one entry under each option name;
     * an option whose array is missing or malformed gets an empty data list instead of being left
     * out.
     */
    public static HashMap<String, ServicesList> extractServerAvailableOptions(String carClassesServicesDiscounts) {
        HashMap<String, ServicesList> serverAvailableOptions = new HashMap<>();
        for (ServerOption serverOption : serverOptions) {
            ServicesList services = new ServicesList();
            services.name = serverOption.optionName;
            services.data = JsonResponseHelper.extractServiceTypes(carClassesServicesDiscounts, serverOption.optionName);
            serverAvailableOptions.put(serverOption.optionName, services);
        }
        return serverAvailableOptions;
    }

    /**
     * Sets the enabled flags of the TaxiServiceType entries in serverAvailableOptions to match the
     * saved choice, and copies a future order time into curTime. The map needs an entry for every
     * serverOptions name, as extractServerAvailableOptions builds it, because each lookup
     * dereferences its result directly. isInitial is only logged.
     */
    public static void parseUserChoice(HashMap<String, ServicesList> serverAvailableOptions, OrderTime curTime, JSONObject currentUserChoice, boolean isInitial) {
        if (curTime == null) curTime = new OrderTime();
        if ((serverAvailableOptions == null) || (currentUserChoice == null)) return;
        Log.i(LOG_TAG, "parseUserChoice: isInitial = " + isInitial + "; currentUserChoice: " + currentUserChoice.toString());
        try {
            String carBodyTypeSelectedValue = "";
            String carClassSelectedValue = "";
            String servicesSelectedValue = "";
            String discountSelectedValue = "";
            String timeSelectedValue = "";
            boolean servicesSelectedFound = false;

            if (currentUserChoice.has(userChoiceOptionNames[CAR_BODY_TYPES_INDEX])) {
                carBodyTypeSelectedValue = currentUserChoice.getString(userChoiceOptionNames[CAR_BODY_TYPES_INDEX]);
                Log.i(LOG_TAG, "parseUserChoice: currentUserChoice: found " + userChoiceOptionNames[CAR_BODY_TYPES_INDEX] + " with value = " + carBodyTypeSelectedValue);
                // A body type longer than two characters loses its first and last characters, e.g.
                // "[12]" becomes "12"; a value of two characters or fewer, such as "12", is kept
                // as is.
                if (carBodyTypeSelectedValue.length() > 2) {
                    carBodyTypeSelectedValue = carBodyTypeSelectedValue.substring(1, carBodyTypeSelectedValue.length() - 1);
                }
            }

            if (currentUserChoice.has(userChoiceOptionNames[CAR_CLASSES_INDEX])) {
                carClassSelectedValue = currentUserChoice.getString(userChoiceOptionNames[CAR_CLASSES_INDEX]);
                Log.i(LOG_TAG, "parseUserChoice: currentUserChoice: found " + userChoiceOptionNames[CAR_CLASSES_INDEX] + " with value: " + carClassSelectedValue);
            }

            if (currentUserChoice.has(userChoiceOptionNames[SERVICES_INDEX])) {
                servicesSelectedValue = currentUserChoice.getString(userChoiceOptionNames[SERVICES_INDEX]);
                servicesSelectedFound = true;
            }

            if (currentUserChoice.has(userChoiceOptionNames[DISCOUNTS_INDEX])) {
                discountSelectedValue = currentUserChoice.getString(userChoiceOptionNames[DISCOUNTS_INDEX]);
            }

            if (currentUserChoice.has(userChoiceOptionNames[4])) {
                timeSelectedValue = currentUserChoice.getString(userChoiceOptionNames[4]);
            }

            // Single-choice options: every entry is disabled, then only the one whose value equals
            // the selection is enabled; an empty selection leaves the current flags untouched.
            if (carBodyTypeSelectedValue.length() > 0) {
                ArrayList<TaxiServiceType> data = serverAvailableOptions.get(serverOptions[CAR_BODY_TYPES_INDEX].optionName).data;
                for (TaxiServiceType service : data) {
                    service.enabled = false;
                    if (service.value.compareTo(carBodyTypeSelectedValue) == 0) {
                        service.enabled = true;
                    }
                }
            }

            if (carClassSelectedValue.length() > 0) {
                ArrayList<TaxiServiceType> data = serverAvailableOptions.get(serverOptions[CAR_CLASSES_INDEX].optionName).data;
                for (TaxiServiceType service : data) {
                    service.enabled = false;
                    if (service.value.compareTo(carClassSelectedValue) == 0) {
                        service.enabled = true;
                    }
                }
            }

            if (discountSelectedValue.length() > 0) {
                ArrayList<TaxiServiceType> data = serverAvailableOptions.get(serverOptions[DISCOUNTS_INDEX].optionName).data;
                for (TaxiServiceType service : data) {
                    service.enabled = false;
                    if (service.value.compareTo(discountSelectedValue) == 0) {
                        service.enabled = true;
                    }
                }
            }

            // Services allow several selections as a comma-separated list, e.g. "2,5" enables the
            // entries valued 2 and 5. For each entry, the inner loop resets the flag on each
            // mismatch and breaks on a match, so an entry ends enabled only if it equals some
            // listed value.
            ArrayList<TaxiServiceType> data = serverAvailableOptions.get(serverOptions[SERVICES_INDEX].optionName).data;
            if (servicesSelectedValue.length() > 0) {
                String servicesSelected[] = servicesSelectedValue.split(",");
                for (TaxiServiceType service : data) {
                    for (String serviceSelected : servicesSelected) {
                        service.enabled = false;
                        if (service.value.compareTo(serviceSelected) == 0) {
                            service.enabled = true;
                            break;
                        }
                    }   //for selected service
                }   //for services data
            } else {
                // The key was present but its value is empty, which disables every service; a
                // missing key leaves the flags as they were.
                if (servicesSelectedFound) {
                    //There is information about services but it is empty
                    for (TaxiServiceType service : data) {
                        service.enabled = false;
                    }   //for services data
                }
            }
            // Values starting with "null" are skipped, along with empty ones.
            if ((timeSelectedValue.length() > 0) && (!timeSelectedValue.startsWith("null"))) {

                ArrayList<String> parseFormatArr = new ArrayList<>();
                parseFormatArr.add("dd.MM.yyyy HH:mm:ss");
                parseFormatArr.add("yyyy-MM-dd HH:mm:ss");
                parseFormatArr.add("dd.MM.yyyy HH:mm:ss");

                // Formats are tried in list order, and the first that parses ends the method,
                // whether or not the time lies in the future; control falls through only when
                // every format throws.
                for (String parseFormat : parseFormatArr) {
                    SimpleDateFormat formatter = new SimpleDateFormat(parseFormat);
                    try {
                        Date date = formatter.parse(timeSelectedValue);
                        Calendar now = Calendar.getInstance();
                        long currentMills = now.getTimeInMillis();
                        long dateMills = date.getTime();
                        // only an order time in the future is taken over
                        if (currentMills < dateMills) {
                            // These Date getters give years since 1900 and a zero-based month,
                            // e.g. any March date gives month 2, and curTime receives those values
                            // unchanged.
                            curTime.year = date.getYear();
                            curTime.month = date.getMonth();
                            curTime.day = date.getDate();
                            curTime.hours = date.getHours();
                            curTime.minutes = date.getMinutes();
                        }

                        // This is logged even when the parsed time is not in the future and
                        // curTime was left unchanged.
                        Log.i(LOG_TAG, "parseUserChoice: timeSelected = " + timeSelectedValue + "; day = " + curTime.day + "; hours = " + curTime.hours + "; minutes = " + curTime.minutes);
                        return;
                    } catch (ParseException ex) {
                        Log.e(LOG_TAG, "parseUserChoice: ParseException: " + ex.getMessage());
                        ex.printStackTrace();
                    }
                }
            }

        } catch (JSONException ex) {
            Log.e(LOG_TAG, "JSONException: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Expects a top-level JSON array of car objects whose fields are all optional. A
     * JSONException, such as a non-object element or a value of the wrong type, stops the loop and
     * drops that element, but the cars parsed before it are returned. Unlike the other extractors,
     * this logs only the exception message, not a stack trace.
     */
    public static ArrayList<CarOnMapData> extractCarOnMapData(String message) {
        ArrayList<CarOnMapData> resultArray = new ArrayList<>();
        try {
            JSONArray jsonMessage = new JSONArray(message);
            for (int i = 0; i < jsonMessage.length(); i++) {
                CarOnMapData item = new CarOnMapData();
                JSONObject jsonCarOnMapData = jsonMessage.getJSONObject(i);
                if (jsonCarOnMapData.has("id_driver")) {
                    item.idDriver = jsonCarOnMapData.getInt("id_driver");
                }

                if (jsonCarOnMapData.has("driver_name")) {
                    item.driverName = jsonCarOnMapData.getString("driver_name");
                }

                if (jsonCarOnMapData.has("registration_plate")) {
                    item.registrationPlate = jsonCarOnMapData.getString("registration_plate");
                }

                if (jsonCarOnMapData.has("car_color")) {
                    item.carColor = jsonCarOnMapData.getString("car_color");
                }

                if (jsonCarOnMapData.has("car_brand")) {
                    item.carBrand = jsonCarOnMapData.getString("car_brand");
                }

                if (jsonCarOnMapData.has("car_model")) {
                    item.carModel = jsonCarOnMapData.getString("car_model");
                }

                if (jsonCarOnMapData.has("lat")) {
                    item.lat = jsonCarOnMapData.getDouble("lat");
                }

                if (jsonCarOnMapData.has("lng")) {
                    item.lng = jsonCarOnMapData.getDouble("lng");
                }

                if (jsonCarOnMapData.has("car_body_type")) {
                    item.carBodyType = jsonCarOnMapData.getString("car_body_type");
                }

                if (jsonCarOnMapData.has("car_class")) {
                    item.carClass = jsonCarOnMapData.getString("car_class");
                }

                if (jsonCarOnMapData.has("on_order")) {
                    item.onOrder = jsonCarOnMapData.getBoolean("on_order");
                }

                resultArray.add(item);
            }
        } catch (JSONException ex) {
            if (DEBUG_INFO) Log.e(LOG_TAG, "extractCarOnMapData: JSONException = " + ex.getMessage());
        }
        return resultArray;
    }
}
