/*
 * Builds play.api.mvc.Call values for the document web services and two template-index lookups.
 * Each method joins the by-name prefix, re-evaluated on each call, the separator from
 * _defaultPrefix and a fixed path, then adds any arguments as encoded segments. Several routes
 * share one path and differ only by HTTP method, so a caller must keep method and URL together.
 * The Call names only the target; lists of documents or search criteria have to go in a body
 * supplied by the caller.
 */
import play.api.mvc.Call

package controllers {

  // Reverse router building the calls of the document web services
  class ReverseWSDocuments(_prefix: => String) {

    // Slash to put between the prefix and the route path, unless the prefix already ends with one
    def _defaultPrefix: String = {
      // Prefix "/app" yields "/", and so "/app/ws/document/merge"; prefix "/" yields an empty
      // separator, avoiding a double slash.
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    def merge(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "ws/document/merge")
    }
  
    def simulateSmartSplit(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "ws/document/smartSplit/test")
    }
  
    def reinterpretDocument(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "ws/document/reinterpret/list")
    }
  
    def getSourceFile(id:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/document/file/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def getDocumentInError(): Call = {
      
      // "ws/document/error" serves four routes: GET here, PUT for reinterpretErrorDocuments, POST
      // for downloadErrorDocuments and DELETE for deleteErrorDocuments.
      Call("GET", _prefix + { _defaultPrefix } + "ws/document/error")
    }
  
    def reinterpretErrorDocuments(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "ws/document/error")
    }
  
    def getDocumentExportNotSend(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "ws/document/unexport/list")
    }
  
    def getLimitPosition(): Call = {
      
      // The path lies under "ws/template", not "ws/document", like getDocIndexType.
      Call("GET", _prefix + { _defaultPrefix } + "ws/template/index/limitPosition/list")
    }
  
    def validateOneClicDocuments(): Call = {
      
      // "ws/document/list" is shared with deleteInvoices, which uses DELETE.
      Call("PUT", _prefix + { _defaultPrefix } + "ws/document/list")
    }
  
    def checkAccountingExport(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "ws/document/accountingExport/list")
    }
  
    def getDuplicatedDocuments(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "ws/document/duplicated/list")
    }
  
    def deleteInvoices(): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "ws/document/list")
    }
  
    def downloadErrorDocuments(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "ws/document/error")
    }
  
    def split(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "ws/document/split")
    }
  
    def rotateDocumentPage(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "ws/document/page/rotate")
    }
  
    def sendDocumentsGateway(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "ws/document/send/gateway")
    }
  
    def deleteErrorDocuments(): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "ws/document/error")
    }
  
    def sendDocumentsManual(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "ws/document/send/manual")
    }
  
    def reinterpretOneDocument(pId:String, forceInterpretation:Boolean, doOnlyDocumentAlreadyOnReinterpretation:Boolean): Call = {
      
      // The two Booleans become "true" or "false" in signature order. With prefix "/", ("d1",
      // true, false) gives PUT /ws/document/reinterpret/d1/true/false.
      Call("PUT", _prefix + { _defaultPrefix } + "ws/document/reinterpret/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("pId", pId)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Boolean]].unbind("forceInterpretation", forceInterpretation)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Boolean]].unbind("doOnlyDocumentAlreadyOnReinterpretation", doOnlyDocumentAlreadyOnReinterpretation)))
    }
  
    def getPngOfDocument(id:String, page:String): Call = {
      
      // page is a String, so it is encoded as given and never checked as a number here. ("d1",
      // "2") gives /ws/document/image/png/d1/2 after the prefix.
      Call("GET", _prefix + { _defaultPrefix } + "ws/document/image/png/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("page", page)))
    }
  
    def getDocIndexType(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/template/index/type/list")
    }
  
    def deleteInvoice(id:String): Call = {
      
      // A single id segment after "ws/document/", while deleteInvoices targets "ws/document/list"
      // with no id.
      Call("DELETE", _prefix + { _defaultPrefix } + "ws/document/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def searchTextInDocument(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "ws/document/search")
    }
  
    def getTextOfAreaFromDocument(id:String, page:String, area:String): Call = {
      
      // The id, page and area segments appear in that order. The area text is percent-encoded, so
      // any separators inside it stay within the one segment.
      Call("GET", _prefix + { _defaultPrefix } + "ws/document/text/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("page", page)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("area", area)))
    }
  
    def folderExportDocuments(): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "ws/document/export/folder")
    }
  
  }

}
