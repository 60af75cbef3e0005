/*
 * Builds ComponentManagers over MapResolver descriptors and checks lazy loading, reloading, and
 * how composite, parentFirst and UnnamedComponentManager settle clashes between components.
 * descriptor writes the descriptor text, and the resolver's call count shows when a manager
 * actually reads.
 */
package org.mule.weave.v2.parser.component

import org.junit.Assert._
import org.junit.Test
import org.mule.weave.v2.sdk.WeaveResource

class ComponentManagerTest {

  /**
   * Each pair becomes one object whose comma-separated resources are quoted keys set to true, so
   * "a" -> "r1,r2" lists r1 and r2.
   */
  private def descriptor(components: (String, String)*): String = {
    components.map { case (name, resources) =>
      s"""{ name: "$name", resources: { ${resources.split(",").map(r => s""""$r": true""").mkString(", ")} } }"""
    }.mkString("[", ",\n", "]")
  }

  private def manager(url: String, components: (String, String)*): ComponentManager = {
    ComponentManager(MapResolver(url, descriptor(components: _*)))
  }

  private def names(manager: ComponentManager): Seq[String] = manager.getComponents.map(_.name)

  @Test
  def loadsLazilyOnceAndAgainAfterInvalidateAll(): Unit = {
    val resolver = MapResolver("file:/a", descriptor("a" -> "r1"))
    val manager = ComponentManager(resolver)
    // Nothing is read until the first query, and the lookups after it share that one read.
    assertEquals(0, resolver.calls)
    assertEquals(Seq("a"), names(manager))
    assertEquals(Some("a"), manager.byResource("r1").map(_.name))
    assertEquals(Some("file:/a"), manager.byName("a").map(_.definedAt))
    assertEquals(None, manager.byName("b"))
    assertEquals(1, resolver.calls)

    resolver.resources = Seq(WeaveResource("file:/a", descriptor("b" -> "r2")))
    // New resolver contents stay unseen until invalidateAll; after that, the next query reads
    // again.
    assertEquals(Seq("a"), names(manager))
    manager.invalidateAll()
    assertEquals(Seq("b"), names(manager))
    assertEquals(None, manager.byResource("r1"))
    assertEquals(2, resolver.calls)
  }

  @Test
  def compositeLetsEarlierManagersWin(): Unit = {
    val composite = ComponentManager.composite(Array(
      manager("file:/1", "a" -> "r1"),
      manager("file:/2", "x" -> "r2", "a" -> "r3", "z" -> "r1"),
      manager("file:/3", "y" -> "r3")))
    // The second "a" is dropped for its name before resources are indexed, so it claims no r3.
    assertEquals(Seq("a", "x", "y"), names(composite))
    assertEquals(Some("file:/1"), composite.byName("a").map(_.definedAt))
    assertEquals(Some("a"), composite.byResource("r1").map(_.name))
    assertEquals(Some("y"), composite.byResource("r3").map(_.name))
    // z is dropped because r1 already belongs to the first manager's a.
    assertEquals(None, composite.byName("z"))
  }

  @Test
  def parentFirstHidesChildrenThatClashWithTheParent(): Unit = {
    val parentResolver = MapResolver("file:/p", descriptor("a" -> "r1"))
    val childResolver = MapResolver("file:/c", descriptor("a" -> "r2", "b" -> "r1", "c" -> "r3"))
    val merged = ComponentManager.parentFirst(ComponentManager(parentResolver), ComponentManager(childResolver))
    // The child's a loses on its name, and b loses on r1, which the parent's a holds; c has no
    // clash.
    assertEquals(Seq("a", "c"), names(merged))
    assertEquals(Some("file:/p"), merged.byName("a").map(_.definedAt))
    assertEquals(None, merged.byResource("r2"))
    assertEquals(Some("c"), merged.byResource("r3").map(_.name))

    merged.invalidateAll()
    assertEquals(Seq("a", "c"), names(merged))
    // After invalidateAll and one more query, the child has been read twice but the parent only
    // once.
    assertEquals((1, 2), (parentResolver.calls, childResolver.calls))
  }

  @Test
  def unnamedManagerAnswersForUnmappedResources(): Unit = {
    val unnamed = UnnamedComponentManager(manager("file:/a", "a" -> "r1"))
    // The wrapper adds an unnamed component after the wrapped ones, and it answers byResource for
    // any resource that no component lists.
    assertEquals(Seq("a", "unnamed"), names(unnamed))
    assertEquals(Some("a"), unnamed.byResource("r1").map(_.name))
    assertEquals(Some("unnamed"), unnamed.byResource("other").map(_.name))
    assertEquals(Some("unnamed"), unnamed.byName("unnamed").map(_.name))

    val named = UnnamedComponentManager(manager("file:/a", "a" -> "r1"), "a")
    assertEquals(Some("file:/a"), named.byName("a").map(_.definedAt))
    // With a second argument, byName still finds the wrapped a, and the fallback's definedAt reads
    // unnamed.
    assertEquals(Some("unnamed"), named.byResource("other").map(_.definedAt))
  }

  @Test
  def descriptorTellsWhetherItListsAResource(): Unit = {
    val component = manager("file:/a", "a" -> "r1,r2").byName("a").get
    assertTrue(component.containsResource("r2"))
    assertFalse(component.containsResource("r3"))
  }
}
