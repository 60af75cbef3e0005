/*
 * Tracks values that reach function parameters marked as cryptographic sinks and flags string
 * values naming banned algorithms. Annotated parameters get sink metadata first. Arguments then
 * pass it to parameter types, adding a call frame for each named function. `analyze` compares a
 * sink-carrying source with the target type it meets and attaches error or warning metadata. Error
 * metadata is relayed through later functions the same way, and incoming taint is collected from a
 * type node's defined incoming edges.
 */
package org.mule.weave.v2.ts.taint

import org.mule.weave.v2.parser.ast.functions.FunctionParameter
import org.mule.weave.v2.parser.location.WeaveLocation
import org.mule.weave.v2.parser.phase.{CryptographicSinkAnnotation, ParsingContext}
import org.mule.weave.v2.ts._

object CryptoTaintAnalyzer {

  def analyze(source: WeaveType, target: WeaveType, parsingContext: ParsingContext): Unit = {
    // Lowercased once here, and each candidate below is lowercased too, so matching ignores case:
    // a configured "MD5" matches a string value "md5".
    val bannedAlgorithms = parsingContext.getCryptoInsecureAlgorithms.map(_.toLowerCase)

    // Skip analysis if no insecure algorithms are specified or crypto taint analysis is disabled
    if (parsingContext.shouldRunCryptoTaintAnalysis && bannedAlgorithms.nonEmpty) {

      source.getMetadata(Metadata.CRYPTOGRAPHIC_SINK).foreach {
        sinkMeta =>
          // Sink metadata is assumed to always hold a `CryptoSinkMetadataValue`; any other value
          // type fails this cast.
          val sinkVal:CryptoSinkMetadataValue = sinkMeta.value.asInstanceOf[CryptoSinkMetadataValue]
          val callStack: Seq[CryptoCallFrame] = sinkVal.callStack
          val sinkLocation: WeaveLocation = sinkVal.location

          target match {
            // A known string matching a banned name becomes an error, and the error records the
            // original-case value.
            case s: StringType if s.value.exists(algorithm => bannedAlgorithms.contains(algorithm.toLowerCase)) =>
              target.withMetadata(CryptoTaintBaseMetadataValue.createTaintErrorMetadata(s.value.get, sinkLocation, callStack))

            // A string whose value is unknown statically, like `AnyType` below, cannot be checked,
            // so it only gets a warning at the target's own location.
            case s: StringType if s.value.isEmpty =>
              target.withMetadata(CryptoTaintBaseMetadataValue.createTaintWarningMetadata(target.location, sinkLocation, callStack))

            case _: AnyType =>
              target.withMetadata(CryptoTaintBaseMetadataValue.createTaintWarningMetadata(target.location, sinkLocation, callStack))

            case _ =>
              // Any other type carries the sink metadata on, so the value can still be checked
              // where it flows further.
              target.withMetadata(sinkMeta)
          }
      }
    }
  }

  def transferCryptoSinkMetadata(abstractParams: Seq[FunctionTypeParameter],
                                 analyzedArgs: Seq[WeaveType],
                                 functionName: Option[String] = None,
                                 functionLocation: Option[WeaveLocation] = None
                                ): Seq[FunctionTypeParameter] = {
    // Pairs parameters with arguments by position, and `zip` stops at the shorter sequence.
    // Parameters whose argument has no sink metadata are returned unchanged.
    abstractParams.zip(analyzedArgs).map {
      case (param: FunctionTypeParameter, analyzedArg: WeaveType) =>
        analyzedArg.getMetadata(Metadata.CRYPTOGRAPHIC_SINK) match {
          case Some(sinkMeta: Metadata) =>
            // A frame is appended only when both name and location are given. Otherwise the
            // metadata passes through as is, so the call stack grows by at most one frame per
            // call.
            val updatedSinkMeta: Metadata = (functionName, functionLocation) match {
              case (Some(_), Some(loc)) =>
                val sinkVal: CryptoSinkMetadataValue = sinkMeta.value.asInstanceOf[CryptoSinkMetadataValue]
                val frame: CryptoCallFrame = CryptoCallFrame(functionName, loc)
                val updatedVal: CryptoSinkMetadataValue = sinkVal.copy(callStack = sinkVal.callStack :+ frame)

                Metadata(sinkMeta.name, updatedVal)
              case _ => sinkMeta
            }

            // The metadata goes on a copy of the parameter type, leaving param.wtype itself unchanged.
            val newType = param.wtype.cloneType()
            // This keeps the parameter's existing metadata on the clone alongside the added sink
            // entry.
            param.wtype.copyMetadataTo(newType)

            param.copy(wtype = newType.withMetadata(updatedSinkMeta))

          case _ => param
        }
    }
  }

  def transferCryptoTaintMetadata(source: WeaveType,
                                  target: WeaveType,
                                  functionName: Option[String] = None,
                                  functionLocation: Option[WeaveLocation] = None
                                 ): Unit = {
    // Every error entry is relayed, not just the first. Values of any other type skip the frame
    // and are copied as is.
    source.getAllMetadata(Metadata.CRYPTOGRAPHIC_TAINTED_ERROR_NODE).foreach {
      metadata: Metadata =>
        val updatedMetadata: Metadata = (functionName, functionLocation) match {
          case (Some(_), Some(loc)) =>
            val frame: CryptoCallFrame = CryptoCallFrame(functionName, loc)

            metadata.value match {
              case value: CryptoTaintErrorMetadataValue =>
                val updatedVal: CryptoTaintErrorMetadataValue = value.copy(callStack = value.callStack :+ frame)
                Metadata(metadata.name, updatedVal)
              case _ => metadata
            }
          case _ => metadata
        }

        target.withMetadata(updatedMetadata)
    }
  }

  def getAllIncomingTaintMetadata(node: TypeNode): Seq[Metadata] = {
    node.incomingEdges.flatMap {
      (e: Edge) =>
        // Edges without a defined incoming type add nothing, so an unresolved node yields an empty
        // sequence.
        if (e.incomingTypeDefined) {
          CryptoTaintBaseMetadataValue.getAllCryptoTaintMetadata(e.incomingType)
        }
        else None
    }
  }

  def generateCryptoSinkMetadataFromAstNode(source: FunctionParameter, target: WeaveType, location: WeaveLocation): Unit = {
    // Only parameters with the cryptographic sink annotation start a sink; others leave `target`
    // untouched.
    if (source.isAnnotatedWith(classOf[CryptographicSinkAnnotation])) {
      val metadata = CryptoTaintBaseMetadataValue.createSinkMetadata(location)
      target.withMetadata(metadata)
    }
  }

}
