/*
 * Mutable holder linking one address to its coordinates, display text, on-screen TextView and
 * button with their ids, and its map marker options and tag.
 */
package taxi.step.client.data;

import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class AddressInfo
{
  public LatLng latLng;
  public String addressStr;
  public TextView textView;
  public int textViewId;
  public int buttonId;
  public ImageButton button;
  public MarkerOptions markerOptions;
  public String markerTag;
  public boolean selected;//Если true, то это адрес, который выделили - маркер подсвечен и участвует в маршруте
  /**
   * The constructor never sets button, so it stays null until assigned separately.
   */
  public AddressInfo(LatLng latLng, String addressStr, TextView textView, int textViewId, int buttonId, MarkerOptions markerOptions, String markerTag, boolean selected)
  {
    this.latLng = latLng;
    this.addressStr = addressStr;
    this.textView = textView;
    this.textViewId = textViewId;
    this.buttonId = buttonId;
    this.markerOptions = markerOptions;
    this.markerTag = markerTag;
    this.selected = selected;
  }
}
