/*
 * Builds every HostContext at startup from the hostcontext.contexts list. Each gets its named
 * database with a POJO codec registry and an administrator check, then is indexed by each
 * lower-cased domain. A request is matched by stripping the Host header with extractDomain, then
 * looking it up with getHostContext, which throws for unknown domains. The manager also holds a
 * JVM flag and prints a maintenance summary of queue size and session counts.
 */
package com.drarotro.easycapture.context;

import static org.bson.codecs.configuration.CodecRegistries.fromProviders;
import static org.bson.codecs.configuration.CodecRegistries.fromRegistries;

import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskExecutor;
import com.drarotro.easycapture.core.model.exceptions.OBContextException;
import com.drarotro.easycapture.core.services.user.IUserServiceFactory;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.typesafe.config.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bson.codecs.configuration.CodecRegistry;
import org.bson.codecs.pojo.Convention;
import org.bson.codecs.pojo.Conventions;
import org.bson.codecs.pojo.PojoCodecProvider;

/**
 * The host contexts read from `hostcontext.contexts` (name, domains, database), found by request domain.
 */
@Singleton
public class OBContextManager {

    private static final CodecRegistry CODEC_REGISTRY;

    static {
        // Starts from the driver's default conventions, so only the discriminator rule is added.
        List<Convention> conventions = new ArrayList<>(Conventions.DEFAULT_CONVENTIONS);
        // Polymorphic documents name their class, so any subclass can be read back without registration
        conventions.add(builder -> builder.discriminator(builder.getType().getName()));
        // Driver defaults come first, so built-in types keep their codecs and other classes fall
        // to the automatic POJO provider.
        CODEC_REGISTRY = fromRegistries(MongoClientSettings.getDefaultCodecRegistry(),
                fromProviders(PojoCodecProvider.builder().automatic(true).conventions(conventions).build()));
    }

    private final List<HostContext> contexts = new ArrayList<>();
    /**
     * A later context listing the same domain replaces an earlier one in this map.
     */
    private final Map<String, HostContext> contextsByDomain = new HashMap<>();
    private final HeavyTaskExecutor heavyTaskExecutor;
    /**
     * Volatile so a value set by one thread is seen by readers in others; it is false until set.
     */
    private volatile boolean jvm64;

    @Inject
    public OBContextManager(Config config, MongoClient mongoClient, HeavyTaskExecutor heavyTaskExecutor, IUserServiceFactory userServiceFactory) {
        this.heavyTaskExecutor = heavyTaskExecutor;
        for (Config contextConfig : config.getConfigList("hostcontext.contexts")) {
            HostContext context = new HostContext(contextConfig.getString("name"), contextConfig.getStringList("domains"),
                    mongoClient.getDatabase(contextConfig.getString("database")).withCodecRegistry(CODEC_REGISTRY));
            contexts.add(context);
            // Called once per context during construction, before that context's domains are
            // indexed.
            userServiceFactory.create(context).createAdministratorIfNoUser();
            context.getDomains().forEach(d -> contextsByDomain.put(d.toLowerCase(Locale.ROOT), context));
        }
    }

    /**
     * @return the host part of a Host header, without its port
     */
    public String extractDomain(String fullDomain) {
        // Drops a trailing colon and digits, then lower-cases. For example, 'Example.COM:9000'
        // gives 'example.com'.
        return fullDomain.replaceFirst(":\\d*$", "").toLowerCase(Locale.ROOT);
    }

    public HostContext getHostContext(String domain) throws OBContextException {
        // The domain must already be lower-cased, as extractDomain returns it, since keys were
        // lower-cased when stored.
        HostContext context = contextsByDomain.get(domain);
        if (context == null) {
            throw new OBContextException("No host context for domain: " + domain);
        }
        return context;
    }

    public List<HostContext> getAllContext() {
        return contexts;
    }

    /**
     * Only clears the context's cached configuration, and always returns true.
     */
    public boolean resetHostContext(HostContext context) {
        context.reload();
        return true;
    }

    public boolean isJvm64() {
        return jvm64;
    }

    public void setJvm64(boolean jvm64) {
        this.jvm64 = jvm64;
    }

    public String maintenancePrint() {
        StringBuilder out = new StringBuilder("JVM64: " + jvm64 + "\nQueued heavy tasks: " + heavyTaskExecutor.getQueueSize() + "\n");
        contexts.forEach(c -> out.append("Context ").append(c.getName()).append(' ').append(c.getDomains())
                .append(": ").append(c.getAuthenticationContext().getSessions().size()).append(" session(s)\n"));
        return out.toString();
    }
}
