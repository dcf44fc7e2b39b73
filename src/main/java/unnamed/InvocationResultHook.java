/*
 * Declares three result hooks with one shared signature: each receives the caller's user space,
 * the reflected Method being invoked and its argument array, which may be null, and may return
 * null.
 */
package unnamed;

import com.zenvolix.lib.system.binder.FInvocationHandler;

import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InvocationResultHook {
    
    @Nullable
    Object getClientResult(@NotNull FInvocationHandler.UserSpace userSpace, @NotNull Method method, @Nullable Object[] args);
    
    @Nullable
    Object getResult(@NotNull FInvocationHandler.UserSpace userSpace, @NotNull Method method, @Nullable Object[] args);
    
    @Nullable
    Object getResultAndReplace(@NotNull FInvocationHandler.UserSpace userSpace, @NotNull Method method, @Nullable Object[] args);
}
