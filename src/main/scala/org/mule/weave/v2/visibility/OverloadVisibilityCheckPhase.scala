/*
 * Reports an error when the overloads of one function are declared with different visibility. The
 * verify method walks every function directive in the AST and passes on only those whose literal
 * is an overloaded function. Each overload's scope is compared against the first overload's scope,
 * and each mismatch is reported at its own location.
 */
package org.mule.weave.v2.visibility

import org.mule.weave.v2.parser.MixedVisibilityOverload
import org.mule.weave.v2.parser.ast.AstNode
import org.mule.weave.v2.parser.ast.functions.OverloadedFunctionNode
import org.mule.weave.v2.parser.ast.header.directives.{FunctionDirectiveNode, ScopeNode}
import org.mule.weave.v2.parser.phase.{AstNodeResultAware, ParsingContext, ScopeNavigatorResultAware, VerificationPhase}

/**
  * This phase is in charge of verifying that all the overloads of a function have
  * the same visibility
  */
class OverloadVisibilityCheckPhase[R <: AstNode, T <: AstNodeResultAware[R] with ScopeNavigatorResultAware] extends VerificationPhase[R, T] {

  override def verify(source: T, context: ParsingContext): Unit = {
    source.astNavigator().allWithType(classOf[FunctionDirectiveNode]).foreach {
      fdn =>
        fdn.literal() match {
          case overloadedFunction: OverloadedFunctionNode =>
            checkOverloadedFunction(fdn.variable().name(), overloadedFunction, context)
          case _ =>
        }
    }
  }

  private def checkOverloadedFunction(functionName: String, overloaded: OverloadedFunctionNode, context: ParsingContext): Unit = {
    val directives: Seq[FunctionDirectiveNode] = overloaded.functionDirectives()
    // With zero or one directive there is nothing to compare, so nothing is reported.
    if (directives.size > 1) {
      val firstScope = directives.head.scope()
      // Scopes are compared by runtime class, so two scopes of the same kind count as equal. For
      // example, scopes private, public, private report only the second directive, with the
      // message naming "private".
      val expectedScopeClass = firstScope.getClass
      val expectedScopeName = scopeName(firstScope)
      directives.tail.foreach { directive =>
        if (directive.scope().getClass != expectedScopeClass) {
          context.messageCollector.error(MixedVisibilityOverload(functionName, expectedScopeName), directive.location())
        }
      }
    }
  }

  private def scopeName(scope: ScopeNode): String = {
    scope match {
      case _: ScopeNode.PrivateScopeNode => "private"
      case _: ScopeNode.InternalScopeNode => "internal"
      // Any scope that is neither private nor internal is named "public" in the message.
      case _ => "public"
    }
  }
}
