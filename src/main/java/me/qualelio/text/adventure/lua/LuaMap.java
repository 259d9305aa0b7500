/*
 * Presents a LuaTable as a Map with String keys. Values pass through the two supplied conversion
 * functions on each access instead of being copied, so reads and writes go straight to the table.
 * Iteration walks the table's key array by position, and each entry holds only its key and looks
 * its value up when asked.
 */
package me.qualelio.text.adventure.lua;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.luaj.vm2.LuaNil;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

public class LuaMap<T> extends AbstractMap<String, T> {
    private LuaTable data;
    private Function<LuaValue, T> convertToJava;
    private Function<T, LuaValue> convertToLua;

    public LuaMap(LuaTable data, Function<LuaValue, T> convertToJava,
            Function<T, LuaValue> convertToLua) {
        this.data = data;
        this.convertToJava = convertToJava;
        this.convertToLua = convertToLua;
    }

    @Override
    public Set<Entry<String, T>> entrySet() {
        return new AbstractSet<Entry<String, T>>() {
            @Override
            public Iterator<Entry<String, T>> iterator() {
                return new Iterator<Entry<String, T>>() {
                    int index = 0;
                    @Override
                    public boolean hasNext() {
                        // The position runs from 0 up to keyCount(), and each step picks the key
                        // at that position in the array that keys() returns.
                        return index < data.keyCount();
                    }

                    @Override
                    public Entry<String, T> next() {
                        // Keys become strings only in getKey, so a numeric key such as 1 comes out
                        // as "1".
                        return new LuaEntry(data.keys()[index++]);
                    }

                    @Override
                    public void remove() {
                        // Steps the position back to the key that next just returned and clears
                        // that slot with rawset, which bypasses any metatable.
                        data.rawset(data.keys()[--index], LuaNil.NIL);
                    }
                };
            }

            @Override
            public int size() {
                return data.keyCount();
            }
        };
    }

    @Override
    public T put(String key, T value) {
        // A nil slot gives null as the previous value instead of passing nil to the converter; the
        // value is converted to Lua before it is stored.
        T oldValue = data.get(key).isnil() ? null : convertToJava.apply(data.get(key));
        data.set(key, convertToLua.apply(value));
        return oldValue;
    }

    /**
     * An entry is tied only to its key, so getValue after a later put returns the new value.
     */
    private class LuaEntry implements Entry<String, T> {
        private LuaValue key;

        public LuaEntry(LuaValue key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key.tojstring();
        }

        @Override
        public T getValue() {
            return convertToJava.apply(data.get(key));
        }

        @Override
        public T setValue(T value) {
            T oldValue = convertToJava.apply(data.get(key));
            data.set(key, convertToLua.apply(value));
            return oldValue;
        }
    }
}
