/*
 * Holds one order history entry and converts it to and from org.json objects. toJson stores each
 * Address as a Gson JSON string inside an array, and fromJson parses those strings back with Gson,
 * so key names in both methods must stay in step. The millis fields use the keys
 * "orderTimeInMillis" and "orderDurationTimeMillis", not their field names.
 */
package taxi.step.client.data;

import android.location.Address;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistoryData
{
  public boolean canceled;
  public String carClass;
  public long orderNumber;
  public String orderTime;
  public long orderTimeMillis;

  public String driversName;
  public String driversPhoto;
  public int driversRating;
  public int myMark;//Моя оценка водителя 1...5

  public int rideTime;
  public long rideDurationTimeMillis;
  public String cost;
  public ArrayList<Address> addresses;

  public static JSONObject toJson(OrderHistoryData orderHistoryData)
  {
    final String LOG_TAG = "DriverFoundActivity";
    JSONObject result = new JSONObject();
    try
    {
      JSONArray addressesArray = new JSONArray();
      // Null addresses still write an empty array, so the key is always present.
      if(orderHistoryData.addresses!=null)
      {
        for(Address address : orderHistoryData.addresses)
        {
          Gson gson = new Gson();
          // Each element is a JSON string, not a nested object, which is why fromJson reads it
          // with getString and parses it again.
          String addressStr = gson.toJson(address);
          addressesArray.put(addressStr);
        }
      }
      result.put("addresses", addressesArray);
      result.put("canceled", orderHistoryData.canceled);
      result.put("carClass", orderHistoryData.carClass);
      result.put("orderNumber", orderHistoryData.orderNumber);
      result.put("cost", orderHistoryData.cost);
      result.put("orderTime", orderHistoryData.orderTime);
      result.put("orderTimeInMillis", orderHistoryData.orderTimeMillis);
      result.put("orderDurationTimeMillis", orderHistoryData.rideDurationTimeMillis);
      result.put("rideTime", orderHistoryData.rideTime);
      result.put("driversName", orderHistoryData.driversName);
      result.put("driversRating", orderHistoryData.driversRating);
      result.put("driversPhoto", orderHistoryData.driversPhoto);
      result.put("myMark", orderHistoryData.myMark);
    }
    catch(JSONException ex)
    {
      // The JSONException is logged and the partly filled object is still returned, so the result
      // is never null.
      Log.e(LOG_TAG, "extractOrderHistoryDataFromJson: JSONException = " + ex.getMessage());
    }
    return result;
  }

  public static OrderHistoryData fromJson(JSONObject jsonData)
  {
    final String LOG_TAG = "DriverFoundActivity";
    OrderHistoryData orderHistoryData = new OrderHistoryData();
    // addresses is non-null on return even when the key is missing.
    orderHistoryData.addresses = new ArrayList<>();
    try
    {
      // optJSONArray gives null for a missing or non-array value, which leaves addresses empty.
      JSONArray addressesJson = jsonData.optJSONArray("addresses");
      if(addressesJson!=null)
      {
        for(int j=0;j<addressesJson.length();j++)
        {
          // If getString throws, the try ends early and every later field keeps its Java default
          // (false, null, 0) instead of the opt defaults below.
          String addressStr = addressesJson.getString(j);
          Gson gson = new Gson();
          Address address = gson.fromJson(addressStr, Address.class);
          orderHistoryData.addresses.add(address);
        }
      }

      orderHistoryData.canceled = jsonData.optBoolean("canceled", false);
      orderHistoryData.carClass = jsonData.optString("carClass", "");
      orderHistoryData.orderNumber = jsonData.optLong("orderNumber", 0);
      orderHistoryData.cost = jsonData.optString("cost", "");
      orderHistoryData.orderTime = jsonData.optString("orderTime", "");
      orderHistoryData.orderTimeMillis = jsonData.optLong("orderTimeInMillis", 0);
      orderHistoryData.rideDurationTimeMillis = jsonData.optLong("orderDurationTimeMillis", 0);
      orderHistoryData.rideTime = jsonData.optInt("rideTime", 0);
      orderHistoryData.driversName = jsonData.optString("driversName", "");
      // A missing rating defaults to 4, not 0, here and for myMark.
      orderHistoryData.driversRating = jsonData.optInt("driversRating", 4);
      orderHistoryData.driversPhoto = jsonData.optString("driversPhoto", "");
      orderHistoryData.myMark = jsonData.optInt("myMark", 4);
    } catch(JSONException ex)
    {
      Log.e(LOG_TAG, "extractOrderHistoryDataFromJson: JSONException = " + ex.getMessage());
    }
    return orderHistoryData;
  }
}
