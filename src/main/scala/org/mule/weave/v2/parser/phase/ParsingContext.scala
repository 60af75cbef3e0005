package org.mule.weave.v2.parser.phase

import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.component.ComponentManager

/**
  * What a parse of one resource works with, and the messages it reports.
  */
case class ParsingContext(nameIdentifier: NameIdentifier, phasesManager: ModuleParsingPhasesManager, componentManager: ComponentManager) {

  val messageCollector: MessageCollector = new MessageCollector
}
