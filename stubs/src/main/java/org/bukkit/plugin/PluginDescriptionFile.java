// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What a plug-in's plugin.yml says: name, version, authors, main class, commands, permissions. */
public class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> authors = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    /** Takes plugin.yml as SnakeYAML reads it; permission names hold dots, so no dotted paths here. */
    public PluginDescriptionFile(Map<?, ?> yml) {
        // A missing key gives the string "null" here; Bukkit rejects such a plugin.yml.
        name = String.valueOf(yml.get("name"));
        version = String.valueOf(yml.get("version"));
        main = String.valueOf(yml.get("main"));
        if (yml.get("author") != null) authors.add(String.valueOf(yml.get("author")));
        if (yml.get("authors") instanceof List<?> list) list.forEach(a -> authors.add(String.valueOf(a)));
        if (yml.get("commands") instanceof Map<?, ?> map) map.keySet().forEach(c -> commands.add(String.valueOf(c)));
        if (yml.get("permissions") instanceof Map<?, ?> map) {
            map.forEach((permission, settings) -> {
                if (settings instanceof Map<?, ?> p && p.get("default") != null) {
                    permissionDefaults.put(String.valueOf(permission), String.valueOf(p.get("default")));
                }
            });
        }
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getMain() { return main; }

    public List<String> getAuthors() { return authors; }

    public List<String> getCommands() { return commands; }

    public Map<String, String> getPermissionDefaults() { return permissionDefaults; }
}
