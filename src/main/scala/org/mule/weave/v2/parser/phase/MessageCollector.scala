package org.mule.weave.v2.parser.phase

import org.mule.weave.v2.parser.location.Position

import scala.collection.mutable.ListBuffer

/**
  * The errors reported while parsing, each with where it was found.
  */
class MessageCollector {

  private val errors = ListBuffer[(String, Position)]()

  def error(message: String, position: Position): Unit = errors += ((message, position))

  def hasErrors: Boolean = errors.nonEmpty

  def errorMessageString(): String = {
    errors.map { case (message, position) => s"$message at line ${position.line}, column ${position.column}" }.mkString("\n")
  }
}
