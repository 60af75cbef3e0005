package org.mule.weave.v2.parser.ast.structure

import org.mule.weave.v2.parser.ast.AstNode

/**
  * A string, with the quote it was written in; None for a bare key.
  */
case class StringNode(value: String, quote: Option[Char]) extends AstNode
