package com.syroto;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.android.apksig.ApkSigner;
import com.syroto.utils.SyrotoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.robolectric.RuntimeEnvironment;

/**
 * The update files that the stand-in server offers: version.json and an APK of the manifest's
 * package (the build's aapt output), signed at test time with a key made by the JDK's keytool.
 */
public final class UpdateFiles {
    static final String RELEASE_KEY = "release";
    static final String OTHER_KEY = "other";
    private static final String PASSWORD = "password";
    private static File keyStore;

    private UpdateFiles() {
    }

    /** The folder that the update URLs of every app point into. */
    public static Path updateFolder(Path served) throws IOException {
        return Files.createDirectories(served.resolve("update/Syroto_Brolife_BaDuanJin"));
    }

    public static void offerVersion(Path served, String versionJson) throws IOException {
        Files.write(updateFolder(served).resolve("version.json"), versionJson.getBytes(StandardCharsets.UTF_8));
    }

    /** Offers an APK of this package signed with the given key, and returns its bytes. */
    public static byte[] offerSignedApk(Path served, String key) throws Exception {
        KeyStore store = keyStore();
        ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder(key,
                (PrivateKey) store.getKey(key, PASSWORD.toCharArray()),
                Collections.singletonList((X509Certificate) store.getCertificate(key))).build();
        File apk = updateFolder(served).resolve(SyrotoUtils.APPNAME).toFile();
        new ApkSigner.Builder(Collections.singletonList(signer)).setInputApk(new File("target/resources.ap_"))
                .setOutputApk(apk).setMinSdkVersion(8).build().sign();
        return Files.readAllBytes(apk.toPath());
    }

    public static void offerApkBytes(Path served, byte[] bytes) throws IOException {
        Files.write(updateFolder(served).resolve(SyrotoUtils.APPNAME), bytes);
    }

    /** Makes the installed app carry the certificate of the given key, as a device's would. */
    public static void installedAppSignedWith(String key) throws Exception {
        KeyStore store = keyStore();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(SyrotoUtils.PACKAGENAME).signatures =
                new Signature[] {new Signature(store.getCertificate(key).getEncoded())};
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile())) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    private static synchronized File keyStoreFile() throws Exception {
        if (keyStore == null) {
            File file = File.createTempFile("update-keys", ".p12");
            file.delete();
            file.deleteOnExit();
            for (String key : new String[] {RELEASE_KEY, OTHER_KEY}) {
                run("keytool", "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12",
                        "-storepass", PASSWORD, "-keypass", PASSWORD, "-alias", key, "-keyalg", "RSA",
                        "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + key);
            }
            keyStore = file;
        }
        return keyStore;
    }

    private static void run(String tool, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", tool).toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(tool + " failed: " + output);
        }
    }
}
