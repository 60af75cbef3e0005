package org.mule.weave.v2.parser.ast.structure

import org.mule.weave.v2.parser.ast.AstNode

/**
  * The whole document: the value after the header.
  */
case class DocumentNode(root: AstNode) extends AstNode
