package org.mule.weave.v2.parser.phase

import org.mule.weave.v2.sdk.WeaveResourceResolver

/**
  * Holds the module loaders that a parse may use to reach other modules.
  */
case class ModuleParsingPhasesManager(moduleLoaderManager: ModuleLoaderManager)

case class ModuleLoaderManager(moduleLoader: ModuleLoader)

/**
  * Holds the resolver that modules are read through.
  */
case class ModuleLoader(resourceResolver: WeaveResourceResolver)
