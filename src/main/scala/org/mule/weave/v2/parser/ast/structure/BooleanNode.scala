package org.mule.weave.v2.parser.ast.structure

import org.mule.weave.v2.parser.ast.AstNode

/**
  * `true` or `false`.
  */
case class BooleanNode(value: Boolean) extends AstNode
