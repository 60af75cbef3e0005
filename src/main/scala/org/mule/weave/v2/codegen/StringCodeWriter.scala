package org.mule.weave.v2.codegen

/**
  * Collects text in indented lines, two spaces a level. A line is indented when text is first printed on it, or
  * by printIndent, after which printing on it adds no more indentation.
  */
class StringCodeWriter {

  private val builder = new StringBuilder
  private var indentation = 0
  private var atLineStart = true

  def print(text: String): Unit = {
    if (text.nonEmpty) {
      if (atLineStart) {
        printIndent()
      }
      builder.append(text)
      atLineStart = text.endsWith("\n")
    }
  }

  def println(text: String): Unit = {
    print(text)
    println()
  }

  def println(): Unit = {
    builder.append('\n')
    atLineStart = true
  }

  def indent(): Unit = indentation += 1

  def dedent(): Unit = indentation -= 1

  def printIndent(): Unit = {
    builder.append("  " * indentation)
    atLineStart = false
  }

  override def toString: String = builder.toString
}
