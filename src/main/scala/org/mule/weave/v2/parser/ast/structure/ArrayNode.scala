package org.mule.weave.v2.parser.ast.structure

import org.mule.weave.v2.parser.ast.AstNode

/**
  * An array literal.
  */
case class ArrayNode(elements: Seq[AstNode]) extends AstNode
