package atg.rest.client;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides helper methods to perform REST operations with ATG Repository Items Descriptors.
 * The methods defined in this class build requests under the REST context root followed by /repository.
 */
public class RestRepositoryHelper
{
  public static String CLASS_VERSION = "$Id: //product/REST/version/10.0.3/atg-rest/client/src/main/java/atg/rest/client/RestRepositoryHelper.java#2 $$Change: 651448 $";

  /**
   * Fetches a RepositoryItem based on a repositrory path, item descriptor, and an item-id.
   * An example of a repository path may be /atg/commerce/pricing/priceLists/PriceLists.
   * In this example, the item-descriptor may be productPriceList.
   * The itemId might be PRC-S
   * 
   * @param pRepositoryPath Repository Path
   * @param pItemDescriptorName Item Descriptor Name
   * @param pItemId Item Id
   * @param pParams Additional REST request parameters 
   * @param pSession A {@link RestSession}
   * @return A {@link RestResult}
   * @throws RestClientException If an error occurs
   */
  public static RestResult getItem (
    String pRepositoryPath,
    String pItemDescriptorName,
    String pItemId,
    Map<String, Object> pParams, 
    RestSession pSession     
    )
    throws RestClientException
  {
    // Validation order is repository path, descriptor, item id, session, then leading slash. The
    // first failure wins, and no request is built.
    if (RestClientUtils.isBlank(pRepositoryPath))
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidRepositoryPath"));
    }

    if (RestClientUtils.isBlank(pItemDescriptorName))
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidItemDescriptor"));
    }
    
    if (RestClientUtils.isBlank(pItemId))
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidItemId"));
    }

    if (pSession == null)
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidSessionParam"));
    }
    
    // The path follows "/repository" directly, so it must start with "/".
    // "/atg/commerce/pricing/priceLists/PriceLists" yields root +
    // "/repository/atg/commerce/pricing/priceLists/PriceLists".
    if (!pRepositoryPath.startsWith("/"))
    {
      throw new RestClientException(
        Messages.getString("RestRepositoryHelper.RepositoryPathMustBeginWithSlash")
        );
    }

    StringBuffer buf = new StringBuffer(pSession.getHostString());
    
    // With the javadoc example, the full URL is host + root +
    // "/repository/atg/commerce/pricing/priceLists/PriceLists/productPriceList/PRC-S".
    buf
      .append(pSession.getRestContextRoot())
      .append(RestConstants.REPOSITORY)
      .append(pRepositoryPath)
      .append("/")
      .append(pItemDescriptorName);
    
    // No segment is encoded, so an item id containing "/" adds extra path segments.
    buf.append("/").append(pItemId);
    
    return pSession.createHttpRequest(buf.toString(), pParams, RestConstants.GET);

  }
  
  /**
   * Fetches a Collection of RepositoryItem objects based on a repositrory path, and item descriptor.
   * An example of a repository path may be /atg/commerce/pricing/priceLists/PriceLists.
   * In this example, the item-descriptor may be productPriceList.
   * 
   * @param pRepositoryPath Repository Path
   * @param pItemDescriptorName Item Descriptor Name
   * @param pParams Additional REST request parameters
   * @param pSession A {@link RestSession}
   * @return A {@link RestResult}
   * @throws RestClientException If an error occurs
   */
  public static RestResult getItems (
    String pRepositoryPath,
    String pItemDescriptorName,
    Map<String, Object> pParams, 
    RestSession pSession     
    )
    throws RestClientException
  {
    if (RestClientUtils.isBlank(pRepositoryPath))
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidRepositoryPath"));
    }

    if (RestClientUtils.isBlank(pItemDescriptorName))
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidItemDescriptor"));
    }
    
    if (pSession == null)
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidSessionParam"));
    }
    
    if (!pRepositoryPath.startsWith("/"))
    {
      throw new RestClientException(
        Messages.getString("RestRepositoryHelper.RepositoryPathMustBeginWithSlash")
        );
    }

    // Same URL as getItem minus the item id segment, so the GET addresses the descriptor as a
    // whole.
    StringBuffer buf = new StringBuffer(pSession.getHostString());
    
    buf
      .append(pSession.getRestContextRoot())
      .append(RestConstants.REPOSITORY)
      .append(pRepositoryPath)
      .append("/")
      .append(pItemDescriptorName);
    
    return pSession.createHttpRequest(buf.toString(), pParams, RestConstants.GET);
  }
  
  /**
   * Executes an RQL Query via GET
   * 
   * @param pRepositoryPath Repository Path
   * @param pItemDescriptorName Item Descriptor Name
   * @param pRQL RQL Query String
   * @param pParams Additional REST request parameters
   * @param pSession A {@link RestSession}
   * @return A {@link RestResult}
   * @throws RestClientException If an error occurs
   */
  public static RestResult executeRQLQuery (
    String pRepositoryPath,
    String pItemDescriptorName,
    String pRQL,
    Map<String, Object> pParams, 
    RestSession pSession     
    )
    throws RestClientException
  {
    if (RestClientUtils.isBlank(pRepositoryPath))
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidRepositoryPath"));
    }

    if (RestClientUtils.isBlank(pItemDescriptorName))
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidItemDescriptor"));
    }
    
    // The RQL check comes before the session check, so a blank query is reported even when the
    // session is null.
    if (RestClientUtils.isBlank(pRQL))
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.RQLCannotBeEmpty"));
    }
    
    if (pSession == null)
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidSessionParam"));
    }
    
    if (!pRepositoryPath.startsWith("/"))
    {
      throw new RestClientException(
        Messages.getString("RestRepositoryHelper.RepositoryPathMustBeginWithSlash")
        );
    }

    StringBuffer buf = new StringBuffer(pSession.getHostString());
    
    buf
      .append(pSession.getRestContextRoot())
      .append(RestConstants.REPOSITORY)
      .append(pRepositoryPath)
      .append("/")
      .append(pItemDescriptorName);
    
    // The caller's map is copied, so adding the RQL parameter leaves pParams unchanged.
    Map<String, Object> params = new HashMap<String, Object>();
    
    if ((pParams != null) && (pParams.size() > 0))
    {
      params.putAll(pParams);
    }

    // This is put after putAll, so pRQL overrides any atg-rest-rql already in pParams.
    params.put(RestConstants.RQL, pRQL);
    
    // The query travels as a parameter, and the URL stops at the descriptor.
    return pSession.createHttpRequest(buf.toString(), params, RestConstants.GET);
  }

  /**
   * Fetches a property value of a RepositoryItem based on a repositrory path, item descriptor, an item-id, and an property.
   * An example of a repository path may be /atg/commerce/catalog/ProductCatalog.
   * In this example, the item-descriptor may be product.
   * The itemId might be PRC-S, and the property might be template.url.
   * 
   * @param pRepositoryPath Repository Path
   * @param pItemDescriptorName Item Descriptor Name
   * @param pItemId Item Id
   * @param pProperty Item Property
   * @param pParams Additional REST request parameters
   * @param pSession A {@link RestSession}
   * @return A {@link RestResult}
   * @throws RestClientException If an error occurs
   */
  public static RestResult getPropertyValue (
    String pRepositoryPath,
    String pItemDescriptorName,
    String pItemId,
    String pProperty,
    Map<String, Object> pParams, 
    RestSession pSession     
    )
    throws RestClientException
  {
    if (RestClientUtils.isBlank(pRepositoryPath))
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidRepositoryPath"));
    }

    if (RestClientUtils.isBlank(pItemDescriptorName))
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidItemDescriptor"));
    }
    
    if (RestClientUtils.isBlank(pItemId))
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidItemId"));
    }

    if (RestClientUtils.isBlank(pProperty))
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidPropertyParam"));
    }
    
    if (pSession == null)
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidSessionParam"));
    }
    
    if (!pRepositoryPath.startsWith("/"))
    {
      throw new RestClientException(
        Messages.getString("RestRepositoryHelper.RepositoryPathMustBeginWithSlash")
        );
    }

    StringBuffer buf = new StringBuffer(pSession.getHostString());
    
    buf
      .append(pSession.getRestContextRoot())
      .append(RestConstants.REPOSITORY)
      .append(pRepositoryPath)
      .append("/")
      .append(pItemDescriptorName);
    
    // The property is the last segment, for example ".../product/PRC-S/template.url". A dotted
    // property name stays a single segment.
    buf.append("/").append(pItemId).append("/").append(pProperty);
    
    return pSession.createHttpRequest(buf.toString(), pParams, RestConstants.GET);
  }
  
  /**
   * Sets a property for a RepositoryItem based on a repositrory path, item descriptor, an item-id,
   * and an property via PUT. A null value is sent as the REST null marker.
   * An example of a repository path may be /atg/commerce/catalog/ProductCatalog.
   * In this example, the item-descriptor may be product.
   * The itemId might be PRC-S, and the property might be template.url.
   * 
   * @param pRepositoryPath Repository Path
   * @param pItemDescriptorName Item Descriptor Name
   * @param pItemId Item Id
   * @param pProperty Item Property
   * @param pValue The value to set on the repository property.
   * @param pParams Additional REST request parameters
   * @param pSession A {@link RestSession}
   * @return A {@link RestResult}
   * @throws RestClientException If an error occurs
   */
  public static RestResult setPropertyValue (
    String pRepositoryPath,
    String pItemDescriptorName,
    String pItemId,
    String pProperty,
    Object pValue,
    Map<String, Object> pParams, 
    RestSession pSession     
    )
    throws RestClientException
  {
    if (RestClientUtils.isBlank(pRepositoryPath))
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidRepositoryPath"));
    }

    if (RestClientUtils.isBlank(pItemDescriptorName))
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidItemDescriptor"));
    }
    
    if (RestClientUtils.isBlank(pItemId))
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidItemId"));
    }

    if (RestClientUtils.isBlank(pProperty))
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidPropertyParam"));
    }

    if (pSession == null)
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidSessionParam"));
    }
    
    if (!pRepositoryPath.startsWith("/"))
    {
      throw new RestClientException(
        Messages.getString("RestRepositoryHelper.RepositoryPathMustBeginWithSlash")
        );
    }
    
    StringBuffer buf = new StringBuffer(pSession.getHostString());
    
    buf
      .append(pSession.getRestContextRoot())
      .append(RestConstants.REPOSITORY)
      .append(pRepositoryPath)
      .append("/")
      .append(pItemDescriptorName);
    
    buf.append("/").append(pItemId).append("/").append(pProperty);

    // The caller's map is copied, so adding arg1 leaves pParams unchanged. A null or empty pParams
    // gives a map with only arg1.
    Map<String, Object> params = new HashMap<String, Object>();
    
    if ((pParams != null) && (pParams.size() > 0))
    {
      params.putAll(pParams);
    }
    
    // This is put after putAll, so it replaces any arg1 the caller supplied.
    if (pValue != null)
    {
      params.put(RestConstants.ARG1, pValue);
    }
    else
    {
      // Null is sent as the marker RestConstants.NULL, so arg1 is always present.
      params.put(RestConstants.ARG1, RestConstants.NULL);
    }
    
    // PUT to the same URL that getPropertyValue reads with GET.
    return pSession.createHttpRequest(buf.toString(), params, RestConstants.PUT);

  }
  
  /**
   * Creates a repository item.
   * An example of a request URL may be http://atg.example/atg-rest/repository/atg/userprofiling/ProfileAdapterRepository/user
   * where repositrory path may be /atg/userprofiling/ProfileAdapterRepository and the item-descriptor 
   * may be user
   * 
   * @param pRepositoryPath Repository Path
   * @param pItemDescriptorName Item Descriptor Name
   * @param pParams Additional REST request parameters
   * @param pSession A {@link RestSession}
   * @return A {@link RestResult}
   * @throws RestClientException If an error occurs
   */
  public static RestResult createItem (
    String pRepositoryPath,
    String pItemDescriptorName,
    Map<String, Object> pParams, 
    RestSession pSession     
    )
    throws RestClientException
  {
    if (RestClientUtils.isBlank(pRepositoryPath))
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidRepositoryPath"));
    }

    if (RestClientUtils.isBlank(pItemDescriptorName))
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidItemDescriptor"));
    }
    
    if (pSession == null)
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidSessionParam"));
    }
    
    if (!pRepositoryPath.startsWith("/"))
    {
      throw new RestClientException(
        Messages.getString("RestRepositoryHelper.RepositoryPathMustBeginWithSlash")
        );
    }

    StringBuffer buf = new StringBuffer(pSession.getHostString());
    
    buf
      .append(pSession.getRestContextRoot())
      .append(RestConstants.REPOSITORY)
      .append(pRepositoryPath)
      .append("/")
      .append(pItemDescriptorName);
    
    // POST to the descriptor URL, with no item id segment.
    return pSession.createHttpRequest(buf.toString(), pParams, RestConstants.POST);

  }

  /**
   * Creates a repository item.  If the item-id is provided, the item will be
   * created with the provided item-id, otherwise the request is made without one.
   * An example of a repository item might be a /atg/userprofiling/ProfileAdapterRepository.ProfileAdapterRepository/user
   * 
   * @param pRepositoryPath Repository Path
   * @param pItemDescriptorName Item Descriptor Name
   * @param pItemId Item Id in create
   * @param pParams Additional REST request parameters
   * @param pSession A {@link RestSession}
   * @return A {@link RestResult}
   * @throws RestClientException If an error occurs
   */
  public static RestResult createItem (
    String pRepositoryPath,
    String pItemDescriptorName,
    String pItemId,
    Map<String, Object> pParams, 
    RestSession pSession     
    )
    throws RestClientException
  {
    // A blank id delegates to the id-less overload before any other check. Validation and URL are
    // then exactly those of createItem without an id.
    if (RestClientUtils.isBlank(pItemId))
    {
      return createItem(pRepositoryPath, pItemDescriptorName, pParams, pSession);
    }

    if (RestClientUtils.isBlank(pRepositoryPath))
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidRepositoryPath"));
    }

    if (RestClientUtils.isBlank(pItemDescriptorName))
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidItemDescriptor"));
    }
    
    if (pSession == null)
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidSessionParam"));
    }
    
    if (!pRepositoryPath.startsWith("/"))
    {
      throw new RestClientException(
        Messages.getString("RestRepositoryHelper.RepositoryPathMustBeginWithSlash")
        );
    }

    StringBuffer buf = new StringBuffer(pSession.getHostString());
    
    buf
      .append(pSession.getRestContextRoot())
      .append(RestConstants.REPOSITORY)
      .append(pRepositoryPath)
      .append("/")
      .append(pItemDescriptorName);
    
    // Same URL shape as getItem, but sent as POST.
    buf.append("/").append(pItemId);
    
    return pSession.createHttpRequest(buf.toString(), pParams, RestConstants.POST);

  }


  
  /**
   * Removes a RepositoryItem based on a repositrory path, item descriptor, and an item-id.
   * An example of a repository path may be /atg/userprofiling/ProfileAdapterRepository,
   * where the item-descriptor may be user
   * and the itemId might be PRC-S.
   * @param pRepositoryPath Repository Path
   * @param pItemDescriptorName Item Descriptor Name
   * @param pItemId Item Id
   * @param pParams Additional REST request parameters
   * @param pSession A {@link RestSession}
   * @return A {@link RestResult}
   * @throws RestClientException If an error occurs
   */
  public static RestResult removeItem (
    String pRepositoryPath,
    String pItemDescriptorName,
    String pItemId,
    Map<String, Object> pParams, 
    RestSession pSession     
    )
    throws RestClientException
  {
    if (RestClientUtils.isBlank(pRepositoryPath))
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidRepositoryPath"));
    }

    if (RestClientUtils.isBlank(pItemDescriptorName))
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidItemDescriptor"));
    }
    
    // The item id is required here, unlike createItem, because the id segment selects the item to
    // remove.
    if (RestClientUtils.isBlank(pItemId))
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidItemId"));
    }

    if (pSession == null)
    {
      throw new RestClientException(Messages.getString("RestRepositoryHelper.InvalidSessionParam"));
    }
    
    if (!pRepositoryPath.startsWith("/"))
    {
      throw new RestClientException(
        Messages.getString("RestRepositoryHelper.RepositoryPathMustBeginWithSlash")
        );
    }

    StringBuffer buf = new StringBuffer(pSession.getHostString());
    
    buf
      .append(pSession.getRestContextRoot())
      .append(RestConstants.REPOSITORY)
      .append(pRepositoryPath)
      .append("/")
      .append(pItemDescriptorName);
    
    buf.append("/").append(pItemId);
    
    // DELETE on the same URL that getItem reads.
    return pSession.createHttpRequest(buf.toString(), pParams, RestConstants.DELETE);

  }
}
