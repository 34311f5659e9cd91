/*
 * Named option with a multi-choice flag; toString returns the name, so it displays as that text.
 */
package taxi.step.client.data;

public class ServerOption
{
  public String optionName;
  public boolean isMultyChoice;
  public ServerOption(boolean isMultyChoice, String optionName)
  {
    this.isMultyChoice = isMultyChoice;
    this.optionName = optionName;
  }

  @Override
  public String toString()
  {
    return optionName;
  }

}
