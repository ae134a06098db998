/*
 * Builds play.api.mvc.Call values, each an HTTP method plus a URL, for the account, ledger,
 * bundle, template and accounting-entry web services. Each method joins the prefix, the separator
 * from _defaultPrefix and a fixed route path, then adds each argument as one encoded path segment.
 * The class keeps no state. The prefix is a by-name parameter, so it is evaluated each time it is
 * read, twice per built Call, and a changed prefix shows up in the next URL. A Call only names the
 * target; any request body and the sending are left to the caller.
 */
import play.api.mvc.Call

import models.request.OBObjectID

package controllers {

  // Reverse router building the calls of the account web services
  class ReverseWSAccounts(_prefix: => String) {

    // Slash to put between the prefix and the route path, unless the prefix already ends with one
    def _defaultPrefix: String = {
      // For example, prefix "/app" gives "/", so URLs start "/app/ws/...", while prefix "/" gives
      // an empty separator and "/ws/..." instead of "//ws/...". Reading _prefix here evaluates the
      // by-name argument again.
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Counts entries with no buyer in the path; getNbUnexportedEntriesFromBuyer adds one buyer
     * segment to this same path.
     */
    def getNbUnexportedEntries(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/accountEntries/count/unexported")
    }
  
    def deleteBundle(id:String): Call = {
      
      // The String PathBindable gives back the id as text, and dynamicString percent-encodes it as
      // a single path segment. With prefix "/api", an id of "a b" yields DELETE
      // /api/ws/account/bundle/a%20b, and a slash inside the id is encoded rather than opening a
      // further segment.
      Call("DELETE", _prefix + { _defaultPrefix } + "ws/account/bundle/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    /**
     * The OBObjectID becomes text through the implicit PathBindable[OBObjectID] found at compile
     * time; without one in scope this method does not compile. The bundle id segment comes before
     * the status segment.
     */
    def setExportBundleStatus(pBundleID:OBObjectID, pStatus:String): Call = {
      
      Call("PUT", _prefix + { _defaultPrefix } + "ws/account/bundle/export/status/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[OBObjectID]].unbind("pBundleID", pBundleID)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("pStatus", pStatus)))
    }
  
    def changeImportTemplateDefault(): Call = {
      
      // Same path as getDefaultImportTemplates; only the PUT method tells the two routes apart.
      Call("PUT", _prefix + { _defaultPrefix } + "ws/account/importTemplate/default")
    }
  
    def importImportTemplate(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "ws/account/importTemplate/import")
    }
  
    def getAllExportTemplates(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/exportTemplate/list")
    }
  
    def getAllLedgerFromBuyer(buyerId:String): Call = {
      
      // The buyer id is a String here, while getNbUnexportedEntriesFromBuyer takes an OBObjectID;
      // both end up as one encoded segment.
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/ledger/list/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("buyerId", buyerId)))
    }
  
    def exportBundle(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "ws/account/bundle/export")
    }
  
    def getEncodagesToExport(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/encodage/export")
    }
  
    def getAccountJSON(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/list")
    }
  
    def getExportTemplateByIdAndOutput(id:String, outputFile:Boolean): Call = {
      
      // The Boolean is unbound to "true" or "false", so ("t1", true) with prefix "/" gives GET
      // /ws/account/exportTemplate/t1/true. Without the flag segment the path is the one built by
      // getExportTemplateById.
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/exportTemplate/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Boolean]].unbind("outputFile", outputFile)))
    }
  
    def editLedger(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "ws/account/ledger")
    }
  
    def getDefaultImportTemplates(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/importTemplate/default")
    }
  
    def getCurrentBundle(): Call = {
      
      // POST to a getByJson path. The Call carries only method and URL, so whatever selects the
      // bundle has to travel in a request body that the caller supplies; getBundles works the same
      // way.
      Call("POST", _prefix + { _defaultPrefix } + "ws/account/bundle/getByJson")
    }
  
    def deleteAccount(id:String): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "ws/account/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def getImportTemplateByIdAndOutput(id:String, outputFile:Boolean): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/importTemplate/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Boolean]].unbind("outputFile", outputFile)))
    }
  
    /**
     * Segment order differs from parameter order: the URL is
     * buyerId/type/textToSearch/searchMode/pSortField/limit/page, so positional callers must
     * follow the signature, not the URL. The _pf_escape_type argument is bound under the key
     * "type", a Scala keyword. limit and page are plain Strings and are not checked as numbers
     * here.
     */
    def getAccountGET(buyerId:String, textToSearch:String, limit:String, searchMode:String, _pf_escape_type:String, page:String, pSortField:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/list/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("buyerId", buyerId)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("type", _pf_escape_type)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("textToSearch", textToSearch)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("searchMode", searchMode)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("pSortField", pSortField)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("limit", limit)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("page", page)))
    }
  
    def getAccount(pBuyerId:String, accountNumber:String, isPersonalAccount:Boolean): Call = {
      
      // With prefix "/", arguments ("b1", "401", true) give GET /ws/account/b1/401/true. The
      // Boolean always fills the last segment.
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("pBuyerId", pBuyerId)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("accountNumber", accountNumber)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[Boolean]].unbind("isPersonalAccount", isPersonalAccount)))
    }
  
    def editAccounts(): Call = {
      
      // Shares "ws/account/list" with getAccountJSON; the POST method selects this route instead
      // of the GET one.
      Call("POST", _prefix + { _defaultPrefix } + "ws/account/list")
    }
  
    def editFinancialPeriod(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "ws/account/financialPeriod")
    }
  
    def getAllImportTemplates(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/importTemplate/list")
    }
  
    def getAccountAdditionalInformationID(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/additionalInformationID/list")
    }
  
    def deleteAccounts(pBuyerId:String): Call = {
      
      // Starts like getAccountGET with "ws/account/list/", but has a single buyer segment and uses
      // DELETE.
      Call("DELETE", _prefix + { _defaultPrefix } + "ws/account/list/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("pBuyerId", pBuyerId)))
    }
  
    def analyzeFECFile(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "ws/account/analyzeFEC")
    }
  
    def getLabelFromFormat(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "ws/account/labelFromFormat")
    }
  
    def deleteAccountEntries(): Call = {
      
      Call("DELETE", _prefix + { _defaultPrefix } + "ws/account/accountEntries/list")
    }
  
    def getImportTemplateById(id:String): Call = {
      
      // One id segment only; getImportTemplateByIdAndOutput adds the Boolean output segment after
      // it.
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/importTemplate/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def generateAccountEntry(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "ws/account/accountEntries/generation")
    }
  
    def getExportTemplateById(id:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/exportTemplate/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def deleteExportTemplate(id:String): Call = {
      
      // Same path as getExportTemplateById; the DELETE method distinguishes the route.
      Call("DELETE", _prefix + { _defaultPrefix } + "ws/account/exportTemplate/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def getDefaultExportTemplate(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/exportTemplate/default")
    }
  
    def importAccount(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "ws/account/import")
    }
  
    def getExportTemplates(pType:String): Call = {
      
      // Adds a type segment to the path used by getAllExportTemplates; the argument is bound under
      // its own name pType.
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/exportTemplate/list/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("pType", pType)))
    }
  
    def editImportTemplates(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "ws/account/importTemplate")
    }
  
    def importExportTemplate(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "ws/account/exportTemplate/import")
    }
  
    def editExportTemplate(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "ws/account/exportTemplate")
    }
  
    def prepareImportAccount(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "ws/account/prepareImport")
    }
  
    def getNbUnexportedEntriesFromBuyer(buyerId:OBObjectID): Call = {
      
      // The OBObjectID is unbound by the implicit PathBindable in scope and then encoded like any
      // String segment.
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/accountEntries/count/unexported/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[OBObjectID]].unbind("buyerId", buyerId)))
    }
  
    def editAccountingConfiguration(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "ws/account/accountingConfiguration")
    }
  
    def deleteImportTemplate(id:String): Call = {
      
      // Same path as getImportTemplateById, told apart only by DELETE.
      Call("DELETE", _prefix + { _defaultPrefix } + "ws/account/importTemplate/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)))
    }
  
    def autoApplyAnalyticalBreakDown(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "ws/account/accountEntries/autoApplyAnalyticalBreakDown")
    }
  
    def getLabelVariables(ledgerTypeID:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/variables/label/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("ledgerTypeID", ledgerTypeID)))
    }
  
    def changeExportTemplateDefault(): Call = {
      
      // Shares its path with getDefaultExportTemplate; PUT picks this route.
      Call("PUT", _prefix + { _defaultPrefix } + "ws/account/exportTemplate/default")
    }
  
    def getBundles(): Call = {
      
      Call("POST", _prefix + { _defaultPrefix } + "ws/account/bundle/list/getByJson")
    }
  
    def getExportTemplateInformation(id:String, buyerID:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/exportTemplate/additionalInformation/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("id", id)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("buyerID", buyerID)))
    }
  
    def getColumnVariables(docTypeID:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/variables/column/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("docTypeID", docTypeID)))
    }
  
    def getVariablesToBind(): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/variables/export")
    }
  
    def setPersonalAccountToThirdPart(thirdPartID:OBObjectID, accountID:OBObjectID): Call = {
      
      // Two OBObjectID segments: the third-party id first, then the account id.
      Call("PUT", _prefix + { _defaultPrefix } + "ws/account/thirdpart/personalAccount/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[OBObjectID]].unbind("thirdPartID", thirdPartID)) + "/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[OBObjectID]].unbind("accountID", accountID)))
    }
  
    def getImportTemplates(_pf_escape_type:String): Call = {
      
      // As in getAccountGET, the escaped parameter name is unbound under the key "type".
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/importTemplate/list/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("type", _pf_escape_type)))
    }
  
    def getCollectivesAccounts(pBuyerId:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/collectiveAccount/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("pBuyerId", pBuyerId)))
    }
  
    def refreshCollectiveAccount(pBuyerID:String): Call = {
      
      // Same path as getCollectivesAccounts; GET reads the collective accounts, while this PUT
      // route targets the same buyer segment.
      Call("PUT", _prefix + { _defaultPrefix } + "ws/account/collectiveAccount/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("pBuyerID", pBuyerID)))
    }
  
    def getAllFinancialPeriodFromBuyer(buyerId:String): Call = {
      
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/financialPeriod/list/" + play.core.routing.dynamicString(implicitly[play.api.mvc.PathBindable[String]].unbind("buyerId", buyerId)))
    }
  
    def getAccountingConfiguration(): Call = {
      
      // Same path as editAccountingConfiguration, which uses POST.
      Call("GET", _prefix + { _defaultPrefix } + "ws/account/accountingConfiguration")
    }
  
  }

}
