/*
 * Registers a Play module that binds OBGlobal to itself eagerly, so the injector creates one
 * instance when the application starts instead of on first injection.
 */
package src.console.injectors;

import com.drarotro.easycapture.OBGlobal;

import play.api.Configuration;
import play.api.Environment;
import play.api.inject.Binding;
import play.api.inject.Module;

import scala.collection.Seq;

public class OnStartApplicationInjector extends Module {

    @Override
    public Seq<Binding<?>> bindings(final Environment environment, final Configuration configuration) {
        return seq(
                bind(OBGlobal.class).toSelf().eagerly()
        );
    }
}
