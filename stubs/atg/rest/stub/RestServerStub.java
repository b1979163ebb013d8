/*
 * A stand-in for the commerce server's REST module, used to run and test the REST client library.
 * It is not that server: it holds two beans and two repositories of its own in memory, and answers
 * the requests that the library sends with what it computes from them.
 */
package atg.rest.stub;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP server on this machine's loopback address that answers under the context root /rest.
 * Start it with: port, input format, output format, then one login:password:userId per user.
 */
public class RestServerStub implements HttpHandler
{
  /** Path of the profile components that log users in and out. */
  private static final String PROFILE = "/bean/atg/userprofiling/";

  /** An RQL query that the stand-in understands: ALL, or one comparison with a string or a number. */
  private static final Pattern RQL = Pattern.compile("\\s*(?:(ALL)|(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|(-?\\d+(?:\\.\\d+)?)))\\s*");

  /** The HTTP server. */
  private final HttpServer mServer;

  /** The input format reported to clients. */
  private final String mInputFormat;

  /** The output format used unless a request asks for another. */
  private final String mOutputFormat;

  /** The accepted users: login to {password, user id}. */
  private final Map<String, String[]> mUsers = new HashMap<String, String[]>();

  /** The live sessions: session id to {user id, session confirmation number}. */
  private final Map<String, String[]> mSessions = new HashMap<String, String[]>();

  /** The beans, by component path. */
  private final Map<String, Object> mComponents = new HashMap<String, Object>();

  /** The repositories, by path: item descriptor to item id to the item's properties. */
  private final Map<String, Map<String, Map<String, Map<String, Object>>>> mRepositories =
    new HashMap<String, Map<String, Map<String, Map<String, Object>>>>();

  /** Makes session ids and session confirmation numbers. */
  private final Random mRandom = new Random();

  /** The next generated item id. */
  private int mNextId = 1000;

  /**
   * Starts the stand-in.
   * @param pPort The port, 0 for any free one
   * @param pInputFormat The input format reported: json, xml or another word (forms)
   * @param pOutputFormat The output format: json or xml
   * @param pUsers The accepted users, each as login:password:userId
   * @throws IOException If the port cannot be bound
   */
  public RestServerStub(int pPort, String pInputFormat, String pOutputFormat, String... pUsers)
    throws IOException
  {
    mInputFormat = pInputFormat;
    mOutputFormat = pOutputFormat;
    for (String user : pUsers)
    {
      String[] parts = user.split(":", 3);
      mUsers.put(parts[0], new String[] { parts[1], parts[2] });
    }
    mComponents.put("/atg/rest/stub/Greeter", new Greeter());
    mComponents.put("/atg/rest/stub/Counter", new Counter());
    // These repositories are in-memory maps that start empty and define no properties for their
    // item descriptors, unlike a real ATG repository, which is backed by its configured data
    // store.
    mRepositories.put("/atg/commerce/catalog/ProductCatalog", descriptors("product"));
    mRepositories.put("/atg/userprofiling/ProfileAdapterRepository", descriptors("user"));
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
    mServer.createContext("/rest", this);
    mServer.start();
  }

  /**
   * @return the port the stand-in listens on
   */
  public int getPort()
  {
    return mServer.getAddress().getPort();
  }

  /**
   * Stops the stand-in.
   */
  public void stop()
  {
    mServer.stop(0);
  }

  /**
   * Starts the stand-in in the foreground.
   * @param pArgs port, input format, output format, login:password:userId ...
   * @throws Exception If it cannot start
   */
  public static void main(String[] pArgs) throws Exception
  {
    if (pArgs.length < 4)
    {
      System.err.println("usage: RestServerStub port inputFormat outputFormat login:password:userId ...");
      System.exit(2);
    }
    RestServerStub server = new RestServerStub(Integer.parseInt(pArgs[0]), pArgs[1], pArgs[2],
      Arrays.copyOfRange(pArgs, 3, pArgs.length));
    System.out.println("REST stand-in listening on http://localhost:" + server.getPort() + "/rest");
    Thread.currentThread().join();
  }

  /**
   * Makes an empty repository.
   * @param pDescriptors Its item descriptors
   * @return The repository
   */
  private static Map<String, Map<String, Map<String, Object>>> descriptors(String... pDescriptors)
  {
    Map<String, Map<String, Map<String, Object>>> repository = new HashMap<String, Map<String, Map<String, Object>>>();
    for (String descriptor : pDescriptors)
    {
      repository.put(descriptor, new LinkedHashMap<String, Map<String, Object>>());
    }
    return repository;
  }

  /**
   * An answer of one value.
   * @param pName The value's name
   * @param pValue The value
   * @return The answer
   */
  private static Map<String, Object> answer(String pName, Object pValue)
  {
    Map<String, Object> answer = new LinkedHashMap<String, Object>();
    answer.put(pName, pValue);
    return answer;
  }

  /**
   * A refusal with an HTTP status.
   */
  private static class Status extends RuntimeException
  {
    /** The HTTP status code. */
    final int mCode;

    /**
     * @param pCode The HTTP status code
     * @param pMessage The reason
     */
    Status(int pCode, String pMessage)
    {
      super(pMessage);
      mCode = pCode;
    }
  }

  /**
   * Answers one request.
   * @param pExchange The request and its response
   * @throws IOException If the answer cannot be written
   */
  public synchronized void handle(HttpExchange pExchange) throws IOException
  {
    int code = 200;
    String body;
    String type = "text/plain";
    try
    {
      Map<String, String> params = readParameters(pExchange);
      Map<String, Object> answer = dispatch(pExchange, params);
      String output = params.containsKey("atg-rest-output") ? params.get("atg-rest-output") : mOutputFormat;
      if ("xml".equalsIgnoreCase(output))
      {
        Element root = DocumentHelper.createElement("atgResponse");
        for (Map.Entry<String, Object> entry : answer.entrySet())
        {
          addXml(root, entry.getKey(), entry.getValue());
        }
        body = root.asXML();
        type = "text/xml";
      }
      else
      {
        body = new JSONObject(answer).toString();
        type = "application/json";
      }
    }
    catch (Status e)
    {
      code = e.mCode;
      body = e.getMessage();
    }
    catch (Exception e)
    {
      code = 400;
      body = String.valueOf(e);
    }
    byte[] bytes = body.getBytes("UTF-8");
    pExchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
    pExchange.sendResponseHeaders(code, bytes.length);
    OutputStream out = pExchange.getResponseBody();
    out.write(bytes);
    out.close();
  }

  /**
   * Adds a value to an XML answer; a collection becomes one "element" child per member.
   * @param pParent The element to add to
   * @param pName The value's name
   * @param pValue The value
   */
  private static void addXml(Element pParent, String pName, Object pValue)
  {
    Element element = pParent.addElement(pName);
    if (pValue instanceof Collection)
    {
      for (Object member : (Collection<?>)pValue)
      {
        addXml(element, "element", member);
      }
    }
    else if (pValue != null)
    {
      element.setText(pValue.toString());
    }
  }

  /**
   * Reads the parameters from the query string, a urlencoded body, or the "arguments" part of a
   * multipart body, which holds a JSON object or an XML document.
   * @param pExchange The request
   * @return The parameters by name
   * @throws Exception If the parameters cannot be read
   */
  private static Map<String, String> readParameters(HttpExchange pExchange) throws Exception
  {
    Map<String, String> params = new HashMap<String, String>();
    readForm(pExchange.getRequestURI().getRawQuery(), params);
    Scanner scanner = new Scanner(pExchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
    String body = scanner.hasNext() ? scanner.next() : "";
    String type = pExchange.getRequestHeaders().getFirst("Content-Type");
    if ((type == null) || !type.startsWith("multipart/form-data"))
    {
      readForm(body, params);
      return params;
    }
    String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
    for (String part : body.split(Pattern.quote(boundary)))
    {
      int start = part.indexOf("\r\n\r\n");
      if ((start == -1) || !part.contains("name=\"arguments\""))
      {
        continue;
      }
      String arguments = part.substring(start + 4).trim();
      if (arguments.startsWith("<"))
      {
        for (Object child : DocumentHelper.parseText(arguments).getRootElement().elements())
        {
          Element element = (Element)child;
          params.put(element.getName(), element.isTextOnly() ? element.getText() : element.asXML());
        }
      }
      else
      {
        JSONObject json = new JSONObject(arguments);
        for (Iterator<?> keys = json.keys(); keys.hasNext();)
        {
          String key = (String)keys.next();
          params.put(key, json.isNull(key) ? null : json.getString(key));
        }
      }
    }
    return params;
  }

  /**
   * Reads urlencoded name=value pairs.
   * @param pForm The pairs, or null
   * @param pParams Where to put them
   * @throws IOException If the encoding is not known
   */
  private static void readForm(String pForm, Map<String, String> pParams) throws IOException
  {
    if ((pForm == null) || (pForm.length() == 0))
    {
      return;
    }
    for (String pair : pForm.split("&"))
    {
      String[] parts = pair.split("=", 2);
      pParams.put(URLDecoder.decode(parts[0], "UTF-8"), (parts.length < 2) ? "" : URLDecoder.decode(parts[1], "UTF-8"));
    }
  }

  /**
   * Answers a request by its path under the context root.
   * @param pExchange The request
   * @param pParams Its parameters
   * @return The answer
   * @throws Exception If a bean fails
   */
  private Map<String, Object> dispatch(HttpExchange pExchange, Map<String, String> pParams) throws Exception
  {
    String method = pExchange.getRequestMethod();
    String path = pExchange.getRequestURI().getPath().substring("/rest".length());
    if (path.equals(PROFILE + "ProfileServices/loginUser"))
    {
      return login(pExchange, pParams.get("arg1"), pParams.get("arg2"));
    }
    if (path.equals(PROFILE + "InternalProfileFormHandler/login"))
    {
      return login(pExchange, pParams.get("value.login"), pParams.get("value.password"));
    }
    String sessionId = null;
    String cookie = pExchange.getRequestHeaders().getFirst("Cookie");
    for (String part : (cookie == null) ? new String[0] : cookie.split(";"))
    {
      if (part.trim().startsWith("JSESSIONID="))
      {
        sessionId = part.trim().substring("JSESSIONID=".length());
      }
    }
    String[] session = (sessionId == null) ? null : mSessions.get(sessionId);
    if (session == null)
    {
      throw new Status(401, "not logged in");
    }
    if (method.equals("POST") && !session[1].equals(pParams.get("_dynSessConf")))
    {
      throw new Status(403, "wrong session confirmation number");
    }
    if (path.equals(PROFILE + "ProfileServices/logoutUser") || path.equals(PROFILE + "InternalProfileFormHandler/logout"))
    {
      mSessions.remove(sessionId);
      return answer("atgResponse", session[0]);
    }
    if (path.equals("/bean/atg/rest/SessionConfirmation/sessionConfirmationNumber"))
    {
      return answer("sessionConfirmationNumber", session[1]);
    }
    if (path.equals("/bean/atg/rest/Configuration/defaultOutputCustomizer/format"))
    {
      return answer("format", mOutputFormat);
    }
    if (path.equals("/bean/atg/rest/Configuration/defaultInputCustomizer/format"))
    {
      return answer("format", mInputFormat);
    }
    if (path.startsWith("/bean/"))
    {
      return component(method, path.substring("/bean".length()), pParams);
    }
    if (path.startsWith("/repository/"))
    {
      return repository(method, path.substring("/repository".length()), pParams);
    }
    throw new Status(404, path);
  }

  /**
   * Starts a session for a known login and password.
   * @param pExchange The request, whose answer gets the session cookie
   * @param pLogin The login
   * @param pPassword The password
   * @return The user id
   */
  private Map<String, Object> login(HttpExchange pExchange, String pLogin, String pPassword)
  {
    String[] user = mUsers.get(pLogin);
    if ((user == null) || !user[0].equals(pPassword))
    {
      throw new Status(401, "wrong login or password");
    }
    String sessionId = Long.toString(mRandom.nextLong() & Long.MAX_VALUE, 36);
    mSessions.put(sessionId, new String[] { user[1], Long.toString(mRandom.nextLong() & Long.MAX_VALUE) });
    // Like servers that set more than one cookie at login, the session cookie comes after another.
    pExchange.getResponseHeaders().add("Set-Cookie", "USERID=" + user[1] + "; Path=/");
    pExchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/");
    return answer("atgResponse", user[1]);
  }

  /**
   * Reads a component, reads or sets one of its properties, or calls one of its methods.
   * @param pMethod The HTTP method
   * @param pPath The component path, with the property or method name for those
   * @param pParams The parameters: arg1..argN
   * @return The answer
   * @throws Exception If the bean fails
   */
  private Map<String, Object> component(String pMethod, String pPath, Map<String, String> pParams) throws Exception
  {
    Object bean = mComponents.get(pPath);
    if ((bean != null) && pMethod.equals("GET"))
    {
      Map<String, Object> answer = new LinkedHashMap<String, Object>();
      for (PropertyDescriptor property : Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors())
      {
        if (property.getReadMethod() != null)
        {
          answer.put(property.getName(), property.getReadMethod().invoke(bean));
        }
      }
      return answer;
    }
    int slash = pPath.lastIndexOf('/');
    String name = pPath.substring(slash + 1);
    bean = mComponents.get(pPath.substring(0, slash));
    if (bean == null)
    {
      throw new Status(404, "no component " + pPath);
    }
    if (pMethod.equals("POST"))
    {
      List<String> args = new ArrayList<String>();
      for (int i = 1; pParams.containsKey("arg" + i); i++)
      {
        args.add(pParams.get("arg" + i));
      }
      for (Method method : bean.getClass().getMethods())
      {
        Class<?>[] types = method.getParameterTypes();
        if (method.getName().equals(name) && (types.length == args.size()))
        {
          Object[] values = new Object[types.length];
          for (int i = 0; i < types.length; i++)
          {
            values[i] = convert(args.get(i), types[i]);
          }
          return answer("atgResponse", method.invoke(bean, values));
        }
      }
      throw new Status(404, "no method " + name + " with " + args.size() + " arguments");
    }
    boolean put = pMethod.equals("PUT");
    for (PropertyDescriptor property : Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors())
    {
      if (property.getName().equals(name) && (property.getReadMethod() != null)
        && (put ? (property.getWriteMethod() != null) : pMethod.equals("GET")))
      {
        if (put)
        {
          property.getWriteMethod().invoke(bean, convert(pParams.get("arg1"), property.getPropertyType()));
        }
        return answer(name, property.getReadMethod().invoke(bean));
      }
    }
    throw new Status(404, "no property " + name);
  }

  /**
   * Converts a parameter to the type of a property or a method parameter.
   * @param pValue The parameter; "atg-rest-null" stands for null
   * @param pType The type: String, int or boolean
   * @return The converted value
   */
  private static Object convert(String pValue, Class<?> pType)
  {
    if ((pValue == null) || pValue.equals("atg-rest-null"))
    {
      if (pType.isPrimitive())
      {
        throw new Status(400, "null for " + pType);
      }
      return null;
    }
    if ((pType == int.class) || (pType == Integer.class))
    {
      return Integer.valueOf(pValue.trim());
    }
    if ((pType == boolean.class) || (pType == Boolean.class))
    {
      return Boolean.valueOf(pValue.trim());
    }
    if (pType.isAssignableFrom(String.class))
    {
      return pValue;
    }
    throw new Status(400, "cannot convert to " + pType);
  }

  /**
   * Creates, reads, lists, queries, changes or removes repository items.
   * @param pMethod The HTTP method
   * @param pPath The repository path, then the descriptor, an item id and a property
   * @param pParams The parameters
   * @return The answer
   */
  private Map<String, Object> repository(String pMethod, String pPath, Map<String, String> pParams)
  {
    for (Map.Entry<String, Map<String, Map<String, Map<String, Object>>>> repository : mRepositories.entrySet())
    {
      if (!pPath.startsWith(repository.getKey() + "/"))
      {
        continue;
      }
      String[] parts = pPath.substring(repository.getKey().length() + 1).split("/");
      Map<String, Map<String, Object>> items = repository.getValue().get(parts[0]);
      if ((items == null) || (parts.length > 3))
      {
        break;
      }
      String id = (parts.length > 1) ? parts[1] : null;
      Map<String, Object> item = (id == null) ? null : items.get(id);
      if (pMethod.equals("POST") && (parts.length < 3))
      {
        if (item != null)
        {
          throw new Status(409, "item " + id + " exists");
        }
        while (id == null || items.containsKey(id))
        {
          id = Integer.toString(mNextId++);
        }
        item = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, String> param : pParams.entrySet())
        {
          if (!param.getKey().startsWith("atg-rest-") && !param.getKey().equals("_dynSessConf"))
          {
            // Any parameter name is stored as a property, as received text, whereas a real ATG
            // repository refuses property names that its item descriptor does not define.
            item.put(param.getKey(), param.getValue());
          }
        }
        items.put(id, item);
        return answer("repositoryId", id);
      }
      if (pMethod.equals("GET") && (id == null))
      {
        return answer("atgResponse", query(items, pParams.get("atg-rest-rql")));
      }
      if (item == null)
      {
        throw new Status(404, "no item " + id);
      }
      if (pMethod.equals("GET") && (parts.length == 2))
      {
        Map<String, Object> answer = answer("repositoryId", id);
        answer.putAll(item);
        return answer;
      }
      if (pMethod.equals("DELETE") && (parts.length == 2))
      {
        items.remove(id);
        return answer("repositoryId", id);
      }
      if (pMethod.equals("PUT") && (parts.length == 3))
      {
        Object value = convert(pParams.get("arg1"), String.class);
        if (value == null)
        {
          item.remove(parts[2]);
        }
        else
        {
          item.put(parts[2], value);
        }
      }
      if ((pMethod.equals("GET") || pMethod.equals("PUT")) && (parts.length == 3))
      {
        return answer(parts[2], item.get(parts[2]));
      }
      throw new Status(405, pMethod + " " + pPath);
    }
    throw new Status(404, "no repository or item descriptor " + pPath);
  }

  /**
   * Lists the ids of the items that match an RQL query.
   * @param pItems The items
   * @param pRQL ALL, or one comparison: property = "string" or property = number; null for all
   * @return The matching ids
   */
  private static List<String> query(Map<String, Map<String, Object>> pItems, String pRQL)
  {
    // Only ALL or a single equality is understood here, and anything else gets 400. Real RQL also
    // has AND, OR, NOT, the other comparison operators and ORDER BY.
    Matcher matcher = RQL.matcher((pRQL == null) ? "ALL" : pRQL);
    if (!matcher.matches())
    {
      throw new Status(400, "query not understood: " + pRQL);
    }
    List<String> ids = new ArrayList<String>();
    for (Map.Entry<String, Map<String, Object>> item : pItems.entrySet())
    {
      Object value = item.getValue().get(matcher.group(2));
      boolean match = (matcher.group(1) != null) || ((matcher.group(3) != null) && matcher.group(3).equals(value));
      if ((matcher.group(4) != null) && (value != null))
      {
        try
        {
          match = new BigDecimal(value.toString().trim()).compareTo(new BigDecimal(matcher.group(4))) == 0;
        }
        catch (NumberFormatException e)
        {
          match = false;
        }
      }
      if (match)
      {
        ids.add(item.getKey());
      }
    }
    return ids;
  }

  /**
   * A bean that greets.
   */
  public static class Greeter
  {
    /** The greeting. */
    private String mGreeting = "Hello";

    /**
     * @return the greeting
     */
    public String getGreeting()
    {
      return mGreeting;
    }

    /**
     * @param pGreeting the greeting
     */
    public void setGreeting(String pGreeting)
    {
      mGreeting = pGreeting;
    }

    /**
     * Greets someone a number of times.
     * @param pName Who to greet
     * @param pTimes How many times
     * @return The greetings
     */
    public String greet(String pName, int pTimes)
    {
      StringBuilder greetings = new StringBuilder();
      for (int i = 0; i < pTimes; i++)
      {
        greetings.append(mGreeting).append(", ").append(pName).append("! ");
      }
      return greetings.toString().trim();
    }
  }

  /**
   * A bean that counts.
   */
  public static class Counter
  {
    /** The count. */
    private int mCount;

    /** Whether counting is on. */
    private boolean mEnabled = true;

    /**
     * @return the count
     */
    public int getCount()
    {
      return mCount;
    }

    /**
     * @param pCount the count
     */
    public void setCount(int pCount)
    {
      mCount = pCount;
    }

    /**
     * @return whether counting is on
     */
    public boolean isEnabled()
    {
      return mEnabled;
    }

    /**
     * @param pEnabled whether counting is on
     */
    public void setEnabled(boolean pEnabled)
    {
      mEnabled = pEnabled;
    }

    /**
     * Adds to the count while counting is on.
     * @param pAmount What to add
     * @return The count
     */
    public int add(int pAmount)
    {
      if (mEnabled)
      {
        mCount += pAmount;
      }
      return mCount;
    }
  }
}
