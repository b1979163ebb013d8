/*
 * Tests the parts of RestSession that need no server, using a session that is never logged in:
 * parameter packaging, value conversion and the host string. packageParameters returns a Map for
 * form input, a JSONObject for JSON and a dom4j Document for XML. In every format it names
 * positional arguments arg1, arg2 and so on, adds _dynSessConf only on POST, and fails when a
 * given name clashes with one it adds. convertsTypes fixes the text forms for dates, collections,
 * maps and arrays that RestJobsTest sees reaching the server.
 */
package atg.rest.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Tests of the parts of RestSession that need no server.
 */
public class RestSessionTest
{
  /** A session that is never connected. */
  private final RestSession mSession = RestSession.createSession("localhost", 1, "u", "p");

  /**
   * A bean for convertType.
   */
  public static class Bean
  {
    /**
     * @return the bean's name
     */
    public String getName()
    {
      // A fixed name lets the tests find this bean in the converted JSON or XML.
      return "b1";
    }
  }

  /**
   * Asserts that packaging the parameters fails with a name collision.
   */
  private void assertCollision(Map<String, Object> pParams, Object[] pArguments, String pMethod)
  {
    try
    {
      // fail's AssertionError is not caught below, so packaging without a clash fails the test.
      mSession.packageParameters(pParams, pArguments, pMethod);
      fail();
    }
    catch (RestClientException e)
    {
      // Only the start is compared, so any text after the bundle message is allowed.
      assertTrue(e.getMessage(), e.getMessage().startsWith(Messages.getString("RestSession.ParameterNameCollision")));
    }
  }

  /** Form parameters: positional arguments, _dynSessConf on POST only, a collision. */
  @Test
  public void packagesFormParameters() throws Exception
  {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("a", 5);
    // With no login there is no confirmation number, so _dynSessConf is empty. The null argument
    // becomes atg-rest-null and the Integer 5 becomes "5".
    Map<?, ?> post = (Map<?, ?>)mSession.packageParameters(params, new Object[] { "x", null }, "POST");
    assertEquals("", post.get("_dynSessConf"));
    assertEquals("x", post.get("arg1"));
    assertEquals("atg-rest-null", post.get("arg2"));
    assertEquals("5", post.get("a"));
    // GET with no parameters or arguments gives an empty map, because _dynSessConf is added only
    // on POST.
    Map<?, ?> get = (Map<?, ?>)mSession.packageParameters(null, null, "GET");
    assertTrue(get.isEmpty());
    params.put("_dynSessConf", "1");
    // A caller's own _dynSessConf clashes with the one added for POST.
    assertCollision(params, null, "POST");
  }

  /** JSON parameters, and the atg-rest-input override. */
  @Test
  public void packagesJsonParameters() throws Exception
  {
    mSession.setInputFormat(RestSession.FORMAT.JSON);
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("a", "b");
    JSONObject post = (JSONObject)mSession.packageParameters(params, new Object[] { 7 }, "POST");
    assertEquals("", post.getString("_dynSessConf"));
    // Even in JSON the argument 7 is sent as the string "7".
    assertEquals("7", post.getString("arg1"));
    assertEquals("b", post.getString("a"));
    assertFalse(((JSONObject)mSession.packageParameters(params, null, "PUT")).has("_dynSessConf"));
    params.put("arg1", "c");
    // The clash with arg1 is found on GET as well, so clash checking does not depend on
    // _dynSessConf.
    assertCollision(params, new Object[] { 7 }, "GET");
    params.put("atg-rest-input", "form");
    // atg-rest-input in the map overrides the session's format for that call only. Without the map
    // the result stays a JSONObject, and with it the result is a form Map.
    assertTrue(mSession.packageParameters(null, null, "GET") instanceof JSONObject);
    assertTrue(mSession.packageParameters(params, null, "GET") instanceof Map);
  }

  /** XML parameters, with a bean and a collision. */
  @Test
  public void packagesXmlParameters() throws Exception
  {
    Map<String, Object> params = new HashMap<String, Object>();
    // Here the override picks XML although the session's own format is form.
    params.put("atg-rest-input", "xml");
    params.put("bean", new Bean());
    Document doc = (Document)mSession.packageParameters(params, new Object[] { "x" }, "POST");
    Element root = doc.getRootElement();
    assertEquals("parameters", root.getName());
    assertEquals("", root.elementText("_dynSessConf"));
    assertEquals("x", root.elementText("arg1"));
    // The override key is itself sent as a parameter.
    assertEquals("xml", root.elementText("atg-rest-input"));
    assertEquals("b1", root.element("bean").elementText("name"));
    // A bean becomes an element holding its readable properties plus atg-rest-class-type, which
    // names its class.
    assertEquals(Bean.class.getName(), root.element("bean").elementText("atg-rest-class-type"));
    // DELETE gets no _dynSessConf either.
    assertEquals(null, ((Document)mSession.packageParameters(params, null, "DELETE")).getRootElement().element("_dynSessConf"));
    params.put("arg1", "y");
    assertCollision(params, new Object[] { "x" }, "PUT");
  }

  /** convertType for each kind of value and format. */
  @Test
  public void convertsTypes() throws Exception
  {
    // UNKNOWN is the form input format.
    RestSession.FORMAT form = RestSession.FORMAT.UNKNOWN;
    RestSession.FORMAT json = RestSession.FORMAT.JSON;
    RestSession.FORMAT xml = RestSession.FORMAT.XML;
    Date date = new Date(0);
    assertEquals("atg-rest-null", mSession.convertType(null, form));
    // Dates use the pattern MM/dd/yyyy HH:mm:ss z in the default time zone, so the expected text
    // is built the same way.
    assertEquals(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z").format(date), mSession.convertType(date, form));
    assertEquals("java.util.ArrayList:java.lang.Integer:[1,2]", mSession.convertType(new ArrayList<Integer>(Arrays.asList(1, 2)), form));
    // A collection gives class:member class:[members]. With no members the member class is left
    // empty, as in java.util.ArrayList::[].
    assertEquals("java.util.ArrayList::[]", mSession.convertType(new ArrayList<Integer>(), form));
    Map<String, Integer> map = new HashMap<String, Integer>();
    map.put("a", 1);
    // A map gives class:key class:value class:[key=value].
    assertEquals("java.util.HashMap:java.lang.String:java.lang.Integer:[a=1]", mSession.convertType(map, form));
    // Primitive arrays give the Arrays.toString text, with a space after each comma.
    assertEquals("[1, 2]", mSession.convertType(new int[] { 1, 2 }, form));
    assertEquals("[true]", mSession.convertType(new boolean[] { true }, form));
    // For JSON an Object array becomes a JSONArray of strings, and for XML it becomes its
    // Arrays.toString text.
    JSONArray array = (JSONArray)mSession.convertType(new Object[] { "a", 2 }, json);
    assertEquals("[\"a\",\"2\"]", array.toString());
    assertEquals("[a, 2]", mSession.convertType(new Object[] { "a", 2 }, xml));
    JSONObject bean = (JSONObject)mSession.convertType(new Bean(), json);
    assertEquals("b1", bean.getString("name"));
    assertEquals(Bean.class.getName(), bean.getString("atg-rest-class-type"));
    Element element = (Element)mSession.convertType(new Bean(), xml);
    assertEquals("b1", element.elementText("name"));
    try
    {
      mSession.convertType(new Object[] { "a" }, form);
      fail();
    }
    catch (RestClientException e)
    {
      // An Object array cannot be converted for form input, and the message ends with the array
      // class name as Class.getName gives it.
      assertEquals(Messages.getString("RestSession.UnableToConvertObject") + " [Ljava.lang.Object;", e.getMessage());
    }
  }

  /** The host string for https and http, with default and other ports. */
  @Test
  public void buildsHostString()
  {
    RestSession session = RestSession.createSession("h", 443, null, null);
    // HTTPS is on by default, and the default port 443 is left out of the host string.
    assertEquals("https://h", session.getHostString());
    session.setPort(8443);
    assertEquals("https://h:8443", session.getHostString());
    session.setUseHttpsForLogin(false);
    // Turning HTTPS off changes only the scheme, and the port 8443 stays.
    assertEquals("http://h:8443", session.getHostString());
    session.setPort(80);
    // Port 80 is left out for http, as 443 is for https.
    assertEquals("http://h", session.getHostString());
  }
}
