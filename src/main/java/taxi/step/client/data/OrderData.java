/*
 * Public fields for a new order: payment flags, client, start time, source, destination and stops
 * with float coordinate lists, route points, car requirements, services, duration, distance and a
 * comment.
 */
package taxi.step.client.data;

import java.util.List;

public class OrderData
{
  public boolean balancePay;
  public boolean cardPay;
  public int idLegalEntity;
  public String clientPhone;
  public String clientName;
  public long orderStartTime;
  public String source;
  public List<Float> sourceCoords;
  public String destination;
  public List<Float> destinationCoords;
  public List<String> stops;
  public List<List<Float>> stopsCoords;
  public List<List<Float>> route;
  public int carClass, carBodyType, seat;
  public List<String> services;
  public int duration, distance;
  public String comment;
}
