/*
 * Reads each descriptor resource the resolver finds, parses it with the DataWeave document parser,
 * and turns the parsed array of objects into ComponentDescriptor values. loadComponents drives the
 * path: it keeps one resource per URL, parses each with a fresh parsing context, hands the AST to
 * extractComponentsFromAst, then filters the combined list through deduplicateComponents.
 * Malformed entries are dropped silently, but a parse that reports errors aborts the whole load
 * with a ParseException.
 */
package org.mule.weave.v2.parser.component

import org.mule.weave.v2.parser.phase._
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.structure._
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.exception.ParseException
import org.mule.weave.v2.parser.location.SimpleLocation
import org.mule.weave.v2.parser.{DocumentParser, EmptyComponentManager}
import org.mule.weave.v2.sdk.WeaveResourceResolver

import scala.annotation.tailrec
import scala.collection.mutable

/**
  * Loads {@link ComponentDescriptor}s by using the DataWeave parser to parse the
  * {@code META-INF/dw-components} resources found via the {@link WeaveResourceResolver}.
  */
class AstBasedComponentDescriptorLoader(weaveResourceResolver: WeaveResourceResolver) extends ComponentDescriptorLoader {

  override def loadComponents(): Seq[ComponentDescriptor] = {
    // Find all dw-components resources, deduplicating by URL
    val descriptorResources = weaveResourceResolver
      .resolveAll(AstBasedComponentDescriptorLoader.DESCRIPTOR_NAME_IDENTIFIER)
      .groupBy(_.url)
      .values
      .map(_.head)
      .toSeq

    val allComponents = descriptorResources.flatMap { resource =>
      // A new context and module loader stack is built for each resource, so nothing from one
      // descriptor's parse carries into the next.
      val parsingContext = ParsingContext(
        AstBasedComponentDescriptorLoader.DESCRIPTOR_NAME_IDENTIFIER,
        ModuleParsingPhasesManager(ModuleLoaderManager(ModuleLoader(weaveResourceResolver))),
        UnnamedComponentManager(EmptyComponentManager)
      )
      val parser = new DocumentParser()
      val parseResult = parser.parse(resource, parsingContext)

      if (parseResult.hasResult) {
        val astNode = parseResult.getResult.astNode
        extractComponentsFromAst(astNode, resource.url)
      } else {
        // A parse with no result and no errors yields no components for that file instead of
        // failing.
        if (parseResult.hasErrors) {
          throw new ParseException(
            s"Error while parsing component descriptors file: ${resource.url}. Reason: ${parseResult.messages.errorMessageString()}",
            SimpleLocation(resource.url)
          )
        }
        Seq.empty
      }
    }

    // Detect and handle duplicates
    deduplicateComponents(allComponents)
  }

  private def extractComponentsFromAst(astNode: AstNode, definedAt: String): Seq[ComponentDescriptor] = {
    astNode match {
      case documentNode: DocumentNode =>
        documentNode.root match {
          case arrayNode: ArrayNode =>
            // Array elements that are not object literals are skipped, and objects without a
            // usable name or resources contribute nothing once flattened.
            arrayNode.elements.collect {
              case objNode: ObjectNode =>
                extractComponentDescriptor(objNode, definedAt)
            }.flatten
          case _ =>
            // the descriptor must be an array of objects
            Seq.empty
        }
      case _ =>
        Seq.empty
    }
  }

  private def extractComponentDescriptor(objNode: ObjectNode, definedAt: String): Option[ComponentDescriptor] = {
    var name: Option[String] = None
    var resources: Option[Seq[String]] = None

    // If a key repeats, the later pair overwrites the earlier value.
    objNode.elements.foreach {
      case KeyValuePairNode(keyNode, valueNode, _) =>
        val key = extractStringFromNode(keyNode)
        key match {
          case Some("name") => name = extractStringFromNode(valueNode)
          case Some("resources") => resources = extractResourcesFromObject(valueNode)
          case _ => // ignore unknown keys
        }
      case _ =>
    }

    (name, resources) match {
      // An entry needs a string name and at least one resource; for example, resources {} gives
      // Some(empty) and the entry is dropped.
      case (Some(n), Some(r)) if r.nonEmpty =>
        Some(ComponentDescriptor(n, r.toArray, definedAt))
      case _ =>
        None
    }
  }

  @tailrec
  private def extractStringFromNode(node: AstNode): Option[String] = {
    node match {
      // Unwraps key nodes down to their string; any non-string node yields None.
      case KeyNode(inner, _) => extractStringFromNode(inner)
      case StringNode(value, _) => Some(value)
      case _ => None
    }
  }

  private def extractResourcesFromObject(node: AstNode): Option[Seq[String]] = {
    node match {
      case objectNode: ObjectNode =>
        // The "resources" field is an Object/Map where keys are the resource names.
        // e.g. "resources": { "dw::Arrays": true, "dw::Strings": true }
        val resourceNames = objectNode.elements.collect {
          // Only keys are read, so a value of false still registers the resource; non-string keys
          // are removed by flatten.
          case KeyValuePairNode(keyNode, _, _) => extractStringFromNode(keyNode)
        }.flatten
        Option(resourceNames)
      case _ => None
    }
  }

  private def deduplicateComponents(components: Seq[ComponentDescriptor]): Seq[ComponentDescriptor] = {
    val seenNames = mutable.Set[String]()
    val seenResources = mutable.Set[String]()
    val result = mutable.ListBuffer[ComponentDescriptor]()

    components.foreach { component =>
      // A component is kept only if its name is new and none of its resources are already claimed.
      // For example, with A{x,y} then B{y,z}, B is dropped because y is taken, and z stays
      // unclaimed for later components.
      if (seenNames.contains(component.name)) {
        // Duplicate name - ignore (first wins)
      } else {
        val hasResourceConflict = component.resources.exists(seenResources.contains)
        if (hasResourceConflict) {
          // Resource already claimed by another component - ignore (first wins)
        } else {
          seenNames += component.name
          component.resources.foreach(seenResources += _)
          result += component
        }
      }
    }

    result
  }

}

object AstBasedComponentDescriptorLoader {
  val DESCRIPTOR_NAME_IDENTIFIER: NameIdentifier = "dw-components" :: NameIdentifier("META-INF")

  def apply(weaveResourceResolver: WeaveResourceResolver): AstBasedComponentDescriptorLoader = {
    new AstBasedComponentDescriptorLoader(weaveResourceResolver)
  }
}
