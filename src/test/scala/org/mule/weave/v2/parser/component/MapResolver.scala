/*
 * A test resolver whose resource list can be replaced between loads and whose call count shows how
 * often a manager reads it.
 */
package org.mule.weave.v2.parser.component

import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.sdk.{WeaveResource, WeaveResourceResolver}

/**
  * Serves its descriptor resources under `META-INF::dw-components` and counts the look-ups.
  */
class MapResolver(initial: WeaveResource*) extends WeaveResourceResolver {

  var resources: Seq[WeaveResource] = initial

  var calls = 0

  override def resolveAll(name: NameIdentifier): Seq[WeaveResource] = {
    calls += 1
    // Every call is counted, even for names that find nothing.
    if (name.name == "META-INF::dw-components") resources else Seq.empty
  }
}

object MapResolver {

  def apply(url: String, content: String): MapResolver = new MapResolver(WeaveResource(url, content))
}
