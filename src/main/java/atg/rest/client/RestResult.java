package atg.rest.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

/**
 * This object represents the result of {@link RestSession#createHttpRequest(String, java.util.Map, String)} method.
 * 
 */
public class RestResult
{
  public static String CLASS_VERSION = "$Id: //product/REST/version/10.0.3/atg-rest/client/src/main/java/atg/rest/client/RestResult.java#2 $$Change: 651448 $";
  
  // Start -> session variable with getter/setter 
  private RestSession mSession = null;
  
  /**
   * Returns the internal {@link RestSession} object for this class.
   * @return A {@link RestSession}
   */
  public RestSession getSession()
  {
    return mSession;
  }

  /**
   * Establishes the internal {@link RestSession} object for this class.
   * @param pSession A {@link RestSession}
   */
  void setSession( RestSession pSession )
  {
    this.mSession = pSession;
  }

  // End -> session variable with getter/setter
  // Start -> connection variable with getter/setter 
  private HttpURLConnection mConnection = null;

  /**
   * Returns the internal {@link HttpURLConnection} object for this class.
   * @return An {@link HttpURLConnection}
   */
  public HttpURLConnection getConnection()
  {
    return mConnection;
  }

  /**
   * Establishes the internal {@link HttpURLConnection} object for this class.
   * @param pConnection An {@link HttpURLConnection}
   */
  void setConnection( HttpURLConnection pConnection )
  {
    this.mConnection = pConnection;
  }
  // End -> connection variable with getter/setter

  
  /**
   * Creates a new instance of {@link RestResult}
   * @param pSession A {@link RestSession}
   * @param pConnection A {@link HttpURLConnection}
   * @return A new instance of {@link RestResult}
   */
  static RestResult create(
    RestSession pSession,
    HttpURLConnection pConnection )
  {
    return new RestResult(pSession, pConnection);
  }
  
  /**
   * Creates an empty result.
   */
  RestResult()
  {
  }
  
  /**
   * Initializes this class with a {@link RestSession} object.
   */
  RestResult(
    RestSession pSession )
  {
    // The session is checked before the connection, so when both are null the session message is
    // the one raised.
    this();

    if (pSession == null)
    {
      throw new IllegalArgumentException(Messages.getString("RestResult.SessionCannotBeNull"));  
    }
    
    setSession(pSession);
  }
  
  /**
   * Initializes this class with a {@link RestSession} and a {@link HttpURLConnection} objects.
   */
  RestResult(
    RestSession pSession,
    HttpURLConnection pConnection )
  {
    this(pSession);
    
    if (pConnection == null)
    {
      throw new IllegalArgumentException(Messages.getString("RestResult.ConnectionCannotBeNull"));
    }

    // With the no-argument constructor both fields stay null until the package-private setters
    // run.
    setConnection(pConnection);
  }

  
  
  /**
   * Reads the {@link HttpURLConnection} object stream and returns the complete
   * String result.  Returns null if the stream cannot be opened and the
   * response code is 410 (Gone).
   * 
   * @return The String representation of the current object XML or JSON file.
   */
  public String readInputStream()
    throws IOException
  {
 
    BufferedReader in = null;
    
    try
    {
      InputStreamReader reader = null;
      
      // The session's encoding decodes the body. Without a session, InputStreamReader uses the
      // platform default charset.
      if (getSession() != null)
      {
        reader = new InputStreamReader(getInputStream(), getSession().getEncoding());
      }
      else
      {
        reader = new InputStreamReader(getInputStream());
      }      
      
      in = new BufferedReader(reader);
    }
    catch (IOException e)
    {
      // For 410 the exception is swallowed, and "in" stays null, so the method returns null. For
      // any other code it is rethrown. getResponseCode may itself throw IOException here.
      if (getResponseCode() != HttpURLConnection.HTTP_GONE)
      {
        // The response message is prefixed to the original message, for example "Not Found " +
        // message. The original stack trace is kept.
        IOException ioe = new IOException(getResponseMessage() + " " + e.getMessage());
        ioe.setStackTrace(e.getStackTrace());
        throw ioe;
      }
    }
    
    if (in == null)
    {
      return null;
    }
    
    StringBuffer buf = new StringBuffer();
    
    // The body is read in 4096-char chunks, and only "size" chars of each read are appended, since
    // the last chunk is usually partial.
    char[] chArray = new char[4096];
    
    int size = -1;
    
    while ((size = in.read(chArray, 0, chArray.length)) != -1)
    {
      buf.append(chArray, 0, size);
    }
    
    return buf.toString();
    
  }
  
  /**
   * Returns the result http code from the current {@link HttpURLConnection} 
   * object
   * 
   * @return The result code
   */
  public int getResponseCode()
    throws IOException
  {
    // HttpURLConnection.getResponseCode connects if needed and returns -1 when the response has no
    // valid status line.
    return getConnection().getResponseCode();
  }

  /**
   * Returns the result http code message from the current {@link HttpURLConnection} 
   * object
   * 
   * @return The result code message
   */
  public String getResponseMessage()
    throws IOException
  {
    return getConnection().getResponseMessage();
  }

  /**
   * Returns the {@link InputStream} from the current {@link HttpURLConnection} 
   * object
   * 
   * @return The response input stream
   */
  public InputStream getInputStream()
    throws IOException
  {
    return getConnection().getInputStream();
  }
  
  
  /**
   * Closes the connection, frees resources. 
   */
  public void close()
  {
    getConnection().disconnect();
  }
}
