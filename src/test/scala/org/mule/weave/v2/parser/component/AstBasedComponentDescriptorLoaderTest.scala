/*
 * Feeds descriptor texts through a MapResolver into AstBasedComponentDescriptorLoader and checks
 * which components come out, as name, resources and defining URL. load flattens each result into a
 * tuple so that whole lists compare by value. loadError returns the ParseException message that a
 * bad text must raise. The cases fix which entries are dropped, which entry wins a clash and the
 * exact wording of syntax errors.
 */
package org.mule.weave.v2.parser.component

import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.parser.exception.ParseException
import org.mule.weave.v2.sdk.WeaveResource

class AstBasedComponentDescriptorLoaderTest {

  private def load(resources: WeaveResource*): Seq[(String, Seq[String], String)] = {
    AstBasedComponentDescriptorLoader(new MapResolver(resources: _*)).loadComponents()
      .map(c => (c.name, c.resources.toSeq, c.definedAt))
  }

  /**
   * The AssertionError from fail is not a ParseException, so it escapes the catch; the empty
   * string only gives the try its type.
   */
  private def loadError(content: String): String = {
    try {
      load(WeaveResource("file:/bad", content))
      fail("expected a ParseException")
      ""
    } catch {
      case e: ParseException => e.getMessage
    }
  }

  @Test
  def loadsTheObjectsWithANameAndResources(): Unit = {
    val content =
      """%dw 2.0
        |---
        |[
        |  { name: "core", resources: { "dw::Core": true, "dw::Arrays": true } },
        |  { name: "strings", resources: { 'dw::Strings': true }, version: 1 }, // unknown keys are ignored
        |  "not an object",
        |  { name: "empty", resources: {} },
        |  { name: 1, resources: { "dw::Number": true } },
        |  { name: "listed", resources: [ "dw::List" ] },
        |  { resources: { "dw::Nameless": true } }
        |]""".stripMargin
    // Only objects with a string name and a non-empty resources object are kept. The plain string
    // and the empty, numeric-named, listed and nameless entries are dropped, and the extra version
    // key is ignored.
    assertEquals(
      Seq(("core", Seq("dw::Core", "dw::Arrays"), "file:/a"), ("strings", Seq("dw::Strings"), "file:/a")),
      load(WeaveResource("file:/a", content)))
  }

  @Test
  def aRootThatIsNotAnArrayGivesNothing(): Unit = {
    assertEquals(Seq(), load(WeaveResource("file:/a", """{ name: "core", resources: { a: true } }""")))
  }

  @Test
  def readsEachUrlOnce(): Unit = {
    // The two resources share a URL, and only the first one's components load.
    val loaded = load(
      WeaveResource("file:/a", """[{ name: "a", resources: { r1: true } }]"""),
      WeaveResource("file:/a", """[{ name: "b", resources: { r2: true } }]"""))
    assertEquals(Seq(("a", Seq("r1"), "file:/a")), loaded)
  }

  @Test
  def firstWinsOnARepeatedNameOrAClaimedResource(): Unit = {
    val content =
      """[
        |  { name: "a", resources: { r1: true } },
        |  { name: "a", resources: { r2: true } },
        |  { name: "b", resources: { r3: true, r1: true } },
        |  { name: "c", resources: { r2: false, r2: true } }
        |]""".stripMargin
    // The second a loses on its name, and b loses on r1, which a already holds. c keeps r2 because
    // the dropped a claimed nothing.
    assertEquals(Seq("a", "c"), load(WeaveResource("file:/a", content)).map(_._1))
  }

  @Test
  def readsCommentsEscapesAndATextWithoutHeader(): Unit = {
    val content = "/* no header */ [ { \"name\" : 'it\\'s', resources: { \"a\\u0041\\\"\\\\\\n\\t\": 0, " +
      "x: null, y: [], z: -1.5e3 } } ] // end"
    // The escapes decode to a, A, quote, backslash, newline and tab. Keys whose value is 0, null,
    // [] or a number still count as resources.
    assertEquals(Seq(("it's", Seq("aA\"\\\n\t", "x", "y", "z"), "file:/a")), load(WeaveResource("file:/a", content)))
  }

  @Test
  def aSyntaxErrorStopsTheLoadNamingTheFileAndTheReason(): Unit = {
    assertEquals(
      "Error while parsing component descriptors file: file:/bad. Reason: Expected ']' but found '{' at line 3, column 3",
      loadError("[\n  { name: \"a\", resources: { r: true } }\n  { name: \"b\" }\n]"))
  }

  @Test
  def reportsEachKindOfSyntaxError(): Unit = {
    val reasons = Seq(
      "" -> "Expected a value but found the end of the text at line 1, column 1",
      "%dw 2.0\n[]" -> "Unexpected '%' at line 1, column 1",
      "[yes]" -> "Unexpected word 'yes' at line 1, column 2",
      "[{ name \"a\" }]" -> "Expected ':' but found '\"' at line 1, column 9",
      "[{ 1: 2 }]" -> "Expected a key but found '1' at line 1, column 4",
      "[{ a: 1 }" -> "Expected ']' but found the end of the text at line 1, column 10",
      "[\"abc]" -> "Unterminated string at line 1, column 2",
      "[\"\\u00G1\"]" -> "Invalid unicode escape at line 1, column 3",
      "[] /* open" -> "Unterminated comment at line 1, column 4",
      "[] []" -> "Unexpected '[' after the value at line 1, column 4")
    reasons.foreach { case (content, reason) => assertTrue(loadError(content), loadError(content).endsWith("Reason: " + reason)) }
  }
}
