/*
 * Contract for a startup component that names the initializers it depends on and builds its object
 * from a Context.
 */
package app.module;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public interface ComponentInitializer {
    List<Class<? extends ComponentInitializer>> dependencies();

    Object create(Context context) throws NoSuchMethodException, InvocationTargetException;
}
