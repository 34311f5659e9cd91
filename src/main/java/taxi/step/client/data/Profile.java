/*
 * Plain holder for a user's email, second phone and name.
 */
package taxi.step.client.data;

public class Profile
{
  public String email;
  public String secondPhone;
  public String userName;
}
