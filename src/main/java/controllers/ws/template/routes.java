/*
 * Holds one shared instance of each of three reverse-router classes for the template web-service
 * controllers, and JavaScript versions of the same three in the nested class. Every instance takes
 * its path prefix from RoutesPrefix.byNamePrefix(), which is read when this class is initialized.
 */
package controllers.ws.template;

import router.RoutesPrefix;

public class routes {
  
  public static final controllers.ws.template.ReverseWSTemplate WSTemplate = new controllers.ws.template.ReverseWSTemplate(RoutesPrefix.byNamePrefix());

  public static final controllers.ws.template.ReverseWSTranscod WSTranscod = new controllers.ws.template.ReverseWSTranscod(RoutesPrefix.byNamePrefix());

  public static final controllers.ws.template.ReverseWSThirdPartTemplate WSThirdPartTemplate = new controllers.ws.template.ReverseWSThirdPartTemplate(RoutesPrefix.byNamePrefix());

  public static class javascript {
    
    public static final controllers.ws.template.javascript.ReverseWSTemplate WSTemplate = new controllers.ws.template.javascript.ReverseWSTemplate(RoutesPrefix.byNamePrefix());
  
    public static final controllers.ws.template.javascript.ReverseWSTranscod WSTranscod = new controllers.ws.template.javascript.ReverseWSTranscod(RoutesPrefix.byNamePrefix());
  
    public static final controllers.ws.template.javascript.ReverseWSThirdPartTemplate WSThirdPartTemplate = new controllers.ws.template.javascript.ReverseWSThirdPartTemplate(RoutesPrefix.byNamePrefix());
  
  }

}
