package org.mule.weave.v2.parser.ast.structure

import org.mule.weave.v2.parser.ast.AstNode

/**
  * An object literal.
  */
case class ObjectNode(elements: Seq[KeyValuePairNode]) extends AstNode
