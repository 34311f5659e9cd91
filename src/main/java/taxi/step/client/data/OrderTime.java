package taxi.step.client.data;

/**
 * Start time of an order, in the java.util.Date getters' convention: year counts from 1900 and
 * month from 0. -1 in a field means it is not set.
 */
public class OrderTime
{
  public int year;
  public int month;
  public int day;
  public int hours;
  public int minutes;

  public OrderTime()
  {
    year = -1;
    month = -1;
    day = -1;
    hours = -1;
    minutes = -1;
  }
}
