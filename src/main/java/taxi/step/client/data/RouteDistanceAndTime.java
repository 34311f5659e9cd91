package taxi.step.client.data;

/**
 * For example, distance 1500 and time 300 mean 1.5 km in 5 minutes.
 */
public class RouteDistanceAndTime
{
  public int distance;//расстояние маршрута в метрах
  public int time;//Время, которое уйдет на проезд по маршруту, в секундах

}
