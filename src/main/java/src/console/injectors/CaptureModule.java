/*
 * Guice module for the capture application. configure walks a fixed list of factory interfaces and
 * builds an assisted-inject module for each one, then binds the JSON mapper eagerly. For each
 * factory, reflection finds the return type of a method named create. An interface return type is
 * paired with the class named like it minus its first character, and a concrete class is left for
 * the builder to construct. Two provider methods create one MongoDB client, which is closed when
 * the application stops, and one capture actor spawned on the classic actor system.
 */
package src.console.injectors;

import akka.actor.ActorSystem;
import akka.actor.typed.ActorRef;
import akka.actor.typed.javadsl.Adapter;

import com.drarotro.common.services.ftp.IFTPServiceFactory;
import com.drarotro.common.services.ftp.ISFTPServiceFactory;
import com.drarotro.easycapture.core.actors.CaptureActor;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskExecutor;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAOFactory;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAOFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDaoFactory;
import com.drarotro.easycapture.core.dao.connectors.OutputConnectorDAOFactory;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAOFactory;
import com.drarotro.easycapture.core.dao.general.AppInformationDAOFactory;
import com.drarotro.easycapture.core.dao.user.UserDAOFactory;
import com.drarotro.easycapture.core.facade.bean.IInvoiceWorkflowFacadeFactory;
import com.drarotro.easycapture.core.services.accounting.IAccountEntryServiceFactory;
import com.drarotro.easycapture.core.services.accounting.IAccountServiceFactory;
import com.drarotro.easycapture.core.services.accounting.IAnalyticalBreakDownServiceFactory;
import com.drarotro.easycapture.core.services.configuration.IHostConfigurationServiceFactory;
import com.drarotro.easycapture.core.services.corporate.IBuyerServiceFactory;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartServiceFactory;
import com.drarotro.easycapture.core.services.db.IDBServiceFactory;
import com.drarotro.easycapture.core.services.dms.IDMSServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentEditionServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentErrorServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentOutputServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentTypeServiceFactory;
import com.drarotro.easycapture.core.services.general.IAppInformationServiceFactory;
import com.drarotro.easycapture.core.services.input.dms.IDMSAbsorptionServiceFactory;
import com.drarotro.easycapture.core.services.input.manual.IDirectUploadAbsorptionServiceFactory;
import com.drarotro.easycapture.core.services.license.ILicenceServiceFactory;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.output.IManageOutputServiceFactory;
import com.drarotro.easycapture.core.services.scripting.IScriptServiceFactory;
import com.drarotro.easycapture.core.services.template.IAssociatedTemplateServiceFactory;
import com.drarotro.easycapture.core.services.template.transcod.ITranscodValueServiceFactory;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;
import com.drarotro.easycapture.core.services.user.IOBAPIKeyServiceFactory;
import com.drarotro.easycapture.core.services.user.IUserServiceFactory;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.workflow.interpretation.finder.ISmartSplitterFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.typesafe.config.Config;

import controllers.serializer.OBJsonMapper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.inject.Singleton;

import play.inject.ApplicationLifecycle;

/**
 * Binds every factory of the capture core, the MongoDB client and the capture actor.
 * A factory's create(...) gives an interface IFoo implemented by the class Foo of the same package, or a class bound as itself.
 */
public class CaptureModule extends AbstractModule {

    /**
     * Every entry goes through bindFactory. Adding a factory only needs its class appended,
     * provided its create method returns either a concrete class or an interface with a matching
     * implementation next to it.
     */
    private static final List<Class<?>> FACTORIES = List.of(IFTPServiceFactory.class, ISFTPServiceFactory.class,
            AccountEntryDAOFactory.class, DMSConfigDAOFactory.class, DocumentBeanDaoFactory.class, DocumentFileDaoFactory.class,
            DocumentImageDaoFactory.class, OutputConnectorDAOFactory.class, BuyerDAOFactory.class, AppInformationDAOFactory.class,
            UserDAOFactory.class, IInvoiceWorkflowFacadeFactory.class, IAccountEntryServiceFactory.class, IAccountServiceFactory.class,
            IAnalyticalBreakDownServiceFactory.class, IHostConfigurationServiceFactory.class, IBuyerServiceFactory.class,
            IThirdPartServiceFactory.class, IDBServiceFactory.class, IDMSServiceFactory.class, IDocumentBeanServiceFactory.class,
            IDocumentEditionServiceFactory.class, IDocumentErrorServiceFactory.class, IDocumentOutputServiceFactory.class,
            IDocumentServiceFactory.class, IDocumentTypeServiceFactory.class, IAppInformationServiceFactory.class,
            IDMSAbsorptionServiceFactory.class, IDirectUploadAbsorptionServiceFactory.class, ILicenceServiceFactory.class,
            ILogServiceFactory.class, IManageOutputServiceFactory.class, IScriptServiceFactory.class,
            IAssociatedTemplateServiceFactory.class, ITranscodValueServiceFactory.class, IMessagesI18nFactory.class,
            IOBAPIKeyServiceFactory.class, IUserServiceFactory.class, ITemplateLoaderFactory.class, ISmartSplitterFactory.class);

    @Override
    protected void configure() {
        FACTORIES.forEach(this::bindFactory);
        // Built while the injector is being created rather than on first injection, so a failure
        // in its construction stops startup.
        bind(OBJsonMapper.class).asEagerSingleton();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void bindFactory(Class<?> factory) {
        // getMethods also lists inherited public methods, in no set order, so the first create
        // method found decides the type. A factory with no create method makes orElseThrow throw
        // NoSuchElementException during configure, and the application does not start.
        Class type = Arrays.stream(factory.getMethods()).filter(m -> "create".equals(m.getName())).findFirst().orElseThrow().getReturnType();
        FactoryModuleBuilder builder = new FactoryModuleBuilder();
        // A concrete return type needs no implement call, because assisted inject builds that
        // class itself.
        if (type.isInterface()) {
            // Example: a return type a.b.IUserService maps to a.b.UserService. The first character
            // is dropped whatever it is, so the interface name must carry a one-character prefix.
            String implementation = type.getPackageName() + "." + type.getSimpleName().substring(1);
            try {
                // initialize=false loads the class without running its static initialisers. The
                // factory's class loader is used to look the implementation up.
                builder.implement(type, Class.forName(implementation, false, factory.getClassLoader()));
            } catch (ClassNotFoundException e) {
                // Ends module configuration, and so application start, with the class name that
                // was tried.
                throw new IllegalStateException("Missing implementation " + implementation, e);
            }
        }
        // The built module implements the factory interface: parameters of create marked as
        // assisted come from the call, and the rest are injected.
        install(builder.build(factory));
    }

    @Provides
    @Singleton
    MongoClient mongoClient(Config config, ApplicationLifecycle lifecycle) {
        // Read from the mongodb.uri setting; if the key is absent, Config throws when the client
        // is first requested.
        MongoClient client = MongoClients.create(config.getString("mongodb.uri"));
        // The stop hook returns a future that runs close on another thread; as a singleton, the
        // client is created once and closed once.
        lifecycle.addStopHook(() -> CompletableFuture.runAsync(client::close));
        return client;
    }

    @Provides
    @Singleton
    ActorRef<OBCommand> captureActor(ActorSystem system, Injector injector, HeavyTaskExecutor heavyTaskExecutor) {
        // Spawns the typed CaptureActor under the classic ActorSystem with the fixed name capture.
        // @Singleton keeps this from running twice, and a second spawn with the same name would be
        // rejected by Akka.
        return Adapter.spawn(system, CaptureActor.create(injector, heavyTaskExecutor), "capture");
    }
}
