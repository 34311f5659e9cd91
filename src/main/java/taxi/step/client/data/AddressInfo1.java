package taxi.step.client.data;

import android.location.Address;

import java.util.Random;

public class AddressInfo1
{
  public Address address;
  public String addressStr;
  public long uniqueValue;//уникальное значение для ключа на карте
  public boolean selected;//Если true, то это адрес, который выделили - маркер подсвечен и участвует в маршруте

  private static Random random = new Random();
  private long uniqueId;//уникальное значение для ключа на маркерах

  public AddressInfo1(Address address, String addressStr, long uniqueValue, boolean selected)
  {
    this.address = address;
    this.addressStr = addressStr;
    this.uniqueValue = uniqueValue;
    this.selected = selected;
    // Drawn at random for each instance and never checked against other instances; uniqueValue, by
    // contrast, comes from the caller.
    this.uniqueId = random.nextLong();
  }

  public long getUniqueId()
  {
    return uniqueId;
  }
}
