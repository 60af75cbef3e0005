package org.mule.weave.v2.parser.ast.variables

/**
  * A name whose parts are separated by `::`, as in `META-INF::dw-components`.
  */
case class NameIdentifier(name: String) {

  /**
    * `"child" :: NameIdentifier("parent")` is the name `parent::child`.
    */
  def ::(child: String): NameIdentifier = NameIdentifier(name + "::" + child)
}
