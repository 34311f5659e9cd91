/*
 * One service choice with a display name, server-side value and type, and an enabled flag. The
 * copy constructor copies all four fields, so the copy's enabled flag can change without touching
 * the source.
 */
package taxi.step.client.data;

public class TaxiServiceType
{
  public String name;
  public String value;//Значение опции со стороны сервера
  public String type;//Тип опции со стороны сервера
  public boolean enabled;
  public TaxiServiceType(TaxiServiceType taxiServiceType)
  {
    this.type = taxiServiceType.type;
    this.name = taxiServiceType.name;
    this.value = taxiServiceType.value;
    this.enabled = taxiServiceType.enabled;
  }

  public TaxiServiceType()
  {
  }

  @Override
  public String toString()
  {
    return name;
  }
  public String toDebugString()
  {
    return "name = "+name+"; type = "+type;
  }
}
