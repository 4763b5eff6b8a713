/*
 * Immutable two-value holder with value equality: two pairs are equal when both components are
 * equal, and null equals only null.
 */
package core;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Pair<A, B> implements Serializable {
   private final A first;
   private final B second;

   public Pair(A first, B second) {
      this.first = first;
      this.second = second;
   }

   public final A getFirst() {
      return this.first;
   }

   public final B getSecond() {
      return this.second;
   }

   public final A component1() {
      return this.first;
   }

   public final B component2() {
      return this.second;
   }

   @Override
   public boolean equals(Object o) {
      if(this != o) {
         if(o instanceof Pair) {
            Pair that = (Pair)o;
            if(Intrinsics.areEqual(this.first, that.first) && Intrinsics.areEqual(this.second, that.second)) {
               return true;
            }
         }
         return false;
      }
      return true;
   }

   @Override
   public int hashCode() {
      Object value = this.first;
      // Hash is 31 times hash(first) plus hash(second), with null counting as 0; for example
      // hashes 1 and 2 give 33.
      int result = (value != null?value.hashCode():0) * 31;
      value = this.second;
      return result + (value != null?value.hashCode():0);
   }

   @Override
   public String toString() {
      // Prints as "(first, second)", for example "(a, 1)".
      return "(" + this.first + ", " + this.second + ")";
   }
}
