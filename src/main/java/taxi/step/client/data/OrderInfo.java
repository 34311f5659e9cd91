package taxi.step.client.data;

/**
 * An order's state, its driver and car, and the car's current position.
 */
public class OrderInfo
{
  public String orderState;
  public int orderStateInt;
  public String driverName;
  public String driverId;
  public String driverPhoto;
  public String carBrand;
  public String carModel;
  public String carColor;
  public String registrationPlate;
  public String cost;
  public int time;//через сколько минут машина подъедет
  public float distance;//на каком расстоянии машина от места посадки пассажира
  public boolean hasDriver;
  public double carCurrentLat;
  public double carCurrentLng;
}
