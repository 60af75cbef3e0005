/*
 * Answers every query with nothing: no components and no match by name or resource, and
 * invalidateAll has no state to drop.
 */
package org.mule.weave.v2.parser

import org.mule.weave.v2.parser.component.{ComponentDescriptor, ComponentManager}

/**
  * A manager with no components.
  */
object EmptyComponentManager extends ComponentManager {

  override def getComponents: Seq[ComponentDescriptor] = Seq.empty

  override def invalidateAll(): Unit = {}

  override def byName(name: String): Option[ComponentDescriptor] = None

  override def byResource(resourceName: String): Option[ComponentDescriptor] = None
}
