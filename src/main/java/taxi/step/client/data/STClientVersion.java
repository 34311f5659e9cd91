/*
 * Holds an integer client version together with a download URL string.
 */
package taxi.step.client.data;

public class STClientVersion
{
  public int version;
  public String downloadURL;
}
