/*
 * Spinner adapter for taxi service types. Its drop-down rows show each type's name, with a green
 * background when the type is enabled and a transparent one otherwise.
 */
package taxi.step.client.activities;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import taxi.step.client.R;
import taxi.step.client.data.TaxiServiceType;

public class OptionsSpinnerAdapter extends ArrayAdapter<TaxiServiceType> {
    private final String      LOG_TAG  = "SubmitOrderActivity";
    private LayoutInflater inflater = null;
    private ArrayList<TaxiServiceType> data = null;
    public OptionsSpinnerAdapter (Context context, ArrayList<TaxiServiceType> data) {
        super(context, R.layout.spinner_item, data);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
    }
    @Override
    public View getDropDownView (int position, View convertView, ViewGroup parent) {
        // A recycled row is reused. The background is set in both branches because a reused row
        // would otherwise keep the colour from its previous item.
        View v = convertView;
        if (convertView == null) {
            v = inflater.inflate(R.layout.spinner_item, parent, false);
        }
        TextView tv = (TextView)v.findViewById(R.id.tvText);
        if (data.get(position).enabled) {
            tv.setBackgroundColor(Color.GREEN);
        } else {
            tv.setBackgroundColor(Color.TRANSPARENT);
        }
        // getItem reads the same list that was handed to the super constructor, so the name and
        // the enabled flag come from one entry.
        TaxiServiceType taxiServiceType = getItem(position);
        tv.setText(taxiServiceType.name);

        return v;
    }
}
