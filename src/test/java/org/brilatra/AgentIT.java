/*
 * Runs the packaged longsnap.jar as a Java agent in a separate JVM and checks that it updates the
 * folder holding the jar. A pack is published under a temporary root that is served over HTTP. The
 * jar is copied into a server folder next to a server.properties file, and a child `java -version`
 * run loads the agent from there. Afterwards the pack's mod must be in that folder, together with
 * a Kozem_versions.txt.
 */
package org.brilatra;

import static org.brilatra.LongsnapTest.entry;
import static org.brilatra.LongsnapTest.publish;
import static org.brilatra.LongsnapTest.read;
import static org.brilatra.LongsnapTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentIT {
    @Test
    void agentUpdatesServerFolderBesideJar(@TempDir Path temp) throws Exception {
        Path pack = temp.resolve("root/minecraft");
        publish(pack, entry(pack, "  @  ", "Kozem_tombstones.txt", ""), entry(pack, "  @  ", "mods/pack.jar", "pack mod"));
        Path serverDir = temp.resolve("server");
        write(serverDir.resolve("server.properties"), "");
        // The jar is read from target/longsnap.jar relative to the working directory, so it must
        // already be built when this test runs.
        Path agent = Files.copy(Paths.get("target/longsnap.jar"), serverDir.resolve("longsnap.jar"));

        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        // The child JVM does not inherit the test's system properties, so the three longsnap
        // settings are passed on explicitly; they point the agent at the server started below.
        for (String setting : new String[] {"longsnap.protocol", "longsnap.domain", "longsnap.port"}) {
            command.add("-D" + setting + "=" + System.getProperty(setting));
        }
        command.add("-javaagent:" + agent);
        command.add("-version");
        HttpServer http = LongsnapTest.serve(temp.resolve("root"));
        try {
            // Output goes to agent.log so that an unread pipe can never fill up and stall the
            // child, and so that the log can be read afterwards.
            Process java = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(temp.resolve("agent.log").toFile()).start();
            assertTrue(java.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, java.exitValue());
        } finally {
            http.stop(0);
        }

        assertEquals("pack mod", read(serverDir.resolve("mods/pack.jar")));
        assertTrue(Files.isRegularFile(serverDir.resolve("Kozem_versions.txt")));
    }
}
