/*
 * Defines metadata payloads for cryptographic taint findings and sink locations, each carrying an
 * optional call stack, plus factories that wrap each payload in Metadata under its own key. Errors
 * hold the offending value, while warnings hold the location of an ambiguous type.
 * getAllCryptoTaintMetadata reads back only the error and warning entries from a WeaveType; sink
 * entries use a separate key and are not returned.
 */
package org.mule.weave.v2.ts.taint

import org.mule.weave.v2.api.tooling.location.Location
import org.mule.weave.v2.parser.location.WeaveLocation
import org.mule.weave.v2.ts._

case class CryptoCallFrame(functionName: Option[String], location: WeaveLocation)

case class CryptoTaintErrorMetadataValue(value: String, location: WeaveLocation, callStack: Seq[CryptoCallFrame] = Nil) extends CryptoTaintBaseMetadataValue {
  override def getLocation: Location = location
}

case class CryptoTaintWarningMetadataValue(ambiguousTypeLocation: WeaveLocation, location: WeaveLocation, callStack: Seq[CryptoCallFrame] = Nil) extends CryptoTaintBaseMetadataValue {
  override def getLocation: Location = location
}

case class CryptoSinkMetadataValue(location: WeaveLocation, callStack: Seq[CryptoCallFrame] = Nil) extends MetadataValue {
  override def getLocation: Location = location
}

/**
 * Common supertype for error and warning payloads. CryptoSinkMetadataValue extends MetadataValue
 * directly, so it is not one of them.
 */
trait CryptoTaintBaseMetadataValue extends MetadataValue

object CryptoTaintBaseMetadataValue {

  def createTaintErrorMetadata(value: String, location: WeaveLocation, callStack: Seq[CryptoCallFrame] = Nil): Metadata = {
    val metadataValue = CryptoTaintErrorMetadataValue(value, location, callStack)
    Metadata(Metadata.CRYPTOGRAPHIC_TAINTED_ERROR_NODE, metadataValue)
  }

  /**
   * paramLocation is stored as the warning's ambiguousTypeLocation, while location stays the
   * warning's reported position.
   */
  def createTaintWarningMetadata(paramLocation: WeaveLocation, location: WeaveLocation, callStack: Seq[CryptoCallFrame] = Nil): Metadata = {
    val metadataValue = CryptoTaintWarningMetadataValue(paramLocation, location, callStack)
    Metadata(Metadata.CRYPTOGRAPHIC_TAINTED_WARNING_NODE, metadataValue)
  }

  /**
   * Takes no call stack, so sink payloads always get Nil.
   */
  def createSinkMetadata(location: WeaveLocation): Metadata = {
    val metadataValue = CryptoSinkMetadataValue(location)
    Metadata(Metadata.CRYPTOGRAPHIC_SINK, metadataValue)
  }

  def getAllCryptoTaintMetadata(wt: WeaveType): Seq[Metadata] = {
    val errors = wt.getAllMetadata(Metadata.CRYPTOGRAPHIC_TAINTED_ERROR_NODE)
    val warnings = wt.getAllMetadata(Metadata.CRYPTOGRAPHIC_TAINTED_WARNING_NODE)
    // Error entries come before warning entries in the result.
    errors ++ warnings
  }

}
