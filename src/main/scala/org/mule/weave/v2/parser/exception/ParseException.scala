/*
 * An error message paired with the resource location it concerns.
 */
package org.mule.weave.v2.parser.exception

import org.mule.weave.v2.parser.location.SimpleLocation

class ParseException(message: String, val location: SimpleLocation) extends RuntimeException(message)
