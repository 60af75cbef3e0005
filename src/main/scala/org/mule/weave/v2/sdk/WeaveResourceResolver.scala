package org.mule.weave.v2.sdk

import org.mule.weave.v2.parser.ast.variables.NameIdentifier

/**
  * Finds the resources published under a name. The library's caller provides it.
  */
trait WeaveResourceResolver {

  /**
    * @return every resource found for the name, for example each `META-INF::dw-components` on a class path
    */
  def resolveAll(name: NameIdentifier): Seq[WeaveResource]
}

/**
  * A resource's text and the URL it was read from.
  */
case class WeaveResource(url: String, content: String)
