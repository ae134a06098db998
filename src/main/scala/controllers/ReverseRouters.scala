// Reverse routers constructed by the routes classes.

package controllers {

  class ReverseAssets(_prefix: => String)
  class ReverseWSInvoices(_prefix: => String)
  class ReverseWSAnalyticalBreakdown(_prefix: => String)
  class ReverseWSTrash(_prefix: => String)
  class ReverseWSocket(_prefix: => String)
  class ReverseWSDMS(_prefix: => String)
  class ReverseWSOBTypes(_prefix: => String)
  class ReverseWSScript(_prefix: => String)
  class ReverseWSApiKey(_prefix: => String)
  class ReverseWSThirdParts(_prefix: => String)
  class ReverseWSOutputConnectors(_prefix: => String)
  class ReverseWSFTP(_prefix: => String)
  class ReverseWSUsers(_prefix: => String)
  class ReverseWSConfiguration(_prefix: => String)
}

package controllers.javascript {

  class ReverseAssets(_prefix: => String)
  class ReverseWSInvoices(_prefix: => String)
  class ReverseWSAccounts(_prefix: => String)
  class ReverseWSAnalyticalBreakdown(_prefix: => String)
  class ReverseWSTrash(_prefix: => String)
  class ReverseWSocket(_prefix: => String)
  class ReverseWSCapture(_prefix: => String)
  class ReverseWSDMS(_prefix: => String)
  class ReverseWSOBTypes(_prefix: => String)
  class ReverseWSScript(_prefix: => String)
  class ReverseWSApiKey(_prefix: => String)
  class ReverseWSThirdParts(_prefix: => String)
  class ReverseWSOutputConnectors(_prefix: => String)
  class ReverseWSLogs(_prefix: => String)
  class ReverseWSFTP(_prefix: => String)
  class ReverseWSUsers(_prefix: => String)
  class ReverseWSDocuments(_prefix: => String)
  class ReverseWSConfiguration(_prefix: => String)
}

package controllers.ws.template {

  class ReverseWSTemplate(_prefix: => String)
  class ReverseWSTranscod(_prefix: => String)
  class ReverseWSThirdPartTemplate(_prefix: => String)
}

package controllers.ws.template.javascript {

  class ReverseWSTemplate(_prefix: => String)
  class ReverseWSTranscod(_prefix: => String)
  class ReverseWSThirdPartTemplate(_prefix: => String)
}
