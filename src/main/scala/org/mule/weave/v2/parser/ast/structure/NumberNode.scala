package org.mule.weave.v2.parser.ast.structure

import org.mule.weave.v2.parser.ast.AstNode

/**
  * A number as written.
  */
case class NumberNode(literal: String) extends AstNode
