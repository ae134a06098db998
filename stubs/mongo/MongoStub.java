// Stand-in for the MongoDB server: an in-memory mongo-java-server on 127.0.0.1 (port from -Dmongo.port, default 27017).
// All data is lost when it stops.
package mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public final class MongoStub {

    private MongoStub() {
    }

    public static void main(String[] args) throws InterruptedException {
        int port = Integer.getInteger("mongo.port", 27017);
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("MongoDB stand-in listening on mongodb://127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
