/*
 * Groups service types under a name, which toString returns.
 */
package taxi.step.client.data;

import java.util.ArrayList;

public class ServicesList
{
  public String name;
  public ArrayList<TaxiServiceType> data = new ArrayList<>();
  public int getEnabled()
  {
    if(data==null)
      return -1;
    else
    {
      // Incremented before each check, so the first entry is 0; for disabled, enabled, enabled the
      // result is 1.
      int idx = -1;
      for (TaxiServiceType taxiService : data)
      {
        idx++;
        if(taxiService.enabled)
        {
          return idx;
        }
      }
    }
    return -1;
  }

  @Override
  public String toString()
  {
    return name;
  }
}
