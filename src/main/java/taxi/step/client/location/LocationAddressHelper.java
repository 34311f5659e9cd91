/*
 * Static helpers that turn Geocoder results into short address strings, split a feature name into
 * house number, letter and block, and pack coordinates into JSON arrays.
 * getAddressStringFromLatLng reverse-geocodes through getAddressFromLatLng and formats the result
 * with getStreetAndNumber. It falls back to printed coordinates when that yields nothing.
 * getAddressesInSPb forward-geocodes a list of queries and keeps distinct results inside the box
 * set by the LEN_OBL_* constants. No state is kept beyond the constants.
 */
package taxi.step.client.location;

import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class LocationAddressHelper {

    public static final double LEN_OBL_LAT_MIN = 58.43;
    public static final double LEN_OBL_LAT_MAX = 61.32;
    public static final double LEN_OBL_LNG_MIN = 26.60;
    public static final double LEN_OBL_LNG_MAX = 35.74;

    public static final double SPB_LAT = 59.93129238473064;
    public static final double SPB_LNG = 30.29913928359747;
    private static String LOG_TAG = "LocationAddressHelper";

    public static String getStreetAndNumber(Address address) {
        if (address == null) {
            return "";
        }
        // Thoroughfare 	String This field contains the common name for the thoroughfare.
        // SubThoroughfare 	String This field contains the number of the building on the thoroughfare.

        String street = address.getThoroughfare();
        // The feature name serves as the building number, after removeBuildingWord folds the block
        // word into a short suffix.
        String number = address.getFeatureName();
        number = removeBuildingWord(number);

        if (street != null && number != null) {
            // check if street already starts with number
            if (!street.startsWith(number)) {
                street += ", " + number;
            }
        } else if (street == null && number != null) {
            // With a number but no street, the number alone is the result; with a street but no
            // number, the street is returned unchanged.
            street = number;
        } else if (street == null && number == null) {
            street = "";
        }

        return street;
    }

    public static String getAddressStringFromLatLng(Geocoder geocoder, LatLng latlng) {
        String strAddress;
        // Reverse-geocodes only when a point is given; pos 0 takes the single result that is
        // requested.
        Address address = latlng != null ? getAddressFromLatLng(geocoder, latlng, 0) : null;

        strAddress = getStreetAndNumber(address);

        if (strAddress == null || strAddress.length() == 0) {
            if (latlng != null) {
                // The fallback prints four decimals in the default locale, so 59.93129 and
                // 30.29914 become "59.9313, 30.2991", or use commas as decimal marks in locales
                // that do.
                strAddress = String.format(Locale.getDefault(), "%.4f, %.4f", latlng.latitude, latlng.longitude);
            } else {
                strAddress = "";
            }
        }

        Log.i(LOG_TAG, "getAddressStringFromLatLng: returning for " + latlng + "; address string = " + strAddress);
        return strAddress;
    }

    public static String getAddressStringFromAddress(Address address) {
        String strAddress = getStreetAndNumber(address);

        if (strAddress == null || strAddress.length() == 0) {
            if (address != null) {
                strAddress = String.format(Locale.getDefault(), "%.4f, %.4f", address.getLatitude(), address.getLongitude());
            }
        }

        // A null address leaves the empty string from getStreetAndNumber as the result.
        return strAddress;
    }

    /**
     * Reverse-geocodes with up to six synchronous Geocoder calls, asking for one result each time;
     * since at most one result is requested, only pos 0 can match. The returned Address gets the
     * caller's exact coordinates, not those of the probe point that succeeded.
     */
    public static Address getAddressFromLatLng(Geocoder geocoder, LatLng latlng, int pos) {
        double lat = latlng.latitude;
        double lng = latlng.longitude;

        int tries = 6;
        List<Address> list = null;

        while (tries > 0) {
            try {
                // An IOException is logged, and the attempt counts as a failed try.
                list = geocoder.getFromLocation(lat, lng, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (list != null && list.size() > pos) {
                Address address = list.get(pos);
                address.setLatitude(latlng.latitude);
                address.setLongitude(latlng.longitude);
                return address;
            } else {
                Log.e(LOG_TAG, "getAddressFromLatLng: try failed for " + lat + "," + lng + " " + Geocoder.isPresent());

                tries--;

                // Probe sequence: tries one and two use the point itself. The point then moves to
                // the four diagonal corners 0.0001 away, in lat,lng order (−,−), (−,+), (+,+),
                // (+,−). After the sixth failure tries reaches 0 and the method returns null.
                if (tries == 4) {
                    lat -= 0.0001;
                    lng -= 0.0001;
                } else if (tries == 3) {
                    lng += 0.0002;
                } else if (tries == 2) {
                    lat += 0.0002;
                } else if (tries == 1) {
                    lng -= 0.0002;
                }
            }
        }

        return null;
    }

    public static ArrayList<Address> getAddressesInSPb(Geocoder geocoder, ArrayList<String> address_strings) {
        ArrayList<Address> found = new ArrayList<Address>();

        for (String s : address_strings) {
            try {
                // Asks for up to 20 matches per query; a query that throws IOException is skipped
                // and the remaining queries still run.
                List<Address> addresses = geocoder.getFromLocationName(s, 20);
                if (addresses != null) {
                    for (Address addr : addresses) {
                        Log.i(LOG_TAG, "found address: " + addr);
                    }

                    for (Address addr : addresses) {
                        // The bounds are exclusive, so a result lying exactly on an edge is
                        // dropped.
                        if (addr.getLatitude() > LEN_OBL_LAT_MIN && addr.getLatitude() < LEN_OBL_LAT_MAX &&
                                addr.getLongitude() > LEN_OBL_LNG_MIN && addr.getLongitude() < LEN_OBL_LNG_MAX) {
                            boolean alreadyInList = false;
                            for (Address saved : found) {
                                // Duplicates are found by exact coordinate equality across all
                                // queries, keeping the first one seen; each check scans the whole
                                // found list.
                                if (saved.getLatitude() == addr.getLatitude() &&
                                        saved.getLongitude() == addr.getLongitude()) {
                                    alreadyInList = true;
                                    break;
                                }
                            }
                            if (!alreadyInList) {
                                found.add(addr);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return found;
    }

    /**
     * Given an address returns a street name.
     */
    public static String getStreet(Address address) {
        String result = "";

        // Takes the thoroughfare when it is non-empty, otherwise the feature name even if empty;
        // the address itself must be non-null.
        if (address.getThoroughfare() != null && address.getThoroughfare().length() > 0) {
            result = address.getThoroughfare();
        } else if (address.getFeatureName() != null) {
            result = address.getFeatureName();
        }

        return result;
    }

    /**
     * Given an address returns a building number.
     */
    public static String getHouse(Address address) {
        String result = "";

        String featureName = address.getFeatureName();
        if (featureName == null) {
            return result;
        }

        // Counts leading digits only: "12к3" gives "12", and "к3" gives "".
        int endPos = 0;
        for (int i = 0; i < featureName.length(); i++) {
            if (Character.isDigit(featureName.charAt(i))) {
                endPos = i + 1;
            } else {
                break;
            }
        }

        result = featureName.substring(0, endPos);

        return result;
    }

    /**
     * Given an address returns a building letter.
     */
    public static String getLetter(Address address) {
        String result = "";

        String featureName = address.getFeatureName();
        if (featureName == null) {
            return result;
        }

        // Scans for the first non-digit; that index starts the letter run, and i is left there for
        // the second loop.
        int startPos = 0;
        int i = 0;
        for (i = 0; i < featureName.length(); i++) {
            if (!Character.isDigit(featureName.charAt(i))) {
                startPos = i;
                break;
            }
        }
        if (startPos == 0) {
            // no leading digits, or nothing after them
            return result;
        }

        int endPos = 0;
        // Takes the run of letters, Cyrillic included, that follows the digits: "12к3" gives "к",
        // "12ab5" gives "ab", and "12 к" gives "" because the space stops the run.
        for (; i < featureName.length(); i++) {
            if (Character.isLetter(featureName.charAt(i))) {
                endPos = i + 1;
            } else {
                break;
            }
        }

        if (endPos > startPos) {
            result = featureName.substring(startPos, endPos);
        } else {
            result = "";
        }

        Log.i(LOG_TAG, "getLetter returns letter = " + result);
        return result;
    }

    /**
     * Given an address returns a block number.
     */
    public static String getBlock(Address address) {
        String result = "";

        // The marker includes its trailing space, so the block text starts right after it.
        String substring = "корпус ";
        String featureName = address.getFeatureName();
        if (featureName == null) {
            return result;
        }

        int substringStartPos = featureName.indexOf(substring);
        if (substringStartPos == -1) {
            // no substring
            return "";
        }

        int blockNumberStart = substringStartPos + substring.length();
        int blockNumberEnd = 0;
        // The block is the text after the marker up to the next space: in "5 корпус 2" the marker
        // is at 2, so the block spans 9 to 10 and the result is "2".
        for (int i = blockNumberStart; i < featureName.length(); i++) {
            if (Character.isSpaceChar(featureName.charAt(i))) {
                break;
            }
            blockNumberEnd = i + 1;
        }

        Log.i(LOG_TAG, "getBlock blockNumberStart = " + blockNumberStart + "; blockNumberEnd = " + blockNumberEnd);

        // If nothing follows the marker, or a space does, blockNumberEnd stays 0, which is below
        // the start, so the result stays empty.
        if (blockNumberEnd >= blockNumberStart) {
            result = featureName.substring(blockNumberStart, blockNumberEnd);
        }

        Log.i(LOG_TAG, "getBlock for " + featureName + " returns block = " + result);
        return result;
    }

    /**
     * Coordinates become a two-element [lat, lng] array, and a null point gives an empty array.
     * JSONArray.put(double) throws on NaN or infinity; that exception is logged and the array is
     * left partly filled.
     */
    public static JSONArray latLngToJSON(LatLng latLng) {
        JSONArray obj = new JSONArray();
        if (latLng == null) {
            return obj;
        }

        try {
            obj.put(latLng.latitude);
            obj.put(latLng.longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Uses the same [lat, lng] layout as latLngToJSON, built from raw values.
     */
    public static JSONArray latAndLngToJSON(double lat, double lng) {
        JSONArray obj = new JSONArray();
        try {
            obj.put(lat);
            obj.put(lng);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public static String removeBuildingWord(String number) {
        if (number == null) {
            return null;
        }
        // Only the word with a space on both sides is replaced, so "5 корпус 2" becomes "5к2",
        // while a feature name that starts with the word is left unchanged.
        String result = number.replace(" корпус ", "к");
        return result;
    }
}
