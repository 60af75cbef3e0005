package org.mule.weave.v2.parser.ast.structure

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.location.Position

/**
  * An object key, with its position in the source.
  */
case class KeyNode(keyName: StringNode, position: Position) extends AstNode
