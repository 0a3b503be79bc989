/*
 * Wraps a native engine library behind static JNI entry points and loads it only after a signature
 * check. loadEngine runs verifyLibrary once. verifyLibrary reads the library file from the app's
 * native library directory, takes its trailing 256 bytes as a signature and checks the bytes
 * before them against an embedded public key. System.loadLibrary is called only if that check
 * passes. The outcome is kept in static flags, so the native methods work only after loadEngine
 * has returned true, and setCallback stores an EngineCallback in shared static state.
 */
package net.melvivio.droidx3.engine.bengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Base64;

import app.config.remote.Logger;
import app.config.remote.StateMachine;
import app.crypto.EngineCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class BEngineJNI {

    /**
     * Holds the result of the single verify-and-load attempt, which loadEngine returns on every
     * call.
     */
    private static boolean loaded = false;
    private static EngineCallback callback = null;

    /**
     * Calling any of these native methods before the library is loaded throws
     * UnsatisfiedLinkError, so callers need a true result from loadEngine first.
     */
    public static native String UpdateEngine(Object object, String bengineFullPath, String signature, int keyver, String libPath, int engineType, String engineName);

    public static native String ScanPackage(String packageName, int flags);

    public static native String ScanObjectsThread(int flags, int scanMode);

    public static native String GetVersion(String dir, int engineType);

    public static native String GetEngineStatus(int flags);

    public static native String PackageBuild(int opt, String name);

    public static native String SetFolderList(String folder);

    public static native String CountObjects(int msg);

    public static native int MeasurePatternSize(int msg);

    public static native String RootingCheck(Context context, int flags);

    public static native void RootingCheckEx(int flags);

    public static native void SetDataDirPreFix(String str);

    static {
        StateMachine.decode("");
        StateMachine.decode("");
        StateMachine.decode("");
        StateMachine.decode("");
    }

    /**
     * Set after the first attempt whether it succeeded or failed, so verification and loading run
     * at most once and later calls return the cached result.
     */
    private static boolean initialized = false;

    public static boolean loadEngine(Context context) {
        if (!initialized) {
            // Verification comes first: if it fails, System.loadLibrary is never reached and
            // loaded stays false.
            loaded = verifyLibrary(context);
            if (loaded) {
                try {
                    System.loadLibrary(StateMachine.decode(""));
                } catch (UnsatisfiedLinkError e) {
                    // The library passed verification but could not be linked, so failure is
                    // reported through the return value instead of thrown.
                    loaded = false;
                }
            }
            initialized = true;
        }
        return loaded;
    }

    /**
     * Checks the signature appended to the native engine library (last 256 bytes).
     * If the library file is missing, the result depends on where the APK is installed.
     */
    @SuppressLint("NewApi")
    private static boolean verifyLibrary(Context context) {
        if (context == null) {
            Logger.logError(StateMachine.decode(""), StateMachine.decode(""));
            return false;
        }

        String libDirName = context.getApplicationInfo().nativeLibraryDir;

        // The library file path is nativeLibraryDir followed by three decoded parts.
        String libPath = libDirName + StateMachine.decode("") + StateMachine.decode("") + StateMachine.decode("");
        boolean isSystemApp = false;

        FileInputStream stream = null;
        try {
            File file = new File(libPath);
            stream = new FileInputStream(file);

            // Everything before the last 256 bytes is the signed content: a 10,256-byte file gives
            // size 10,000. A file shorter than 256 bytes gives a negative size, so creating the
            // array throws NegativeArraySizeException, which is caught below and leaves the result
            // false.
            int size = (int) (file.length() - 256);

            byte[] data = new byte[size];
            byte[] signature = new byte[256];

            // The two reads must run in this order, because the stream yields the content first
            // and then the trailing signature.
            stream.read(data, 0, size);
            stream.read(signature, 0, 256);

            String keyStr = StateMachine.decode("");
            byte[] keyBytes = Base64.decode(keyStr, Base64.DEFAULT);
            // The key string is Base64 DER in X.509 form, and the algorithm names passed to
            // KeyFactory and Signature must match that key's type.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory factory = KeyFactory.getInstance(StateMachine.decode(""));
            PublicKey key = factory.generatePublic(keySpec);

            Signature sig = Signature.getInstance(StateMachine.decode(""));
            sig.initVerify(key);
            sig.update(data, 0, size);
            // This verify result becomes the return value; every catch except
            // FileNotFoundException leaves it false.
            isSystemApp = sig.verify(signature);
        } catch (NoSuchAlgorithmException e) {
            // Each checked failure is logged only when the exception has a message, and the method
            // then returns false.
            String message = e.getMessage();
            if (message != null) {
                Logger.logError(StateMachine.decode(""), StateMachine.decode("") + e.getMessage());
            }
        } catch (InvalidKeySpecException e) {
            String message = e.getMessage();
            if (message != null) {
                Logger.logError(StateMachine.decode(""), StateMachine.decode("") + e.getMessage());
            }
        } catch (InvalidKeyException e) {
            String message = e.getMessage();
            if (message != null) {
                Logger.logError(StateMachine.decode(""), StateMachine.decode("") + e.getMessage());
            }
        } catch (SignatureException e) {
            String message = e.getMessage();
            if (message != null) {
                Logger.logError(StateMachine.decode(""), StateMachine.decode("") + e.getMessage());
            }
        } catch (FileNotFoundException e) {
            String errorMsg = null;
            try {
                String apkPath = context.getApplicationInfo().sourceDir;
                // Because && binds tighter than ||, this is true when sourceDir starts with a
                // decoded prefix, or on Android 6.0 and later when bit 1<<28
                // (ApplicationInfo.FLAG_EXTRACT_NATIVE_LIBS) is clear. In that case native
                // libraries are not extracted into nativeLibraryDir, so a missing file is treated
                // as passing.
                if (apkPath != null && apkPath.startsWith(StateMachine.decode(""))
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && (context.getApplicationInfo().flags & 1 << 28) == 0)) {
                    isSystemApp = true;
                } else {
                    isSystemApp = false;
                    // In every other case a missing file counts as failure, and its message is
                    // logged in the finally block.
                    errorMsg = e.getMessage();
                }
            } finally {
                if (errorMsg != null) {
                    Logger.logError(StateMachine.decode(""), StateMachine.decode("") + errorMsg);
                }

                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            String message = e.getMessage();
            if (message != null) {
                Logger.logError(StateMachine.decode(""), StateMachine.decode("") + e.getMessage());
            }
        } catch (NegativeArraySizeException e) {
            String message = e.getMessage();
            if (message != null) {
                Logger.logError(StateMachine.decode(""), StateMachine.decode("") + e.getMessage());
            }
        } finally {
            // Closes the stream on every path out of the try block.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return isSystemApp;
    }

    /**
     * Replaces any earlier callback in the shared static field, and passing null clears it.
     */
    public static void setCallback(EngineCallback caller) {
        callback = caller;
    }

}
