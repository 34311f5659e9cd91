/*
 * Shows a driver's name and id and the car's plate, colour, brand and model, each passed as a
 * string extra in the launching intent, and closes when the OK button is clicked. Each extra key
 * is read from a string resource, so the sender must put its values under the same resource
 * strings.
 */
package taxi.step.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import taxi.step.client.R;

/**
 * Displays all info about driver
 */
public class DriverInfoActivity extends AppCompatActivity {

    /**
     * Bound once in onCreate after setContentView and filled there from the intent; they stay null
     * before that.
     */
    private TextView textViewRegistrationPlate = null;
    private TextView textViewCarColor = null;
    private TextView textViewCarBrand = null;
    private TextView textViewCarModel = null;
    private TextView textViewDriverName = null;
    private TextView textViewDriverId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_info);

        textViewRegistrationPlate = (TextView)findViewById(R.id.textRegistrationPlate);
        textViewCarColor = (TextView)findViewById(R.id.textCarColor);
        textViewCarBrand = (TextView)findViewById(R.id.textCarBrand);
        textViewCarModel = (TextView)findViewById(R.id.textCarModel);
        textViewDriverName = (TextView)findViewById(R.id.textDriverName);
        textViewDriverId = (TextView)findViewById(R.id.textDriverId);

        Intent intent = getIntent();
        if (intent != null){
            // A missing extra makes getStringExtra return null, which leaves that field blank.
            textViewRegistrationPlate.setText(
                    intent.getStringExtra(getResources().getString(R.string.registration_plate_extra_name)));
            textViewCarColor.setText(
                    intent.getStringExtra(getResources().getString(R.string.car_color_extra_name)));
            textViewCarBrand.setText(
                    intent.getStringExtra(getResources().getString(R.string.car_brand_extra_name)));
            textViewCarModel.setText(
                    intent.getStringExtra(getResources().getString(R.string.car_model_extra_name)));
            textViewDriverName.setText(
                    intent.getStringExtra(getResources().getString(R.string.driver_name_extra_name)));
            textViewDriverId.setText(
                    intent.getStringExtra(getResources().getString(R.string.driver_id_extra_name)));
        }
    }

    /**
     * Only the OK button's id ends the screen; a click from any other view is ignored.
     */
    public void onClick(View view){
        if (view.getId() == R.id.buttonOk) {
            finish();
        }
    }
}
