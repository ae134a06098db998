/*
 * Builds play.api.mvc.Call values for the capture, general and licence web services, such as
 * sessions, progression indicators, database export and server information. Each method appends
 * its fixed path to the by-name prefix, which is re-evaluated on each call, and to the separator
 * chosen by _defaultPrefix. Only the progression methods take an argument, which becomes one
 * encoded path segment.
 */
import play.api.mvc.Call

package controllers {

  // Reverse router building the calls of the capture, general and licence web services
  class ReverseWSCapture(_prefix: => String) {

    // Slash to put between the prefix and the route path, unless the prefix already ends with one
    def _defaultPrefix: String = {
      // Prefix "/app" gives "/", producing "/app/ws/licence", while prefix "/" gives an empty
      // separator and "/ws/licence".
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def getExportDbStatus(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/capture/exportDB/status")
    }
  
    def editAppInformation(): Call = {
      
      // Same path as getAppInformation; PUT instead of GET selects this route.
      Call("PUT", _prefix + { _defaultPrefix } + "ws/general/appInformation")
    }
  
    def getMachineID(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/licence/machineID")
    }
  
    def getInfoServer(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/capture/serverInformation")
    }
  
    def getProgressionState(pIndicator:String): Call = {
      
      // The indicator String is percent-encoded by dynamicString, so an indicator with spaces or
      // slashes stays one segment.
      Call("GET", _prefix + { _defaultPrefix } + "ws/capture/progression/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("pIndicator", pIndicator)))
    }
  
    def unRegisterClient(): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "ws/general/unRegisterClient")
    }
  
    def getApplicationMode(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/general/applicationMode")
    }
  
    def getLicenceInfos(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/licence")
    }
  
    def resetHostContext(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "ws/capture/hostContext/reset")
    }
  
    def getMaintenanceLogs(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/capture/maintenanceLogs")
    }
  
    def getPublicKey(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/capture/publicKey")
    }
  
    def getObjectID(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/capture/objectID")
    }
  
    def exportDb(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "ws/capture/exportDB")
    }
  
    def forceResetProgression(pIndicator:String): Call = {
      
      // Uses a "reset/" segment before the indicator, so its URL cannot collide with
      // getProgressionState even for the same indicator.
      Call("PUT", _prefix + { _defaultPrefix } + "ws/capture/progression/reset/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("pIndicator", pIndicator)))
    }
  
    def removeSession(): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "ws/capture/session")
    }
  
    def getAppInformation(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/general/appInformation")
    }
  
    def addNewLicence(): Call = {
      
      // Same path as getLicenceInfos; POST chooses this route.
      Call("POST", _prefix + { _defaultPrefix } + "ws/licence")
    }
  
    def getSessions(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/capture/session/list")
    }
  
  }

}
