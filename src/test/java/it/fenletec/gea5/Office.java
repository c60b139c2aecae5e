package it.fenletec.gea5;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.hoststub.server.OfficeServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Test data: the office server stand-in on a copy of the sample data (stubs/office-data), the
 * device activated against it and signed in as the activation does.
 */
public final class Office {
    public final OfficeServer server;
    public final Path data;

    private Office(OfficeServer server, Path data) {
        this.server = server;
        this.data = data;
    }

    public static Office start() throws Exception {
        Path data = Files.createTempDirectory("office-data");
        try (Stream<Path> files = Files.list(Paths.get("stubs/office-data"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, data.resolve(f.getFileName()));
            }
        }
        OfficeServer server = new OfficeServer(data, 0);
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        Activated.seed(server.getBaseUrl());
        AppContext.Dispositivo = CommonsDAO.getDispositivo();
        if (!RestClient.authenticate(app, Activated.USER, Activated.PASSWORD)) {
            throw new IllegalStateException("sign-in refused");
        }
        return new Office(server, data);
    }

    public String stored(String collection) throws Exception {
        return Files.readString(data.resolve(collection + ".json"));
    }
}
