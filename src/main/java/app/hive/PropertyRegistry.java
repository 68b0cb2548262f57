package app.hive;

import com.prilerex.hivecore.Property;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PropertyRegistry {

    public final static PropertyRegistry instance = null;

    /**
     * Holds one Property per file name, kept for the process lifetime in first-use order.
     */
    public static final Map<String, Property> properties = new LinkedHashMap<>();

    // Returns the cached Property for the file, creating it on first use
    public final static Property getProperty(String fileName) {
        Property property = properties.get(fileName);
        if (property == null) {
            property = new Property(fileName);
            properties.put(fileName, property);
        }

        return property;
    }

}
