/*
 * Turns a resource's text into a DocumentNode tree, turning any syntax error into a message rather
 * than an exception. parse gives the content to a fresh LiteralReader, whose methods descend
 * recursively and all advance one shared offset. fail throws SyntaxError from any depth, and parse
 * catches it and records it, with its line and column, in the context's MessageCollector.
 */
package org.mule.weave.v2.parser

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.structure._
import org.mule.weave.v2.parser.location.Position
import org.mule.weave.v2.parser.phase.{ParsingContext, ParsingResult, PhaseResult}
import org.mule.weave.v2.sdk.WeaveResource

import scala.collection.mutable.ListBuffer

/**
  * Parses the literal part of the script language that component descriptor files are written in: an optional
  * header (a `%dw 2.0` version line, then a `---` line), then one value made of objects `{ key: value, ... }` with
  * bare or quoted keys, arrays `[ v, ... ]`, single or double quoted strings with backslash escapes, numbers,
  * `true`, `false` and `null`. White space and `//` or `/* */` comments may stand between tokens.
  */
class DocumentParser {

  /**
    * A syntax error is reported to the context's messages with its line and column, and the result then has no value.
    */
  def parse(resource: WeaveResource, parsingContext: ParsingContext): PhaseResult[ParsingResult[DocumentNode]] = {
    val messages = parsingContext.messageCollector
    val result =
      try {
        Some(ParsingResult(new LiteralReader(resource.content).document()))
      } catch {
        // The reader stops at its first error, so a parse adds at most one message.
        case e: SyntaxError =>
          messages.error(e.getMessage, e.position)
          None
      }
    new PhaseResult(result, messages)
  }
}

private class SyntaxError(message: String, val position: Position) extends RuntimeException(message)

private class LiteralReader(text: String) {

  /**
   * Accepts an optional minus, digits, an optional fraction and an optional exponent, so `-1.5e3`
   * matches whole, `+1` and `.5` never get here, and `1.` stops before the dot.
   */
  private val NumberPattern = """-?\d+(\.\d+)?([eE][+-]?\d+)?""".r

  private var offset = 0

  def document(): DocumentNode = {
    skipBlank()
    // A `%dw` line is skipped to its newline. If no `---` follows, offset returns to 0, so `%dw
    // 2.0` followed by `[]` fails on the `%`.
    if (text.startsWith("%dw", offset)) {
      while (offset < text.length && text.charAt(offset) != '\n') offset += 1
      skipBlank()
    }
    // Without the separator there is no header: the whole text is the body.
    if (text.startsWith("---", offset)) offset += 3 else offset = 0
    val root = value()
    skipBlank()
    // For `[] []`, the second `[` at column 4 is reported as coming after the value.
    if (offset < text.length) fail(s"Unexpected $found after the value")
    DocumentNode(root)
  }

  private def value(): AstNode = {
    skipBlank()
    if (offset >= text.length) fail("Expected a value but found the end of the text")
    text.charAt(offset) match {
      case '{' => ObjectNode(items('}', () => keyValuePair()))
      case '[' => ArrayNode(items(']', () => value()))
      case '"' | '\'' => string()
      case c if c == '-' || c.isDigit =>
        val literal = NumberPattern.findPrefixOf(text.subSequence(offset, text.length)).getOrElse(fail("Invalid number"))
        offset += literal.length
        NumberNode(literal)
      // A word is read whole before matching, so `nullx` is reported as 'nullx', at its first
      // letter.
      case c if Character.isJavaIdentifierStart(c) =>
        val start = offset
        word() match {
          case "true" => BooleanNode(true)
          case "false" => BooleanNode(false)
          case "null" => NullNode
          case other => fail(s"Unexpected word '$other'", start)
        }
      case _ => fail(s"Unexpected $found")
    }
  }

  private def items[T](close: Char, item: () => T): Seq[T] = {
    val result = ListBuffer[T]()
    // Skips the opening bracket that value saw. After a trailing comma, item meets the closing
    // bracket and fails.
    offset += 1
    if (!accept(close)) {
      do {
        result += item()
      } while (accept(','))
      if (!accept(close)) fail(s"Expected '$close' but found $found")
    }
    result
  }

  private def keyValuePair(): KeyValuePairNode = {
    skipBlank()
    val position = positionOf(offset)
    val name =
      // Bare keys are identifier words with quote None, so a key such as `dw::Core` must be
      // quoted.
      if (offset < text.length && (text.charAt(offset) == '"' || text.charAt(offset) == '\'')) string()
      else if (offset < text.length && Character.isJavaIdentifierStart(text.charAt(offset))) StringNode(word(), None)
      else fail(s"Expected a key but found $found")
    if (!accept(':')) fail(s"Expected ':' but found $found")
    KeyValuePairNode(KeyNode(name, position), value(), position)
  }

  private def word(): String = {
    val start = offset
    while (offset < text.length && Character.isJavaIdentifierPart(text.charAt(offset))) offset += 1
    text.substring(start, offset)
  }

  private def string(): StringNode = {
    val start = offset
    val quote = text.charAt(offset)
    val result = new StringBuilder
    offset += 1
    while (offset < text.length && text.charAt(offset) != quote) {
      val c = text.charAt(offset)
      // A lone backslash at the very end is kept, and the string then fails as unterminated.
      // Escapes not listed give the character itself, so an escaped quote or backslash yields that
      // character.
      if (c == '\\' && offset + 1 < text.length) {
        offset += 1
        result += (text.charAt(offset) match {
          case 'n' => '\n'
          case 't' => '\t'
          case 'r' => '\r'
          case 'b' => '\b'
          case 'f' => '\f'
          case 'u' =>
            val hex = text.slice(offset + 1, offset + 5)
            // offset is on the `u`, so the error points at the backslash. After the four digits,
            // offset sits on the last one and the loop's own step moves past it.
            if (!hex.matches("[0-9a-fA-F]{4}")) fail("Invalid unicode escape", offset - 1)
            offset += 4
            Integer.parseInt(hex, 16).toChar
          case other => other
        })
      } else {
        result += c
      }
      offset += 1
    }
    if (offset >= text.length) fail("Unterminated string", start)
    offset += 1
    StringNode(result.toString, Some(quote))
  }

  private def accept(c: Char): Boolean = {
    skipBlank()
    val found = offset < text.length && text.charAt(offset) == c
    if (found) offset += 1
    found
  }

  private def skipBlank(): Unit = {
    var blank = true
    while (blank && offset < text.length) {
      if (text.charAt(offset).isWhitespace) {
        offset += 1
      } else if (text.startsWith("//", offset)) {
        while (offset < text.length && text.charAt(offset) != '\n') offset += 1
      } else if (text.startsWith("/*", offset)) {
        val end = text.indexOf("*/", offset + 2)
        if (end < 0) fail("Unterminated comment")
        offset = end + 2
      } else {
        blank = false
      }
    }
  }

  private def found: String = if (offset < text.length) s"'${text.charAt(offset)}'" else "the end of the text"

  private def positionOf(at: Int): Position = {
    val before = text.substring(0, at)
    Position(before.count(_ == '\n') + 1, at - before.lastIndexOf('\n'))
  }

  private def fail(message: String, at: Int = offset): Nothing = throw new SyntaxError(message, positionOf(at))
}
