package org.mule.weave.v2.parser.location

/**
  * A place in a text; line and column count from 1.
  */
case class Position(line: Int, column: Int)
