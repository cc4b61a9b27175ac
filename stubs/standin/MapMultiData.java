// Stand-in for the configuration that a caller reads its controls from: parameters by key in a
// map, numbers written as Long.decode reads them (0x... for hex); a missing number is 0.
package standin;

import com.transparentfactory.data.IMultiData;

import java.util.HashMap;

public class MapMultiData extends HashMap<String, String> implements IMultiData {

    public String getString(String key) {
        return get(key);
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public long getLong(String key) {
        String value = get(key);
        return value == null ? 0 : Long.decode(value);
    }
}
