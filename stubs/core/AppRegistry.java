// Stand-in for the anti-malware library's registry of found apps by kind: no engine fills it here, so every map is empty.
package core;

import java.util.HashMap;
import java.util.Map;

public class AppRegistry {
    private static final Map<Integer, Map<Object, Object>> apps = new HashMap<>();

    public static synchronized Map getApps(int kind) {
        return apps.computeIfAbsent(kind, k -> new HashMap<>());
    }
}
