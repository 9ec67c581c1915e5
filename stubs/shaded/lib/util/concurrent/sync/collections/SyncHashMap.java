// Stands in for a shaded synchronized hash map, over java.util.concurrent.ConcurrentHashMap.
package shaded.lib.util.concurrent.sync.collections;

import java.util.concurrent.ConcurrentHashMap;

public class SyncHashMap extends ConcurrentHashMap<Object, Object> {
}
