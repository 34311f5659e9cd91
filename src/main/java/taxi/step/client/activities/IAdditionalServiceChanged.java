/*
 * Callback that receives the chosen additional taxi service types and whether they should be used.
 */
package taxi.step.client.activities;

import java.util.ArrayList;

import taxi.step.client.data.TaxiServiceType;

public interface IAdditionalServiceChanged {
    void onAdditionalServiceChanged(ArrayList<TaxiServiceType> additionalServices, boolean useAdditionalServices);
}
