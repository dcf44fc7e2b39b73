package unnamed

import java.lang.ref.WeakReference

class WeakRefHolder<T>(weakRef: WeakReference<T>)
