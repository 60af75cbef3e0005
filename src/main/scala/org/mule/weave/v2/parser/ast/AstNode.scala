package org.mule.weave.v2.parser.ast

/**
  * A node of the tree that the parser builds.
  */
trait AstNode
