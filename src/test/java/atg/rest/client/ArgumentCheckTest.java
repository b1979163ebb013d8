/*
 * Checks that RestComponentHelper and RestRepositoryHelper reject bad arguments with a
 * RestClientException whose message is exactly the bundle text for a given key. The session points
 * at port 1 on localhost and is never logged in, and every expected message is about an argument,
 * so each call must fail before a request is sent. Several calls pass more than one bad argument,
 * so the expected key also shows which check runs first. If the helpers' checks are reordered,
 * those lines fail.
 */
package atg.rest.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Checks that the helpers refuse bad arguments with the bundle's text, before any request.
 */
public class ArgumentCheckTest
{
  /**
   * A helper call that is expected to be refused.
   */
  private interface Call
  {
    /**
     * Call exists so that a lambda may throw the checked RestClientException, which Runnable does
     * not allow.
     */
    void run() throws RestClientException;
  }

  /** A session that is never connected. */
  private final RestSession mSession = RestSession.createSession("localhost", 1, "u", "p");

  /**
   * Asserts that the call throws with the message of the given key.
   * @param pKey The expected message key
   * @param pCall The call
   */
  private static void assertRefused(String pKey, Call pCall)
  {
    try
    {
      pCall.run();
      // fail throws AssertionError, which the catch below does not take, so a call that returns
      // normally fails the test.
      fail("no exception for " + pKey);
    }
    catch (RestClientException e)
    {
      // The equality alone would also pass if both sides were the same text beginning with '!', so
      // such a message is refused first.
      assertFalse(e.getMessage().startsWith("!"));
      // The expected text comes from Messages rather than a literal, so rewording the bundle does
      // not break the test.
      assertEquals(Messages.getString(pKey), e.getMessage());
    }
  }

  /** RestComponentHelper refuses bad arguments in order. */
  @Test
  public void componentHelperChecksArguments()
  {
    // The path " " is refused as blank even though the session is valid.
    assertRefused("RestComponentHelper.InvalidComponentPath", () -> RestComponentHelper.getComponent(" ", null, mSession));
    assertRefused("RestComponentHelper.InvalidSessionParam", () -> RestComponentHelper.getComponent("/a/B", null, null));
    // "a/B" is not blank, so it gets past the blankness check and is refused only for the missing
    // leading slash.
    assertRefused("RestComponentHelper.ComponentPathMustBeginWithSlash", () -> RestComponentHelper.getComponent("a/B", null, mSession));
    assertRefused("RestComponentHelper.InvalidPropertyParam", () -> RestComponentHelper.getPropertyValue("/a/B", "", null, mSession));
    assertRefused("RestComponentHelper.ComponentPathMustBeginWithSlash", () -> RestComponentHelper.getPropertyValue("a/B", "p", null, mSession));
    // Both the property and the session are null, yet the property message is expected, so the
    // property check must stay ahead of the session check.
    assertRefused("RestComponentHelper.InvalidPropertyParam", () -> RestComponentHelper.setPropertyValue("/a/B", null, "v", null, null));
    assertRefused("RestComponentHelper.InvalidSessionParam", () -> RestComponentHelper.setPropertyValue("/a/B", "p", "v", null, null));
    assertRefused("RestComponentHelper.InvalidComponentPath", () -> RestComponentHelper.executeMethod(null, "m", null, null, mSession));
    // A method name of a single space is refused like an empty one.
    assertRefused("RestComponentHelper.InvalidMethodName", () -> RestComponentHelper.executeMethod("/a/B", " ", null, null, mSession));
    assertRefused("RestComponentHelper.ComponentPathMustBeginWithSlash", () -> RestComponentHelper.executeMethod("a/B", "m", null, null, mSession));
  }

  /** RestRepositoryHelper refuses bad arguments in order. */
  @Test
  public void repositoryHelperChecksArguments()
  {
    String repo = "/atg/Repo";
    assertRefused("RestRepositoryHelper.InvalidRepositoryPath", () -> RestRepositoryHelper.getItem("", "d", "1", null, mSession));
    assertRefused("RestRepositoryHelper.InvalidItemDescriptor", () -> RestRepositoryHelper.getItem(repo, " ", "1", null, mSession));
    assertRefused("RestRepositoryHelper.InvalidItemId", () -> RestRepositoryHelper.getItem(repo, "d", null, null, mSession));
    // getItems takes no item id, so the null session is the first bad argument here.
    assertRefused("RestRepositoryHelper.InvalidSessionParam", () -> RestRepositoryHelper.getItems(repo, "d", null, null));
    assertRefused("RestRepositoryHelper.RepositoryPathMustBeginWithSlash", () -> RestRepositoryHelper.getItems("atg/Repo", "d", null, mSession));
    // The RQL text and the session are both bad, and the RQL message is expected, so that check
    // runs before the session check.
    assertRefused("RestRepositoryHelper.RQLCannotBeEmpty", () -> RestRepositoryHelper.executeRQLQuery(repo, "d", " ", null, null));
    assertRefused("RestRepositoryHelper.InvalidPropertyParam", () -> RestRepositoryHelper.getPropertyValue(repo, "d", "1", "", null, mSession));
    assertRefused("RestRepositoryHelper.InvalidPropertyParam", () -> RestRepositoryHelper.setPropertyValue(repo, "d", "1", null, "v", null, mSession));
    assertRefused("RestRepositoryHelper.RepositoryPathMustBeginWithSlash", () -> RestRepositoryHelper.setPropertyValue("atg/Repo", "d", "1", "p", "v", null, mSession));
    assertRefused("RestRepositoryHelper.InvalidItemDescriptor", () -> RestRepositoryHelper.createItem(repo, "", null, mSession));
    // In this overload the third argument is the item id. With everything else valid, only the
    // null session is left to refuse.
    assertRefused("RestRepositoryHelper.InvalidSessionParam", () -> RestRepositoryHelper.createItem(repo, "d", "1", null, null));
    // The descriptor is reported even though the id " " is blank as well, so the descriptor is
    // checked first.
    assertRefused("RestRepositoryHelper.InvalidItemDescriptor", () -> RestRepositoryHelper.createItem(repo, null, " ", null, mSession));
    // An empty item id is refused just as the null id is for getItem above.
    assertRefused("RestRepositoryHelper.InvalidItemId", () -> RestRepositoryHelper.removeItem(repo, "d", "", null, mSession));
    assertRefused("RestRepositoryHelper.RepositoryPathMustBeginWithSlash", () -> RestRepositoryHelper.removeItem("atg/Repo", "d", "1", null, mSession));
  }
}
