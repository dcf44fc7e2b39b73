/*
 * Defers a callback so it runs later with a captured Context: run passes the stored context to the
 * function and discards whatever it returns.
 */
package unnamed;

import android.content.Context;

import kotlin.jvm.functions.Function1;

public final class ContextCallbackRunnable implements Runnable {
   public final Context context;
   public final Function1 function;

   public ContextCallbackRunnable(Context context, Function1 function) {
      this.context = context;
      this.function = function;
   }

   @Override
   public final void run() {
      this.function.invoke(this.context);
   }
}
