package atg.rest.client;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides helper methods to perform REST operations with ATG Components.
 * The methods defined in this class build requests under the REST context root followed by /bean.
 */
public class RestComponentHelper
{
  public static String CLASS_VERSION = "$Id: //product/REST/version/10.0.3/atg-rest/client/src/main/java/atg/rest/client/RestComponentHelper.java#2 $$Change: 651448 $";

  /**
   * Looks up a component from the ATG component tree by it's address.  
   * An example of a component address is /atg/dynamo/service/Scheduler.
   * 
   * @param pComponentPath Component address
   * @param pParams Additional REST modifiers for the resquest
   * @param pSession A {@link RestSession}
   * @return A {@link RestResult}
   * @throws RestClientException If an error occurs
   */
  public static RestResult getComponent(
    String pComponentPath,
    Map<String, Object> pParams, 
    RestSession pSession     
    )
    throws RestClientException
  {
    // Checks run in a fixed order: path, session, then leading slash. The first failure decides
    // the message, and no request is built. The blank check comes first, so the slash test only
    // sees a non-blank path.
    if (RestClientUtils.isBlank(pComponentPath))
    {
      throw new RestClientException(Messages.getString("RestComponentHelper.InvalidComponentPath"));
    }

    if (pSession == null)
    {
      throw new RestClientException(Messages.getString("RestComponentHelper.InvalidSessionParam"));
    }
    
    // The path is appended directly after "/bean" with no separator, so it must supply its own
    // leading slash. For example, "/atg/dynamo/service/Scheduler" becomes host + root +
    // "/bean/atg/dynamo/service/Scheduler".
    if (!pComponentPath.startsWith("/"))
    {
      throw new RestClientException(
        Messages.getString("RestComponentHelper.ComponentPathMustBeginWithSlash")
        );
    }
    
    // Nothing here encodes the segments, so characters such as spaces or '?' reach the URL exactly
    // as given.
    StringBuffer buf = new StringBuffer(pSession.getHostString());
    
    buf
      .append(pSession.getRestContextRoot())
      .append(RestConstants.BEAN)
      .append(pComponentPath);

    return pSession.createHttpRequest(buf.toString(), pParams, RestConstants.GET);
  }

  
  /**
   * Fetches a property value of a component from the ATG component tree by it's address.  
   * An example of a component and property address is /atg/dynamo/service/Scheduler/enabled.
   * 
   * @param pComponentPath Component address
   * @param pProperty Property from the component
   * @param pParams Addition REST modifiers for the resquest
   * @param pSession A {@link RestSession}
   * @return A {@link RestResult}
   * @throws RestClientException If an error occurs
   */
  public static RestResult getPropertyValue(
    String pComponentPath,
    String pProperty,
    Map<String, Object> pParams, 
    RestSession pSession     
    )
    throws RestClientException
  {
    if (RestClientUtils.isBlank(pComponentPath))
    {
      throw new RestClientException(Messages.getString("RestComponentHelper.InvalidComponentPath"));
    }

    // The property is checked after the path and before the session, which fixes which message a
    // caller sees when several arguments are bad.
    if (RestClientUtils.isBlank(pProperty))
    {
      throw new RestClientException(Messages.getString("RestComponentHelper.InvalidPropertyParam"));
    }

    if (pSession == null)
    {
      throw new RestClientException(Messages.getString("RestComponentHelper.InvalidSessionParam"));
    }
    
    if (!pComponentPath.startsWith("/"))
    {
      throw new RestClientException(
        Messages.getString("RestComponentHelper.ComponentPathMustBeginWithSlash")
        );
    }

    StringBuffer buf = new StringBuffer(pSession.getHostString());
    
    // The property becomes one more path segment. "/atg/dynamo/service/Scheduler" and "enabled"
    // give ".../bean/atg/dynamo/service/Scheduler/enabled".
    buf
      .append(pSession.getRestContextRoot())
      .append(RestConstants.BEAN)
      .append(pComponentPath)
      .append("/")
      .append(pProperty);

    return pSession.createHttpRequest(buf.toString(), pParams, RestConstants.GET);
  }
  
  /**
   * Sets a property on an ATG component to the value specified via PUT.
   * A null value is sent as the REST null marker.
   * An example of a component and property address is /atg/dynamo/service/Scheduler/enabled.
   * 
   * @param pComponentPath Component address
   * @param pProperty Property from the component
   * @param pValue The value to set on the property
   * @param pParams Addition REST modifiers for the resquest
   * @param pSession A {@link RestSession}
   * @return A {@link RestResult}
   * @throws RestClientException If an error occurs
   */
  public static RestResult setPropertyValue(
    String pComponentPath,
    String pProperty,
    Object pValue,
    Map<String, Object> pParams, 
    RestSession pSession     
    )
    throws RestClientException
  {
    if (RestClientUtils.isBlank(pComponentPath))
    {
      throw new RestClientException(Messages.getString("RestComponentHelper.InvalidComponentPath"));
    }

    if (RestClientUtils.isBlank(pProperty))
    {
      throw new RestClientException(Messages.getString("RestComponentHelper.InvalidPropertyParam"));
    }

    if (pSession == null)
    {
      throw new RestClientException(Messages.getString("RestComponentHelper.InvalidSessionParam"));
    }
    
    if (!pComponentPath.startsWith("/"))
    {
      throw new RestClientException(
        Messages.getString("RestComponentHelper.ComponentPathMustBeginWithSlash")
        );
    }

    StringBuffer buf = new StringBuffer(pSession.getHostString());
    
    buf
      .append(pSession.getRestContextRoot())
      .append(RestConstants.BEAN)
      .append(pComponentPath)
      .append("/")
      .append(pProperty);

    // The caller's map is copied into a new one, so adding arg1 never modifies pParams.
    Map<String, Object> params = new HashMap<String, Object>();
    
    // A null or empty pParams leaves a map holding only arg1.
    if ((pParams != null) && (pParams.size() > 0))
    {
      params.putAll(pParams);
    }
    
    // arg1 is put after putAll, so it replaces any arg1 already in pParams.
    if (pValue != null)
    {
      params.put(RestConstants.ARG1, pValue);
    }
    else
    {
      // A null value is sent as the marker string RestConstants.NULL rather than omitted, so arg1
      // is always present.
      params.put(RestConstants.ARG1, RestConstants.NULL);
    }
    
    return pSession.createHttpRequest(buf.toString(), params, RestConstants.PUT);

  }

  
  /**
   * Executes a method on any ATG component via POST.  
   * An example of a component and method address is /atg/dynamo/service/Scheduler/getEnabled.
   * 
   * @param pComponentPath Component address
   * @param pMethodName Method from the component
   * @param pArguments Array of method arguments
   * @param pParams Addition REST modifiers for the resquest
   * @param pSession A {@link RestSession}
   * @return A {@link RestResult}
   * @throws RestClientException If an error occurs
   */
  public static RestResult executeMethod(
    String pComponentPath,
    String pMethodName,
    Object[] pArguments, 
    Map<String, Object> pParams, 
    RestSession pSession     
    )
    throws RestClientException
  {
    if (RestClientUtils.isBlank(pComponentPath))
    {
      throw new RestClientException(Messages.getString("RestComponentHelper.InvalidComponentPath"));
    }

    if (RestClientUtils.isBlank(pMethodName))
    {
      throw new RestClientException(Messages.getString("RestComponentHelper.InvalidMethodName"));
    }

    if (pSession == null)
    {
      throw new RestClientException(Messages.getString("RestComponentHelper.InvalidSessionParam"));
    }
    
    if (!pComponentPath.startsWith("/"))
    {
      throw new RestClientException(
        Messages.getString("RestComponentHelper.ComponentPathMustBeginWithSlash")
        );
    }

    StringBuffer buf = new StringBuffer(pSession.getHostString());
    
    // The method name is the last segment, for example ".../Scheduler/getEnabled".
    buf
      .append(pSession.getRestContextRoot())
      .append(RestConstants.BEAN)
      .append(pComponentPath)
      .append("/")
      .append(pMethodName);

    // The arguments go through the four-argument overload as given. Unlike setPropertyValue,
    // nothing is added to pParams.
    return pSession.createHttpRequest(buf.toString(), pParams, pArguments, RestConstants.POST);

  }
}
