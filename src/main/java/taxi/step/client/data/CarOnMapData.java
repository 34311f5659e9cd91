package taxi.step.client.data;

/**
 * Position, heading and description of one driver's car for the map.
 */
public class CarOnMapData
{
  public int idDriver;
  public double rotateAngle;
  public double lat, lng;
  public double currentDistance;

  public String driverName;
  public String carBodyType;
  public String carClass;
  public String carColor;
  public String carBrand;
  public String carModel;
  public String registrationPlate;

  public boolean onOrder;//Включен ли в выполнение заказа - подсвечиваем такую машину иконкой на карте
}
