/*
 * Brings a Minecraft directory in line with a manifest of MD5 hashes and relative paths, fetched
 * over HTTP or built by hashing a local staged directory. The manifest is filtered for the target,
 * checked for escaping paths and written to a hidden temporary manifest. It is then compared with
 * the last applied manifest and with the hashes of the files on disk. Changed or missing files are
 * fetched into temporary siblings and moved into place, then unlisted and tombstoned files are
 * deleted. Only after all of that does the temporary manifest replace the applied one. For Prism
 * instances a separate JVM is also started that waits for Prism to save mmc-pack.json and then
 * rewrites its Forge component version.
 */
package org.brilatra;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.instrument.Instrumentation;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class Longsnap {
    /**
     * Holds the last applied manifest in "hash  @  path" lines, and is compared against on the
     * next run to find unchanged files.
     */
    private static final String VERSION_FILE_NAME = "Kozem_versions.txt";
    /**
     * Takes the same name with a leading dot, and only replaces the real manifest after every step
     * succeeds.
     */
    private static final String TEMP_VERSION_FILE_NAME = "."+VERSION_FILE_NAME;
    private static final String PRISM_FORGE_VERSION_FILE_NAME = "Kozem_prism_forge_version.txt";
    private static final String TOMBSTONE_FILE_NAME = "Kozem_tombstones.txt";

    /**
     * Relative manifest key of the server launcher, which is stripped for Prism instances and made
     * executable elsewhere.
     */
    private static final Path SERVER_LAUNCHER_PATH = Paths.get("startserver.sh");
    /**
     * These settings are read once at class initialisation from system properties; a PORT of -1
     * makes the URL constructor use the protocol's default port.
     */
    private static final String PROTOCOL = System.getProperty("longsnap.protocol", "https");
    private static final String DOMAIN = System.getProperty("longsnap.domain", "downloads.example");
    private static final int PORT = Integer.getInteger("longsnap.port", -1);
    private static final int CONNECTION_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 60000;

    /**
     * Compared against bare file names found directly in mods and scripts, so these names survive
     * the unlisted-file sweep.
     */
    static List<String> ignoreDeleteFiles = Arrays.asList(
        "# LibLoader.jar",
        "InvTweaksTree.txt"
    );

    /**
     * Runs the whole update when the jar is loaded with -javaagent, using the detected Minecraft
     * directory and the HTTP source.
     */
    public static void premain(String agentArgs, Instrumentation inst) throws Exception {
        longsnap();
    }

    public static void longsnap() throws Exception {
        longsnap(null, null);
    }

    static void longsnap(File localSourceDirectory) throws Exception {
        longsnap(localSourceDirectory, null);
    }

    /**
     * A null target means the directory is derived from the jar's location, and a null local
     * source means files come over HTTP from PROTOCOL, DOMAIN and PORT. A donotupdate marker
     * returns before the local source is even checked.
     */
    static void longsnap(File localSourceDirectory, File explicitMinecraftDirectory) throws Exception {
        File minecraftDir = explicitMinecraftDirectory == null ? getMinecraftDirectory()
                : explicitMinecraftDirectory.getCanonicalFile();
        if (!minecraftDir.isDirectory()) {
            throw new IOException("Longsnap Minecraft target is not a directory: " + minecraftDir);
        }
        if (shouldSkipUpdate(minecraftDir)) return;

        File localSource = localSourceDirectory == null ? null : localSourceDirectory.getCanonicalFile();
        if (localSource != null && !localSource.isDirectory()) {
            throw new IOException("Longsnap local source is not a directory: " + localSource);
        }

        File tempVersionFile = new File(minecraftDir, TEMP_VERSION_FILE_NAME);
        File versionFile = new File(minecraftDir, VERSION_FILE_NAME);

        // An empty applied manifest makes every listed file count as new, so a first run downloads
        // everything in the remote manifest.
        if (!versionFile.exists()) {
            try {
                versionFile.createNewFile();
                FileWriter writer = new FileWriter(versionFile);
                writer.write("");
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        URL versionFileURL = localSource == null ? new URL(PROTOCOL, DOMAIN, PORT, "/minecraft/" + VERSION_FILE_NAME)
                : null;

        try {
            Map<Path, String> serverVersionMap;
            if (localSource == null) {
                downloadFile(versionFileURL, tempVersionFile);
                List<String> serverVersionInfo = Files.readAllLines(Paths.get(tempVersionFile.toURI()),
                        StandardCharsets.UTF_8);
                // Lines using the "  @nonprism@  " separator are kept only when the target is not
                // a Prism instance.
                serverVersionMap = versionInfoToMap(serverVersionInfo, !isPrismInstance(minecraftDir));
            } else {
                System.out.println("Using staged Longsnap source: " + localSource);
                serverVersionMap = localVersionMap(localSource);
            }
            // Filtering and path validation happen before the temporary manifest is written, so an
            // escaping path aborts the run before any file is touched.
            serverVersionMap = versionMapForTarget(serverVersionMap, minecraftDir);
            checkManagedPaths(serverVersionMap, minecraftDir);
            Files.write(tempVersionFile.toPath(), versionMapToInfo(serverVersionMap), StandardCharsets.UTF_8);
            Map<Path, String> filesToDownload = new HashMap<>(serverVersionMap);

            List<String> localVersionInfo = Files.readAllLines(Paths.get(versionFile.toURI()),
                    StandardCharsets.UTF_8);
            // The applied manifest is always written with the plain separator by versionMapToInfo,
            // so the non-Prism variant is not needed here.
            Map<Path, String> localVersionMap = versionInfoToMap(localVersionInfo);
            Map<Path, String> filesToDelete = new HashMap<>(localVersionMap);

            // Removes only exact matches: if the applied manifest has mods/a.jar=abc and the
            // server also says abc, it is dropped; if the server says def, it stays queued.
            for (Map.Entry<Path, String> entry : localVersionMap.entrySet()) {
                filesToDownload.remove(entry.getKey(), entry.getValue());
            }

            // What remains are paths listed last time but absent now, which are the files the
            // server stopped managing.
            for (Map.Entry<Path, String> entry : serverVersionMap.entrySet()) {
                filesToDelete.remove(entry.getKey());
            }

            // Re-checks the disk itself, so a deleted file or a locally edited one (hash mismatch)
            // is queued again even if the applied manifest says it is current. The "none" and
            // "stale" values are only markers; the loop below uses the keys alone.
            for (Path filePath : serverVersionMap.keySet()) {
                File localFile = new File(minecraftDir, filePath.toString());
                if (!localFile.exists()) {
                    filesToDownload.put(filePath, "none");
                } else if (!serverVersionMap.get(filePath).equals(md5(localFile.toPath()))) {
                    System.out.println("Repairing managed file with stale contents: " + filePath);
                    filesToDownload.put(filePath, "stale");
                }
            }

            // HashMap order is unspecified, so files are fetched in no fixed order.
            for (Map.Entry<Path, String> entry : filesToDownload.entrySet()) {
                Path filePath = entry.getKey();
                File downloadFile = new File(minecraftDir, filePath.toString());

                if (localSource == null) {
                    URL downloadUrl = new URL(PROTOCOL, DOMAIN, PORT, "/minecraft/" + filePath);
                    downloadFile(downloadUrl, downloadFile);
                } else {
                    copyLocalFile(localSource, filePath, downloadFile);
                }
            }
            // Permissions are applied after the launcher may have been replaced, because a freshly
            // moved-in file does not keep the old file's mode.
            applyManagedPermissions(serverVersionMap, minecraftDir);
            schedulePrismForgeVersionUpdate(minecraftDir);
            // Throws if the tombstone manifest is missing, which aborts the run before the
            // unlisted-file sweep and before the applied manifest is promoted.
            applyTombstones(minecraftDir);

            // Only regular files directly inside these two folders are swept; subdirectories and
            // their contents are left alone.
            List<String> directoriesToCheck = Arrays.asList("mods", "scripts");
            for (String directoryName : directoriesToCheck) {
                File directory = new File(minecraftDir, directoryName);
                if (directory.exists() && directory.isDirectory()) {
                    File[] filesInDirectory = directory.listFiles();
                    if (filesInDirectory != null) {
                        for (File file : filesInDirectory) {
                            if (file.isFile()) {
                                Path relativePath = Paths.get(directoryName + "/" + file.getName());
                                if (!ignoreDeleteFiles.contains(file.getName()) && 
                                    !serverVersionMap.containsKey(relativePath)) {
                                    filesToDelete.put(relativePath, "none");
                                }
                            }
                        }
                    }
                }
            }

            for (Map.Entry<Path, String> entry : filesToDelete.entrySet()) {
                // Keys come from the applied manifest or the sweep, and each is resolved and
                // normalised under the Minecraft directory; missing files are skipped silently.
                Path localFile = minecraftDir.toPath().resolve(entry.getKey()).normalize();
                if (Files.deleteIfExists(localFile)) {
                    System.out.println("Deleting file: " + localFile);
                }
            }

            // Promoting the manifest last marks the update as applied; a failure earlier leaves
            // the previous manifest in place for the next comparison.
            Files.move(Paths.get(tempVersionFile.toURI()), Paths.get(versionFile.toURI()),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.out.println(
                    "Failed to update from " + (localSource == null ? versionFileURL : localSource) + ". Skipping update");
            e.printStackTrace();
        }
    }

    /**
     * Walks the staged tree recursively, so source/mods/x.jar becomes key mods/x.jar hashed with
     * md5. Manifest files at the source root are skipped so they are never treated as managed
     * content.
     */
    static Map<Path, String> localVersionMap(File sourceDirectory) throws IOException {
        final Path root = sourceDirectory.getCanonicalFile().toPath();
        if (!Files.isDirectory(root)) {
            throw new IOException("Longsnap local source is not a directory: " + root);
        }

        Map<Path, String> versions = new HashMap<>();
        try (Stream<Path> paths = Files.walk(root)) {
            Iterator<Path> iterator = paths.filter(Files::isRegularFile).iterator();
            while (iterator.hasNext()) {
                Path file = iterator.next();
                Path relative = root.relativize(file);
                if (relative.equals(Paths.get(VERSION_FILE_NAME)) || relative.equals(Paths.get(TEMP_VERSION_FILE_NAME))) {
                    continue;
                }
                versions.put(relative, md5(file));
            }
        }
        return versions;
    }

    /**
     * A Prism instance is recognised by an mmc-pack.json file in the parent of the Minecraft
     * directory, for example instance/mmc-pack.json beside instance/.minecraft.
     */
    static boolean isPrismInstance(File minecraftDir) {
        File instanceDirectory = minecraftDir.getParentFile();
        return instanceDirectory != null && new File(instanceDirectory, "mmc-pack.json").isFile();
    }

    /**
     * Works on a copy, so the caller's map is unchanged; only the launcher entry is ever removed.
     */
    static Map<Path, String> versionMapForTarget(Map<Path, String> sourceVersions, File minecraftDir) {
        Map<Path, String> targetVersions = new HashMap<>(sourceVersions);
        if (isPrismInstance(minecraftDir) && targetVersions.remove(SERVER_LAUNCHER_PATH) != null) {
            System.out.println("Skipping server launcher for Prism instance: " + minecraftDir);
        }
        return targetVersions;
    }

    /**
     * Each key is resolved under the canonical root and normalised. "mods/../x" becomes root/x and
     * passes, while "../x" lands outside and an empty key equals the root; both throw.
     */
    private static void checkManagedPaths(Map<Path, String> versions, File minecraftDir) throws IOException {
        final Path root = minecraftDir.getCanonicalFile().toPath();
        for (Path relative : versions.keySet()) {
            final Path target = root.resolve(relative).normalize();
            if (relative.isAbsolute() || target.equals(root) || !target.startsWith(root)) {
                throw new IOException("Invalid Longsnap managed path: " + relative);
            }
        }
    }

    /**
     * Does nothing unless the launcher is managed, and a missing launcher file is skipped.
     * setExecutable(true, false) grants execute to all users, and failure counts only if the file
     * is still not executable.
     */
    private static void applyManagedPermissions(Map<Path, String> versions, File minecraftDir) throws IOException {
        if (!versions.containsKey(SERVER_LAUNCHER_PATH)) {
            return;
        }

        File launcher = new File(minecraftDir, SERVER_LAUNCHER_PATH.toString());
        if (launcher.isFile() && !launcher.setExecutable(true, false) && !launcher.canExecute()) {
            throw new IOException("Could not make the managed server launcher executable: " + launcher);
        }
    }

    /**
     * Sorting by path gives a stable file for identical maps, and the "  @  " separator matches
     * what versionInfoToMap splits on.
     */
    private static List<String> versionMapToInfo(Map<Path, String> versions) {
        List<Path> paths = new ArrayList<>(versions.keySet());
        Collections.sort(paths);

        List<String> lines = new ArrayList<>();
        for (Path path : paths) {
            lines.add(versions.get(path) + "  @  " + path);
        }
        return lines;
    }

    /**
     * The source is confined to the canonical staging root after normalisation and must be a
     * regular file. The copy goes to a temporary sibling first, so the destination is either the
     * old file or the complete new one.
     */
    static void copyLocalFile(File sourceDirectory, Path relativePath, File destination) throws IOException {
        final Path root = sourceDirectory.getCanonicalFile().toPath();
        final Path source = root.resolve(relativePath).normalize();
        if (!source.startsWith(root) || !Files.isRegularFile(source)) {
            throw new IOException("Invalid Longsnap local source path: " + relativePath);
        }

        final Path target = destination.toPath();
        final Path parent = target.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        Path temporary = createTemporarySibling(target);
        try {
            Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING);
            replaceAtomically(temporary, target);
        } finally {
            // After a successful move the temporary file no longer exists, so this only removes a
            // leftover when the copy or move threw.
            Files.deleteIfExists(temporary);
        }
        System.out.println("Copying staged file FROM: " + source + " TO: " + target);
    }

    /*
     * Keep the temporary file in the destination's directory so the move onto
     * the destination can be an atomic replacement.
     */
    private static Path createTemporarySibling(Path target) throws IOException {
        Path parent = target.toAbsolutePath().getParent();
        if (parent == null) {
            throw new IOException("Longsnap target has no parent directory: " + target);
        }

        Files.createDirectories(parent);
        // For target mods/a.jar this creates mods/.a.jar.<random>.longsnap-download, hidden on
        // Unix-like systems.
        return Files.createTempFile(parent, "." + target.getFileName() + ".", ".longsnap-download");
    }

    /**
     * Falls back to a plain replacing move when the file system rejects atomic moves, which may
     * then not be atomic.
     */
    private static void replaceAtomically(Path temporary, Path target) throws IOException {
        try {
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Streams the file in 8 KB chunks, so large files are never loaded whole, and returns 32
     * lowercase hex characters.
     */
    private static String md5(Path file) throws IOException {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("MD5 is unavailable", exception);
        }

        try (InputStream input = Files.newInputStream(file)) {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }

        StringBuilder result = new StringBuilder(32);
        for (byte value : digest.digest()) {
            // Masking turns the signed byte into 0 to 255, so byte -1 prints as "ff" rather than
            // the sign-extended "ffffffff".
            result.append(String.format("%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * The tombstone manifest is mandatory, and blank and # lines are skipped. Each entry is
     * normalised before checks, so "a/./b" and "a/b" count as duplicates and throw. The result is
     * sorted so deletions run in path order.
     */
    static List<Path> tombstones(File minecraftDirectory) throws IOException {
        final File tombstoneFile = new File(minecraftDirectory, TOMBSTONE_FILE_NAME);
        if (!tombstoneFile.isFile()) {
            throw new IOException("Longsnap tombstone manifest is missing: " + tombstoneFile);
        }

        final List<Path> tombstones = new ArrayList<>();
        final Set<Path> unique = new HashSet<>();
        try (BufferedReader reader = Files.newBufferedReader(tombstoneFile.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                final String value = line.trim();
                if (value.isEmpty() || value.startsWith("#")) {
                    continue;
                }

                final Path relative = Paths.get(value).normalize();
                // Normalisation exposes climbs: "mods/../../x" becomes "../x" and is rejected
                // here.
                if (relative.isAbsolute() || relative.getNameCount() == 0 || relative.startsWith(Paths.get(".."))) {
                    throw new IOException("Unsafe Longsnap tombstone path: " + value);
                }
                if (!unique.add(relative)) {
                    throw new IOException("Duplicate Longsnap tombstone path: " + value);
                }
                tombstones.add(relative);
            }
        }

        Collections.sort(tombstones);
        return tombstones;
    }

    /**
     * Repeats the containment check against the canonical root, since entries were only validated
     * syntactically, and returns how many paths existed and were removed.
     */
    static int applyTombstones(File minecraftDirectory) throws IOException {
        final Path root = minecraftDirectory.getCanonicalFile().toPath();
        int deleted = 0;
        for (Path relative : tombstones(minecraftDirectory)) {
            final Path target = root.resolve(relative).normalize();
            if (!target.startsWith(root)) {
                throw new IOException("Longsnap tombstone escapes Minecraft directory: " + relative);
            }

            if (deleteTombstonedTarget(target)) {
                deleted++;
                System.out.println("Deleting tombstoned path: " + target);
            }
        }
        return deleted;
    }

    private static boolean deleteTombstonedTarget(Path target) throws IOException {
        // NOFOLLOW_LINKS makes a symbolic link count as itself, so a link to a directory is
        // removed as a link rather than emptied.
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }

        if (Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
            try (Stream<Path> paths = Files.walk(target)) {
                // Reverse order puts "d/a" before "d", so children are deleted before their parent
                // directory.
                Iterator<Path> iterator = paths.sorted(Comparator.reverseOrder()).iterator();
                while (iterator.hasNext()) {
                    Files.deleteIfExists(iterator.next());
                }
            }
        } else {
            Files.deleteIfExists(target);
        }
        return true;
    }

    /**
     * Used for the applied manifest, which only ever holds plain-separator lines.
     */
    private static Map<Path, String> versionInfoToMap(List<String> versionInfo) {
        return versionInfoToMap(versionInfo, false);
    }

    /**
     * A line needs exactly two parts around "  @  ", otherwise the non-Prism separator is tried
     * when allowed; lines matching neither are ignored. "abc  @  mods/a.jar" yields
     * mods/a.jar=abc, and a repeated path keeps the last line's hash.
     */
    static Map<Path, String> versionInfoToMap(List<String> versionInfo,
            boolean includeNonPrism) {
        Map<Path, String> versionMap = new HashMap<>();

        for (String line : versionInfo) {
            String[] parts = line.split("  @  ");
            if (parts.length == 2) {
                versionMap.put(Paths.get(parts[1].trim()), parts[0].trim());
                continue;
            }
            if (includeNonPrism) {
                parts = line.split("  @nonprism@  ");
                if (parts.length == 2) {
                    versionMap.put(Paths.get(parts[1].trim()), parts[0].trim());
                }
            }
        }

        return versionMap;
    }

    /*
     * Prism persists the loaded Forge version when it saves. Editing later writes
     * from Prism's in-memory model, so Longsnap schedules this repair separately.
     */
    static boolean updatePrismForgeVersion(File minecraftDir) throws IOException {
        File targetVersionFile = new File(minecraftDir, PRISM_FORGE_VERSION_FILE_NAME);
        File instanceDirectory = minecraftDir.getParentFile();
        File prismPackFile = instanceDirectory == null ? null : new File(instanceDirectory, "mmc-pack.json");
        // Needs both the target version file in the Minecraft directory and mmc-pack.json in its
        // parent, and otherwise reports no change.
        if (!targetVersionFile.isFile() || prismPackFile == null || !prismPackFile.isFile()) {
            return false;
        }

        String targetVersion = new String(Files.readAllBytes(targetVersionFile.toPath()),
                StandardCharsets.UTF_8).trim();
        // Accepts dotted numbers with at least two parts, so "47.2.0" passes but "47" or
        // "47.2-beta" is rejected.
        if (!targetVersion.matches("[0-9]+(?:\\.[0-9]+)+")) {
            System.out.println("Ignoring invalid Prism Forge version: " + targetVersion);
            return false;
        }

        String packJson = new String(Files.readAllBytes(prismPackFile.toPath()), StandardCharsets.UTF_8);
        Matcher forgeUid = Pattern.compile("\\\"uid\\\"\\s*:\\s*\\\"net\\.minecraftforge\\\"")
                .matcher(packJson);
        if (!forgeUid.find()) {
            System.out.println("Prism mmc-pack.json has no net.minecraftforge component. Skipping Forge update.");
            return false;
        }

        // The match points at the uid key, so the scan walks back to the brace of the object
        // holding it and then forward to its matching close.
        int componentStart = findContainingObjectStart(packJson, forgeUid.start());
        int componentEnd = componentStart < 0 ? -1 : findObjectEnd(packJson, componentStart);
        if (componentStart < 0 || componentEnd < 0) {
            System.out.println("Could not parse the Forge component in Prism mmc-pack.json. Skipping Forge update.");
            return false;
        }

        String component = packJson.substring(componentStart, componentEnd + 1);
        // Only the first cachedVersion and version strings inside the Forge component change; the
        // rest of the file is spliced back untouched.
        String updatedComponent = replaceJsonStringProperty(component, "cachedVersion", targetVersion);
        updatedComponent = replaceJsonStringProperty(updatedComponent, "version", targetVersion);
        // Nothing is written when both values already equal the target or neither property exists.
        if (component.equals(updatedComponent)) {
            return false;
        }

        String updatedPackJson = packJson.substring(0, componentStart) + updatedComponent +
                packJson.substring(componentEnd + 1);
        // Writing beside mmc-pack.json keeps the rename on one file system so the atomic move can
        // usually succeed.
        Path temporaryFile = new File(instanceDirectory, "mmc-pack.json.longsnap.tmp").toPath();
        Files.write(temporaryFile, updatedPackJson.getBytes(StandardCharsets.UTF_8));
        try {
            Files.move(temporaryFile, prismPackFile.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporaryFile, prismPackFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        System.out.println("Updated Prism Forge component to " + targetVersion +
                ". The new version will be used on the next launch.");
        return true;
    }

    private static void schedulePrismForgeVersionUpdate(File minecraftDir) throws IOException {
        File targetVersionFile = new File(minecraftDir, PRISM_FORGE_VERSION_FILE_NAME);
        File instanceDirectory = minecraftDir.getParentFile();
        File prismPackFile = instanceDirectory == null ? null : new File(instanceDirectory, "mmc-pack.json");
        // Uses the same preconditions as updatePrismForgeVersion, so no child process is started
        // when there would be nothing to apply.
        if (!targetVersionFile.isFile() || prismPackFile == null || !prismPackFile.isFile()) {
            return;
        }

        // Runs the child with the java executable from this JVM's own java.home, choosing java.exe
        // on Windows.
        File javaExecutable = new File(new File(System.getProperty("java.home"), "bin"),
                System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") ? "java.exe"
                        : "java");
        final File longsnapJar;
        try {
            longsnapJar = new File(Longsnap.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException exception) {
            throw new IOException("Could not locate longsnap.jar", exception);
        }
        // Passes the Minecraft directory and the current modification time of mmc-pack.json to
        // Main, which the child uses to notice Prism's save. The child's output is merged and
        // inherited, and this process does not wait for it.
        new ProcessBuilder(javaExecutable.getAbsolutePath(), "-cp",
                longsnapJar.getAbsolutePath(), Main.class.getName(),
                "--update-prism-forge-after-save", minecraftDir.getAbsolutePath(),
                Long.toString(prismPackFile.lastModified())).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.INHERIT).start();

        System.out.println("Scheduled the Prism Forge component update for after Prism saves its loaded component list.");
    }

    /**
     * Polls every 250 ms until mmc-pack.json's modification time differs from the recorded one or
     * 30 seconds pass. It then waits 500 ms more and applies the update either way, so a save that
     * never happens still leads to a rewrite after about 30.5 seconds.
     */
    static void updatePrismForgeVersionAfterSave(File minecraftDir, long originalModifiedTime)
            throws Exception {
        File instanceDirectory = minecraftDir.getParentFile();
        File prismPackFile = instanceDirectory == null ? null : new File(instanceDirectory, "mmc-pack.json");
        if (prismPackFile == null || !prismPackFile.isFile()) {
            return;
        }

        long deadline = System.currentTimeMillis() + 30000L;
        while (prismPackFile.lastModified() == originalModifiedTime && System.currentTimeMillis() < deadline) {
            Thread.sleep(250L);
        }
        Thread.sleep(500L);

        updatePrismForgeVersion(minecraftDir);
    }

    /**
     * Group 1 keeps the key, colon and opening quote, and group 2 keeps the closing quote, so only
     * the text between the quotes changes. quoteReplacement stops $ or \ in the value being read
     * as replacement syntax.
     */
    private static String replaceJsonStringProperty(String jsonObject, String property, String value) {
        Pattern pattern = Pattern.compile("(\\\"" + Pattern.quote(property) + "\\\"\\s*:\\s*\\\")[^\\\"]*(\\\")");
        Matcher matcher = pattern.matcher(jsonObject);
        return matcher.find() ? matcher.replaceFirst(Matcher.quoteReplacement(matcher.group(1) + value +
                matcher.group(2))) : jsonObject;
    }

    /**
     * Scans backwards counting braces without tracking strings. In {"a":{},"uid":...}, the inner }
     * and { cancel out and the outer { is returned.
     */
    private static int findContainingObjectStart(String json, int position) {
        int nestedObjects = 0;
        for (int index = position - 1; index >= 0; index--) {
            char character = json.charAt(index);
            if (character == '}') {
                nestedObjects++;
            } else if (character == '{') {
                if (nestedObjects == 0) {
                    return index;
                }
                nestedObjects--;
            }
        }
        return -1;
    }

    /**
     * Tracks strings and backslash escapes so that braces inside quoted values do not change the
     * depth. It returns the index of the brace that brings depth back to zero, or -1 if the text
     * ends first.
     */
    private static int findObjectEnd(String json, int objectStart) {
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        for (int index = objectStart; index < json.length(); index++) {
            char character = json.charAt(index);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (character == '\\') {
                    escaped = true;
                } else if (character == '"') {
                    inString = false;
                }
                continue;
            }
            if (character == '"') {
                inString = true;
            } else if (character == '{') {
                depth++;
            } else if (character == '}' && --depth == 0) {
                return index;
            }
        }
        return -1;
    }

    /**
     * A jar at /inst/libs/longsnap.jar with no server.properties beside it yields
     * /inst/.minecraft.
     */
    private static File getMinecraftDirectory() throws Exception {
            File jarLocation = new File(Longsnap.class.getProtectionDomain().getCodeSource().getLocation().toURI());

            // Check if the 'server.properties' file exists in the same directory as the jar
            File parentDir = jarLocation.getParentFile();
            File serverPropertiesFile = new File(parentDir, "server.properties");

            if (serverPropertiesFile.exists()) {
                return parentDir;  // This is the Minecraft server directory
            }

            // Otherwise, assume it's the client directory
            File parentOfParent = parentDir.getParentFile();
            return new File(parentOfParent, ".minecraft");
    }

    private static boolean shouldSkipUpdate(File directory) {
        // Any file or directory with this name counts, whatever its contents.
        File doNotUpdateFile = new File(directory, "donotupdate");
        if (doNotUpdateFile.exists()) {
            System.out.println("donotupdate file exists in " + directory + ". Skipping update.");
            return true;
        }
        return false;
    }

    private static void downloadFile(URL unencodedUrl, File destination) throws IOException {

        String fileSeparator = System.getProperty("file.separator");
        // Each non-empty segment is URL-encoded on its own, with + changed to %20 because
        // URLEncoder uses form encoding. "/minecraft/mods/My Mod.jar" becomes
        // "/minecraft/mods/My%20Mod.jar", and a backslash in a manifest path becomes a segment
        // break.
        String[] pathComponents = unencodedUrl.getFile().split("[/\\\\]"); // split on forward or backward slash
        StringBuilder encodedPath = new StringBuilder();
        for (String component : pathComponents) {
            if (!component.isEmpty()) {
                encodedPath.append(fileSeparator).append(URLEncoder.encode(component, "UTF-8").replace("+", "%20"));
            }
        }
        // Encoded segments never contain a literal separator, so swapping the platform separator
        // for / only changes the joins.
        String filePath = encodedPath.toString().replace(fileSeparator, "/");
        URL url = new URL(unencodedUrl.getProtocol(), unencodedUrl.getHost(), unencodedUrl.getPort(), filePath, null);

        System.out.println("TORGO: " + unencodedUrl + " " + destination + " " + pathComponents.toString() + " " + encodedPath + " " + url);

        System.out.println("V2 Downloading file FROM: " + url + " TO: " + destination);

        final Path target = destination.toPath();
        final Path temporary = createTemporarySibling(target);
        // Timeouts are 5 seconds to connect and 60 seconds between reads. getInputStream throws on
        // an HTTP error status, so the target is never replaced with an error page.
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECTION_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        try {
            try (InputStream in = connection.getInputStream();
                    OutputStream out = Files.newOutputStream(temporary)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            }
            // The target is replaced only after the whole body reached the temporary file; the
            // finally block removes a partial download and releases the connection.
            replaceAtomically(temporary, target);
        } finally {
            Files.deleteIfExists(temporary);
            connection.disconnect();
        }
    }
}
