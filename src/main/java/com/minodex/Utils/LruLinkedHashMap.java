/*
 * A LinkedHashMap that drops its eldest entry on insert once it reaches maxSize, plus trimQueue to
 * cut it down to maxSize.
 */
package com.minodex.Utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LruLinkedHashMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = -7689416810744614414L;
    private int maxSize;

    public LruLinkedHashMap(int maxCapacity) {
        super();
        maxSize = maxCapacity;
    }

    public LruLinkedHashMap() {
        super();

    }

    public LruLinkedHashMap(int initialCapacity, float loadFactor,
            boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
        
    }

    public LruLinkedHashMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
        
    }

    public LruLinkedHashMap(Map<? extends K, ? extends V> map) {
        super(map);
        
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Runs after each put. With maxSize 3, the put that brings the size to 3 removes the
        // eldest entry, so at most two entries remain after a put.
        return size() >= maxSize;//REMEMBER it is not > it is  >=
    }

    /**
     * Removes entries from the end of iteration order; for example, 5 entries with maxSize 3 lose
     * positions 4 and 3. The entries are copied into an array first so that removing them does not
     * disturb iteration.
     */
    public void trimQueue(){
        if(size() > maxSize){
            Set<Map.Entry<K,V>> mapValues = entrySet();
            int maplength = mapValues.size();
            @SuppressWarnings("unchecked")
            Map.Entry<K, V>[] entries = mapValues.toArray(new Map.Entry[maplength]);

            for(int i = maplength - 1;i > maxSize - 1;--i){
                remove(entries[i].getKey());
            }
        }
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }
}
