/*
 * Takes a weak reference to a T when constructed and has no body.
 */
package unnamed

import java.lang.ref.WeakReference

class AsyncScope<T>(weakRef: WeakReference<T>)
