// Stand-in for Bukkit's ConfigurationSerializable: an object a YAML configuration stores as a map
// with a "==" key naming its class; the class gives back an object from such a map through a
// static deserialize(Map<String, Object>).
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {

    Map<String, Object> serialize();
}
