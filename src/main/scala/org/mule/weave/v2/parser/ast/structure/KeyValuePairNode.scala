package org.mule.weave.v2.parser.ast.structure

import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.location.Position

/**
  * A key and its value, with the key's position in the source.
  */
case class KeyValuePairNode(key: KeyNode, value: AstNode, position: Position) extends AstNode
