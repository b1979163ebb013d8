package atg.rest.client;

/**
 * Checked exception the helpers throw when an argument fails validation. Its message comes from
 * Messages, so a missing key shows up as "!key!".
 */
public class RestClientException extends Exception
{
  public static String CLASS_VERSION = "$Id: //product/REST/version/10.0.3/atg-rest/client/src/main/java/atg/rest/client/RestClientException.java#2 $$Change: 651448 $";

  /**
   * Constructor accepting a message.
   * @param pMessage Description of the failed operation
   */
  public RestClientException(String pMessage)
  {
    super(pMessage);
  }

  /**
   * Constructor accepting an exception.
   * @param pCause the original {@link Exception}
   */
  public RestClientException(Throwable pCause)
  {
    super(pCause);
  }

  /**
   * Constructor accepting a message and a cause.
   * @param pMessage Description of the failed operation
   * @param pCause the original {@link Exception}
   */
  public RestClientException(String pMessage, Throwable pCause)
  {
    super(pMessage, pCause);
  }
}
