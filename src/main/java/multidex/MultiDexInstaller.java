package multidex;

import android.content.Context;

import androidx.multidex.MultiDex;

import java.io.File;
import java.util.HashSet;

/**
 * The application's hook into androidx.multidex: the VM check and the per-APK bookkeeping are
 * done here, and the install itself is handed on to MultiDex.
 */
public final class MultiDexInstaller {
    // APKs whose secondary dex files are already installed in this process.
    public static final HashSet<File> installedApks = new HashSet<>();
    // A VM of version 2.1 or later (ART) loads every dex file of the APK itself.
    public static final boolean vmHasMultidex = isVmMultidexCapable(System.getProperty("java.vm.version"));

    private MultiDexInstaller() {
    }

    public static void install(Context context, File sourceApk, File dataDir) {
        synchronized (installedApks) {
            if (!installedApks.add(sourceApk)) {
                return;
            }
        }
        MultiDex.install(context);
    }

    static boolean isVmMultidexCapable(String version) {
        if (version == null) {
            return false;
        }
        String[] parts = version.split("\\.");
        try {
            int major = Integer.parseInt(parts[0].replaceAll("\\D.*", ""));
            int minor = parts.length > 1 ? Integer.parseInt(parts[1].replaceAll("\\D.*", "")) : 0;
            return major > 2 || (major == 2 && minor >= 1);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
