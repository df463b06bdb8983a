/*
 * Stand-in for the GTC base SDK (the maker's code, not fetched): the servers of each key, in order, come
 * from the system property "gtc.servers.<key>" (base URLs separated by commas).
 */
package com.getui.gtc.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ServerManager {

    private static final Map<String, String> current = new HashMap<>();

    private static List<String> servers(String key) {
        return Arrays.asList(System.getProperty("gtc.servers." + key, "").split(","));
    }

    public static synchronized String getServer(String key) {
        List<String> servers = servers(key);
        String server = current.get(key);
        return servers.contains(server) ? server : servers.get(0);
    }

    /** Moves past the failed server; false when there is no next one. */
    public static synchronized boolean switchServer(String key, String failed) {
        List<String> servers = servers(key);
        int next = servers.indexOf(failed) + 1;
        if (next == 0 || next >= servers.size()) return false;
        current.put(key, servers.get(next));
        return true;
    }

    public static synchronized void confirmServer(String key, String server) {
        current.put(key, server);
    }
}
