public class Validator
{
  // check if a character is a digit
  public static boolean isNumeric (char a)
  {
    // Accepts only the ASCII digits '0' to '9' (codes 48 to 57), so other Unicode digits are
    // rejected.
    if (a > 47 && a < 58)
    {  // if the input is a number character do the following
    return true;
    }
return false;
  }

   // check if a character is an alpha
  public static boolean isAlpha (char a)
  {
    // Accepts only the ASCII letters 'A' to 'Z' and 'a' to 'z', so accented and other non-ASCII
    // letters are rejected.
    if (((a > 64) && (a < 91)) || ((a > 96) && (a < 123)))
    {
      return true;
    }
    return false;
  }

  // check if a character is an alphanumeric
  public static boolean isAlphaNumeric (char a) {
    if ((isAlpha(a)) || (isNumeric(a))) {
      return true;
    }
    return false;
  }

  // check if a string is empty
  public static boolean isEmpty(final String string)
  {
    // If the reference to the string(s) is null
    //or has a length less than 1 then the string is empty.
    return (string == null) || (string.length() < 1);
  }

  // check if a string is numeric
  public static boolean isNumeric(final String string)
  {
    // A null or empty string is not numeric.
    if (isEmpty(string))
    {
      return false;
    }
 // the following code check every character in the string
      // if any are non-numeric the string is rejected
    for (int i = 0 ; i < string.length() ; i++)
    {
       if (!isNumeric(string.charAt(i)))
       { return false; }
      }

    return true;
  }
 // check if a string is alpha
  public static boolean isAlpha(final String string)
  {
    if (isEmpty(string))
    {
      return false;
    }
     // the following code check every character in the string
      // if any are non-alpha the string is rejected
     for (int i = 0 ; i < string.length() ; i++)
     {
        if (!isAlpha(string.charAt(i)))
        {  return false; }
      }
    return true;
  }

  // check if a string is alphaNumeric
  public static boolean isAlphaNumeric (final String string)
  {
    if (isEmpty(string))
    {
      return false;
    }
 // the following code check every character in the string
      // if any are non-alphaNumeric the string is rejected
    for (int i = 0 ; i < string.length() ; i++)
    {
       if (!isAlphaNumeric(string.charAt(i)))
       { return false; }
      }

    return true;
  }
   /**
    * This method returns true if the length of a string is equal to the integer passed.
    */
  public static boolean isStringLength(final String string,final int length)
    {
      // A null string never matches, even when the length asked for is 0.
      if (string == null)
      {
        return false;
      }

       if (string.length() == length)
       {
	       return true;
        }

       return false;
    }

  public static boolean isValidDate(String string)
    {
      //Set the default date pattern.
      String pattern = "MMDDYYYY";

      // The default pattern is month, day, then a four-digit year, with no separators.
      return isValidDate(string,pattern);
    }

  public static boolean isValidDate(final String string, final String pattern)
  {
    //Empty strings are not valid dates
    if (isEmpty(string))
    { return false; }

    //Format the date string according to the pattern string.
    String dateString = formatDate(string,pattern);

    //Validate the string length to 8 digits.
    if (!isStringLength(dateString,8))
    { return false; }

    //Dates with alpha characters are not valid dates.
    if (!isNumeric(dateString))
    { return false; }

    //Establish the date string field lengths and offsets.
    int MM      = Integer.parseInt(dateString.substring(0,2));
    // Parsing cannot throw here because every character was already checked to be an ASCII digit.
    int DD      = Integer.parseInt(dateString.substring(2,4));
    int YYYY    = Integer.parseInt(dateString.substring(4,8));

    //Wrong month number.
    if (MM < 1 || MM > 12)
    { return false; }

    //Wrong day number
    if (DD < 1 || DD > 31)
    { return false; }

    //Months with fewer than 31 days
    if ((DD > 30) && (MM == 2 || MM == 4 || MM == 6 || MM == 9 || MM == 11))
    { return false; }

    //Invalid day number for February in leap years
    if (MM == 2)
    {
      if (DD > 29)
      { return false; }

      //Leap year
      if (DD > 28)
        {
          // February 29 passes only in leap years: 2024 and 2000 pass, 2023 and 1900 fail.
          if (YYYY % 4 > 0)
          { return false; }

          //century year
          if ((YYYY % 100 == 0) && (YYYY % 400 > 0))
          { return false; }
        }
      }

      return true;
  }

  //Convert the date string based on the date format pattern string.
    private static String formatDate(final String date, final String pattern)
    {
      String MM = "";
      String DD = "";
      String YY = "";

      int length = pattern.length();
      // Without a usable pattern the date is passed on unchanged and must already be in MMDDYYYY
      // form. Pattern characters other than M, D and Y are skipped, so separators like '/' drop
      // out.
      if ((length < 8) || (date.length() != length))
      {
        return date;
      }

      for (int i = 0 ; i < length ; i++)
      {
         switch (pattern.charAt(i))
           {
             case 'M' : MM = MM + date.charAt(i);
                        break;

             case 'D' : DD = DD + date.charAt(i);
                        break;

             case 'Y' : YY = YY + date.charAt(i);
                        break;
           }
       }
       length = MM.length();
       if ((length < 1) || (length > 2))
       { MM = "mm"; }

       length = DD.length();
       if ((length < 1) || (length > 2))
       { DD = "dd"; }

       length = YY.length();
       if ((length < 1) || (length > 4))
       { YY = "yyyy"; }

       if (MM.length() == 1)
       { MM = "0" + MM; }

       if (DD.length() == 1)
       { DD = "0" + DD; }

       // Here length still holds the year field's size from before the placeholder check, so only
       // a two-digit year gets the "20" prefix; "MM/DD/YY" with "12/25/20" gives "12252020".
       if (length == 2)
       { YY = "20" + YY; }

       return MM + DD + YY;
  }




    public static boolean isValidTime(String string)
    {
      //Set the default time pattern.
      String pattern = "hhmmss";

      return isValidTime(string,pattern);
    }

  public static boolean isValidTime(String string,String pattern)
    {
      if (isEmpty(string))
      {
        return false;
      }

      //Format the time string according to the pattern string.
      String timeString = formatTime(string,pattern);

      //Validate the string length to 6 digits.
      if (!isStringLength(timeString,6))
      { return false; }

      //Times with alpha characters are not valid times.
      if (!isNumeric(timeString))
      { return false; }

      //Establish the time string field lengths and offsets.
      int hh      = Integer.parseInt(timeString.substring(0,2));
      int mm    = Integer.parseInt(timeString.substring(2,4));
      int ss    = Integer.parseInt(timeString.substring(4,6));

      //Wrong hour number
      if ((hh < 0) || (hh > 23))
      { return false; }

      //Wrong minute number
      if ((mm < 0) || (mm > 59))
      { return false; }

      //Wrong second number
      if ((ss < 0) || (ss > 59))
      { return false; }

      return true;
    }

  //Convert the time string based on the time format pattern string.
  private static String formatTime(final String time,final String pattern)
    {
      String hh = "";
      String mm = "";
      String ss = "";

      int length = pattern.length();
      // Without a usable pattern the time is passed on unchanged and must already be in hhmmss
      // form. The pattern must not be null.
      if ((length < 6) || (time.length() != length))
      {
        return time;
      }

      for (int i = 0 ; i < length ; i++)
      {
         switch (pattern.charAt(i))
           {
             case 'h' : hh = hh + time.charAt(i);
                        break;

             case 'm' : mm = mm + time.charAt(i);
                        break;

             case 's' : ss = ss + time.charAt(i);
                        break;
           }
       }

       length = mm.length();
       if ((length < 1) || (length > 2))
       { mm = "mm"; }

       length = hh.length();
       if ((length < 1) || (length > 2))
       { hh = "dd"; }

       length = ss.length();
       if ((length < 1) || (length > 2))
       { ss = "yy"; }

       if (hh.length() == 1)
       { hh = "0" + hh; }

       if (mm.length() == 1)
       { mm = "0" + mm; }

       // Here length still holds the seconds field's size, so only a single seconds digit is
       // zero-padded.
       if (length == 1)
       { ss = "0" + ss; }

       return hh + mm + ss;
     }
}
