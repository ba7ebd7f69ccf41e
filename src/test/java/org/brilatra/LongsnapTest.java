/*
 * Unit tests that call Main.main in-process against temporary folders and then check the resulting
 * files. One loopback HTTP server serves the shared serverRoot for the whole class. Download tests
 * publish a pack under serverRoot/minecraft with publish and entry, while staged tests pass a
 * local --source-dir instead. A pack is a Kozem_versions.txt whose lines are an MD5 hex digest, a
 * separator and a relative path, plus the listed files themselves. AgentIT also uses the static
 * helpers.
 */
package org.brilatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.util.Arrays;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LongsnapTest {
    @TempDir
    static Path serverRoot;
    /**
     * Shared by all tests; startServer and stopServer bracket the whole class so that the port is
     * bound only once.
     */
    private static HttpServer server;

    @BeforeAll
    static void startServer() throws IOException {
        server = serve(serverRoot);
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void stagedUpdateCopiesPackIntoPrismInstance(@TempDir Path temp) throws Exception {
        Path source = temp.resolve("source");
        // The tombstones name config/old, so the assertions below expect that whole folder to be
        // gone from the target.
        write(source.resolve("Kozem_tombstones.txt"), "# retired\nconfig/old\n");
        write(source.resolve("mods/new.jar"), "new mod");
        write(source.resolve("config/sub/a.cfg"), "a=1");
        write(source.resolve("startserver.sh"), "#!/bin/sh\n");
        // A folder with mmc-pack.json next to .minecraft is treated as a Prism instance by this
        // test's name. In it, the assertions expect startserver.sh not to be copied and stray.jar,
        // which is absent from the source, to be removed.
        write(temp.resolve("instance/mmc-pack.json"), "{}");
        Path dir = temp.resolve("instance/.minecraft");
        write(dir.resolve("mods/stray.jar"), "stray");
        write(dir.resolve("config/old/x.cfg"), "x");

        Main.main(new String[] {"--source-dir", source.toString(), "--minecraft-dir", dir.toString()});

        assertEquals("new mod", read(dir.resolve("mods/new.jar")));
        assertEquals("a=1", read(dir.resolve("config/sub/a.cfg")));
        assertFalse(Files.exists(dir.resolve("startserver.sh")));
        assertFalse(Files.exists(dir.resolve("mods/stray.jar")));
        assertFalse(Files.exists(dir.resolve("config/old")));
        // The expected order follows the paths by char value: 'K' (75) sorts before 'c' (99) and
        // 'm' (109). startserver.sh has no line because it was not copied.
        assertEquals(Arrays.asList(md5("# retired\nconfig/old\n") + "  @  Kozem_tombstones.txt",
                md5("a=1") + "  @  config/sub/a.cfg", md5("new mod") + "  @  mods/new.jar"),
                Files.readAllLines(dir.resolve("Kozem_versions.txt")));
    }

    @Test
    void downloadUpdateFetchesListedFiles(@TempDir Path dir) throws Exception {
        Path pack = serverRoot.resolve("minecraft");
        // config/server.cfg uses a different separator and is still expected on disk. "my mod.jar"
        // checks that a space in a path survives the HTTP request.
        publish(pack, entry(pack, "  @  ", "Kozem_tombstones.txt", ""),
                entry(pack, "  @  ", "mods/my mod.jar", "spaced"),
                entry(pack, "  @nonprism@  ", "config/server.cfg", "server only"),
                entry(pack, "  @  ", "config/kept.cfg", "fresh"),
                entry(pack, "  @  ", "startserver.sh", "#!/bin/sh\n"));
        // A local edit to a listed file is overwritten by the pack copy, as the "fresh" assertion
        // checks.
        write(dir.resolve("config/kept.cfg"), "edited");
        write(dir.resolve("mods/stray.jar"), "stray");

        Main.main(new String[] {"--minecraft-dir", dir.toString()});

        assertEquals("spaced", read(dir.resolve("mods/my mod.jar")));
        assertEquals("server only", read(dir.resolve("config/server.cfg")));
        assertEquals("fresh", read(dir.resolve("config/kept.cfg")));
        // Files.getPosixFilePermissions throws on file systems without POSIX attributes, so this
        // check only passes on such a file system.
        assertTrue(Files.getPosixFilePermissions(dir.resolve("startserver.sh"))
                .contains(PosixFilePermission.OWNER_EXECUTE));
        assertFalse(Files.exists(dir.resolve("mods/stray.jar")));
        // There is one line per published entry, five in all, and that count includes the
        // tombstone file itself.
        assertEquals(5, Files.readAllLines(dir.resolve("Kozem_versions.txt")).size());
    }

    @Test
    void forgeRepairSetsPrismForgeVersion(@TempDir Path instance) throws Exception {
        Path dir = instance.resolve(".minecraft");
        String packJson = "{\n  \"components\": [\n"
                + "    {\"cachedVersion\": \"1.20.1\", \"uid\": \"net.minecraft\", \"version\": \"1.20.1\"},\n"
                + "    {\"cachedRequires\": [{\"equals\": \"1.20.1\", \"uid\": \"net.minecraft\"}],\n"
                + "     \"cachedVersion\": \"47.1.0\", \"uid\": \"net.minecraftforge\", \"version\": \"47.1.0\"}\n"
                + "  ],\n  \"formatVersion\": 1\n}\n";
        write(instance.resolve("mmc-pack.json"), packJson);
        write(dir.resolve("Kozem_prism_forge_version.txt"), "47.3.0\n");
        // The same arguments run twice. The first run, with a valid version, rewrites both 47.1.0
        // occurrences; the second, with 48.x, must leave the JSON exactly as the first run left
        // it.
        String[] args = {"--update-prism-forge-after-save", dir.toString(), "0"};

        Main.main(args);
        assertEquals(packJson.replace("47.1.0", "47.3.0"), read(instance.resolve("mmc-pack.json")));

        write(dir.resolve("Kozem_prism_forge_version.txt"), "48.x\n");
        Main.main(args);
        assertEquals(packJson.replace("47.1.0", "47.3.0"), read(instance.resolve("mmc-pack.json")));
    }

    @Test
    void donotupdateCopiesNothing(@TempDir Path temp) throws Exception {
        Path source = temp.resolve("source");
        write(source.resolve("mods/new.jar"), "new mod");
        Path dir = temp.resolve("minecraft");
        // A donotupdate marker in the target folder means neither the new mod nor a versions file
        // may appear.
        write(dir.resolve("donotupdate"), "");

        Main.main(new String[] {"--source-dir", source.toString(), "--minecraft-dir", dir.toString()});

        assertFalse(Files.exists(dir.resolve("mods/new.jar")));
        assertFalse(Files.exists(dir.resolve("Kozem_versions.txt")));
    }

    @Test
    void invalidUpdatesAreSkippedOrRejected(@TempDir Path temp) throws Exception {
        Path dir = temp.resolve("minecraft");
        Path versions = dir.resolve("Kozem_versions.txt");
        write(versions, "old list\n");
        write(temp.resolve("outside.txt"), "outside");
        Path source = temp.resolve("source");
        write(source.resolve("mods/new.jar"), "new mod");
        String[] staged = {"--source-dir", source.toString(), "--minecraft-dir", dir.toString()};

        // The source has no tombstone file yet, so the run must leave the old versions list
        // untouched.
        Main.main(staged);
        assertEquals("old list\n", read(versions));

        // A tombstone that points above the target folder leaves the versions list unchanged and
        // outside.txt still in place.
        write(source.resolve("Kozem_tombstones.txt"), "../outside.txt\n");
        Main.main(staged);
        assertEquals("old list\n", read(versions));
        assertTrue(Files.exists(temp.resolve("outside.txt")));

        Path pack = serverRoot.resolve("minecraft");
        // The digest is for content that never exists on the server. The path climbs out of the
        // target folder, so outside.txt must keep its content.
        publish(pack, entry(pack, "  @  ", "Kozem_tombstones.txt", ""), md5("escaped") + "  @  ../outside.txt");
        Main.main(new String[] {"--minecraft-dir", dir.toString()});
        assertEquals("old list\n", read(versions));
        assertEquals("outside", read(temp.resolve("outside.txt")));

        // A missing target folder is expected to fail with IOException, and --source-dir given
        // after --minecraft-dir with IllegalArgumentException.
        assertThrows(IOException.class, () -> Main.main(new String[] {"--minecraft-dir", temp.resolve("none").toString()}));
        assertThrows(IllegalArgumentException.class,
                () -> Main.main(new String[] {"--minecraft-dir", dir.toString(), "--source-dir", source.toString()}));
    }

    /* Serves the files under root on the loopback port that the longsnap.port setting names. */
    static HttpServer serve(Path root) throws IOException {
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("longsnap.port")), 0);
        http.createContext("/", exchange -> {
            // The request path, minus its leading slash, is resolved under root, so
            // /minecraft/mods/a.jar maps to root/minecraft/mods/a.jar. URI.getPath returns the
            // decoded form, so %20 arrives as a space.
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            // A missing file gets 404 with length -1, which means no body; a found file gets 200
            // and its exact byte length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        http.start();
        return http;
    }

    /* Writes one pack file and returns its Kozem_versions.txt line. */
    static String entry(Path pack, String separator, String path, String content) throws Exception {
        write(pack.resolve(path), content);
        // The returned line has the same form as those published in Kozem_versions.txt: the digest
        // of the written content, then the separator, then the path.
        return md5(content) + separator + path;
    }

    static void publish(Path pack, String... lines) throws IOException {
        // Files.write truncates by default, so each call replaces the previous list in the shared
        // serverRoot. Pack files written by earlier tests stay on disk.
        Files.write(pack.resolve("Kozem_versions.txt"), Arrays.asList(lines));
    }

    static void write(Path file, String content) throws IOException {
        // Creates any missing parent folders, so callers can write nested paths in one call.
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static String md5(String content) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
        // Signum 1 keeps the digest positive, and %032x pads with leading zeros. Without the
        // padding, a digest whose first byte is 0x0f would print as 31 hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
