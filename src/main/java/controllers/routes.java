/*
 * Holds one shared Reverse* instance per controller name, exposed as public static final fields
 * read through controllers.routes. Each instance is built with the prefix that
 * RoutesPrefix.byNamePrefix() returns when this class is initialised. The nested javascript class
 * repeats the same names, using the types of the controllers.javascript package.
 */
package controllers;

import router.RoutesPrefix;

public class routes {
    
    
    /**
     * Each field is created once, at class initialisation, and shared by all callers.
     * byNamePrefix() is called separately for each field, so every field holds the value the
     * method gave at that moment.
     */
    public static final controllers.ReverseAssets Assets = new controllers.ReverseAssets(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSInvoices WSInvoices = new controllers.ReverseWSInvoices(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSAccounts WSAccounts = new controllers.ReverseWSAccounts(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSAnalyticalBreakdown WSAnalyticalBreakdown = new controllers.ReverseWSAnalyticalBreakdown(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSTrash WSTrash = new controllers.ReverseWSTrash(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSocket WSocket = new controllers.ReverseWSocket(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSCapture WSCapture = new controllers.ReverseWSCapture(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSDMS WSDMS = new controllers.ReverseWSDMS(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSOBTypes WSOBTypes = new controllers.ReverseWSOBTypes(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSScript WSScript = new controllers.ReverseWSScript(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSApiKey WSApiKey = new controllers.ReverseWSApiKey(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSThirdParts WSThirdParts = new controllers.ReverseWSThirdParts(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSOutputConnectors WSOutputConnectors = new controllers.ReverseWSOutputConnectors(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSLogs WSLogs = new controllers.ReverseWSLogs(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSFTP WSFTP = new controllers.ReverseWSFTP(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSUsers WSUsers = new controllers.ReverseWSUsers(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSDocuments WSDocuments = new controllers.ReverseWSDocuments(RoutesPrefix.byNamePrefix());
    public static final controllers.ReverseWSConfiguration WSConfiguration = new controllers.ReverseWSConfiguration(RoutesPrefix.byNamePrefix());

    /**
     * Kept as a nested class with its own static fields, so these instances are created only when
     * the javascript class is first used, not when routes itself is initialised.
     */
    public static class javascript {
        
        
        /**
         * Same names and prefix source as the outer fields, but typed from controllers.javascript,
         * so routes.WSocket and routes.javascript.WSocket are distinct objects.
         */
        public static final controllers.javascript.ReverseAssets Assets = new controllers.javascript.ReverseAssets(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSInvoices WSInvoices = new controllers.javascript.ReverseWSInvoices(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSAccounts WSAccounts = new controllers.javascript.ReverseWSAccounts(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSAnalyticalBreakdown WSAnalyticalBreakdown = new controllers.javascript.ReverseWSAnalyticalBreakdown(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSTrash WSTrash = new controllers.javascript.ReverseWSTrash(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSocket WSocket = new controllers.javascript.ReverseWSocket(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSCapture WSCapture = new controllers.javascript.ReverseWSCapture(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSDMS WSDMS = new controllers.javascript.ReverseWSDMS(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSOBTypes WSOBTypes = new controllers.javascript.ReverseWSOBTypes(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSScript WSScript = new controllers.javascript.ReverseWSScript(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSApiKey WSApiKey = new controllers.javascript.ReverseWSApiKey(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSThirdParts WSThirdParts = new controllers.javascript.ReverseWSThirdParts(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSOutputConnectors WSOutputConnectors = new controllers.javascript.ReverseWSOutputConnectors(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSLogs WSLogs = new controllers.javascript.ReverseWSLogs(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSFTP WSFTP = new controllers.javascript.ReverseWSFTP(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSUsers WSUsers = new controllers.javascript.ReverseWSUsers(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSDocuments WSDocuments = new controllers.javascript.ReverseWSDocuments(RoutesPrefix.byNamePrefix());
        public static final controllers.javascript.ReverseWSConfiguration WSConfiguration = new controllers.javascript.ReverseWSConfiguration(RoutesPrefix.byNamePrefix());
    }

    
}
