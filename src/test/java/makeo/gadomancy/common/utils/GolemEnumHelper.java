/*
 * Creates new EnumGolemType constants and installs a replacement constant array. As written,
 * createEnum always throws. setValues reads the JDK's Unsafe instance reflectively, then writes
 * the given array into the enum's private static $VALUES field.
 */
package makeo.gadomancy.common.utils;

import java.lang.reflect.Field;

import makeo.gadomancy.api.golems.AdditionalGolemType;
import sun.misc.Unsafe;
import thaumcraft.common.entities.golems.EnumGolemType;

/** Fixture: Gadomancy's helper that adds golem types to Thaumcraft's enum. */
public class GolemEnumHelper {

    public static EnumGolemType createEnum(String name, int ordinal, AdditionalGolemType type) {
        // Java 8's way in to an enum's constructor is closed on Java 17.
        throw new IllegalStateException("no constructor accessor for " + name);
    }

    public static void setValues(EnumGolemType[] values) throws ReflectiveOperationException {
        // theUnsafe is private, so it must be made accessible before get(null) can read the static
        // instance.
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        Field field = EnumGolemType.class.getDeclaredField("$VALUES");
        // staticFieldBase and staticFieldOffset locate the static slot, and putObject writes it
        // even though the field is final.
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), values);
    }
}
