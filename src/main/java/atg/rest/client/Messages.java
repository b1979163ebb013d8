package atg.rest.client;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
  public static String CLASS_VERSION = "$Id: //product/REST/version/10.0.3/atg-rest/client/src/main/java/atg/rest/client/Messages.java#2 $$Change: 651448 $";
  private static final String BUNDLE_NAME = "atg.rest.client.Messages";

  /**
   * Loaded once when the class initializes. If the bundle is not found, ResourceBundle.getBundle
   * throws MissingResourceException and the class fails to load.
   */
  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle( BUNDLE_NAME );

  /**
   * Only static access is intended.
   */
  private Messages()
  {
  }

  /**
   * Gets a message using a message key.
   * @param pKey The message key.
   * @return The value, or the key wrapped in '!' if it is missing.
   */
  public static String getString( String pKey )
  {
    try
    {
      return RESOURCE_BUNDLE.getString( pKey );
    }
    catch( MissingResourceException e )
    {
      return '!' + pKey + '!';
    }
  }
}
