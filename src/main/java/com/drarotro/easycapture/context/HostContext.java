/*
 * Holds one host context: its name, domains, Mongo database and the AuthenticationContext built
 * for it. The configuration is read from the hostConfiguration collection on first access and
 * cached until reload clears it; setHostConfiguration only replaces the cached copy. Progression
 * indicators live in two concurrent maps: per type, created on demand, and per specific ID,
 * registered by callers. getUidcomputer derives a stable identifier from the machine and the
 * context name.
 */
package com.drarotro.easycapture.context;

import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.common.utils.ProgressionIndicatorType;
import com.drarotro.easycapture.context.configuration.HostConfiguration;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One served domain group: its database, configuration, sessions and progression indicators.
 */
public class HostContext {

    private static final String CONFIGURATION_COLLECTION = "hostConfiguration";

    private final String name;
    private final List<String> domains;
    private final MongoDatabase database;
    private final AuthenticationContext authenticationContext;
    private final Map<ProgressionIndicatorType, ProgressionIndicator> typeIndicators = new ConcurrentHashMap<>();
    private final Map<String, ProgressionIndicator> specificIndicators = new ConcurrentHashMap<>();
    /**
     * Volatile so that a reload or set in one thread is seen by readers in others.
     */
    private volatile HostConfiguration hostConfiguration;

    public HostContext(String name, List<String> domains, MongoDatabase database) {
        this.name = name;
        this.domains = domains;
        this.database = database;
        this.authenticationContext = new AuthenticationContext(this);
    }

    public String getName() {
        return name;
    }

    public List<String> getDomains() {
        return domains;
    }

    public MongoDatabase getDatabase() {
        return database;
    }

    public GridFSBucket getBucket(String bucketName) {
        // Makes a new GridFS bucket handle over this context's database on each call.
        return GridFSBuckets.create(database, bucketName);
    }

    public AuthenticationContext getAuthenticationContext() {
        return authenticationContext;
    }

    public HostConfiguration getHostConfiguration() {
        if (hostConfiguration == null) {
            HostConfiguration stored = database.getCollection(CONFIGURATION_COLLECTION, HostConfiguration.class).find().first();
            // With no stored document, a new default configuration is cached but not written to
            // the database.
            hostConfiguration = stored != null ? stored : new HostConfiguration();
        }
        return hostConfiguration;
    }

    public void setHostConfiguration(HostConfiguration hostConfiguration) {
        // Only the cached copy changes; this does not write to the database.
        this.hostConfiguration = hostConfiguration;
    }

    /**
     * Drops what is cached from the database, so that it is read again on next use.
     */
    public void reload() {
        hostConfiguration = null;
    }

    public ProgressionIndicator getProgressionIndicatorFromType(ProgressionIndicatorType type) {
        // Type indicators are created on first request and named after the type, for example
        // 'Template'.
        return typeIndicators.computeIfAbsent(type, t -> new ProgressionIndicator(t.name()));
    }

    public ProgressionIndicator getProgressionIndicatorFromSpecificID(String id) {
        // Returns null for an ID never registered or already deleted.
        return specificIndicators.get(id);
    }

    public void registerProgressionIndicator(ProgressionIndicator indicator) {
        specificIndicators.put(indicator.getId(), indicator);
    }

    public void deleteProgressionIndicatorFromSpecificID(String id) {
        specificIndicators.remove(id);
    }

    /**
     * @return an identifier of this machine and context, the same on every call and restart
     */
    public String getUidcomputer() {
        String machine;
        try {
            Path machineId = Path.of("/etc/machine-id");
            // Prefers the Linux machine ID, then the host name; if reading either fails, the user
            // name is used instead.
            machine = Files.exists(machineId) ? Files.readString(machineId).trim() : InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            machine = System.getProperty("user.name");
        }
        // A name-based (MD5) UUID of 'machine/context', so the same inputs always give the same
        // string.
        return UUID.nameUUIDFromBytes((machine + "/" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
