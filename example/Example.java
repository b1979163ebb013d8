/*
 * Logs in to a REST server given on the command line, then calls each helper once, against a
 * greeter component and then a product catalog, printing every answer. All calls share the one
 * RestSession, so login has to come first and logout last. The repository calls depend on each
 * other through the id of the product made by create item: main parses that id from the create
 * answer and uses it for the get, set, query and remove calls.
 */
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import atg.rest.client.RestComponentHelper;
import atg.rest.client.RestConstants;
import atg.rest.client.RestRepositoryHelper;
import atg.rest.client.RestResult;
import atg.rest.client.RestSession;

/**
 * Runs each job of the library once against a server, printing each answer.
 * Arguments: host port login password.
 */
public class Example
{
  /** The component the example uses. */
  private static final String GREETER = "/atg/rest/stub/Greeter";

  /** The repository the example uses. */
  private static final String CATALOG = "/atg/commerce/catalog/ProductCatalog";

  /**
   * Prints an answer.
   * @param pJob What was done
   * @param pResult The answer
   * @return The answer's text
   * @throws Exception If the answer cannot be read
   */
  private static String print(String pJob, RestResult pResult) throws Exception
  {
    // The answer text is both printed and returned, so main can parse the created item's id from
    // it.
    String answer = pResult.readInputStream();
    System.out.println(pJob + ": " + answer);
    return answer;
  }

  /**
   * Runs the example.
   * @param pArgs host port login password
   * @throws Exception If a call fails
   */
  public static void main(String[] pArgs) throws Exception
  {
    // Fewer than four arguments end in ArrayIndexOutOfBoundsException, and a non-numeric port ends
    // in NumberFormatException, before any session exists.
    RestSession session = RestSession.createSession(pArgs[0], Integer.parseInt(pArgs[1]), pArgs[2], pArgs[3]);
    session.setUseHttpsForLogin(false);
    System.out.println("login: " + session.login());
    print("component", RestComponentHelper.getComponent(GREETER, null, session));
    print("property", RestComponentHelper.getPropertyValue(GREETER, "greeting", null, session));
    print("set property", RestComponentHelper.setPropertyValue(GREETER, "greeting", "Welcome", null, session));
    print("method", RestComponentHelper.executeMethod(GREETER, "greet", new Object[] { "Ada", 2 }, null, session));

    Map<String, Object> params = new HashMap<String, Object>();
    params.put("displayName", "Chair");
    params.put("price", 25);
    // This asks for JSON output, so the create answer on the next line can be parsed as a
    // JSONObject.
    params.put(RestConstants.OUTPUT, "json");
    String created = print("create item", RestRepositoryHelper.createItem(CATALOG, "product", params, session));
    // getString throws JSONException if the answer has no repositoryId.
    String id = new JSONObject(created).getString("repositoryId");
    print("item", RestRepositoryHelper.getItem(CATALOG, "product", id, null, session));
    print("set item property", RestRepositoryHelper.setPropertyValue(CATALOG, "product", id, "price", 30, null, session));
    print("item property", RestRepositoryHelper.getPropertyValue(CATALOG, "product", id, "price", null, session));
    // The query should match the product whose price was just set to 30.
    print("query", RestRepositoryHelper.executeRQLQuery(CATALOG, "product", "price = 30", null, session));
    print("remove item", RestRepositoryHelper.removeItem(CATALOG, "product", id, null, session));
    // Only the HTTP status of the logout is printed. RestJobsTest expects 200 for a good logout.
    System.out.println("logout: " + session.logout().getResponseCode());
  }
}
