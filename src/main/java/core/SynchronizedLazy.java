/*
 * Holds a value computed on the first getValue, using double-checked locking. value starts as the
 * UNINITIALIZED_VALUE sentinel; once it is set, the volatile read lets later calls return without
 * locking, and the lock, either given or this instance, serialises the first computation.
 */
package core;

import java.io.Serializable;

import kotlin.Lazy;
import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

final class SynchronizedLazy<T> implements Lazy<T>, Serializable {
   private Function0<? extends T> initializer;
   private volatile Object value;
   private final Object lock;

   public boolean isInitialized() {
      return this.value != UNINITIALIZED_VALUE.INSTANCE;
   }

   @Override
   public T getValue() {
      Object _v = this.value;
      if(_v != UNINITIALIZED_VALUE.INSTANCE) {
         return (T) _v;
      }
      synchronized (this.lock) {
         // Re-read under the lock so the initializer runs only once.
         Object lockedValue = this.value;
         if(lockedValue == UNINITIALIZED_VALUE.INSTANCE) {
            Function0<? extends T> initializer = this.initializer;
            if(initializer == null) {
               Intrinsics.throwNpe();
            }

            // If invoke throws, value stays the sentinel and the initializer is kept, so the next
            // getValue runs it again; after success the initializer reference is dropped.
            lockedValue = initializer.invoke();
            this.value = lockedValue;
            this.initializer = null;
         }
         return (T) lockedValue;
      }
   }

   @Override
   public String toString() {
      // Never runs the initializer; before the first getValue it returns a fixed message.
      return this.isInitialized()?String.valueOf(this.getValue()):"Lazy value not initialized yet.";
   }

   public SynchronizedLazy(Function0<? extends T> initializer, Object lock) {
      Intrinsics.checkNotNullParameter(initializer, "initializer");
      this.initializer = initializer;
      this.value = UNINITIALIZED_VALUE.INSTANCE;
      this.lock = lock != null?lock:this;
   }

   // Default-argument bridge: bit 2 of the mask means the lock argument was omitted.
   public SynchronizedLazy(Function0 initializer, Object lock, int mask, DefaultConstructorMarker marker) {
      this(initializer, (mask & 2) != 0 ? null : lock);
   }

}
