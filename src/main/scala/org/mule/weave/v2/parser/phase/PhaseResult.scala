package org.mule.weave.v2.parser.phase

import org.mule.weave.v2.parser.ast.AstNode

/**
  * The outcome of a phase: its result, if it produced one, and the messages it reported.
  */
class PhaseResult[T](result: Option[T], val messages: MessageCollector) {

  def hasResult: Boolean = result.isDefined

  def getResult: T = result.get

  def hasErrors: Boolean = messages.hasErrors
}

case class ParsingResult[T <: AstNode](astNode: T)
