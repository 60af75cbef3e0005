package org.mule.weave.v2.utils

import org.junit.Assert._
import org.junit.Test

class JsonBuilderTest {

  @Test
  def buildsIndentedJson(): Unit = {
    val json = new JsonBuilder().startObject().key("name").value("a\"b").key("list").startArray()
      .value(1).writeBoolean(true).startObject().key("k").value("v").endObject()
      .endArray().endObject().toString
    assertEquals(
      """{
        |  "name": "a\"b",
        |  "list": [
        |    1,
        |    true,
        |    {
        |      "k": "v"
        |    }
        |  ]
        |}""".stripMargin, json)
  }

  @Test
  def escapesStrings(): Unit = {
    val builder = new JsonBuilder()
    assertEquals("\"q\\\" \\\\x \\u00e9 \\n\\t \\u0001 \\u200e\"", builder.escapeString("q\" \\x \\u00e9 \n\t \u0001 \u200e"))
  }
}
