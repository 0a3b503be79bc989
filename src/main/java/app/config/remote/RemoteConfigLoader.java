/*
 * Fetches a remote configuration document over HTTP, checks it against a separately downloaded
 * signature, decrypts it and copies its sections into a PreferenceStore. init builds the two
 * static URLs from a host URL and the package name, then loadConfig runs applyRemoteConfig on a
 * ConfigThread and afterwards tells the AppHost instance through notifyListener. applyRemoteConfig
 * chains downloadConfig, verifySignature (which uses decrypt, loadPublicKey and hexToBytes) and
 * decrypt, writes the plain text to a private file and pull-parses it. Failures are folded into
 * one error code by setError, where only the first code of a run is kept; getErrorCode exposes it.
 */
package app.config.remote;

import android.content.Context;
import android.util.Base64;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.crypto.Cipher;
import app.prefs.PreferenceStore;
import app.core.config.record.AppRecord;
import app.core.config.host.AppHost;

public class RemoteConfigLoader{

    /**
     * Static and shared by every instance, so the last call to init decides where any instance
     * downloads from; both stay null until init runs.
     */
    private static String configUrl = null;
    private static String signatureUrl = null;
    /**
     * Replaced by the context's package name in init whenever a context is present.
     */
    private static String packageName = AppHost.decode("");
    private final String tag = RemoteConfigLoader.class.getSimpleName();
    /**
     * Zero means no failure has been recorded in the current run; loadConfig resets both fields
     * before each run.
     */
    private int errorCode = 0;
    private boolean errorReported = false;

    private PreferenceStore store;
    private Context context;

    public RemoteConfigLoader(Context context){
        this.context = context;
        // Receives the parsed entries and answers isReady.
        this.store = new PreferenceStore(context);
    }

    /**
     * Returns at once when online, because the work runs on a new thread, so errorCode can still
     * change after this call. Offline, code 1 is recorded and the listener is told synchronously.
     */
    private void loadConfig(final String name){
        errorReported = false;
        errorCode = 0;
        if(NetworkUtil.isConnected(context) == true){
            Logger.info(tag, AppRecord.decode(""));
            Thread t = new ConfigThread(new Runnable() {
                @Override
                public void run() {
                    // A null name skips both the download and the notification.
                    if(name != null){
                        if(applyConfig(RemoteConfigLoader.this) == true){
                            notifyResult(RemoteConfigLoader.this, name);
                        }
                    }
                }
            });
            t.start();
        }
        else{
            Logger.error(tag, AppHost.decode(""));
            setError(1);
            notifyListener(name);
        }
    }

    /**
     * Reads the whole response body into memory in 1024-char chunks. Exceptions are logged and
     * rethrown, so applyRemoteConfig can map each type to an error code.
     */
    private StringBuilder downloadConfig() throws MalformedURLException, UnsupportedEncodingException, IOException{
        StringBuilder out = new StringBuilder();
        InputStream in = null;
        try{
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(configUrl).openConnection());
            connection.setConnectTimeout(1200);
            // The connect timeout is fixed at 1200 ms, while the read timeout is half the shared
            // timeout, e.g. 3000 gives 1500 ms.
            connection.setReadTimeout(LogFlags.getTimeout() / 2);
            in = connection.getInputStream();
            Reader reader = new BufferedReader(new InputStreamReader(in, AppHost.decode("")));
            int len;
            char[] buffer = new char[1024];
            while((len = reader.read(buffer)) != -1){
                out.append(buffer, 0, len);
            }
        }
        catch(MalformedURLException e){
            Logger.error(tag, AppRecord.decode("") + e.getMessage());
            throw e;
        }
        catch(IOException e){
            Logger.error(tag, AppHost.decode("") + e.getMessage());
            throw e;
        }
        finally{
            // A failure while closing is ignored, so it never hides the body that was already
            // read.
            try{
                if(in != null){
                    in.close();
                }
            }catch(IOException e){

            }
        }
        return out;
    }

    /**
     * The input is Base64 text; Base64.decode throws IllegalArgumentException on malformed input,
     * which both callers turn into error codes.
     */
    private String decrypt(String text) throws IllegalArgumentException, UnsupportedEncodingException{
        byte[] cipherText = Base64.decode(text, Base64.DEFAULT);
        return new Cipher().decrypt(cipherText, this.key, AppRecord.decode(""));
    }

    /**
     * Computed once per instance from the platform default charset, before the constructor body
     * runs.
     */
    private byte[] key = AppRecord.decode("").getBytes();

    /**
     * Reads the certificate from the app assets on every call. Returns null when there is no
     * context, when reading or parsing fails, or when closing the stream fails.
     */
    private PublicKey loadPublicKey(){
        if(context == null){
            return null;
        }
        PublicKey pub = null;
        InputStream in = null;
        try{
            in = context.getAssets().open(AppRecord.decode(""));
            X509Certificate cer = (X509Certificate)  
            CertificateFactory.getInstance(AppHost.decode("")).generateCertificate(in);
            pub = cer.getPublicKey();
        }catch(Exception e){
            Logger.error(tag, AppHost.decode("") + e.getMessage());
        }
        finally{
            try{
                if(in != null) in.close();
            }
            catch(IOException e){
                Logger.error(tag, AppRecord.decode("") + e.getMessage());
                return null;
            }
        }
        return pub;
    }

    /**
     * Only the first code of a run is kept. For example, a read timeout while fetching the
     * signature records 6 in verifySignature, and the later attempt to record 8 in
     * applyRemoteConfig has no effect.
     */
    private void setError(int code){
        if(errorReported == false){
            Logger.debug(tag, AppHost.decode("") + code);
            errorCode = code;
            errorReported = true;
        }
    }

    private void notifyListener(String name){
        if(AppHost.getInstance() != null){
            AppHost.getInstance().notifyConfig(name);
        }
    }

    /**
     * Static bridges that let the anonymous Runnable in loadConfig reach the private methods.
     */
    public static void notifyResult(RemoteConfigLoader target, String name){
        target.notifyListener(name);
    }

    public static boolean applyConfig(RemoteConfigLoader config){
        return config.applyRemoteConfig();
    }

    /**
     * Order matters: the raw download is verified before it is decrypted, and it is decrypted
     * before anything is written or parsed. Any failure ends the run in one of the catch blocks,
     * leaving the store partly or wholly unchanged.
     */
    private boolean applyRemoteConfig(){
        Logger.info(tag, AppRecord.decode(""));
        final String xmltag = AppHost.decode("");
        final String xmlsetting = AppRecord.decode("");
        final String xmlitem = AppHost.decode("");
        String name = "";
        String value = "";
        String sectype = "";
        InputStream in = null;
        StringBuilder configBuilder = null;
        try{
            configBuilder = downloadConfig();
            // A body of only whitespace counts as empty. The plain Exception thrown below reaches
            // the last catch block, which only logs, so code 3 set here is the one that remains.
            if(configBuilder.toString().trim().length() == 0){
                Logger.error(AppHost.decode(""), AppRecord.decode(""));
                setError(3);
                throw new Exception(AppHost.decode(""));
            }
            // The still-encrypted download text is what gets verified, so the signature must cover
            // the encrypted form.
            if(verifySignature(configBuilder.toString()) == false){
                setError(6);
                throw new Exception(AppRecord.decode(""));
            }

            String plainText = "";
            try{
                plainText = decrypt(configBuilder.toString());
            }catch(UnsupportedEncodingException e){
                Logger.error(tag, AppHost.decode("") + e.getMessage());
                setError(3);
                throw new Exception(AppRecord.decode(""));
            }catch(IllegalArgumentException e){
                Logger.error(tag, AppHost.decode("") + e.getMessage());
                setError(3);
                throw new Exception(AppRecord.decode(""));
            }

            if(plainText != null && plainText.trim().length() != 0){
                // MODE_PRIVATE overwrites any earlier content of the file. The text is written in
                // the platform default charset.
                FileOutputStream output = context.openFileOutput(AppRecord.decode(""), Context.MODE_PRIVATE);
                output.write(plainText.getBytes());
                output.close();
            }
            else{
                setError(3);
                throw new Exception(AppHost.decode(""));
            }

            in = new BufferedInputStream(context.openFileInput(AppHost.decode("")));
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, AppRecord.decode(""));
            int type = parser.getEventType();
            // A start tag records its name as sectype and reads the name/value attributes. Text
            // fills value for one section kind. An end tag stores the triple only when sectype is
            // a known kind. A nested start tag overwrites sectype, so only the innermost section's
            // data reaches the store.
            while(type != XmlPullParser.END_DOCUMENT){
                if(type == XmlPullParser.START_TAG){
                    sectype = parser.getName();
                    if(sectype.equals(xmltag)){
                        // Only the name is read here; value keeps whatever it held, which is empty
                        // after the last store.
                        name = parser.getAttributeValue(null, AppRecord.decode(""));
                    }
                    else if(sectype.equals(xmlsetting) || sectype.equals(xmlitem)){
                        name = parser.getAttributeValue(null, AppHost.decode(""));
                        value = parser.getAttributeValue(null, AppRecord.decode(""));
                    }
                }
                else if(type == XmlPullParser.TEXT){
                    if(sectype.equals(AppHost.decode(""))){
                        value = parser.getText();
                    }
                }
                else if(type == XmlPullParser.END_TAG){
                    // the section type of the last start tag is kept until a known section closes
                    if(sectype.equals(AppRecord.decode("")) || sectype.equals(AppHost.decode("")) || sectype.equals(AppRecord.decode(""))){
                        // After storing, the three fields are cleared so that the next section
                        // does not inherit stale values.
                        store.putValue(sectype, name, value);
                        name = "";
                        value = "";
                        sectype = "";
                    }
                }
                type = parser.next();
            }
            // The cache file is removed once parsing ends. If it cannot be deleted, the
            // IOException below maps to code 5, or to 8 when its message matches.
            File cacheFile = new File(context.getFilesDir(), AppHost.decode(""));
            if(cacheFile.exists()){
                if(cacheFile.delete() == false){
                    throw new IOException(AppRecord.decode(""));
                }
            }
        }// end try

        catch(UnsupportedEncodingException e){
            Logger.error(tag, AppHost.decode("") + e.getMessage());
            setError(2);
        }
        catch(MalformedURLException e){
            Logger.error(tag, AppRecord.decode("") + e.getMessage());
            setError(2);
        }
        catch(XmlPullParserException e){
            Logger.error(tag, AppHost.decode("") + e.getMessage());
            setError(2);
        }
        catch(FileNotFoundException e){
            Logger.error(tag, AppRecord.decode("") + e.getMessage());
            setError(4);
        }
        catch(SocketTimeoutException e){
            Logger.error(tag, AppHost.decode("") + e.getMessage());
            setError(8);
        }
        catch(UnknownHostException e){
            Logger.error(tag, AppRecord.decode("") + e.getMessage());
            setError(8);
        }
        catch(IOException e){
            // The message is checked for a substring that marks network trouble (code 8); any
            // other message, or none at all, gives code 5.
            String msg = e.getMessage();
            Logger.error(tag, AppHost.decode("") + msg);
            if(msg != null){
                if(msg.contains(AppHost.decode("")) == true){
                    setError(8);
                }
                else{
                    setError(5);
                }
            }
            else{
                msg = AppRecord.decode("");
                setError(5);
            }
        }
        catch(IndexOutOfBoundsException e){
            Logger.error(tag, AppRecord.decode("") + e.getMessage());
            setError(5);
        }
        catch(Exception e){
            // Records no code, so the explicit throws above depend on the code they set just
            // before throwing.
            Logger.error(tag, AppHost.decode("") + e.getMessage());
        }
        finally{
            try{
                if(in != null) in.close();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // Returns true whatever happened, so loadConfig always notifies; the outcome is visible
        // only through getErrorCode.
        return true;
    }

    /**
     * Downloads the signature text as UTF-8, decrypts it and checks it against the certificate
     * key. The connection is opened outside the try, so failures while opening skip the code 6 and
     * reach the caller's catch blocks directly.
     */
    private boolean verifySignature(String unSignedConfig) throws IOException, IllegalArgumentException{
        StringBuilder builder = new StringBuilder();
        URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(signatureUrl).openConnection());
        connection.setConnectTimeout(1200);
        connection.setReadTimeout(LogFlags.getTimeout() / 2);
        InputStream in = null;
        try{
            in = connection.getInputStream();
            Reader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            int len;
            char buffer[] = new char[1024];
            while((len = reader.read(buffer)) != -1){
                builder.append(buffer, 0, len);
            }
        }catch(IOException e){
            setError(6);
            Logger.error(AppRecord.decode(""), AppHost.decode(""));
            throw e;
        }
        finally{
            // An exception from close here propagates to applyRemoteConfig.
            if(in != null) in.close();
        }
        // A signature body of only whitespace is treated as a failed read and is thrown as an
        // IOException.
        if(builder.toString().trim().length() == 0){
            Logger.error(AppRecord.decode(""), AppHost.decode(""));
            setError(6);
            throw new IOException(AppRecord.decode(""));
        }
        boolean valid = false;
        try{
            // the downloaded signature is encrypted and holds the hex form of the signature bytes
            String plainText = decrypt(builder.toString());
            // When decrypt yields null, false is returned without recording a code;
            // applyRemoteConfig then records 6.
            if(plainText != null){
                PublicKey pub = loadPublicKey();
                if(pub != null){
                    try{
                        Signature signature = Signature.getInstance(AppHost.decode(""));
                        signature.initVerify(pub);
                        signature.update(unSignedConfig.getBytes());
                        // The hex conversion can throw IllegalArgumentException for odd length or
                        // non-hex text, since NumberFormatException is a subclass. The multi-catch
                        // absorbs it, and the result stays false.
                        valid = signature.verify(hexToBytes(plainText));
                    }
                    catch(NoSuchAlgorithmException | InvalidKeyException | SignatureException | IllegalArgumentException e){
                        Logger.error(tag, AppRecord.decode("") + e.getMessage());
                    }
                }
                if(valid == false){
                    setError(6);
                }
            }
        }catch(IOException e){
            setError(6);
            throw e;
        }
        catch(IllegalArgumentException e){
            setError(6);
            throw e;
        }
        Logger.debug(tag, AppHost.decode("") + valid);
        return valid;
    }

    /**
     * Converts two characters per byte: "0a1b" gives {10, 27}, and "ff" parses to 255, which the
     * cast turns into -1.
     */
    private byte[] hexToBytes(String hex){
        if(hex == null) return null;
        int len = hex.length();
        if(len % 2 == 1) throw new IllegalArgumentException(AppRecord.decode("") + hex + AppHost.decode(""));
        byte bytes[] = new byte[len/2];
        for(int i = 0; i < len/2; i++){
            short s;
            String sval = hex.substring(i*2, (i+1)*2);
            s = Short.parseShort(sval, 16);
            bytes[i] = (byte) s;
        }
        return bytes;
    }

    /**
     * The host URL comes from the AppHost instance when there is one, falling back to a built-in
     * value when there is no instance or it returns null.
     */
    public void init(){
        if(context != null)packageName = context.getPackageName();
        String hostUrl = AppHost.decode("");
        if(AppHost.getInstance() != null){
            hostUrl = AppHost.getInstance().getHostUrl();
        }
        if(hostUrl == null){
            hostUrl = AppRecord.decode("");
        }

        configUrl = hostUrl + AppHost.decode("") + packageName + AppRecord.decode("");
        signatureUrl = hostUrl + AppHost.decode("") + packageName + AppRecord.decode("");
        loadConfig(packageName);
    }

    /**
     * Delegates to the store, so the answer depends on the entries the last successful parse
     * stored.
     */
    public boolean isReady(){
        return store.isAllowed();
    }

    /**
     * May be read while the background run is still working, so it stays 0 until a failure is
     * recorded.
     */
    public int getErrorCode(){
        return errorCode;
    }

    /**
     * Adds nothing to Thread apart from taking the Runnable.
     */
    private static class ConfigThread extends Thread{
        public ConfigThread(Runnable target){
            super(target);
        }
    }
}
