// Reverse routers constructed by the routes classes for controllers that conf/routes does not route.

package controllers {

  /**
   * With _prefix taken by name and no class body, the prefix expression a caller passes is never
   * evaluated, so building one of these reads nothing from it.
   */
  class ReverseAssets(_prefix: => String)
  class ReverseWSOBTypes(_prefix: => String)
  class ReverseWSThirdParts(_prefix: => String)
  class ReverseWSOutputConnectors(_prefix: => String)
}

package controllers.javascript {

  /**
   * These reuse the simple names above but sit in a separate package, so they are distinct types;
   * only this package declares ReverseWSAccounts.
   */
  class ReverseAssets(_prefix: => String)
  class ReverseWSAccounts(_prefix: => String)
  class ReverseWSOBTypes(_prefix: => String)
  class ReverseWSThirdParts(_prefix: => String)
  class ReverseWSOutputConnectors(_prefix: => String)
}

package controllers.ws.template {

  /**
   * The same empty, by-name shape is used for this template pair.
   */
  class ReverseWSTemplate(_prefix: => String)
  class ReverseWSThirdPartTemplate(_prefix: => String)
}

package controllers.ws.template.javascript {

  /**
   * This pair repeats the names above under the javascript subpackage, again as distinct types.
   */
  class ReverseWSTemplate(_prefix: => String)
  class ReverseWSThirdPartTemplate(_prefix: => String)
}
