/*
 * Abstract serializable type model: subclasses cast values, copy themselves, pick a
 * ValueSerializer per value, check assignability and swap the raw type.
 */
package unnamed;

import java.io.Serializable;

public abstract class TypeDescriptor implements Serializable {
    public abstract Object cast(Object obj);

    public abstract TypeDescriptor copy();

    public abstract ValueSerializer getSerializer(Object obj);

    public abstract boolean isAssignableTo(TypeDescriptor typeDescriptor);

    public abstract TypeDescriptor withRawType(Class cls);
}
