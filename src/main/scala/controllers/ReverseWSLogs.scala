/*
 * Builds play.api.mvc.Call values for the log web services: a filtered, paged log listing and
 * integrity checks on all logs or on a single log. As elsewhere, the by-name prefix is re-read on
 * each call and joined through _defaultPrefix to a fixed path.
 */
import play.api.mvc.Call

import models.request.OBObjectID

package controllers {

  // Reverse router building the calls of the log web services
  class ReverseWSLogs(_prefix: => String) {

    // Slash to put between the prefix and the route path, unless the prefix already ends with one
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * All eight arguments become segments in signature order. The Int values limit and page are
     * unbound to decimal text, so limit 20 and page 2 end the URL with "/20/2".
     */
    def getLogs(targetID:String, topic:String, action:String, user:String, startDate:String, endDate:String, limit:Int, page:Int): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/logs/list/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("targetID", targetID)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("topic", topic)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("action", action)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("user", user)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("startDate", startDate)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("endDate", endDate)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("limit", limit)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Int]].unbind("page", page)))
    }
  
    def checkAllLogsIntegrity(): Call = {
      
      // Shares "ws/logs/list/" with getLogs, but adds only the single fixed segment "integrity".
      Call("GET", _prefix + { _defaultPrefix } + "ws/logs/list/integrity")
    }
  
    def checkLogIntegrity(logID:OBObjectID): Call = {
      
      // The OBObjectID is unbound by the implicit PathBindable in scope and then percent-encoded.
      Call("GET", _prefix + { _defaultPrefix } + "ws/logs/integrity/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[OBObjectID]].unbind("logID", logID)))
    }
  
  }

}
