package taxi.step.client.data;

import android.location.Address;

/**
 * Pairs a saved address with its selection flag.
 */
public class FavouriteAddress
{
  public Address address;
  public boolean selected;//Если true, то это адрес, который выделили - маркер подсвечен и участвует в маршруте
  public FavouriteAddress(Address address, boolean selected)
  {
    this.address = address;
    this.selected = selected;
  }
}
