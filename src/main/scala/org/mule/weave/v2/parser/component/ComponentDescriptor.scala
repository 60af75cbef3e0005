/*
 * Names a component, the resources it claims, and where it was defined.
 */
package org.mule.weave.v2.parser.component

case class ComponentDescriptor(name: String, resources: Array[String], definedAt: String) {

  def containsResource(resourceName: String): Boolean = {
    resources.contains(resourceName)
  }

}
