/*
 * Builds indented JSON text step by step into a StringCodeWriter through chained calls. A stack of
 * containers tracks the open arrays and objects. Each write first asks the innermost container
 * whether a separator is needed. Arrays separate every element after the first, while objects
 * separate only before keys, so a key's value stays on its line. Each start call needs a matching
 * end call, and toString returns the text written so far.
 */
package org.mule.weave.v2.utils

import org.mule.weave.v2.codegen.StringCodeWriter

import scala.collection.mutable.ListBuffer

class JsonBuilder {

  private val stringCodeWriter = new StringCodeWriter

  /**
   * A container sees each child written directly inside it, and childType names what is about to
   * be written.
   */
  trait Container {
    def onNewChild(childType: String)
  }

  class ArrayContainer extends Container {

    var count = 0

    override def onNewChild(childType: String) = {
      // Every array element after the first gets ",\n", whatever its type.
      if (count > 0) {
        stringCodeWriter.println(",")
      }
      count = count + 1
    }

  }

  class ObjectContainer extends Container {

    var count = 0

    override def onNewChild(childType: String) = {
      if (count > 0) {
        // For example, key("a"), value(1), key("b") reaches the second key with count 2 and prints
        // ",\n" before "b", while value(1) printed nothing.
        if (childType == "key") {
          stringCodeWriter.println(",")
        }
      }

      count = count + 1
    }

  }

  /**
   * Open containers, innermost last; at top level the stack is empty and no separator is written.
   */
  val containers: ListBuffer[Container] = ListBuffer[Container]()

  def onNewChild(childType: String) = {
    if (containers.nonEmpty) {
      containers.last.onNewChild(childType)
    }
  }

  def startArray(): JsonBuilder = {
    // This runs before the push, so the enclosing container decides the separator.
    onNewChild("array")
    stringCodeWriter.print("[\n")
    stringCodeWriter.indent()
    containers += new ArrayContainer
    this
  }

  def endArray(): JsonBuilder = {
    // Dedent comes before printIndent so the bracket lines up with the enclosing level.
    stringCodeWriter.dedent()
    stringCodeWriter.println()
    stringCodeWriter.printIndent()
    stringCodeWriter.print("]")
    // An end call with no open container makes remove(-1) throw.
    containers.remove(containers.length - 1)
    this
  }

  def startObject(): JsonBuilder = {
    onNewChild("object")
    stringCodeWriter.print("{\n")
    stringCodeWriter.indent()
    containers += new ObjectContainer
    this
  }

  def endObject(): JsonBuilder = {
    stringCodeWriter.dedent()
    stringCodeWriter.println()
    stringCodeWriter.printIndent()
    stringCodeWriter.print("}")
    containers.remove(containers.length - 1)
    this
  }

  def writeComma(): JsonBuilder = {
    // Prints a bare comma and leaves every container count unchanged.
    stringCodeWriter.print(",")
    this
  }

  def value(value: String): JsonBuilder = {
    onNewChild("string")
    writeQuoteString(value)
    this
  }

  def key(key: String): JsonBuilder = {
    onNewChild("key")
    writeQuoteString(key)
    stringCodeWriter.print(": ")
    this
  }

  def value(value: Int): JsonBuilder = {
    onNewChild("number")
    stringCodeWriter.print(value.toString)
    this
  }

  private def writeQuoteString(strValue: String) = {
    stringCodeWriter.print(escapeString(strValue))
  }

  def escapeString(strValue: String): String = {
    val result = new StringBuilder()
    val len = strValue.length
    result.append("\"")
    for (i <- 0 until len) {
      val charAt = strValue.charAt(i)
      charAt match {
        case '\"' =>
          result.append("\\\"")
        case '\\' =>
          // A backslash that already starts a unicode escape sequence is kept unescaped
          if (len >= (i + 6) && strValue.substring(i + 1, i + 6).matches("u[0-9a-fA-F]{4}")) {
            result.append("\\")
          } else {
            result.append("\\\\")
          }
        case '\b' =>
          result.append("\\b")
        case '\f' =>
          result.append("\\f")
        case '\n' =>
          result.append("\\n")
        case '\r' =>
          result.append("\\r")
        case '\t' =>
          result.append("\\t")
        case _ =>
          if (isNonPrintableCharacter(charAt)) {
            result.append(f"\\u$charAt%04x")
          } else {
            result.append(charAt)
          }
      }
    }
    result.append("\"")
    result.toString
  }

  private def isNonPrintableCharacter(c: Char): Boolean = {
    (c == '\u00ad' ||
      (c >= 0 && c <= 0x1f) ||
      (c >= 0x7f && c <= 0x9f) ||
      (c >= '\u0600' && c <= '\u0604') ||
      c == '\u070f' ||
      c == '\u17b4' ||
      c == '\u17b5' ||
      (c >= '\u200c' && c <= '\u200f') ||
      (c >= '\u2060' && c <= '\u206f') ||
      c == '\ufeff' ||
      (c >= '\ufff0' && c <= '\uffff'))
  }

  def writeBoolean(value: Boolean): JsonBuilder = {
    onNewChild("boolean")
    stringCodeWriter.print(value.toString)
    this
  }

  /**
   * Also returns partial text while containers are still open.
   */
  override def toString: String = stringCodeWriter.toString
}
