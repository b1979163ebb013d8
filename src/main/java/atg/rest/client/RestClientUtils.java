/*
 * Holds static string helpers for the client, and the private constructor keeps the class from
 * being instantiated.
 */
package atg.rest.client;

/**
 * Helper methods shared by the REST client classes.
 */
public class RestClientUtils
{
  /**
   * Only static access is intended.
   */
  private RestClientUtils()
  {
  }

  /**
   * Tells whether a string holds no text.
   * @param pString The string to check
   * @return true if pString is null, empty or only whitespace
   */
  public static boolean isBlank( String pString )
  {
    // trim drops every char at or below a space, so a string such as a tab alone is blank.
    return pString == null || pString.trim().length() == 0;
  }
}
