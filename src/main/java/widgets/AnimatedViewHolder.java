package widgets;

import com.google.gson.JsonIOException;
import com.google.gson.internal.ObjectConstructor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.EnumSet;

/**
 * StateHolder.constructCollectionOrMap's constructors that carry a value: kind 15 calls a type's
 * no-argument constructor, kind 16 makes an empty EnumSet of the type's element enum.
 */
public final class AnimatedViewHolder implements ObjectConstructor {
    public final int kind;
    public final Object value;

    public AnimatedViewHolder(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public Object construct() {
        switch (this.kind) {
            case 15: {
                Constructor constructor = (Constructor) this.value;
                try {
                    return constructor.newInstance();
                } catch (InvocationTargetException e) {
                    throw new RuntimeException("Failed to invoke " + constructor + " with no args", e.getTargetException());
                } catch (InstantiationException e) {
                    throw new RuntimeException("Failed to invoke " + constructor + " with no args", e);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
            case 16: {
                Type type = (Type) this.value;
                if (type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments()[0] instanceof Class) {
                    return EnumSet.noneOf((Class) ((ParameterizedType) type).getActualTypeArguments()[0]);
                }
                throw new JsonIOException("Invalid EnumSet type: " + type);
            }
            default:
                throw new IllegalStateException("Unknown constructor kind " + this.kind);
        }
    }
}
