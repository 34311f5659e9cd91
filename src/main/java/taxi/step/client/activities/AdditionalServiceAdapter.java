/*
 * Shows a list of TaxiServiceType entries as a name and a checkbox per row. Each toggle is written
 * into the entry's enabled flag, and then the listener is called with the whole list and the new
 * state. The adapter keeps the list reference it was given, so the listener sees the updated entry
 * in that same list.
 */
package taxi.step.client.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

import taxi.step.client.R;
import taxi.step.client.data.TaxiServiceType;

public class AdditionalServiceAdapter extends ArrayAdapter<TaxiServiceType> {

    private LayoutInflater inflater=null;
    private ArrayList<TaxiServiceType> data = null;
    private IAdditionalServiceChanged listener = null;

	public AdditionalServiceAdapter(Context context, ArrayList<TaxiServiceType> data, IAdditionalServiceChanged listener) {
        super(context, R.layout.additional_service_item, data);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
        this.listener = listener; 
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list supplies one and inflates a new row only otherwise.
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.additional_service_item, parent, false);
        final TaxiServiceType service = data.get(position);
        ((TextView)vi.findViewById(R.id.tvName)).setText(service.name);
        CheckBox cbxEnabled = (CheckBox)vi.findViewById(R.id.cbxEnabled);
        // A recycled row still has the listener of the service it showed before.
        cbxEnabled.setOnCheckedChangeListener(null);
        cbxEnabled.setChecked(service.enabled);
        // The listener gets the whole list and the new checked state, not the position, so it must
        // read the flags itself to learn which entry changed.
        cbxEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is updated before the callback, so the list the listener receives
                // already holds the new value.
                service.enabled = isChecked;		
                listener.onAdditionalServiceChanged(data, isChecked);
			}
		});
        return vi;
    }
}
