/*
 * Describes a group of children of one age, stored in years with months as fractions, and converts
 * it to and from text and list positions.
 */
package taxi.step.client.data;

import java.io.Serializable;

public class Child implements Serializable
{
  public float age;
  public int count;

  public Child(float _age, int _count)
  {
    this.age = _age;
    this.count = _count;
  }

  public Child()
  {
    this.age = 1;
    this.count = 1;
  }

  /**
   * Parses toString output, e.g. "6 мес (2)" gives age 6/12 = 0.5 and count 2, and "3 года" gives
   * age 3 and count 1; at least two words are required.
   */
  public Child(String str)
  {
    String[] strings = str.split(" ");
    if( strings[1].equals("мес") )
    {
      this.age = Float.parseFloat(strings[0]) / 12.0f;
    }
    else
    {
      this.age = Float.parseFloat(strings[0]);
    }

    if( strings.length<3 )
      this.count = 1;
    else
    {
      String strCount = strings[2].substring(1, strings[2].length() - 1);//убираем скобки
      this.count = Integer.parseInt(strCount);
    }
  }

  public int getAgePosition()
  {
    int pos;
    if( this.age<1 )
    {
      // Months 1 to 11 map to positions 0 to 10 and years to 10 plus the year, so age 0.5 gives
      // 6-1 = 5 and 1 year gives 11.
      pos = (int)(this.age*12.0f)-1;
    }
    else
    {
      pos = 10+(int)this.age;
    }
    return pos;
  }

  public void setAgeFromPosition(final int pos)
  {
    // Inverse of getAgePosition: pos 11 gives 12/12 = 1 year, pos 15 gives 5 years.
    if( pos<12 )
    {
      age = (pos+1)/12.0f;//добавляем к pos 1, а то 0 будет, например 0 месяцев не имеет смысла
    }
    else
    {
      age = pos-10;
    }
  }

  public String getAgeText()
  {
    if(age==0)
      return "";

    if( age<1 )
    {
      return Integer.toString((int)(age*12))+" мес";
    }
    else if( age == 1.0f )
    {
      return "1 год";
    }
    else if( age < 5.0f )
    {
      return Integer.toString((int)age)+" года";
    }
    else
    {
      return Integer.toString((int)age)+" лет";
    }
  }

  @Override
  public String toString()
  {
    if(this.count==1)
      return getAgeText();
    else
      return getAgeText() + " ("+this.count+")";
  }
}
