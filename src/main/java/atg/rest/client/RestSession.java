package atg.rest.client;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.XMLWriter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The RestSession represents a user session for interfacing with the REST
 * framework.  Logging in, logging out, and discovery of the data format
 * are all handled through this class.
 */
public class RestSession {
  public static String CLASS_VERSION = "$Id: //product/REST/version/10.0.3/atg-rest/client/src/main/java/atg/rest/client/RestSession.java#2 $$Change: 651448 $";

  //---------------------------------------------------------------------------
  // enumerations
  //---------------------------------------------------------------------------
  /**
   * enumeration for format types the client needs to understand
   */
  enum FORMAT {
    UNKNOWN,
    JSON,
    XML
  }
  
  //---------------------------------------------------------------------------
  // variables
  //---------------------------------------------------------------------------
  /**
   * the random number generator
   */
  private Random mRandom = new Random();

  /**
   * The date formatter used when converting Objects to Strings for URL
   * parameters or writing textual data out; each session has its own, since a
   * SimpleDateFormat is not thread-safe
   */
  private final SimpleDateFormat mDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");

  /**
   * The HTTP connection
   */
  private HttpURLConnection mConnection = null;
  HttpURLConnection getConnection() { return mConnection; }

  /**
   * the host where the ATG server is running
   */
  private String mHost = "localhost";
  public String getHost() { return mHost; }
  public void setHost(String pHost) { mHost = pHost; }

  /**
   * the port for ATG server REST access
   */
  private int mPort = 80;
  public int getPort() { return mPort; }
  public void setPort(int pPort) { mPort = pPort; }

  /**
   * the username to access the ATG server
   */
  private String mUsername = null;
  public String getUsername() { return mUsername; }
  public void setUsername(String pUsername) { mUsername = pUsername; }

  /**
   * the password to access the ATG server
   */
  private String mPassword = null;
  public String getPassword() { return mPassword; }
  public void setPassword(String pPassword) { mPassword = pPassword; }

  /**
   * the scheme used to access the ATG server REST access
   */
  private String mScheme = "http";
  public String getScheme() { return mScheme; }
  public void setScheme(String pScheme) { mScheme = pScheme; }

  /**
   * the context root where the REST application resides
   */
  private String mRestContextRoot = "/rest";
  public String getRestContextRoot() { return mRestContextRoot; }
  public void setRestContextRoot(String pRestContextRoot) { mRestContextRoot = pRestContextRoot; }

  /**
   * true if the internal profile should be used when logging in
   * false if using the external profile
   */
  private boolean mUseInternalProfileForLogin = false;
  public boolean isUseInternalProfileForLogin() { return mUseInternalProfileForLogin; }
  public void setUseInternalProfileForLogin(boolean pUseInternalProfileForLogin) { mUseInternalProfileForLogin = pUseInternalProfileForLogin; }

  /**
   * true if HTTPS should be used when logging in
   * false if HTTP should be used
   */
  private boolean mUseHttpsForLogin = true;
  public boolean isUseHttpsForLogin() { return mUseHttpsForLogin; }
  /**
   * The flag also resets the scheme, so a custom scheme must be set after calling this.
   */
  public void setUseHttpsForLogin(boolean pUseHttpsForLogin) { 
    mUseHttpsForLogin = pUseHttpsForLogin; 
    if (pUseHttpsForLogin) {
      setScheme("https");
    } else {
      setScheme("http");
    }
  }

  /**
   * the user id that was used to log in
   */
  private String mUserId = null;
  public String getUserId() { return mUserId; }
  protected void setUserId(String pUserId) { mUserId = pUserId; }

  /**
   * the session id value for the login
   */
  private String mSessionId = null;
  public String getSessionId() { return mSessionId; }
  public void setSessionId(String pSessionId) { mSessionId = pSessionId; }

  /**
   * the character encoding used for input and output data
   */
  private String mEncoding = "UTF-8";
  public String getEncoding() { return mEncoding; }
  public void setEncoding(String pEncoding) { mEncoding = pEncoding; }

  /**
   * The data format to use for input data
   */
  private FORMAT mInputFormat = FORMAT.UNKNOWN;
  public FORMAT getInputFormat() { return mInputFormat; }
  public void setInputFormat(FORMAT pInputFormat) { mInputFormat = pInputFormat; }

  /**
   * The data format to use for output data
   */
  private FORMAT mOutputFormat = FORMAT.UNKNOWN;
  public FORMAT getOutputFormat() { return mOutputFormat; }
  public void setOutputFormat(FORMAT pOutputFormat) { mOutputFormat = pOutputFormat; }

  /**
   * The session confirmation number used if cross site request forgery protection is enabled
   */
  private String mSessionConfirmationNumber = "";
  /**
   * Starts as "" so that POSTs made before login send an empty _dynSessConf.
   */
  private String getSessionConfirmationNumber() { return mSessionConfirmationNumber; }
  private void setSessionConfirmationNumber(String pSessionConfirmationNumber) { mSessionConfirmationNumber = pSessionConfirmationNumber; }

  //---------------------------------------------------------------------------
  // methods
  //---------------------------------------------------------------------------
  /**
   * creates a session
   */
  public static RestSession createSession(String pHost, int pPort, String pUsername, String pPassword) {
    return new RestSession(pHost, pPort, pUsername, pPassword);
  }

  /**
   * Constructs a RestSession
   */
  RestSession() {
  }
  
  RestSession(String pHost, int pPort) {
    this();
    setHost(pHost);
    setPort(pPort);
  }

  RestSession(String pHost, int pPort, String pUsername, String pPassword) {
    this(pHost, pPort);
    setUsername(pUsername);
    setPassword(pPassword);
  }

  /**
   * performs a login for this REST session and returns the user id, which is
   * the user used to log in
   */
  public String login() throws RestClientException {
    // A second login on the same session is refused until logout clears the user id.
    if (!RestClientUtils.isBlank(getUserId())) {
      throw new RestClientException(Messages.getString("RestSession.AlreadyLoggedIn") + " " + getUserId());
    }
    RestResult result = null;
    String hostString = getHostString();
    StringBuffer buf = new StringBuffer(hostString);
    Map<String, Object> params = new HashMap<String, Object>();

    if (isUseInternalProfileForLogin()) {
      // login and logout with the InternalProfileFormHandler
      params.put("value.login", getUsername());
      params.put("value.password", getPassword());
      buf.append(getRestContextRoot()).append("/bean").append("/atg/userprofiling/InternalProfileFormHandler/login");
    } else {
      // login and logout with the ProfileServices
      params.put("arg1", getUsername());
      params.put("arg2", getPassword());
      buf.append(getRestContextRoot()).append("/bean").append("/atg/userprofiling/ProfileServices/loginUser");
    }

    // Get the login JSON
    params.put("atg-rest-output", "json");
    result = createHttpRequest(buf.toString(), params, "POST");
    try {

      // Find the JSESSIONID cookie
      String headerName = null;
      // Header lines are read by index until none is left; a repeated header such as Set-Cookie
      // takes an index for each line, so there can be more lines than distinct header names.
      for (int i=0; mConnection.getHeaderField(i) != null; i++) {
        headerName = mConnection.getHeaderFieldKey(i);
        // Uses the first Set-Cookie header that mentions JSESSIONID and keeps only the part before
        // the first ';', so "JSESSIONID=abc123; Path=/" is stored as "JSESSIONID=abc123".
        if ((headerName != null) && (headerName.equalsIgnoreCase("Set-Cookie"))) {
          String cookie = mConnection.getHeaderField(i);
          if (cookie.toUpperCase().contains("JSESSIONID")) {
            int end = cookie.indexOf(";");
            setSessionId(end == -1 ? cookie : cookie.substring(0, end));
            break;
          }
        }
      }

      JSONObject json = new JSONObject(result.readInputStream());
      // The login call returns the user id in "atgResponse"; a non-blank user id marks the session
      // as logged in.
      setUserId(json.getString("atgResponse"));

    } catch(JSONException e) {
      throw new RestClientException(Messages.getString("RestSession.LoginUnsuccessful"), e);
    } catch(IOException e) {
      throw new RestClientException(Messages.getString("RestSession.LoginUnsuccessful"), e);
    }

    // Get the session confirmation number
    buf = new StringBuffer(hostString);
    // Clearing the map drops the username and password so they are not sent again.
    params.clear();
    params.put("atg-rest-output", "json");
    buf.append(getRestContextRoot()).append("/bean").append("/atg/rest/SessionConfirmation/sessionConfirmationNumber");
    result = createHttpRequest(buf.toString(), params, "GET");
    try {
      JSONObject json = new JSONObject(result.readInputStream());
      String sessionConfNumber = json.getString("sessionConfirmationNumber");
      // A blank number keeps the "" default, so POSTs then send an empty _dynSessConf.
      if (!RestClientUtils.isBlank(sessionConfNumber)) {
        setSessionConfirmationNumber(sessionConfNumber);
      }
    } catch(JSONException e) {
      logout();
      throw new RestClientException(Messages.getString("RestSession.BadReturnDataGettingSessionConfNumber"), e);
    } catch(IOException e) {
      logout();
      throw new RestClientException(Messages.getString("RestSession.BadReturnDataGettingSessionConfNumber"), e);
    }

    // Get the default REST output format
    buf = new StringBuffer(hostString);
    params.clear();
    params.put("atg-rest-output", "json");
    buf.append(getRestContextRoot()).append("/bean").append("/atg/rest/Configuration/defaultOutputCustomizer/format");
    result = createHttpRequest(buf.toString(), params, "GET");
    try {
      JSONObject json = new JSONObject(result.readInputStream());
      String outputFormat = json.getString("format");
      // Any format other than xml or json leaves the output format at UNKNOWN.
      if (outputFormat.equalsIgnoreCase("xml")) {
        setOutputFormat(FORMAT.XML);
      } else if (outputFormat.equalsIgnoreCase("json")) {
        setOutputFormat(FORMAT.JSON);
      }
    } catch(JSONException e) {
      logout();
      throw new RestClientException(Messages.getString("RestSession.BadReturnDataDeterminingOutputFormat"), e);
    } catch(IOException e) {
      logout();
      throw new RestClientException(Messages.getString("RestSession.BadReturnDataDeterminingOutputFormat"), e);
    }

    // Get the default REST input format
    buf = new StringBuffer(hostString);
    buf.append(getRestContextRoot()).append("/bean").append("/atg/rest/Configuration/defaultInputCustomizer/format");
    result = createHttpRequest(buf.toString(), params, "GET");
    try {
      JSONObject json = new JSONObject(result.readInputStream());
      String inputFormat = json.getString("format");
      if (inputFormat.equalsIgnoreCase("xml")) {
        setInputFormat(FORMAT.XML);
      } else if (inputFormat.equalsIgnoreCase("json")) {
        setInputFormat(FORMAT.JSON);
      }
    } catch(JSONException e) {
      logout();
      throw new RestClientException(Messages.getString("RestSession.BadReturnDataDeterminingInputFormat"), e);
    } catch(IOException e) {
      logout();
      throw new RestClientException(Messages.getString("RestSession.BadReturnDataDeterminingInputFormat"), e);
    }

    return getUserId();
  }


  /**
   * performs a logout
   */
  public RestResult logout() throws RestClientException {
    // Throws when not logged in, so the error paths in login rely on the user id having been set
    // before they call this.
    if (RestClientUtils.isBlank(getUserId())) {
      throw new RestClientException(Messages.getString("RestSession.NotLoggedIn"));
    }
    RestResult result = null;

    StringBuffer buf = new StringBuffer(getHostString());
    if (isUseInternalProfileForLogin()) {
      buf.append(getRestContextRoot()).append("/bean").append("/atg/userprofiling/InternalProfileFormHandler/logout");
    } else {
      buf.append(getRestContextRoot()).append("/bean").append("/atg/userprofiling/ProfileServices/logoutUser");
    }
    // The logout request is sent before the session id is cleared, so it still carries the cookie.
    result = createHttpRequest(buf.toString(), null, "POST");

    if (mConnection != null) {
      mConnection.disconnect();
      mConnection = null;
    }
    // Resetting all login state lets login() be called again on this object.
    setUserId(null);
    setSessionId(null);

    setSessionConfirmationNumber("");
    setOutputFormat(FORMAT.UNKNOWN);
    setInputFormat(FORMAT.UNKNOWN);
    return result;
  }


  /**
   * Constructs an HttpURLConnection
   */
  protected HttpURLConnection createHttpConnection(String pURL, Object pParams, String pMethodType) throws RestClientException, IOException {

    String paramString = convertToParameterString(pParams, pMethodType);
    // GET and DELETE send their parameters in the URL; POST and PUT write them to the body below.
    if ((pMethodType.equalsIgnoreCase("GET")) || (pMethodType.equalsIgnoreCase("DELETE"))) {
      if (!RestClientUtils.isBlank(paramString)) {
        StringBuffer buf = new StringBuffer(pURL);
        // Parameters are appended to any existing query, for example "/x?a=1" plus "b=2" gives
        // "/x?a=1&b=2".
        buf.append((pURL.indexOf('?') == -1)? '?' : '&');
        buf.append(paramString);
        pURL = buf.toString();
      }
    }

    // The session holds one connection at a time: the previous one is disconnected before the next
    // request opens, and getConnection always returns the latest.
    if (mConnection != null) {
      mConnection.disconnect();
      mConnection = null;
    }
    URL url = new URL(pURL);
    mConnection = (HttpURLConnection) url.openConnection();
    mConnection.setRequestMethod(pMethodType);
    mConnection.setDoInput(true);
    mConnection.setDoOutput(true);
    mConnection.setUseCaches(false);
    // A redirect is returned to the caller as its own response and is not followed.
    mConnection.setInstanceFollowRedirects(false);
    if (!RestClientUtils.isBlank(getSessionId())) {
      // The Cookie header carries only the "JSESSIONID=value" pair captured at login.
      mConnection.setRequestProperty("Cookie", getSessionId());
    }
    if ((pMethodType.equalsIgnoreCase("POST")) || (pMethodType.equalsIgnoreCase("PUT"))) {
      StringBuffer buf = new StringBuffer();
      // A JSON or XML body is sent as a multipart form with a single part named "arguments"; form
      // maps are sent as a plain urlencoded body instead.
      if ((pParams instanceof JSONObject) || (pParams instanceof Document)) {
        // The boundary is three random longs in base 36, each up to 13 digits plus an optional
        // leading '-', so up to 42 characters; it only has to be unlikely to appear inside the
        // JSON or XML body.
        String boundary = Long.toString(mRandom.nextLong(), 36) + Long.toString(mRandom.nextLong(), 36) + Long.toString(mRandom.nextLong(), 36);
        buf.append("--").append(boundary).append("\r\n");
        buf.append("Content-Disposition: form-data; name=\"arguments\"\r\n");
        buf.append("Content-type: application/" + ((pParams instanceof JSONObject) ? "json" : "xml") + "\r\n");
        buf.append("\r\n");
        buf.append(paramString);
        buf.append("\r\n");
        buf.append("--").append(boundary).append("--");
        mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      } else if (pParams instanceof Map) {
        buf.append(paramString);
        mConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      }
      // All request properties must be set before getOutputStream, which connects; once connected,
      // the headers can no longer be changed. The body is written in the session's encoding, and
      // Content-Length counts its bytes.
      byte[] body = buf.toString().getBytes(getEncoding());
      mConnection.setRequestProperty("Content-Length", Long.toString(body.length));
      OutputStream os = mConnection.getOutputStream();
      os.write(body);
      os.flush();
    }
    mConnection.connect();
    return mConnection;
  }

  /**
   * creates an HttpRequest as a POST or GET operation depending on pMethodType
   */
  public RestResult createHttpRequest(String pURL, Map<String, Object> pParams, String pMethodType) throws RestClientException {
    return createHttpRequest(pURL, pParams, null, pMethodType);
  }


  /**
   * creates an HttpRequest as a POST or GET operation depending on pMethodType
   * will attempt to map pArguments into arg{num} style parameters
   */
  public RestResult createHttpRequest(String pURL, Map<String, Object> pParams, Object[] pArguments, String pMethodType) throws RestClientException {
    RestResult result = null;
    try {

      Object paramObj = packageParameters(pParams, pArguments, pMethodType);
      mConnection = createHttpConnection(pURL, paramObj, pMethodType);
      result = RestResult.create(this, mConnection);
      // Reading the input stream forces the exchange; HttpURLConnection throws IOException here
      // for error statuses, which the catch below turns into a RestClientException.
      mConnection.getInputStream();

    } catch(IOException e) {

      // if there is no connection re-throw the original exception
      if (mConnection == null) {
        throw new RestClientException(e);
      }

      // unless the response is 410 (Gone), build a message from the
      // response and the exception
      try {
        // A 410 (Gone) response is not an error: the method returns normally. The result is null
        // if the failure happened before RestResult.create ran.
        if (mConnection.getResponseCode() != HttpURLConnection.HTTP_GONE) {
          IOException ioe = new IOException(mConnection.getResponseMessage() + " " + e.getMessage());
          ioe.setStackTrace(e.getStackTrace());
          throw new RestClientException(ioe);
        }
      } catch (IOException ee) {
        throw new RestClientException(e);
      }

    }
    return result;
  }


  /**
   * package the parameter values into a single container (document, json obj, map, etc) for delivery
   */
  protected Object packageParameters(Map<String, Object> pParams, Object[] pArguments, String pMethodType) throws RestClientException {
    if (pParams == null) {
      pParams = new HashMap<String, Object>();
    }
    FORMAT inputFormat = getInputFormat();

    // An "atg-rest-input" parameter overrides the session input format for this call only; any
    // other non-blank value selects form encoding. The key itself stays in the map and is sent.
    String input = (String)pParams.get("atg-rest-input");
    if (!RestClientUtils.isBlank(input)) {
      if (input.equalsIgnoreCase("json")) {
        inputFormat = FORMAT.JSON;
      } else if (input.equalsIgnoreCase("xml")) {
        inputFormat = FORMAT.XML;
      } else {
        inputFormat = FORMAT.UNKNOWN;
      }
    }

    if (inputFormat == FORMAT.UNKNOWN) {
      Map<String, Object> params = new HashMap<String, Object>();
      // Only POST carries the session confirmation number.
      if (pMethodType.equalsIgnoreCase("POST")) {
        params.put("_dynSessConf", getSessionConfirmationNumber());
      }
      // Positional arguments become arg1..argN, starting from 1. With two arguments, a caller key
      // "arg2", or "_dynSessConf" on POST, raises a name collision.
      for (int i=1; ((pArguments != null) && (i<=pArguments.length)); i++) {
        params.put("arg" + i, convertType(pArguments[i-1], inputFormat));
      }
      Iterator<String> iter = pParams.keySet().iterator();
      while (iter.hasNext()) {
        String key = iter.next();
        if (params.containsKey(key)) {
          throw new RestClientException(Messages.getString("RestSession.ParameterNameCollision") + " " + key + ":" + params.get(key).toString());
        }
        params.put(key, convertType(pParams.get(key), inputFormat));
      }
      return params;

    } else if (inputFormat == FORMAT.JSON) {
      JSONObject json = new JSONObject();
      try {
        if (pMethodType.equalsIgnoreCase("POST")) {
          json.put("_dynSessConf", getSessionConfirmationNumber());
        }
        for (int i=1; ((pArguments != null) && (i<=pArguments.length)); i++) {
          json.put("arg" + i, convertType(pArguments[i-1], inputFormat));
        }
        Iterator<String> iter = pParams.keySet().iterator();
        while (iter.hasNext()) {
          String key = iter.next();
          if (json.has(key)) {
            throw new RestClientException(Messages.getString("RestSession.ParameterNameCollision") + " " + key + ":" + json.get(key).toString());
          }
          json.put(key, convertType(pParams.get(key), inputFormat));
        }
      } catch(JSONException e) {
        throw new RestClientException(e);
      }
      return json;

    } else if (inputFormat == FORMAT.XML) {
      Document xml = DocumentHelper.createDocument();
      Element root = DocumentHelper.createElement("parameters");
      xml.add(root);
      if (pMethodType.equalsIgnoreCase("POST")) {
        Element parameterElement = root.addElement("_dynSessConf");
        parameterElement.setText(getSessionConfirmationNumber());
      }
      Object convertedValue = null;
      for (int i=1; ((pArguments != null) && (i<=pArguments.length)); i++) {
        Element parameterElement = root.addElement("arg" + i);
        convertedValue = convertType(pArguments[i-1], inputFormat);
        // In XML, values that are neither String nor Element leave an empty parameter element.
        if (convertedValue instanceof String) {
          parameterElement.setText(convertedValue.toString());
        } else if (convertedValue instanceof Element) {
          // The children of a converted element are moved under the parameter element; the
          // wrapping "properties" element itself is dropped.
          for (Object child : ((Element)convertedValue).elements()) {
            parameterElement.add(((Element)child).detach());
          }
        }
      }
      Iterator<String> iter = pParams.keySet().iterator();
      while (iter.hasNext()) {
        String key = iter.next();
        // The key is used as an XPath relative to root, so it matches an existing child element
        // with that name.
        if (root.selectSingleNode(key) != null) {
          throw new RestClientException(Messages.getString("RestSession.ParameterNameCollision") + " " + key + ":" + root.selectSingleNode(key).getText());
        }
        Element parameterElement = root.addElement(key);
        convertedValue = convertType(pParams.get(key), inputFormat);
        if (convertedValue instanceof String) {
          parameterElement.setText(convertedValue.toString());
        } else if (convertedValue instanceof Element) {
          for (Object child : ((Element)convertedValue).elements()) {
            parameterElement.add(((Element)child).detach());
          }
        }
      }
      return xml;
    }
    throw new RestClientException(Messages.getString("RestSession.UnknownInputFormatType") + " " + inputFormat);
  }


  /**
   * The Document and JSONObject classes are able to produce custom textual 
   * output for themselves.  For other classes just use toString()
   */
  private String convertContainerToString(Object pContainer) throws RestClientException {
    // Any dom4j Node is serialized as XML text, a JSONObject is indented by two spaces, and
    // anything else uses toString().
    if (pContainer instanceof Node) {
      StringWriter sw = null;
      XMLWriter xmlWriter = null;
      try {
        sw = new StringWriter();
        xmlWriter = new XMLWriter(sw);
        xmlWriter.write((Node)pContainer);
        xmlWriter.flush();
      } catch (IOException ioe) {
        throw new RestClientException(ioe);
      } finally {
        try {
          if (xmlWriter != null) {
            xmlWriter.close();
          }
        } catch(IOException ee) {}
      }
      return sw.toString();

    } else if (pContainer instanceof JSONObject) {
      try {
        return ((JSONObject)pContainer).toString(2);
      } catch(JSONException e) {
        throw new RestClientException(e);
      }
    }
    return pContainer.toString();
  }


  //---------------------------------------------------------------------------
  // Methods to convert Objects to their String, XML or JSON representation
  //---------------------------------------------------------------------------
  /**
   * converts pValue into its String, JSONObject or org.dom4j.Element representation
   * based on pFormat
   * JSON - populate a JSONObject
   * XML - populate an org.dom4j.Element
   */
  Object convertType(Object pValue, FORMAT pFormat) throws RestClientException {
    // Null is sent as the marker "atg-rest-null", so the receiver can tell it apart from an empty
    // string.
    if (pValue == null) {
      return "atg-rest-null";
    } else if (pValue instanceof String) {
      return pValue;
    } else {
      Class<?> cls = pValue.getClass();
      // Boxed primitives and Characters are sent as their toString() text.
      if (Number.class.isAssignableFrom(cls) ||
          Character.class.isAssignableFrom(cls) ||
          Boolean.class.isAssignableFrom(cls) ||
          Byte.class.isAssignableFrom(cls)) {
        return pValue.toString();
      } else if (Date.class.isAssignableFrom(cls)) {

        // Dates use the pattern "MM/dd/yyyy HH:mm:ss z", through this session's formatter.
        return mDateFormat.format((Date)pValue);

      } else if (pValue instanceof Class) {

        return ((Class)pValue).getName();

      } else if (Collection.class.isAssignableFrom(cls)) {

        return convertCollectionType(pValue, pFormat);

      } else if (Map.class.isAssignableFrom(cls)) {

        return convertMapType(pValue, pFormat);

      } else if (cls.isArray()) {
        if (cls.getComponentType().isPrimitive()) {
          return convertPrimitiveArrayType(pValue, cls);
        } else {
          return convertObjectArrayType(pValue, pFormat);
        }
      } else {
        // Beans and object arrays convert only for JSON or XML; in form (UNKNOWN) format they
        // throw, so form parameters are always strings.
        return convertObjectType(pValue, pFormat);
      }
    }
  }


  /**
   * converts pValue to a string after it has determined that the value is a Collection:
   * the type of the Collection, the type of its first element and a [ ...] list of the
   * converted values
   */
  private String convertCollectionType(Object pValue, FORMAT pFormat) throws RestClientException {
    Collection<?> coll = (Collection<?>)pValue;
    StringBuffer buf = new StringBuffer();
    // Output has the form "collectionClass:firstElementClass:[v1,v2]". For example, an ArrayList
    // of 1 and 2 gives "java.util.ArrayList:java.lang.Integer:[1,2]", and an empty one gives
    // "java.util.ArrayList::[]".
    buf.append(coll.getClass().getName()).append(":");
    if (coll.size() > 0) {
      buf.append(coll.iterator().next().getClass().getName());
    }
    buf.append(":[");
    Object container = null;
    for (Object o : coll) {
      container = convertType(o, pFormat);
      buf.append(convertContainerToString(container));
      buf.append(',');
    }
    // The trailing comma exists only when at least one element was written.
    if (coll.size() > 0) {
      buf.deleteCharAt(buf.length()-1);
    }
    buf.append("]");
    return buf.toString();
  }


  /**
   * converts pValue to a string after it has determined that the value is a Map:
   * the type of the Map, the types of its first key and value and a [ ...] list of
   * the converted key=value pairs
   */
  private String convertMapType(Object pValue, FORMAT pFormat) throws RestClientException {
    Map<?, ?> map = (Map<?, ?>)pValue;
    StringBuffer buf = new StringBuffer();
    // Output has the form "mapClass:firstKeyClass:firstValueClass:[k=v,...]". For example, a
    // HashMap of "a" to 1 gives "java.util.HashMap:java.lang.String:java.lang.Integer:[a=1]".
    buf.append(map.getClass().getName()).append(":");
    if (map.size() > 0) {
      buf.append(map.keySet().iterator().next().getClass().getName());
    }
    buf.append(":");
    if (map.size() > 0) {
      buf.append(map.values().iterator().next().getClass().getName());
    }
    buf.append(":[");
    Object container = null;
    for (Object key : map.keySet()) {
      Object o = map.get(key);
      container = convertType(key, pFormat);
      buf.append(convertContainerToString(container));
      buf.append('=');
      container = convertType(o, pFormat);
      buf.append(convertContainerToString(container));
      buf.append(',');
    }
    if (map.size() > 0) {
      buf.deleteCharAt(buf.length()-1);
    }
    buf.append("]");
    return buf.toString();
  }


  /**
   * returns a String representation of the pValue to save into a container after
   * it has determined that the value is a primitive array type (boolean[], char[], long[], etc)
   */
  private String convertPrimitiveArrayType(Object pValue, Class pClass) {

    // Arrays.toString separates items with ", ", so int[]{1,2} gives "[1, 2]".
    if (char[].class.isAssignableFrom(pClass)) {
      return Arrays.toString( (char[]) pValue );

    } else if (byte[].class.isAssignableFrom(pClass)) {
      return Arrays.toString( (byte[]) pValue);

    } else if (int[].class.isAssignableFrom(pClass)) {
      return Arrays.toString( (int[]) pValue);

    } else if (long[].class.isAssignableFrom(pClass)) {
      return Arrays.toString( (long[]) pValue);

    } else if (short[].class.isAssignableFrom(pClass)) {
      return Arrays.toString( (short[]) pValue);

    } else if (double[].class.isAssignableFrom(pClass)) {
      return Arrays.toString( (double[]) pValue);

    } else if (float[].class.isAssignableFrom(pClass)) {
      return Arrays.toString( (float[]) pValue);

    } else if (boolean[].class.isAssignableFrom(pClass)) {
      return Arrays.toString( (boolean[]) pValue);
    }
    return null;
  }


  /**
   * converts the pValue if it is an array of objects
   * JSON - create a JSONArray and populate it with the converted values
   * XML - create a string of the array in the [...] format
   */
  private Object convertObjectArrayType(Object pValue, FORMAT pFormat) throws RestClientException {

    Object container = null;
    // JSON keeps the array structure. XML flattens it to a string such as "[a, b]", which
    // packageParameters then sets as element text.
    if (pFormat == FORMAT.JSON) {
      JSONArray array = new JSONArray();
      for (Object o : (Object[])pValue) {
        array.put(convertType(o, pFormat));
      }
      return array;

    } else if (pFormat == FORMAT.XML) {
      Object[] paramArray = (Object[])pValue;
      Object[] array = new Object[paramArray.length];
      for (int i=0; i<paramArray.length; i++) {
        container = convertType(paramArray[i], pFormat);
        array[i] = convertContainerToString(container);
      }
      return Arrays.toString(array);
    }
    throw new RestClientException(Messages.getString("RestSession.UnableToConvertObject") + " " + pValue.getClass().getName());
  }


  /**
   * converts the pValue if it is an object
   * JSON - create a JSONObject and populate it with the converted values
   * XML - create an org.dom4j.Element
   */
  private Object convertObjectType(Object pValue, FORMAT pFormat) throws RestClientException {

    try {

      if (pFormat == FORMAT.JSON) {
        try {
          JSONObject json = new JSONObject();
          // Every readable bean property is sent as its toString() text. Introspector also reports
          // getClass as a "class" property, so that key appears alongside "atg-rest-class-type".
          json.put("atg-rest-class-type", pValue.getClass().getName());
          for (PropertyDescriptor pd : Introspector.getBeanInfo(pValue.getClass()).getPropertyDescriptors()) {
            Method readMethod = pd.getReadMethod();
            if (readMethod != null) {
              Object returnValue = readMethod.invoke(pValue);
              if (returnValue != null) {
                json.put(pd.getName(), returnValue.toString());
              } else {
                json.put(pd.getName(), JSONObject.NULL);
              }
            }
          }
          return json;
        } catch(JSONException e) {
          throw new RestClientException(e);
        }

      } else if (pFormat == FORMAT.XML) {
        Element properties = DocumentHelper.createElement("properties");
        Element classType = DocumentHelper.createElement("atg-rest-class-type");
        classType.addText(pValue.getClass().getName());
        properties.add(classType);
        for (PropertyDescriptor pd : Introspector.getBeanInfo(pValue.getClass()).getPropertyDescriptors()) {
          // An element is added for every property, even one with no read method or a null value;
          // such elements stay empty.
          Element property = DocumentHelper.createElement(pd.getName());

          Method readMethod = pd.getReadMethod();
          if (readMethod != null) {
            Object returnVal = readMethod.invoke(pValue);
            if (returnVal != null) {
              property.addText(returnVal.toString());
            }
          }
          properties.add(property);
        }
        return properties;
      }
      throw new RestClientException(Messages.getString("RestSession.UnableToConvertObject") + " " + pValue.getClass().getName());

    } catch(IntrospectionException e) {
      throw new RestClientException(e);
    } catch(InvocationTargetException e) {
      throw new RestClientException(e);
    } catch(IllegalAccessException e) {
      throw new RestClientException(e);
    }
  }

  //---------------------------------------------------------------------------
  // Methods to convert parameter containers to strings for use in a request
  //---------------------------------------------------------------------------
  /**
   * Coverts the pParams into a string of unicode characters to use as a body
   * of a POST or URL parameter for a GET.  The parameters may have been provided
   * as 1) an org.dom4j.Document 2) a JSONObject 3) a Map<String, String>
   *
   * when using GET methods use the URL encoder to escape any parameters
   */
  private String convertToParameterString(Object pParams, String pMethodType) throws RestClientException {
    if (pParams == null) {
      return null;
    }

    String paramString = null;
    if (pParams instanceof JSONObject) {
      if ((pMethodType.equalsIgnoreCase("GET")) || (pMethodType.equalsIgnoreCase("DELETE"))) {
        paramString = convertToURLParameterString((JSONObject)pParams);
      } else {
        try {
          paramString = ((JSONObject)pParams).toString(2);
        } catch(JSONException e) {
          throw new RestClientException(e);
        }
      }
    } else if (pParams instanceof Document) {
      if ((pMethodType.equalsIgnoreCase("GET")) || (pMethodType.equalsIgnoreCase("DELETE"))) {
        paramString = convertToURLParameterString((Document)pParams);
      } else {
        paramString = ((Document)pParams).asXML();
      }
    } else if (pParams instanceof Map<?, ?>) {
      // Map values here are always Strings, because packageParameters in form format stores only
      // the strings returned by convertType.
      paramString = convertToURLParameterString((Map<String, String>)pParams);
    } else {
      throw new RestClientException(Messages.getString("RestSession.UnableToProcessReqParams") + " " + pParams.getClass().getName());
    }
    return paramString;
  }


  /**
   * converts a JSONObject into a URL parameter string
   */
  private String convertToURLParameterString(JSONObject pJSON) throws RestClientException {
    StringBuffer buf = new StringBuffer();
    try {
      Iterator<?> iter = pJSON.keys();
      while (iter.hasNext()) {
        String param = (String)iter.next();
        buf.append(param).append('=');
        buf.append(URLEncoder.encode(pJSON.getString(param), getEncoding()));
        if (iter.hasNext()) {
          buf.append('&');
        }
      }
    } catch(JSONException e) {
      throw new RestClientException(e);
    } catch(UnsupportedEncodingException e) {
      throw new RestClientException(e);
    }
    return buf.toString();
  }


  /**
   * converts a Document into a URL parameter string
   */
  private String convertToURLParameterString(Document pXMLDocument) throws RestClientException {
    StringBuffer buf = new StringBuffer();
    try {
      Iterator<?> iter = pXMLDocument.getRootElement().elementIterator();
      while (iter.hasNext()) {
        Element element = (Element)iter.next();
        buf.append(element.getName()).append('=');
        // Only the element's own text is sent, so nested child elements contribute nothing.
        buf.append(URLEncoder.encode(element.getText(), getEncoding()));
        if (iter.hasNext()) {
          buf.append('&');
        }
      }
    } catch(UnsupportedEncodingException e) {
      throw new RestClientException(e);
    }
    return buf.toString();
  }


  /**
   * converts a Map into a URL parameter string
   */
  private String convertToURLParameterString(Map<String, String> pParams) throws RestClientException {
    StringBuffer buf = new StringBuffer();
    try {
      Iterator<?> iter = pParams.keySet().iterator();
      while (iter.hasNext()) {
        String param = (String)iter.next();
        // Only values are URL-encoded; keys are appended as given.
        buf.append(param).append('=');
        buf.append(URLEncoder.encode(pParams.get(param), getEncoding()));
        if (iter.hasNext()) {
          buf.append('&');
        }
      }
    } catch(UnsupportedEncodingException e) {
      throw new RestClientException(e);
    }
    return buf.toString();
  }


  /**
   * gets the host and port
   */
  public String getHostString() {
    StringBuffer buf = new StringBuffer();
    if (isUseHttpsForLogin()) {
      buf.append("https://").append(getHost());
      if (getPort() != 443) {
        buf.append(":").append(getPort());
      }
    } else {
      buf.append(getScheme()).append("://").append(getHost());
      if (getPort() != 80) {
        buf.append(":").append(getPort());
      }
    }
    return buf.toString();
  }
}
