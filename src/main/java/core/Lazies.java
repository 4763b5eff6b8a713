/*
 * Creates a thread-safe lazy value whose initializer runs once, locking on the SynchronizedLazy
 * itself.
 */
package core;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

class Lazies {
   public static <T> Lazy<T> lazy(Function0<? extends T> initializer) {
      Intrinsics.checkNotNullParameter(initializer, "initializer");
      return new SynchronizedLazy<>(initializer, null, 2, null);
   }
}
