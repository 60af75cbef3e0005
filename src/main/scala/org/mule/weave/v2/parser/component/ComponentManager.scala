/*
 * Components are looked up by name or by resource through managers that can be stacked on one
 * another. A base manager loads descriptors through a loader, a composite merges several managers
 * with first-come precedence, a parent-first manager lets one manager shadow another, and an
 * unnamed wrapper supplies a fallback descriptor. The caching managers build an immutable snapshot
 * of their lists and lookup maps on the first query, using double-checked locking on a volatile
 * field. invalidateAll drops that snapshot, so the next query rebuilds it from the underlying
 * sources.
 */
package org.mule.weave.v2.parser.component

import org.mule.weave.v2.sdk.WeaveResourceResolver

import scala.collection.mutable

/**
  * Manager of all the components that are available for a given script
  */
trait ComponentManager {

  /**
    *
    * @return all the components discovered
    */
  def getComponents: Seq[ComponentDescriptor]

  /**
    * Invalidates all the components loaded
    */
  def invalidateAll(): Unit

  def byName(name: String): Option[ComponentDescriptor]

  def byResource(resourceName: String): Option[ComponentDescriptor]
}

object ComponentManager {
  /**
   * Only the manager is built here; the loader is not called until the first getComponents, byName
   * or byResource query.
   */
  def apply(weaveResourceResolver: WeaveResourceResolver): ComponentManager = {
    val componentDescriptorLoader = new AstBasedComponentDescriptorLoader(weaveResourceResolver)
    new DefaultComponentManager(componentDescriptorLoader)
  }

  /**
   * Array order is precedence: on a name or resource clash, the component from the earlier manager
   * is kept.
   */
  def composite(componentManagers: Array[ComponentManager]): ComponentManager = {
    new CompositeComponentManager(componentManagers.toSeq)
  }

  /**
   * Parent lookups are answered first, and child components that clash with the parent by name or
   * resource are hidden.
   */
  def parentFirst(parent: ComponentManager, child: ComponentManager): ComponentManager = {
    new ParentFirstComponentManager(parent, child)
  }

}

/**
  * Adds a component without resources that is returned for every resource the delegate doesn't know
  */
class UnnamedComponentManager(delegate: ComponentManager, componentName: String = UnnamedComponentManager.DEFAULT_NAME) extends ComponentManager {

  /**
   * It has no resources, so it never claims a resource; it is reached through the byResource
   * fallback.
   */
  val unnamedComponent: ComponentDescriptor = ComponentDescriptor(componentName, Array(), "unnamed")

  /**
   * It is appended even when the delegate already has a component with the same name, but byName
   * still returns the delegate's component in that case.
   */
  override def getComponents: Seq[ComponentDescriptor] = delegate.getComponents :+ unnamedComponent

  override def invalidateAll(): Unit = delegate.invalidateAll()

  override def byName(name: String): Option[ComponentDescriptor] = {
    delegate.byName(name) orElse {
      if (name == componentName) {
        Some(unnamedComponent)
      } else {
        None
      }
    }
  }

  /**
   * This never returns None: any resource the delegate does not resolve maps to the unnamed
   * component.
   */
  override def byResource(resourceName: String): Option[ComponentDescriptor] = delegate.byResource(resourceName) orElse Some(unnamedComponent)
}

object UnnamedComponentManager {

  val DEFAULT_NAME: String = "unnamed"

  def apply(delegate: ComponentManager): UnnamedComponentManager = new UnnamedComponentManager(delegate)

  def apply(delegate: ComponentManager, componentName: String): UnnamedComponentManager = new UnnamedComponentManager(delegate, componentName)
}

class ParentFirstComponentManager(parent: ComponentManager, child: ComponentManager) extends ComponentManager {

  /**
   * Null means the merge has not been built yet or was invalidated. It is volatile so a snapshot
   * published inside the lock is visible to readers that skip the lock.
   */
  @volatile private var _merged: MergedState = _

  private case class MergedState(items: Seq[ComponentDescriptor],
                                 childResources: Map[String, ComponentDescriptor],
                                 childNames: Map[String, ComponentDescriptor])

  private def ensureMerged(): MergedState = {
    // The field is read once into a local and checked again under the lock, so only one thread
    // builds the snapshot and the others reuse it.
    var merged = _merged
    if (merged == null) {
      synchronized {
        merged = _merged
        if (merged == null) {
          val parentComponents: Seq[ComponentDescriptor] = parent.getComponents
          val parentResources = mutable.Set[String]()
          val parentNames = mutable.Set[String]()
          parentComponents.foreach { c =>
            parentNames += c.name
            c.resources.foreach(parentResources.+=)
          }

          val childComponents = child.getComponents
          val resourcesIndex = mutable.Map[String, ComponentDescriptor]()
          val visibleChildComponents = mutable.ListBuffer[ComponentDescriptor]()

          // Child components clashing with the parent (by name or resource) or with earlier children are hidden
          childComponents.foreach { c =>
            val nameConflict = parentNames.contains(c.name)
            // A clash on any single resource hides the whole component. For example, if the parent
            // claims x.dwl, a child claiming x.dwl and y.dwl is dropped, so y.dwl does not resolve
            // through the child.
            val resourceConflict =
              c.resources.exists(r => parentResources.contains(r) || resourcesIndex.contains(r))
            if (!nameConflict && !resourceConflict) {
              visibleChildComponents += c
              c.resources.foreach(r => resourcesIndex(r) = c)
            }
          }

          val childNamesIndex = visibleChildComponents.map(c => c.name -> c).toMap
          val allComponents = parentComponents ++ visibleChildComponents
          merged = MergedState(allComponents, resourcesIndex.toMap, childNamesIndex)
          _merged = merged
        }
      }
    }
    merged
  }

  override def getComponents: Seq[ComponentDescriptor] = ensureMerged().items

  override def byResource(resourceName: String): Option[ComponentDescriptor] = {
    // The parent is queried live, while child answers come from the snapshot. Parent changes
    // therefore show up here, but getComponents keeps its cached parent list until invalidateAll.
    parent.byResource(resourceName) orElse ensureMerged().childResources.get(resourceName)
  }

  override def byName(name: String): Option[ComponentDescriptor] = {
    parent.byName(name) orElse ensureMerged().childNames.get(name)
  }

  override def invalidateAll(): Unit = {
    synchronized {
      // Only the child is invalidated; the parent keeps its own cache.
      _merged = null
      child.invalidateAll()
    }
  }

}

class CompositeComponentManager(componentManagers: Seq[ComponentManager]) extends ComponentManager {

  @volatile private var _state: CompositeState = _

  private case class CompositeState(items: Seq[ComponentDescriptor],
                                    resources: Map[String, ComponentDescriptor],
                                    names: Map[String, ComponentDescriptor])

  private def ensureState(): CompositeState = {
    var state = _state
    if (state == null) {
      synchronized {
        state = _state
        if (state == null) {
          // Components are flattened in manager order, which is what makes earlier managers win in
          // both passes below.
          val allComponents = componentManagers.flatMap(_.getComponents)

          // The first component with a given name wins; exact duplicates are skipped
          val seenIdentities = mutable.Set.empty[(String, String)]
          val seenNames = mutable.Set[String]()
          val visibleComponents = mutable.ListBuffer[ComponentDescriptor]()
          allComponents.foreach { c =>
            // For example, with A from the first manager, A from the second and then B, the result
            // keeps the first A and B.
            val identity = (c.name, c.definedAt)
            if (!seenIdentities.contains(identity)) {
              seenIdentities += identity
              if (!seenNames.contains(c.name)) {
                seenNames += c.name
                visibleComponents += c
              }
            }
          }

          // Components whose resources were already claimed by an earlier one are hidden
          val resourcesIndex = mutable.Map[String, ComponentDescriptor]()
          val finalComponents = mutable.ListBuffer[ComponentDescriptor]()
          visibleComponents.foreach { c =>
            // A component claiming any resource already indexed is dropped entirely, and none of
            // its resources are indexed.
            val hasConflict = c.resources.exists(r => resourcesIndex.contains(r))
            if (!hasConflict) {
              finalComponents += c
              c.resources.foreach(r => resourcesIndex(r) = c)
            }
          }

          // Names are unique after the first pass, so toMap loses no entry.
          val namesIndex = finalComponents.map(c => c.name -> c).toMap
          state = CompositeState(finalComponents, resourcesIndex.toMap, namesIndex)
          _state = state
        }
      }
    }
    state
  }

  override def getComponents: Seq[ComponentDescriptor] = ensureState().items

  override def invalidateAll(): Unit = {
    synchronized {
      _state = null
      // The snapshot is cleared under the lock that builds it, so an in-progress build cannot be
      // overwritten by a stale result.
      componentManagers.foreach(_.invalidateAll())
    }
  }

  override def byName(name: String): Option[ComponentDescriptor] = ensureState().names.get(name)

  override def byResource(resourceName: String): Option[ComponentDescriptor] =
    ensureState().resources.get(resourceName)

}

class DefaultComponentManager(componentDescriptorLoader: ComponentDescriptorLoader) extends ComponentManager {

  @volatile private var _state: ComponentState = _

  private case class ComponentState(items: Seq[ComponentDescriptor],
                                    resources: Map[String, ComponentDescriptor],
                                    names: Map[String, ComponentDescriptor])

  private def ensureState(): ComponentState = {
    var state = _state
    if (state == null) {
      synchronized {
        state = _state
        if (state == null) {
          // The loader runs only here, once per snapshot. If it throws, _state stays null and the
          // next query retries the load.
          val components = componentDescriptorLoader.loadComponents()
          val resourcesIndex = mutable.Map[String, ComponentDescriptor]()
          val visibleComponents = mutable.ListBuffer[ComponentDescriptor]()
          // Components whose resources were already claimed by an earlier one are hidden
          components.foreach { c =>
            val hasConflict = c.resources.exists(r => resourcesIndex.contains(r))
            if (!hasConflict) {
              visibleComponents += c
              c.resources.foreach(r => resourcesIndex(r) = c)
            }
          }

          // Names can repeat among the visible components, and toMap keeps the last one. With
          // components n and then n, byName returns the second, while getComponents lists both.
          val names = visibleComponents.map(c => c.name -> c).toMap
          state = ComponentState(visibleComponents, resourcesIndex.toMap, names)
          _state = state
        }
      }
    }
    state
  }

  override def getComponents: Seq[ComponentDescriptor] = ensureState().items

  override def byName(name: String): Option[ComponentDescriptor] = ensureState().names.get(name)

  override def byResource(resourceName: String): Option[ComponentDescriptor] =
    ensureState().resources.get(resourceName)

  override def invalidateAll(): Unit = {
    synchronized {
      // The loader is not notified; the next query calls loadComponents again and rebuilds every
      // index.
      _state = null
    }
  }
}

trait ComponentDescriptorLoader {

  /**
   * Order matters: on a resource clash, earlier descriptors win.
   */
  def loadComponents(): Seq[ComponentDescriptor]

}
