/*
 * Plain holder for a login, a password and an app version string.
 */
package taxi.step.client.data;

public class AuthData
{
  public String login, password, appVersion;
}
