/*
 * Runs every client job end to end against a RestServerStub that is started on a free loopback
 * port before each test, so no test sees another's items, sessions or bean changes. setUp logs in
 * through ProfileServices, with the server reporting form input and JSON output. tearDown logs out
 * only while a user id remains, because logging out a session that is not logged in is refused,
 * and then stops the server. The helpers build plain-HTTP sessions, parse answers as JSON, create
 * products and turn an expected RestClientException into its message. The tests match that message
 * on HTTP status words such as Unauthorized or Not Found.
 */
package atg.rest.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import atg.rest.stub.RestServerStub;

/**
 * Runs each job of the library against the stand-in REST server.
 */
public class RestJobsTest
{
  /** The component used. */
  private static final String GREETER = "/atg/rest/stub/Greeter";

  /** The repository used. */
  private static final String CATALOG = "/atg/commerce/catalog/ProductCatalog";

  /** The stand-in, new for each test. */
  private RestServerStub mServer;

  /** A session logged in through ProfileServices. */
  private RestSession mSession;

  /** Starts a stand-in that reports form input and logs in. */
  @Before
  public void setUp() throws Exception
  {
    // "form" is neither json nor xml, so the server reports an input format that the session reads
    // as UNKNOWN.
    mSession = start("form", "json");
    mSession.login();
  }

  /** Logs out if still logged in and stops the stand-in. */
  @After
  public void tearDown() throws Exception
  {
    // A session that already logged out would make logout throw, so the test would fail in
    // tearDown.
    if (mSession.getUserId() != null)
    {
      mSession.logout();
    }
    mServer.stop();
  }

  /**
   * Starts a new stand-in.
   * @param pInputFormat The input format it reports
   * @param pOutputFormat Its output format
   * @return A session for it, not logged in
   */
  private RestSession start(String pInputFormat, String pOutputFormat) throws Exception
  {
    // sendsXmlAndJsonBodies starts further servers inside one test. The old one is stopped first,
    // so only the latest is left for tearDown.
    if (mServer != null)
    {
      mServer.stop();
    }
    // Port 0 binds any free port. The single user logs in as admin with password secret and gets
    // user id u1.
    mServer = new RestServerStub(0, pInputFormat, pOutputFormat, "admin:secret:u1");
    return session("secret");
  }

  /**
   * @param pPassword The password to log in with
   * @return A session for the stand-in, not logged in
   */
  private RestSession session(String pPassword)
  {
    // getPort gives the port actually bound, which can change from run to run because port 0 was
    // asked for.
    RestSession session = RestSession.createSession("localhost", mServer.getPort(), "admin", pPassword);
    // The server speaks only plain HTTP, so login must not switch to HTTPS.
    session.setUseHttpsForLogin(false);
    return session;
  }

  /**
   * @param pResult An answer
   * @return The answer as JSON
   */
  private static JSONObject json(RestResult pResult) throws Exception
  {
    // Throws JSONException for any answer that is not a JSON object, so this suits only JSON
    // output.
    return new JSONObject(pResult.readInputStream());
  }

  /**
   * Creates a product.
   * @param pId Its id, or null for a new one
   * @param pPrice Its price
   * @return Its id
   */
  private String createProduct(String pId, Object pPrice) throws Exception
  {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("displayName", "Chair");
    params.put("price", pPrice);
    // A null pId lets the server pick the id. An id already in use makes the server answer 409,
    // which the client raises as a RestClientException.
    return json(RestRepositoryHelper.createItem(CATALOG, "product", pId, params, mSession)).getString("repositoryId");
  }

  /**
   * A call of the library.
   */
  private interface Call
  {
    /**
     * Returning Object lets one lambda type wrap calls that give a RestResult, a String or
     * anything else.
     */
    Object run() throws Exception;
  }

  /**
   * Asserts that a call fails.
   * @param pCall The call
   * @return The failure's message
   */
  private static String failure(Call pCall) throws Exception
  {
    try
    {
      // Exceptions other than RestClientException propagate and fail the test with their own
      // error.
      pCall.run();
    }
    catch (RestClientException e)
    {
      return e.getMessage();
    }
    // fail is reached only when the call returned normally. The return after it is there only so
    // the method compiles.
    fail();
    return null;
  }

  /** Login through ProfileServices keeps the user id, the cookie and the formats. */
  @Test
  public void logsInWithProfileServices() throws Exception
  {
    assertEquals("u1", mSession.getUserId());
    // At login the server sets a USERID cookie ahead of JSESSIONID, so this checks that the
    // session kept the JSESSIONID one.
    assertTrue(mSession.getSessionId().startsWith("JSESSIONID="));
    assertEquals(RestSession.FORMAT.JSON, mSession.getOutputFormat());
    // UNKNOWN is the format in which RestSessionTest expects parameters to be sent as a form map.
    assertEquals(RestSession.FORMAT.UNKNOWN, mSession.getInputFormat());
  }

  /** Login and logout through the internal profile form handler. */
  @Test
  public void logsInWithInternalProfile() throws Exception
  {
    RestSession session = session("secret");
    // The server accepts this login only as value.login and value.password sent to
    // InternalProfileFormHandler/login, so success shows that the switch took effect.
    session.setUseInternalProfileForLogin(true);
    assertEquals("u1", session.login());
    assertEquals(200, session.logout().getResponseCode());
  }

  /** After logout the old session cookie is refused. */
  @Test
  public void logsOut() throws Exception
  {
    RestSession stale = session("secret");
    // stale copies only the cookie. Once mSession logs out, the server forgets that id and answers
    // stale's request with 401.
    stale.setSessionId(mSession.getSessionId());
    assertEquals(200, mSession.logout().getResponseCode());
    // Logout clears the session id on the client as well.
    assertNull(mSession.getSessionId());
    assertTrue(failure(() -> RestComponentHelper.getComponent(GREETER, null, stale)).contains("Unauthorized"));
  }

  /** Reads a component. */
  @Test
  public void getsComponent() throws Exception
  {
    assertEquals("Hello", json(RestComponentHelper.getComponent(GREETER, null, mSession)).getString("greeting"));
  }

  /** Reads a component property. */
  @Test
  public void getsComponentProperty() throws Exception
  {
    assertEquals("true", json(RestComponentHelper.getPropertyValue("/atg/rest/stub/Counter", "enabled", null, mSession)).getString("enabled"));
  }

  /** Sets a component property to a value, then to null. */
  @Test
  public void setsComponentProperty() throws Exception
  {
    assertEquals("Hi", json(RestComponentHelper.setPropertyValue(GREETER, "greeting", "Hi", null, mSession)).getString("greeting"));
    assertEquals("Hi", json(RestComponentHelper.getPropertyValue(GREETER, "greeting", null, mSession)).getString("greeting"));
    // A null value is sent as atg-rest-null (see RestSessionTest). The server turns that into
    // null, so the answer holds a JSON null.
    assertTrue(json(RestComponentHelper.setPropertyValue(GREETER, "greeting", null, null, mSession)).isNull("greeting"));
  }

  /** Calls a component method with arguments. */
  @Test
  public void executesMethod() throws Exception
  {
    // The arguments go as arg1 and arg2, and the server converts "2" to greet's int parameter.
    RestResult result = RestComponentHelper.executeMethod(GREETER, "greet", new Object[] { "Ada", 2 }, null, mSession);
    // greet repeats "Hello, Ada! " twice and trims the last space.
    assertEquals("Hello, Ada! Hello, Ada!", json(result).getString("atgResponse"));
  }

  /** Creates items with and without an id; an id in use is refused. */
  @Test
  public void createsItems() throws Exception
  {
    assertEquals("p1", createProduct("p1", 10));
    // With no id, the server counts up from 1000 and skips ids already in use, so the new id
    // cannot be p1.
    String id = createProduct(null, 10);
    assertTrue(!id.equals("p1"));
    // Reusing p1 is answered with 409 Conflict.
    assertTrue(failure(() -> createProduct("p1", 10)).contains("Conflict"));
  }

  /** Reads an item. */
  @Test
  public void getsItem() throws Exception
  {
    createProduct("p1", 10);
    JSONObject item = json(RestRepositoryHelper.getItem(CATALOG, "product", "p1", null, mSession));
    assertEquals("Chair", item.getString("displayName"));
    // The server stores each property as the text it received, so price 10 reads back as the
    // string "10".
    assertEquals("10", item.getString("price"));
  }

  /** Lists the items of a descriptor. */
  @Test
  public void getsItems() throws Exception
  {
    createProduct("p1", 10);
    createProduct("p2", 20);
    // The server keeps items in insertion order and lists them all when no RQL is given, so the
    // order is p1 then p2.
    assertEquals("[\"p1\",\"p2\"]", json(RestRepositoryHelper.getItems(CATALOG, "product", null, mSession)).getString("atgResponse"));
  }

  /** Lists the items that match a query. */
  @Test
  public void executesRQLQuery() throws Exception
  {
    createProduct("p1", 10);
    createProduct("p2", 20);
    // The server compares numbers as BigDecimal, so the stored text "20" matches price = 20 and
    // p1's "10" does not.
    RestResult result = RestRepositoryHelper.executeRQLQuery(CATALOG, "product", "price = 20", null, mSession);
    assertEquals("[\"p2\"]", json(result).getString("atgResponse"));
  }

  /** Reads an item property. */
  @Test
  public void getsItemProperty() throws Exception
  {
    createProduct("p1", 10);
    assertEquals("Chair", json(RestRepositoryHelper.getPropertyValue(CATALOG, "product", "p1", "displayName", null, mSession)).getString("displayName"));
  }

  /** Sets an item property to a value, then clears it. */
  @Test
  public void setsItemProperty() throws Exception
  {
    createProduct("p1", 10);
    RestRepositoryHelper.setPropertyValue(CATALOG, "product", "p1", "price", 30, null, mSession);
    assertEquals("30", json(RestRepositoryHelper.getPropertyValue(CATALOG, "product", "p1", "price", null, mSession)).getString("price"));
    // Setting null makes the server remove the property. isNull is true for a missing key as well
    // as for a JSON null, so the check below passes.
    RestRepositoryHelper.setPropertyValue(CATALOG, "product", "p1", "price", null, null, mSession);
    assertTrue(json(RestRepositoryHelper.getItem(CATALOG, "product", "p1", null, mSession)).isNull("price"));
  }

  /** Removes an item, which is then not found. */
  @Test
  public void removesItem() throws Exception
  {
    createProduct("p1", 10);
    // The remove answer carries the id of the removed item.
    assertEquals("p1", json(RestRepositoryHelper.removeItem(CATALOG, "product", "p1", null, mSession)).getString("repositoryId"));
    // Reading the removed item then gets 404 from the server.
    assertTrue(failure(() -> RestRepositoryHelper.getItem(CATALOG, "product", "p1", null, mSession)).contains("Not Found"));
  }

  /** A list, a map and a date reach the server in their text forms. */
  @Test
  public void sendsTypedParameters() throws Exception
  {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("list", new ArrayList<String>(Arrays.asList("a", "b")));
    params.put("map", new HashMap<String, Integer>(Collections.singletonMap("k", 1)));
    params.put("date", new Date(0));
    // The URL is built by hand so that createHttpRequest is called directly with typed values.
    String url = mSession.getHostString() + "/rest/repository" + CATALOG + "/product/t1";
    // A POST to this item URL creates item t1 on the server, which stores the text each value
    // arrives as.
    mSession.createHttpRequest(url, params, RestConstants.POST);
    JSONObject item = json(mSession.createHttpRequest(url, null, RestConstants.GET));
    // A list travels as class:member class:[members], the same form RestSessionTest.convertsTypes
    // expects.
    assertEquals("java.util.ArrayList:java.lang.String:[a,b]", item.getString("list"));
    assertEquals("java.util.HashMap:java.lang.String:java.lang.Integer:[k=1]", item.getString("map"));
    // The expected date uses the default time zone, so it is formatted here rather than written as
    // a literal.
    assertEquals(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z").format(new Date(0)), item.getString("date"));
  }

  /** A wrong password, a logout while logged out and a second login fail. */
  @Test
  public void refusesBadLoginsAndLogouts() throws Exception
  {
    RestSession wrong = session("wrong");
    // The server answers 401 for the wrong password, and the session keeps no user id.
    assertTrue(failure(() -> wrong.login()).contains("Unauthorized"));
    assertNull(wrong.getUserId());
    // Logging out a session that never logged in is refused with exactly the NotLoggedIn text.
    assertEquals(Messages.getString("RestSession.NotLoggedIn"), failure(() -> wrong.logout()));
    // A second login is refused with the AlreadyLoggedIn text, then a space, then the current user
    // id.
    assertEquals(Messages.getString("RestSession.AlreadyLoggedIn") + " u1", failure(() -> mSession.login()));
  }

  /** A 404 answer becomes a RestClientException. */
  @Test
  public void turnsErrorAnswersIntoExceptions() throws Exception
  {
    // No component exists at /atg/Nothing, so the server answers 404.
    assertTrue(failure(() -> RestComponentHelper.getComponent("/atg/Nothing", null, mSession)).contains("Not Found"));
  }

  /** A POST is accepted only with the session confirmation number got at login. */
  @Test
  public void sendsSessionConfirmationNumberOnPost() throws Exception
  {
    RestSession cookieOnly = session("secret");
    // cookieOnly never logged in, so it sends an empty _dynSessConf, as packagesFormParameters
    // shows for such a session. The server refuses that POST with 403.
    cookieOnly.setSessionId(mSession.getSessionId());
    assertTrue(failure(() -> RestRepositoryHelper.createItem(CATALOG, "product", null, cookieOnly)).contains("Forbidden"));
    // mSession holds the number it got at login, so its POST succeeds.
    assertEquals("p1", createProduct("p1", 10));
  }

  /** With XML or JSON input, a property set to non-ASCII text and a method call still work. */
  @Test
  public void sendsXmlAndJsonBodies() throws Exception
  {
    // start will stop the server that holds this session, so the session is logged out first.
    mSession.logout();
    for (String format : new String[] { "xml", "json" })
    {
      // Input and output use the same format in each round.
      mSession = start(format, format);
      mSession.login();
      // After login the session's input format matches the word the server reports, upper-cased as
      // the FORMAT name.
      assertEquals(format.toUpperCase(), mSession.getInputFormat().name());
      // The method answer is asked for as JSON even when the server's default output is xml, so
      // json() can parse it.
      Map<String, Object> output = Collections.<String, Object>singletonMap(RestConstants.OUTPUT, "json");
      // The é checks that non-ASCII text survives an XML or JSON body, which the server reads as
      // UTF-8.
      RestComponentHelper.setPropertyValue(GREETER, "greeting", "H\u00e9", null, mSession);
      RestResult result = RestComponentHelper.executeMethod(GREETER, "greet", new Object[] { "Ada", 1 }, output, mSession);
      assertEquals("H\u00e9, Ada!", json(result).getString("atgResponse"));
      // Each round ends logged out before the next server replaces this one.
      mSession.logout();
    }
  }
}
