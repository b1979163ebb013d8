/*
 * Shared string constants for the REST client: request parameter names, the path segments the
 * helpers append after the REST context root, the HTTP method names passed to createHttpRequest,
 * and argument keys. Fields in an interface are implicitly public static final.
 */
package atg.rest.client;

/**
 * Helper class containing constants for the REST Client interface
 */
public interface RestConstants
{
  public static final String CLASS_VERSION = "$Id: //product/REST/version/10.0.3/atg-rest/client/src/main/java/atg/rest/client/RestConstants.java#2 $$Change: 651448 $";
  
  public static final String DEPTH ="atg-rest-depth";
  public static final String OUTPUT ="atg-rest-output";
  public static final String INPUT ="atg-rest-input";
  public static final String INDEX ="atg-rest-index";
  public static final String COUNT ="atg-rest-count";
  /**
   * executeRQLQuery puts the query under this key after copying pParams, so it replaces any caller
   * value.
   */
  public static final String RQL = "atg-rest-rql";
  public static final String TRANSIENT = "atg-rest-transient";
  public static final String METHOD = "atg-rest-method";
  public static final String CLASS_TYPE = "atg-rest-class-type";
  public static final String HTTP_METHOD = "atg-rest-http-method";
  public static final String SIMPLE_RESPONSE_CODES = "atg-rest-simple-response-codes";
  public static final String APPEND_MULTI_VALUES = "atg-rest-append-multi-values";
  public static final String USE_JSON_FOR_INPUT = "atg-rest-json-input";
  public static final String ENABLE_FORM_HANDLER_RETURN_PROPERTIES = "atg-rest-return-form-handler-properties";
  public static final String PROPERTY_FILTERS = "atg-rest-property-filters";
  public static final String SHOW_PROPERTY_PATHS = "atg-rest-show-rest-paths";
  public static final String VIEW = "atg-rest-view";
  
  /**
   * Appended right after the context root, e.g. root + /bean +
   * /atg/dynamo/service/Scheduler/enabled.
   */
  public static final String BEAN ="/bean";
  public static final String REPOSITORY ="/repository";

  /**
   * GET reads, PUT sets properties, POST runs methods or creates items, DELETE removes items.
   */
  public static final String GET ="GET";
  public static final String POST ="POST";
  public static final String PUT ="PUT";
  public static final String DELETE ="DELETE";

  /**
   * Sent as the arg1 value when setPropertyValue receives null.
   */
  public static final String NULL ="atg-rest-null";

  public static final String ARG = "arg";
  /**
   * Both setPropertyValue helpers write the new value here after copying pParams, overriding any
   * caller arg1.
   */
  public static final String ARG1 = "arg1";
  
  public static final String DYN_SESS_CONF = "_dynSessConf";
}
