package kd.isc.iscb.platform.core.api.parsers.model;

/**
 * Stand-in for the integration platform's field types of API parameters; a type is found by its
 * type name, in any case.
 */
public enum IscFieldType {

    STRUCT("struct");

    private final String typeName;

    IscFieldType(String typeName) {
        this.typeName = typeName;
    }

    /**
     * The type named typeName, or null when no type has that name.
     */
    public static IscFieldType getIscTypeByTypeName(String typeName) {
        for (IscFieldType type : values()) {
            if (type.typeName.equalsIgnoreCase(typeName)) {
                return type;
            }
        }
        return null;
    }
}
