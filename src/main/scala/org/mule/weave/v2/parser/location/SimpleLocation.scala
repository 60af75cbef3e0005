package org.mule.weave.v2.parser.location

/**
  * A location known only by the URL of its resource.
  */
case class SimpleLocation(url: String)
